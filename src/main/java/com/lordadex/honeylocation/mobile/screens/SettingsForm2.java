package com.lordadex.honeylocation.mobile.screens;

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
 * Settings screen. Each choice is written to the store as soon as it changes. Back runs
 * ListScreenOpener only when something changed since the last Back.
 */
public final class SettingsForm2 extends Form implements CommandListener,
	ItemStateListener
{	
	private final ChoiceGroup unitGroup;
	private final ChoiceGroup trackingGroup;
	private final ChoiceGroup intervalGroup;
	private final ChoiceGroup loggingGroup;
	private final HoneyLocationMIDlet midlet;
	/**
	 * Set by any item change and cleared after each Back, so it only covers edits made since the
	 * form was last left.
	 */
	private boolean changed;
	private Displayable previous;
	private Command backCommand;
	
	public SettingsForm2(String title, HoneyLocationMIDlet midlet,
		Displayable previous)
	{
		super(title);
		
		this.previous = previous;
		this.midlet = midlet;
		
		ResourceStore strings = ResourceStore.getInstance();
		
		unitGroup = new ChoiceGroup(strings.getText(59),
			ChoiceGroup.EXCLUSIVE);

		intervalGroup = new ChoiceGroup(strings.getText(60),
			ChoiceGroup.EXCLUSIVE);

		trackingGroup = new ChoiceGroup(strings.getText(61),
			ChoiceGroup.EXCLUSIVE);

		loggingGroup = new ChoiceGroup(strings.getText(111),
			ChoiceGroup.EXCLUSIVE);

		this.append(unitGroup);
		this.append(intervalGroup);
		this.append(trackingGroup);

		// The logging group is only shown when video capture is supported, but it is still filled
		// and selected below so its state is always defined.
		if (HoneyLocationMIDlet.isVideoCaptureSupported())
        {
        	this.append(loggingGroup);
        }
		
		// The order of these entries is the index mapping used in the constructor and in
		// itemStateChanged: 0 m/s, 1 km/h, 2 mph.
		unitGroup.append("m/s", null);
		unitGroup.append("km/h", null);
		unitGroup.append("mph", null);
		
		// Indexes 0 to 4 are stored as 15, 30, 60, 300 and 900. The last two are 5 and 15 times
		// 60.
		intervalGroup.append("15 " + strings.getText(62), null);
		intervalGroup.append("30 " + strings.getText(62), null);
		intervalGroup.append("60 " + strings.getText(62), null);
		intervalGroup.append("5 " + strings.getText(63), null);
		intervalGroup.append("15 " + strings.getText(63), null);
		
		// Index 0 stands for "Y" (on) and index 1 for "N" (off). The logging group uses the same
		// mapping.
		trackingGroup.append(strings.getText(55), null);
		trackingGroup.append(strings.getText(56), null);
		
		loggingGroup.append(strings.getText(55), null);
		loggingGroup.append(strings.getText(56), null);
		
		LocationStore store = LocationStore.getInstance();
		
		// Select the preferred measurement unit.
        String unit = store.loadConfString(5);

        // A stored unit other than these three leaves no entry selected.
        if (unit.equals("m/s"))
        {
        	unitGroup.setSelectedIndex(0, true);
        }
        else if (unit.equals("km/h"))
        {
        	unitGroup.setSelectedIndex(1, true);
        }
        else if (unit.equals("mph"))
        {
        	unitGroup.setSelectedIndex(2, true);
        }
        
        // Select the tracking interval.
        Integer tracktime = store.loadConfInt(8);
        
        // Any other stored interval leaves no entry selected.
        if (tracktime.intValue() == 15)
        {
        	intervalGroup.setSelectedIndex(0, true);
        }
        else if (tracktime.intValue() == 30)
        {
        	intervalGroup.setSelectedIndex(1, true);
        }
        else if (tracktime.intValue() == 60)
        {
        	intervalGroup.setSelectedIndex(2, true);
        }
        else if (tracktime.intValue() == 300)
        {
        	intervalGroup.setSelectedIndex(3, true);
        }
        else if (tracktime.intValue() == 900)
        {
        	intervalGroup.setSelectedIndex(4, true);
        }
        
        // Select whether tracking is on.
        String tracking = store.loadConfString(9);
        
        // Any value other than "Y", including an empty one, shows as off.
        if (tracking.equals("Y"))
        {
        	trackingGroup.setSelectedIndex(0, true);
        }
        else
        {
        	trackingGroup.setSelectedIndex(1, true);        		
        }

        // Select whether failed picture uploads are saved.
        String logging = store.loadConfString(10);

        if (logging.equals("Y"))
        {
        	loggingGroup.setSelectedIndex(0, true);        		
        }
        else
        {
        	loggingGroup.setSelectedIndex(1, true);        		
        }

        // Add the commands.
        
        this.backCommand = new Command(strings.getText(10), Command.BACK, 1);
        this.addCommand(this.backCommand);

        this.setItemStateListener(this);
        this.setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable screen)
	{
        if (command == this.backCommand)
        {
        	// Only run the update when settings have changed.
        	if (this.changed)
        	{
        		// Apply the changed settings in a worker thread.
        		Thread t = new Thread(new ListScreenOpener(this));
        		// The changes are applied on a separate thread so the UI event thread is not held
        		// up.
        		t.start();
        	}
        	else
        	{
        		// No change so just go back to the parent screen.
        		this.midlet.getDisplay().setCurrent(this.previous);
        	}

        	// Reset so that a later Back with no edits just returns to the previous screen.
        	this.changed = false;
        }
	}

	/**
	 * Saves the new choice at once. Interval, tracking and logging are also pushed to the midlet;
	 * the unit is only stored.
	 */
	public final void itemStateChanged(Item item)
	{
		this.changed = true;
		
		LocationStore store = LocationStore.getInstance();
		
		if (item == this.unitGroup)
		{
			if (this.unitGroup.getSelectedIndex() == 0)
			{
				store.saveConfString("m/s", 5);
			}
			else if (this.unitGroup.getSelectedIndex() == 1)
			{
	        	store.saveConfString("km/h", 5);
			}
			else if (this.unitGroup.getSelectedIndex() == 2)
			{
	        	store.saveConfString("mph", 5);
			}
		}
		else if (item == this.intervalGroup)
		{
			// 30 is kept when no index matches, for example -1 when nothing is selected.
			int interval = 30;
			
			if (this.intervalGroup.getSelectedIndex() == 0)
			{
	        	interval = 15;
			}
			else if (this.intervalGroup.getSelectedIndex() == 1)
			{
	        	interval = 30;
			}
			else if (this.intervalGroup.getSelectedIndex() == 2)
			{
	        	interval = 60;
			}
			else if (this.intervalGroup.getSelectedIndex() == 3)
			{
	        	interval = 300;
			}
			else if (this.intervalGroup.getSelectedIndex() == 4)
			{
	        	interval = 900;
			}
			
        	// The store and the midlet must both get the value, so the running tracker and the
        	// next start agree.
        	store.saveConfInt(interval, 8);
        	this.midlet.setTrackingInterval(interval);
        	
        	return;
		}
		else if (item == this.trackingGroup)
		{
	        if (this.trackingGroup.getSelectedIndex() == 0) 
	        {
	        	store.saveConfString("Y", 9);
	        	this.midlet.setTrackingEnabled(true);
	        }
	        else if (this.trackingGroup.getSelectedIndex() == 1)
	        {
	        	store.saveConfString("N", 9);
	        	this.midlet.setTrackingEnabled(false);
	        }
        	
        	return;
		}
		else if (item == this.loggingGroup)
		{
	        if (this.loggingGroup.getSelectedIndex() == 0) 
	        {
	        	store.saveConfString("Y", 10);
	        	this.midlet.setLoggingEnabled(true);
	        }
	        else if (this.loggingGroup.getSelectedIndex() == 1)
	        {
	        	store.saveConfString("N", 10);
	        	this.midlet.setLoggingEnabled(false);
	        }
        	
        	return;
		}
	}

    /**
     * Static accessor so other classes in this package can reach the midlet.
     */
    static HoneyLocationMIDlet getMidlet(SettingsForm2 settingsForm)
    {
        return settingsForm.midlet;
    }
}
