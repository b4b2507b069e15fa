package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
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
		final ResourceStore table = ResourceStore.getInstance();
		this.sendCommand = new Command(table.getText(44),
				Command.OK, 1);
		this.backCommand = new Command(table.getText(43),
				Command.BACK, 2);
		// Back is added before Send, with priorities 2 and 1 respectively.
		this.addCommand(this.backCommand);
		this.addCommand(this.sendCommand);
		
		// The message is limited to 102 characters.
		this.messageField = new TextField(table.getText(34),
				null, 102, TextField.ANY);
		HoneyLocationMIDlet.sizeTextField(this.messageField, this.getWidth());
		this.append(this.messageField);
		final Image image = HoneyLocationMIDlet.loadImage(21,
				this.getHeight(), this.getWidth(), 1, this.messageField.getPreferredHeight(),
				"/custom_message.png");
		// loadImage can return null, and then the form shows only the text field.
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
			// A null message does nothing.
			if (message != null) {
				// The codes *#clear#, *#error# and *#info# match in any case and are handled on
				// the device. Any other text, including an empty one, is sent to the server.
				if (message.equalsIgnoreCase("*#clear#")) {
					LocationStore.getInstance().clearAll();
				} else if (message.equalsIgnoreCase("*#error#")) {
					final LocationStore rs = LocationStore.getInstance();
					final String status = rs.drainErrors();
					final String errorText = this.midlet.getLabel() == null ? "" : this.midlet
							.getLabel();
					String[] info;
					
					info = new String[2];
					// With no drained errors this line is left empty, rather than reading "Memory:
					// " with nothing after it.
					info[1] = status.length() == 0 ? "" : "Memory: " + status;
					info[0] = errorText;
					
					final ListCanvas list = new ListCanvas(info, this.midlet, this.previous);
					this.midlet.getDisplay().setCurrent(list);
				} else if (message.equalsIgnoreCase("*#info#")) {
					final LocationStore rs = LocationStore.getInstance();
					final String[] data = rs.listAll();
					// The list holds every stored entry, then a blank line, a heading and the last
					// cell info. Two stored entries give 5 lines. A missing cell info leaves the
					// last line empty.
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
					final ResourceStore table = ResourceStore.getInstance();
					// The result screen is built before sending: a bold heading framed by blank
					// lines, then a further text. The task gets it as the screen for the result.
					final String[] data = new String[4];
					data[1] = "<B>" + table.getText(42) + "</B>";
					data[0] = "&nbsp;";
					data[2] = "&nbsp;";
					data[3] = table.getText(45);
					final ListCanvas list = new ListCanvas(data, this.midlet, this.previous);
					final CustomMessageTask messageTask = new CustomMessageTask(message,
							this.midlet, list);
					messageTask.setLabel(table.getText(46));
					messageTask.setFallbackScreen(this);
					final LoadingScreen screen = new LoadingScreen(
							messageTask);
					this.midlet.getDisplay().setCurrent(screen);
				}
			}
		}
	}
	
}
