package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screen.OptionsForm;
/**
 * Runnable that rebuilds the main flow from the options form: a new location screen, with the main
 * menu over it.
 */
final class ScreenOpener implements Runnable {
    private final OptionsForm owner;

    ScreenOpener(OptionsForm owner) {
        this.owner = owner;
    }

    public final void run() {
        MainCanvas locationScreen = new MainCanvas(OptionsForm.getMidlet(owner));
        OptionsForm.getMidlet(owner).getDisplay().setCurrent(locationScreen);
        // Built after the location screen is current and given it as the back screen, so leaving
        // the menu goes to it.
        MainMenuScreen menuScreen = new MainMenuScreen(OptionsForm.getMidlet(owner), locationScreen);
        OptionsForm.getMidlet(owner).getDisplay().setCurrent(menuScreen);
    }
}
