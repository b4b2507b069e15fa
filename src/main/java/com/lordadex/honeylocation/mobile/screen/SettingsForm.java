package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Settings for speed unit, tracking interval and a Y/N tracking toggle. Each change is stored as
 * soon as it is made, not on leaving.
 */
public final class SettingsForm extends Form implements CommandListener,
		ItemStateListener {
	private Displayable previousScreen = null;

	private final ChoiceGroup speedGroup;

	private final ChoiceGroup intervalGroup;

	private final ChoiceGroup toggleGroup;

	private boolean changed;

	private Command backCommand;

	private final HoneyLocationMIDlet midlet;

	public SettingsForm(final String title,
			final HoneyLocationMIDlet newMidlet, final Displayable newParent) {
		super(title);
		previousScreen = newParent;
		midlet = newMidlet;
		final ResourceStore strings = ResourceStore.getInstance();
		speedGroup = new ChoiceGroup(strings.getText(59), ChoiceGroup.EXCLUSIVE);
		intervalGroup = new ChoiceGroup(strings.getText(60), ChoiceGroup.EXCLUSIVE);
		toggleGroup = new ChoiceGroup(strings.getText(61), ChoiceGroup.EXCLUSIVE);
		append(speedGroup);
		append(intervalGroup);
		append(toggleGroup);
		// The entry order is the index mapping used both when loading and in itemStateChanged.
		// Reorder all three places together.
		speedGroup.append("m/s", null);
		speedGroup.append("km/h", null);
		speedGroup.append("mph", null);
		intervalGroup.append("10 " + strings.getText(62), null);
		intervalGroup.append("30 " + strings.getText(62), null);
		intervalGroup.append("60 " + strings.getText(62), null);
		// The last two entries are stored as 120 and 300, the unit of the first three multiplied
		// by 60.
		intervalGroup.append("2 " + strings.getText(63), null);
		intervalGroup.append("5 " + strings.getText(63), null);
		toggleGroup.append(strings.getText(55), null);
		toggleGroup.append(strings.getText(56), null);
		final LocationStore recordStore = LocationStore
				.getInstance();
		final String speedUnit = recordStore.loadConfString(5);
		if (speedUnit.equals("m/s")) {
			speedGroup.setSelectedIndex(0, true);
		} else if (speedUnit.equals("km/h")) {
			speedGroup.setSelectedIndex(1, true);
		} else if (speedUnit.equals("mph")) {
			speedGroup.setSelectedIndex(2, true);
		}
		// A stored interval that is not one of the five values leaves no entry selected.
		final Integer interval = recordStore.loadConfInt(8);
		if (interval.intValue() == 10) {
			intervalGroup.setSelectedIndex(0, true);
		} else if (interval.intValue() == 30) {
			intervalGroup.setSelectedIndex(1, true);
		} else if (interval.intValue() == 60) {
			intervalGroup.setSelectedIndex(2, true);
		} else if (interval.intValue() == 120) {
			intervalGroup.setSelectedIndex(3, true);
		} else if (interval.intValue() == 300) {
			intervalGroup.setSelectedIndex(4, true);
		}
		final String toggleState = recordStore.loadConfString(9);
		// Any stored value other than "Y" shows the second entry.
		if (toggleState.equals("Y")) {
			toggleGroup.setSelectedIndex(0, true);
		} else {
			toggleGroup.setSelectedIndex(1, true);
		}
		backCommand = new Command(strings.getText(10), Command.BACK, 1);
		addCommand(backCommand);
		setItemStateListener(this);
		setCommandListener(this);
	}

	public void commandAction(final Command command,
			final Displayable displayable) {
		if (command == backCommand) {
			// After a change, leaving runs ShowScreenTask on its own thread instead of switching
			// back directly. The flag is cleared either way, so the next visit starts unchanged.
			if (changed) {
				final Thread thread = new Thread(new ShowScreenTask(this));
				thread.start();
			} else {
				midlet.getDisplay().setCurrent(previousScreen);
			}
			changed = false;
		}
	}

	public void itemStateChanged(final Item item) {
		changed = true;
		final LocationStore recordStore = LocationStore
				.getInstance();
		// The speed unit is only stored. Interval and toggle are also pushed to the MIDlet so they
		// take effect at once.
		if (item == speedGroup) {
			if (speedGroup.getSelectedIndex() == 0) {
				recordStore.saveConfString("m/s", 5);
				return;
			}
			if (speedGroup.getSelectedIndex() == 1) {
				recordStore.saveConfString("km/h", 5);
				return;
			}
			if (speedGroup.getSelectedIndex() == 2) {
				recordStore.saveConfString("mph", 5);
				return;
			}
		} else if (item == intervalGroup) {
			// 30 is kept if no known index is selected.
			int interval = 30;
			if (intervalGroup.getSelectedIndex() == 0) {
				interval = 10;
			} else if (intervalGroup.getSelectedIndex() == 1) {
				interval = 30;
			} else if (intervalGroup.getSelectedIndex() == 2) {
				interval = 60;
			} else if (intervalGroup.getSelectedIndex() == 3) {
				interval = 120;
			} else if (intervalGroup.getSelectedIndex() == 4) {
				interval = 300;
			}
			recordStore.saveConfInt(interval, 8);
			midlet.setTrackingInterval(interval);
			return;
		} else if (item == toggleGroup) {
			if (toggleGroup.getSelectedIndex() == 0) {
				recordStore.saveConfString("Y", 9);
				midlet.setTrackingEnabled(true);
				return;
			}
			if (toggleGroup.getSelectedIndex() == 1) {
				recordStore.saveConfString("N", 9);
				midlet.setTrackingEnabled(false);
			}
		}
	}

	/**
	 * Package-level access to the private MIDlet field.
	 */
	static HoneyLocationMIDlet getMidlet(final SettingsForm settingsForm) {
		return settingsForm.midlet;
	}
}
