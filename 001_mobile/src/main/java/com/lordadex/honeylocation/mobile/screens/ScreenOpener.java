package com.lordadex.honeylocation.mobile.screens;

final class ScreenOpener implements Runnable {
    private final SettingsForm owner;

    ScreenOpener(SettingsForm owner) {
        this.owner = owner;
    }

    public final void run() {
        LocationScreen locationScreen = new LocationScreen(SettingsForm.getMidlet(owner));
        SettingsForm.getMidlet(owner).getDisplay().setCurrent(locationScreen);
        MainMenuScreen menuScreen = new MainMenuScreen(SettingsForm.getMidlet(owner), locationScreen);
        SettingsForm.getMidlet(owner).getDisplay().setCurrent(menuScreen);
    }
}
