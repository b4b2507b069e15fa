package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * The form that shows various options
 * 
 */
public final class OptionsForm extends Form implements CommandListener,
		ItemStateListener {
	
	/** The accent color. */
	private static int accentColor;
	static {
		// Values below 300 or above 0xFFFFFF fall back to white. This block must stay above
		// tintColors and swatchColors, because static initializers run in text order and both
		// arrays read accentColor.
		final int color = HoneyLocationMIDlet.getColor();
		if (color < 300 || color > 0xFFFFFF) {
			OptionsForm.accentColor = 0xFFFFFF;
		} else {
			OptionsForm.accentColor = color;
		}
	}
	
	/** The Constant tintColors. */
	public static final int[] tintColors = {
		OptionsForm.accentColor - 0xA0, 0xBD9EBD, 0x0FFFFFA0, 0xC7494F, 0xD47AAB,
		0x8FA1EC, 0x69B263
	};
	
	/** The Constant swatchColors. */
	public static final int[] swatchColors = { OptionsForm.accentColor, 0x935B92, 0xF4E036,
		0xBF1E1E, 0xC62EA4, 0x6D78A7, 0x7CA379 };
	
	/** The Constant swatches. */
	private static final Image[] swatches = new Image[OptionsForm.swatchColors.length];
	
	static {
		// One 35x20 swatch per entry in swatchColors. Both colour arrays hold 7 entries, matching
		// the 7 style choices whose index is stored under key 3.
		for (int i = 0; i < OptionsForm.swatches.length; ++i) {
			final int color = OptionsForm.swatchColors[i];
			final Image img = Image.createImage(35, 20);
			final Graphics g = img.getGraphics();
			g.setColor(color);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			// Stores an immutable copy, so each choice element keeps a fixed image.
			OptionsForm.swatches[i] = Image.createImage(img);
		}
	}
	
	/** The title. */
	private String title;
	
	/** The return screen. */
	private Displayable returnScreen;
	
	/** The apply command. */
	private Command applyCommand;
	
	/** The color scheme group. */
	private final ChoiceGroup styleGroup;
	
	/** The font size group. */
	private final ChoiceGroup fontSizeGroup;
	
	/** The language group. */
	private final ChoiceGroup languageGroup;
	
	/** The midlet. */
	private final HoneyLocationMIDlet midlet;
	
	/** The changed. */
	private boolean changed;
	
	/**
	 * Constructor.
	 * 
	 * @param title the caption for the form
	 * @param midlet the HoneyLocationMIDlet displaying the screen
	 * @param previous the previous screen
	 */
	public OptionsForm(final String title, final HoneyLocationMIDlet midlet,
			final Displayable previous) {
		super(title);
		this.title = title;
		this.returnScreen = previous;
		this.midlet = midlet;
		
		final ResourceStore table = ResourceStore.getInstance();
		this.languageGroup = new ChoiceGroup(table
				.getText(26), Choice.EXCLUSIVE);
		this.styleGroup = new ChoiceGroup(table.getText(15),
				Choice.EXCLUSIVE);
		this.fontSizeGroup = new ChoiceGroup(table.getText(22),
				Choice.EXCLUSIVE);
		this.append(this.languageGroup);
		this.append(this.styleGroup);
		this.append(this.fontSizeGroup);
		
		this.languageGroup.append(table.getText(50), null);
		this.languageGroup.append(table.getText(51), null);
		
		this.styleGroup.append(" " + table.getText(16),
				OptionsForm.swatches[0]);
		this.styleGroup.append(" " + table.getText(17),
				OptionsForm.swatches[1]);
		this.styleGroup.append(" " + table.getText(18),
				OptionsForm.swatches[2]);
		this.styleGroup.append(" " + table.getText(19),
				OptionsForm.swatches[3]);
		this.styleGroup.append(" " + table.getText(31),
				OptionsForm.swatches[4]);
		this.styleGroup.append(" " + table.getText(20),
				OptionsForm.swatches[5]);
		this.styleGroup.append(" " + table.getText(21),
				OptionsForm.swatches[6]);
		
		this.fontSizeGroup.append(table.getText(23), null);
		this.fontSizeGroup.append(table.getText(24), null);
		this.fontSizeGroup.append(table.getText(25), null);
		
		final LocationStore rs = LocationStore.getInstance();
		// Only "eng" selects the first entry; any other stored value selects the second.
		if (rs.loadConfString(1).equals("eng")) {
			this.languageGroup.setSelectedIndex(0, true);
		} else {
			this.languageGroup.setSelectedIndex(1, true);
		}
		
		final int style = rs.loadConfInt(3);
		// The stored value is used directly as an index and must be 0..6. Otherwise
		// setSelectedIndex throws IndexOutOfBoundsException.
		this.styleGroup.setSelectedIndex(style, true);
		
		int fontSize = rs.loadConfInt(2);
		// Any stored size other than small or medium selects the third (large) entry.
		if (fontSize == Font.SIZE_SMALL) {
			this.fontSizeGroup.setSelectedIndex(0, true);
		} else if (fontSize == Font.SIZE_MEDIUM) {
			this.fontSizeGroup.setSelectedIndex(1, true);
		} else {
			this.fontSizeGroup.setSelectedIndex(2, true);
		}
		
		this.applyFont();
		
		// The only command. Its BACK type maps it to the return key while it also applies changes.
		this.applyCommand = new Command(table.getText(10),
				Command.BACK, 1);
		this.addCommand(this.applyCommand);
		this.setItemStateListener(this);
		this.setCommandListener(this);
	}
	
	/**
	 * Activates the form.
	 * 
	 * @param d the display
	 */
	public final void show(final Display d) {
		d.setCurrent(this);
	}
	
	/**
	 * Refresh the form.
	 * 
	 * @param m the mode
	 */
	private void relabel(final int m) {
		final ResourceStore table = ResourceStore.getInstance();
		this.title = table.getText(37);
		this.setTitle(this.title);
		
		// Mode 0 (language) and mode 2 (font) rewrite every label. Mode 1 (style) only resets the
		// title.
		if (m == 0 || m == 2) {
			this.languageGroup.setLabel(table
					.getText(26));
			this.languageGroup
					.set(0, table.getText(50), null);
			this.languageGroup.set(1, table.getText(51), null);
			
			this.styleGroup.setLabel(table.getText(15));
			this.styleGroup.set(0, " " + table.getText(16),
					OptionsForm.swatches[0]);
			this.styleGroup.set(1, " " + table.getText(17),
					OptionsForm.swatches[1]);
			this.styleGroup.set(2, " " + table.getText(18),
					OptionsForm.swatches[2]);
			this.styleGroup.set(3, " " + table.getText(19),
					OptionsForm.swatches[3]);
			this.styleGroup.set(4, " " + table.getText(31),
					OptionsForm.swatches[4]);
			this.styleGroup.set(5, " " + table.getText(20),
					OptionsForm.swatches[5]);
			this.styleGroup.set(6, " " + table.getText(21),
					OptionsForm.swatches[6]);
			
			this.fontSizeGroup.setLabel(table
					.getText(22));
			this.fontSizeGroup
					.set(0, table.getText(23), null);
			this.fontSizeGroup.set(1,
					table.getText(24), null);
			this.fontSizeGroup.set(2, table.getText(25), null);
			
			// Command labels cannot be changed after creation, so the old command is removed and a
			// new one is added with the new text.
			this.removeCommand(this.applyCommand);
			this.applyCommand = new Command(table.getText(10),
					Command.BACK, 1);
			this.addCommand(this.applyCommand);
		}
		if (m == 2) {
			this.applyFont();
		}
	}
	
	/**
	 * Apply a small font to the menu items.
	 */
	private void applyFont() {
		// Uses the MIDlet's current size, so calling this after handleEvent(2) picks up the newly
		// chosen font.
		final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, this.midlet.getFontSize());
		
		for (int j = 0; j < this.languageGroup.size(); ++j) {
			this.languageGroup.setFont(j, smallFont);
		}
		for (int j = 0; j < this.styleGroup.size(); ++j) {
			this.styleGroup.setFont(j, smallFont);
		}
		for (int j = 0; j < this.fontSizeGroup.size(); ++j) {
			this.fontSizeGroup.setFont(j, smallFont);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void commandAction(final Command c, final Displayable d) {
		// After a change the menu is rebuilt on a separate thread, away from the event callback.
		// Without a change it simply returns to the previous screen.
		if (c == this.applyCommand) {
			if (this.changed) {
				final Thread t = new Thread(new MenuOpener(this));
				t.start();
			} else {
				this.midlet.getDisplay().setCurrent(this.returnScreen);
			}
			this.changed = false;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void itemStateChanged(final Item i) {
		// Any change sets the flag, even reselecting the current value.
		this.changed = true;
		final LocationStore rs = LocationStore.getInstance();
		if (i == this.languageGroup) {
			if (this.languageGroup.getSelectedIndex() == 0) {
				rs.saveConfString("eng",
						1);
			} else if (this.languageGroup.getSelectedIndex() == 1) {
				rs.saveConfString("de", 1);
			}
			// Each setting is saved and handed to handleEvent before relabel reads texts and font
			// size back.
			this.midlet.handleEvent(0);
			this.relabel(0);
		} else if (i == this.styleGroup) {
			int style;
			style = this.styleGroup.getSelectedIndex();
			rs.saveConfInt(style, 3);
			this.midlet.handleEvent(1);
			this.relabel(1);
		} else if (i == this.fontSizeGroup) {
			if (this.fontSizeGroup.getSelectedIndex() == 0) {
				rs.saveConfInt(Font.SIZE_SMALL, 2);
			} else if (this.fontSizeGroup.getSelectedIndex() == 1) {
				rs.saveConfInt(Font.SIZE_MEDIUM, 2);
			} else if (this.fontSizeGroup.getSelectedIndex() == 2) {
				rs.saveConfInt(Font.SIZE_LARGE, 2);
			}
			this.midlet.handleEvent(2);
			this.relabel(2);
		}
	}
	
	/**
	 * Gets the MIDlet of an options form.
	 * 
	 * @param form the options form
	 * @return the MIDlet
	 */
	public static HoneyLocationMIDlet getMidlet(final OptionsForm form) {
		// Static accessor used by MenuOpener to reach the MIDlet of its form.
		return form.midlet;
	}
	
}
