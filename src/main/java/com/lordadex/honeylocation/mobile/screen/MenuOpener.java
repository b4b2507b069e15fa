/*
 * Rebuilds the home flow: it makes a new MainCanvas current, then builds a main menu with that
 * canvas as its parent and makes the menu the current screen.
 */
package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

final class MenuOpener implements Runnable {
    
    private final OptionsForm owner;
    
    MenuOpener(OptionsForm owner) {
        this.owner = owner;
    }
    
    public final void run() {
        MainCanvas main = new MainCanvas(OptionsForm.getMidlet(owner));
        OptionsForm.getMidlet(owner).getDisplay().setCurrent(main);
        MainMenuScreen menu = new MainMenuScreen(OptionsForm
            .getMidlet(owner), main);
        OptionsForm.getMidlet(owner).getDisplay().setCurrent(menu);
    }
}
