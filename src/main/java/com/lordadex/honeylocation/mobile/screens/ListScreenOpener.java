package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.screen.MainCanvas;
/**
 * Runnable that rebuilds the main flow from the tracking settings screen: a new location screen,
 * with the main menu over it.
 */
final class ListScreenOpener implements Runnable {
    private final SettingsForm2 owner;

    ListScreenOpener(SettingsForm2 owner) {
        this.owner = owner;
    }

    public final void run() {
        MainCanvas locationScreen = new MainCanvas(SettingsForm2.getMidlet(owner));
        SettingsForm2.getMidlet(owner).getDisplay().setCurrent(locationScreen);
        // Made after the location screen is current and given it as the back screen, so leaving
        // the menu goes to it.
        MainMenuScreen menuScreen = new MainMenuScreen(SettingsForm2.getMidlet(owner), locationScreen);
        SettingsForm2.getMidlet(owner).getDisplay().setCurrent(menuScreen);
    }
}
