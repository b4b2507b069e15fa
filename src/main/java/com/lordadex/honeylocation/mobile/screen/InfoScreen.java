package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.LocationMapTask;
import com.lordadex.honeylocation.mobile.request.ServerRecord;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Extension of the {@link ScrollableMenu} intended to display the details of a single location fix on the screen.
 */
public final class InfoScreen extends ScrollableMenu {

	/** The server record holding all the information concerning the location record. */
	private ServerRecord fix;

	/** First line (title) displayed as a part of this screen. */
	private String firstLine;

	/** Second line displayed as a part of this screen. */
	private String secondLine;

	/** Third line displayed as a part of this screen. */
	private String thirdLine;

	/** Footer text displayed as a part of this screen. */
	private String footerText;

	/** The screen to return to after showing and refreshing the location. */
	private Displayable returnScreen;

	/**
	 * Default constructor.
	 * 
	 * @param newFix The location to display the details of.
	 * @param menuScreen The screen to display when the operation is completed.
	 * @param midlet The parent {@link HoneyLocationMIDlet} controlling the application flow.
	 * @param imParent The screen this one was opened from.
	 */
	public InfoScreen(ServerRecord newFix, Displayable menuScreen, HoneyLocationMIDlet midlet, Displayable imParent) {
		super(false, midlet, imParent);

		fix = newFix;
		returnScreen = menuScreen;

		ResourceStore strings = ResourceStore.getInstance();

		firstLine = strings.getText(48);
		secondLine = strings.getText(49);
		thirdLine = strings.getText(57);
		footerText = strings.getText(58);

		update();
	}

	/**
	 * Returns the number of selectable items in this menu. The details of the item are not relevant.
	 * 
	 * @see ScrollableMenu#getItemCount()
	 */
	public final int getItemCount() {
		// Kind 0 has both a point fix and a cell fix, so it gets four items: return, refresh, cell
		// refresh and info. Every other kind gets three.
		if (fix.getKind() == 0) {
			return 4;
		} else {
			// 1 for point fix, 2 for cell fix
			return 3;
		}
	}

	/**
	 * Respond according to the selection.
	 * 
	 * @see ScrollableMenu#onItemSelected(int)
	 */
	public final void onItemSelected(int selectedIndex) {
		int refreshOption = -1;
		int refreshCellOption = -1;
		int alertOption = -1;

		// Map the menu indices to the actions available for this kind of record
		if (fix.getKind() == 0) {
			refreshOption = 1;
			refreshCellOption = 2;
			alertOption = 3;
		} else if (fix.getKind() == 1) {
			refreshOption = 1;
			refreshCellOption = -1;
			alertOption = 2;
		} else if (fix.getKind() == 2) {
			refreshOption = -1;
			refreshCellOption = 1;
			alertOption = 2;
		}

		// An option left at -1 never matches, because selection indices are 0 or more.
		if (selectedIndex == refreshOption) {
			// Request type -1 asks for a refresh and 1 for a cell refresh. No other values are
			// used here.
			openRequestForm((short) -1);

			// If the user selects to update the cell information
		} else if (selectedIndex == refreshCellOption) {
			openRequestForm((short) 1);

			// If the user selects to return to the main menu on the screen
		} else if (selectedIndex == 0) {
			getMidlet().getDisplay().setCurrent(returnScreen);

			// If the user selects the option to display the fix information on-screen
		} else if (selectedIndex == alertOption) {
			ResourceStore strings = ResourceStore.getInstance();
			String[] messages = new String[5];
			messages[0] = "<B>" + fix.getDetail() + "</B>";
			messages[1] = "<I>" + fix.getName() + "</I>";
			messages[2] = "&nbsp;";
			messages[3] = strings.getText(88) + ":";
			messages[4] = HoneyLocationMIDlet.formatDate(fix.getLastSeen());

			// The info list goes back to this screen's parent, not to returnScreen.
			ListCanvas messageScreen = new ListCanvas(messages, getMidlet(), getParent());

			getMidlet().getDisplay().setCurrent(messageScreen);
		}

	}

	/**
	 * Paint the list of items.
	 * 
	 * @see ScrollableMenu#paintItems(int, int, javax.microedition.lcdui.Graphics)
	 */
	public final void paintItems(int startY, int lineHeight, Graphics buffer) {
		int currentY = startY;
		buffer.drawString(firstLine, 10, currentY, Graphics.LEFT | Graphics.TOP);
		// The compound assignment truncates the float sum. Starting at 0 with lineHeight 15, the
		// rows land at 19, then 38.
		currentY += 1.30f * lineHeight;

		// Display the location fix rather than the link record.
		if ((fix.getKind() == (short) 0) || (fix.getKind() == (short) 1)) {
			buffer.drawString(secondLine, 10, currentY, Graphics.LEFT | Graphics.TOP);
			currentY += 1.30f * lineHeight;
		}

		// Display the Cell ID fix only if the information is available
		if ((fix.getKind() == (short) 0) || (fix.getKind() == (short) 2)) {
			buffer.drawString(thirdLine, 10, currentY, Graphics.LEFT | Graphics.TOP);
			currentY += 1.30f * lineHeight;
		}

		buffer.drawString(footerText, 10, currentY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Returns the number of rows painted by this screen, which is one more for records of kind 0.
	 * 
	 * @see com.lordadex.honeylocation.mobile.screen.ScrollableMenu#getRowCount()
	 */
	protected final int getRowCount() {
		// One row more than getItemCount(): 5 for kind 0 and 4 for all others.
		if (fix.getKind() == (short) 0) {
			return 5;
		} else {
			return 4;
		}
	}

	/**
	 * Open a {@link LocationMapTask} for the displayed record.
	 * 
	 * @param requestType The type of the request to make for the record.
	 */
	private void openRequestForm(short requestType) {
		// The task gets returnScreen, not this screen, as the screen to go back to.
		LocationMapTask locationTask = new LocationMapTask(getMidlet(), returnScreen, fix, requestType);
		locationTask.setLabel(ResourceStore.getInstance().getText(38));

		LoadingScreen form = new LoadingScreen(locationTask);
		getMidlet().getDisplay().setCurrent(form);
	}

}
