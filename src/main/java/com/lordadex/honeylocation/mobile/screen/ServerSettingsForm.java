package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The form that shows the server settings
 * 
 */
public final class ServerSettingsForm extends Form implements CommandListener {

    /** The previous screen. */
	private Displayable previous;

    /** The back command. */
	private Command backCommand;

    /** The HoneyLocationMIDlet. */
	private HoneyLocationMIDlet midlet;

    /** The passwordField. */
	private TextField passwordField;

    /** The saveCommand. */
	private Command saveCommand;

    /** The user name field. */
	private TextField userNameField;

    /**
     * Constructor
     * 
     * @param s the caption for the form
     * @param c the HoneyLocationMIDlet displaying the screen
     * @param a the previous screen
     */
    public ServerSettingsForm(String s, HoneyLocationMIDlet c, Displayable a) {
        // Builds the user name and password fields from config slots 6 and 7. Save writes them
        // back; back discards the edits.
        super(s);
        previous = a;
        midlet = c;
        ResourceStore table = ResourceStore.getInstance();
        // Save has priority 1 and back 2, so save is the preferred command where the device ranks
        // them.
        saveCommand = new Command(table.getText(70),
                Command.OK, 1);
        backCommand = new Command(table.getText(43), Command.BACK,
                2);
        addCommand(backCommand);
        addCommand(saveCommand);
        LocationStore store = LocationStore.getInstance();
        String userName = store.loadConfString(6);
        // A missing stored value starts the field empty instead of passing null into the
        // TextField.
        if (userName == null) {
            userName = "";
        }
        // Both fields accept at most 100 characters.
        userNameField = new TextField(table.getText(71),
                userName, 100, TextField.ANY);
        HoneyLocationMIDlet.sizeTextField(userNameField, this.getWidth());
        append(userNameField);
        String pword = store.loadConfString(7);
        if (pword == null) {
            pword = "";
        }
        passwordField = new TextField(table.getText(72),
                pword, 100, TextField.PASSWORD);
        HoneyLocationMIDlet.sizeTextField(passwordField, this.getWidth());
        append(passwordField);
        Image image = HoneyLocationMIDlet.loadImage(21,
                this.getHeight(), this.getWidth(), 2, userNameField.getPreferredHeight(),
                "/lock.png");
        // The lock image is optional and the form works without it.
        if (image != null) {
            append(image);
        }
        setCommandListener(this);
    }
    
    /**
     * Reacts on chosen commands
     * 
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     **/
    public final void commandAction(Command c, Displayable d) {
        // Commands other than back and save are ignored and leave this form showing.
        if (c != backCommand) {
            if (c != saveCommand) {
                return;
            }
            final LocationStore store = LocationStore.getInstance();
            String value = userNameField.getString();
            if (value != null) {
                // Both values are written before switching, so the previous screen sees the saved
                // settings.
                store.saveConfString(value, 6);
            }
            value = passwordField.getString();
            if (value != null) {
                store.saveConfString(value, 7);
            }
        }
        midlet.getDisplay().setCurrent(previous);
    }
    
}
