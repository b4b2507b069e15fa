package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationRecordStore;
import com.lordadex.honeylocation.mobile.StringTable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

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
		final StringTable strings = StringTable.getInstance();
		speedGroup = new ChoiceGroup(strings.get(59), ChoiceGroup.EXCLUSIVE);
		intervalGroup = new ChoiceGroup(strings.get(60), ChoiceGroup.EXCLUSIVE);
		toggleGroup = new ChoiceGroup(strings.get(61), ChoiceGroup.EXCLUSIVE);
		append(speedGroup);
		append(intervalGroup);
		append(toggleGroup);
		speedGroup.append("m/s", null);
		speedGroup.append("km/h", null);
		speedGroup.append("mph", null);
		intervalGroup.append("10 " + strings.get(62), null);
		intervalGroup.append("30 " + strings.get(62), null);
		intervalGroup.append("60 " + strings.get(62), null);
		intervalGroup.append("2 " + strings.get(63), null);
		intervalGroup.append("5 " + strings.get(63), null);
		toggleGroup.append(strings.get(55), null);
		toggleGroup.append(strings.get(56), null);
		final LocationRecordStore recordStore = LocationRecordStore
				.getInstance();
		final String speedUnit = recordStore.getConfString(5);
		if (speedUnit.equals("m/s")) {
			speedGroup.setSelectedIndex(0, true);
		} else if (speedUnit.equals("km/h")) {
			speedGroup.setSelectedIndex(1, true);
		} else if (speedUnit.equals("mph")) {
			speedGroup.setSelectedIndex(2, true);
		}
		final Integer zoomLevel = recordStore.getConfInt(8);
		if (zoomLevel.intValue() == 10) {
			intervalGroup.setSelectedIndex(0, true);
		} else if (zoomLevel.intValue() == 30) {
			intervalGroup.setSelectedIndex(1, true);
		} else if (zoomLevel.intValue() == 60) {
			intervalGroup.setSelectedIndex(2, true);
		} else if (zoomLevel.intValue() == 120) {
			intervalGroup.setSelectedIndex(3, true);
		} else if (zoomLevel.intValue() == 300) {
			intervalGroup.setSelectedIndex(4, true);
		}
		final String toggleState = recordStore.getConfString(9);
		if (toggleState.equals("Y")) {
			toggleGroup.setSelectedIndex(0, true);
		} else {
			toggleGroup.setSelectedIndex(1, true);
		}
		backCommand = new Command(strings.get(10), Command.BACK, 1);
		addCommand(backCommand);
		setItemStateListener(this);
		setCommandListener(this);
	}

	public void commandAction(final Command command,
			final Displayable displayable) {
		if (command == backCommand) {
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
		final LocationRecordStore recordStore = LocationRecordStore
				.getInstance();
		if (item == speedGroup) {
			if (speedGroup.getSelectedIndex() == 0) {
				recordStore.writeConfString("m/s", 5);
				return;
			}
			if (speedGroup.getSelectedIndex() == 1) {
				recordStore.writeConfString("km/h", 5);
				return;
			}
			if (speedGroup.getSelectedIndex() == 2) {
				recordStore.writeConfString("mph", 5);
				return;
			}
		} else if (item == intervalGroup) {
			int zoomLevel = 30;
			if (intervalGroup.getSelectedIndex() == 0) {
				zoomLevel = 10;
			} else if (intervalGroup.getSelectedIndex() == 1) {
				zoomLevel = 30;
			} else if (intervalGroup.getSelectedIndex() == 2) {
				zoomLevel = 60;
			} else if (intervalGroup.getSelectedIndex() == 3) {
				zoomLevel = 120;
			} else if (intervalGroup.getSelectedIndex() == 4) {
				zoomLevel = 300;
			}
			recordStore.writeConfInt(zoomLevel, 8);
			midlet.setZoomLevel(zoomLevel);
			return;
		} else if (item == toggleGroup) {
			if (toggleGroup.getSelectedIndex() == 0) {
				recordStore.writeConfString("Y", 9);
				midlet.setEnabled(true);
				return;
			}
			if (toggleGroup.getSelectedIndex() == 1) {
				recordStore.writeConfString("N", 9);
				midlet.setEnabled(false);
			}
		}
	}

	static HoneyLocationMIDlet getMidlet(final SettingsForm settingsForm) {
		return settingsForm.midlet;
	}
}
