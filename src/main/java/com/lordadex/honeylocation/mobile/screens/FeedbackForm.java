package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.c.CellInfo;
import com.lordadex.honeylocation.mobile.c.CellPosition;
import com.lordadex.honeylocation.mobile.c.LocationSample;
import com.lordadex.honeylocation.mobile.sync.PictureUploadTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Shows a camera snapshot to be named and sent to the server.
 */
public final class FeedbackForm extends Form implements CommandListener {
    private final byte[] image;
    private final HoneyLocationMIDlet midlet;
    private final Displayable back;
    private final TextField nameField;
    private final Command sendCommand;
    private final Command backCommand;

    /**
     * Shows a snapshot and a name field; Send builds the picture record and hands the original
     * bytes to an upload task.
     */
    public FeedbackForm(byte[] image, String title, HoneyLocationMIDlet midlet,
            Displayable back) {
        super(title);
        this.image = image;
        this.midlet = midlet;
        this.back = back;

        ResourceStore rs = ResourceStore.getInstance();
        this.sendCommand = new Command(rs.getText(44), Command.OK, 1);
        this.backCommand = new Command(rs.getText(43), Command.BACK, 2);
        this.addCommand(this.backCommand);
        this.addCommand(this.sendCommand);

        // The name is limited to 100 characters of any input type.
        this.nameField = new TextField(rs.getText(100), null, 100, TextField.ANY);
        HoneyLocationMIDlet.sizeTextField(this.nameField, this.getWidth());
        this.append(this.nameField);

        // The bytes must decode as an image; Image.createImage throws otherwise.
        Image snapshot = Image.createImage(image, 0, image.length);
        // Only wider snapshots are scaled, keeping the aspect ratio: 640x480 on a 240-wide form
        // becomes 240x180.
        if (snapshot.getWidth() > this.getWidth()) {
            snapshot = HoneyLocationMIDlet.resizeImage(snapshot, this.getWidth(),
                    snapshot.getHeight() * this.getWidth() / snapshot.getWidth());
        }
        this.append(snapshot);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            this.midlet.getDisplay().setCurrent(this.back);
        } else if (command == this.sendCommand) {
            LocationInfo picture = new LocationInfo();
            // The picture index comes from config entry 11.
            picture.setIndex(LocationStore.getInstance().loadConfInt(11).intValue());
            picture.setFileExtension(CameraCanvas.imageFileExtension(
                    System.getProperty("video.snapshot.encodings")));
            picture.setTime(System.currentTimeMillis());
            picture.setName(this.nameField.getString());
            // With no last fix an empty LocationSample is used, and an empty CellPosition when
            // there is no cell info, so position and cell are never null here.
            if (this.midlet.getLastLocation() == null) {
                picture.setPosition(new LocationSample());
            } else {
                picture.setPosition(new LocationSample(this.midlet.getLastLocation(), null));
            }
            CellPosition cell = CellInfo.getInstance(this.midlet).getLastCellInfo();
            picture.setCell(cell == null ? new CellPosition() : cell);

            // The task gets the full-size bytes, not the scaled preview, and returns to the back
            // screen.
            PictureUploadTask task = new PictureUploadTask(this.image, picture, this.midlet,
                    this.back);
            task.setLabel(ResourceStore.getInstance().getText(38));
            // FormDisplay runs the task on its own thread and shows a wait screen meanwhile.
            this.midlet.getDisplay().setCurrent(new FormDisplay(task));
        }
    }
}
