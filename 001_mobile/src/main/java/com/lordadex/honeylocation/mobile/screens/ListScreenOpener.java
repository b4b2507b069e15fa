package com.lordadex.honeylocation.mobile.screens;

final class ListScreenOpener implements Runnable {
    private final SettingsForm2 owner;

    ListScreenOpener(SettingsForm2 owner) {
        this.owner = owner;
    }

    public final void run() {
        LocationScreen locationScreen = new LocationScreen(SettingsForm2.getMidlet(owner));
        SettingsForm2.getMidlet(owner).getDisplay().setCurrent(locationScreen);
        MainMenuScreen menuScreen = new MainMenuScreen(SettingsForm2.getMidlet(owner), locationScreen);
        SettingsForm2.getMidlet(owner).getDisplay().setCurrent(menuScreen);
    }
}
