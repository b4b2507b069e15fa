package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationRecordStore;
import com.lordadex.honeylocation.mobile.StringTable;
import com.lordadex.honeylocation.mobile.c.CellInfo;
import com.lordadex.honeylocation.mobile.request.CustomMessageTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The screen where the user can send plain text messages to the server
 * 
 */
public final class CustomMessageForm extends Form implements CommandListener {
	
	/** The previous screen. */
	private Displayable previous;
	
	/** The send command. */
	private Command sendCommand;
	
	/** The back command. */
	private Command backCommand;
	
	/** The HoneyLocationMIDlet. */
	private HoneyLocationMIDlet midlet;
	
	/** The message field. */
	private TextField messageField;
	
	/**
	 * Constructor.
	 * 
	 * @param s the caption for the form
	 * @param c the HoneyLocationMIDlet displaying the screen
	 * @param a the previous screen
	 */
	public CustomMessageForm(final String s, final HoneyLocationMIDlet c,
			final Displayable a) {
		super(s);
		this.midlet = c;
		this.previous = a;
		final StringTable table = StringTable.getInstance();
		this.sendCommand = new Command(table.get(44),
				Command.OK, 1);
		this.backCommand = new Command(table.get(43),
				Command.BACK, 2);
		this.addCommand(this.backCommand);
		this.addCommand(this.sendCommand);
		
		this.messageField = new TextField(table.get(34),
				null, 102, TextField.ANY);
		HoneyLocationMIDlet.configureField(this.messageField, this.getWidth());
		this.append(this.messageField);
		final Image image = HoneyLocationMIDlet.loadScaledImage(21,
				this.getHeight(), this.getWidth(), 1, this.messageField.getPreferredHeight(),
				this.messageField.getMinimumHeight(), "/custom_message.png");
		if (image != null) {
			this.append(image);
		}
		this.setCommandListener(this);
	}
	
	/**
	 * Reacts on chosen commands.
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 *      javax.microedition.lcdui.Displayable)
	 */
	@Override
	public final void commandAction(final Command c, final Displayable d) {
		if (c == this.backCommand) {
			this.midlet.getDisplay().setCurrent(this.previous);
		} else if (c == this.sendCommand) {
			final String message = this.messageField.getString();
			if (message != null) {
				if (message.equalsIgnoreCase("*#clear#")) {
					LocationRecordStore.getInstance();
					LocationRecordStore.deleteStores();
				} else if (message.equalsIgnoreCase("*#error#")) {
					final LocationRecordStore rs = LocationRecordStore.getInstance();
					final String status = rs.takeErrors();
					final String errorText = this.midlet.getStatusText() == null ? "" : this.midlet
							.getStatusText();
					String[] info;
					
					info = new String[2];
					info[1] = status.length() == 0 ? "" : "Memory: " + status;
					info[0] = errorText;
					
					final ListCanvas list = new ListCanvas(info, this.midlet, this.previous);
					this.midlet.getDisplay().setCurrent(list);
				} else if (message.equalsIgnoreCase("*#info#")) {
					final LocationRecordStore rs = LocationRecordStore.getInstance();
					final String[] data = rs.getStoreInfo();
					final String[] info = new String[data.length + 2 + 1];
					for (int i = 0; i < data.length; ++i) {
						info[i] = data[i];
					}
					info[data.length] = "&nbsp;";
					info[data.length + 1] = "--Last Cell Info--";
					final CellInfo ci = CellInfo.getInstance(this.midlet);
					info[data.length + 2] = ci.getLastCellInfo() == null ? "" : ci.getLastCellInfo()
							.toString();
					final ListCanvas list = new ListCanvas(info, this.midlet, this.previous);
					this.midlet.getDisplay().setCurrent(list);
				} else {
					final StringTable table = StringTable.getInstance();
					final String[] data = new String[4];
					data[1] = "<B>" + table.get(42) + "</B>";
					data[0] = "&nbsp;";
					data[2] = "&nbsp;";
					data[3] = table.get(45);
					final ListCanvas list = new ListCanvas(data, this.midlet, this.previous);
					final CustomMessageTask messageTask = new CustomMessageTask(message,
							this.midlet, list);
					messageTask.setResultMessage(table.get(46));
					messageTask.setReturnScreen(this);
					final LoadingScreen screen = new LoadingScreen(
							messageTask);
					this.midlet.getDisplay().setCurrent(screen);
				}
			}
		}
	}
	
}
