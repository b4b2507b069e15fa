package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.c.CellInfo;
import com.lordadex.honeylocation.mobile.c.GpsReceiver;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start screen. It shows values read from GpsReceiver and the sync login state. The left soft
 * key opens an exit confirmation popup, and the right soft key opens the main menu.
 */
public final class MainCanvas extends AnimatedCanvas {
	private int backgroundIndex;

	private long lastRedraw;

	private GpsReceiver locationSource;

	private String titleText;

	private String subtitle;

	private String firstLabel;

	private String secondLabel;

	private String thirdLabel;

	private String fourthLabel;

	private String statusOkText;

	private String statusErrorText;

	private String statusErrorDetail;

	private int screenWidth;

	private int screenHeight;

	private Font textFont;

	private Font boldFont;

	private Font smallBoldFont;

	private Font italicFont;

	private String statusOkDetail;

	private boolean popupVisible;

	private boolean confirmPending;

	private ConfirmDialog popup;

	public MainCanvas(final HoneyLocationMIDlet midlet) {
		// There is no parent screen to return to.
		super(midlet, null);
		final ResourceStore strings = ResourceStore.getInstance();
		final LocationStore confStore = LocationStore.getInstance();
		backgroundIndex = confStore.loadConfInt(3).intValue();
		titleText = strings.getText(1);
		subtitle = strings.getText(2);
		firstLabel = strings.getText(3);
		secondLabel = strings.getText(4);
		thirdLabel = strings.getText(6);
		fourthLabel = strings.getText(7);
		statusOkText = strings.getText(8);
		statusErrorText = strings.getText(11);
		statusErrorDetail = strings.getText(12);
		statusOkDetail = strings.getText(13);
		final int fontSize = confStore.loadConfInt(2).intValue();
		textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontSize);
		smallBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, fontSize);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The visible content height is the screen height minus the 25 px header and the 25 px
		// footer.
		setBarHeight(screenHeight - 25 - 25);
		update();
		start(getLineHeight(textFont));
	}

	public final void keyPressed(final int keyCode) {
		final InactivityMonitor inactivityMonitor = InactivityMonitor
				.getInstance();
		if (inactivityMonitor.isKeyActive()) {
			return;
		}
		inactivityMonitor.markKeyActive();
		int gameAction = -1;
		try {
			gameAction = getGameAction(keyCode);
		} catch (final RuntimeException e) {
		}
		if (gameAction == Canvas.UP) {
			stop();
			setOffset(getOffset() - 20);
			tick();
			setActive(false);
			return;
		}
		if (gameAction == Canvas.DOWN) {
			stop();
			setOffset(getOffset() + 20);
			tick();
			setActive(false);
			return;
		}
		// right soft key codes of different handsets
		if (keyCode == -7
				|| keyCode == -22
				|| gameAction == Canvas.RIGHT) {
			goBack();
			return;
		}
		// left soft key codes of different handsets
		if (keyCode == -6
				|| keyCode == -21
				|| gameAction == Canvas.LEFT) {
			openPopup();
			return;
		}
		if (gameAction == Canvas.FIRE) {
			// Fire exits only when the popup is shown with confirm highlighted. Otherwise it
			// closes the popup. Without the popup, fire does nothing.
			if (popupVisible && confirmPending) {
				confirm();
				return;
			}
			if (popupVisible) {
				closePopup();
			}
		}
	}

	public final void keyReleased(final int keyCode) {
		super.keyReleased(keyCode);
		final InactivityMonitor inactivityMonitor = InactivityMonitor
				.getInstance();
		inactivityMonitor.clearKeyActive();
	}

	private void closePopup() {
		popupVisible = false;
		// Clearing the dialog stops pointer taps from hitting its buttons.
		popup = null;
		tick();
	}

	private void confirm() {
		// Animation is stopped before the MIDlet exits.
		stop();
		getMidlet().exit();
	}

	private void openPopup() {
		// Each time the popup opens, confirm starts highlighted.
		popupVisible = true;
		confirmPending = true;
		tick();
	}

	private void goBack() {
		if (popupVisible) {
			confirmPending = false;
			tick();
			return;
		}
		// A new menu screen is created on each call, with this canvas as its parent.
		final MainMenuScreen screen = new MainMenuScreen(getMidlet(), this);
		getMidlet().getDisplay().setCurrent(screen);
	}

	public final void update() {
		if (System.currentTimeMillis() - lastRedraw > 125L) {
			lastRedraw = System.currentTimeMillis();
			final Image made = Image.createImage(screenWidth, screenHeight);
			final Graphics g = made.getGraphics();
			g.setColor(OptionsForm.swatchColors[backgroundIndex]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (HoneyLocationMIDlet.isLocationSupported()) {
				// The receiver is created on the first redraw and then reused.
				if (locationSource == null) {
					locationSource = new GpsReceiver(this, getMidlet());
					// Holding the receiver's monitor keeps code that synchronizes on the same
					// receiver waiting until activation completes.
					synchronized (locationSource) {
						locationSource.initialize();
						start(locationSource.getStartValue());
						locationSource.activate();
					}
				}
				Image triedToTile = null;
				final MainCanvas canvas = this;
				final int lineHeight = getLineHeight(textFont);
				boolean showOutOfService = false;
				// With no fix yet (time 0), the redraw time is used, so a missing fix still counts
				// as recent.
				final long bestFix = locationSource.getLastFixTime() == 0L ? lastRedraw
						: locationSource.getLastFixTime();
				if (HoneyLocationMIDlet.isKeysPresent()) {
					final CellInfo cellInfo = CellInfo.getInstance(getMidlet());
					cellInfo.attach(canvas);
				}
				// a fix older than two minutes is shown as out of service
				if (locationSource.getErrorMessage() == null
						&& (!HoneyLocationMIDlet.isKeysPresent()
						|| HoneyLocationMIDlet.isKeysPresent()
						&& System.currentTimeMillis() - bestFix < 120000L)) {
					final String latitude = canvas.locationSource.getLatitude();
					final String longitude = canvas.locationSource.getLongitude();
					final String speed = canvas.locationSource.getSpeed();
					final String createdOn = canvas.locationSource.getTimestamp();
					// Null values from the receiver are drawn as empty strings.
					final String safeLat = latitude == null ? "" : latitude;
					final String safeLon = longitude == null ? "" : longitude;
					final String safeSpeed = speed == null ? "" : speed;
					final String safeDate = createdOn == null ? "" : createdOn;
					final int speedWidth = Math.max(
							canvas.textFont.stringWidth(safeDate), canvas.textFont
							.stringWidth(safeSpeed));
					final int longWidth = Math.max(
							canvas.textFont.stringWidth(safeLat), canvas.textFont
							.stringWidth(safeLon));
					final int labelWidth = Math.max(canvas.textFont
							.stringWidth(canvas.firstLabel), canvas.textFont
							.stringWidth(canvas.secondLabel));
					final int labelWidth2 = Math.max(canvas.textFont
							.stringWidth(canvas.thirdLabel), labelWidth);
					final int labelWidth3 = Math.max(canvas.textFont
							.stringWidth(canvas.fourthLabel), labelWidth2);
					// Values start after the widest of the four labels, plus a "ZZZ" gap and the
					// 10 px left margin.
					final int padXEn = labelWidth3
							+ canvas.textFont.stringWidth("ZZZ") + 10;
					showOutOfService = false;
					// When this is set, the timestamp and speed values move onto their own rows,
					// right-aligned.
					if (padXEn + speedWidth + 1 > canvas.screenWidth - 5) {
						showOutOfService = true;
					}
					boolean wideLocale = false;
					// When this is set, latitude and longitude move onto their own rows, indented
					// 20 px.
					if (padXEn + longWidth + 1 > canvas.screenWidth - 5) {
						wideLocale = true;
						// For example, with both kinds of row wrapping at a 20 px line height, the
						// tile is 14 * 20 = 280 px.
						triedToTile = Image.createImage(canvas.screenWidth - 5,
								lineHeight * (12 + (showOutOfService ? 2 : 0)));
					} else {
						triedToTile = Image.createImage(canvas.screenWidth - 5,
								lineHeight * (10 + (showOutOfService ? 2 : 0)));
					}
					canvas.setValue(triedToTile.getHeight());
					final Graphics tileGraphics = triedToTile.getGraphics();
					tileGraphics.setColor(
							OptionsForm.swatchColors[canvas.backgroundIndex]);
					tileGraphics.fillRect(0, 0, triedToTile.getWidth(),
							triedToTile.getHeight());
					tileGraphics.setColor(0);
					int y = (int) (0.7F * lineHeight);
					tileGraphics.setFont(canvas.textFont);
					tileGraphics.drawString(canvas.firstLabel + ":", 10, y,
							Graphics.LEFT | Graphics.TOP);
					tileGraphics.setFont(canvas.smallBoldFont);
					if (showOutOfService) {
						y = (int) (y + lineHeight * 1.2F);
						tileGraphics.drawString(safeDate,
								canvas.getWidth() - 40 - 5 - speedWidth, y,
								Graphics.LEFT | Graphics.TOP);
					} else {
						tileGraphics.drawString(safeDate, padXEn, y,
								Graphics.LEFT | Graphics.TOP);
					}
					tileGraphics.setFont(canvas.textFont);
					y = (int) (y + lineHeight * 1.2F);
					tileGraphics.drawString(canvas.secondLabel + ":", 10, y,
							Graphics.LEFT | Graphics.TOP);
					if (showOutOfService) {
						y = (int) (y + lineHeight * 1.2F);
						tileGraphics.drawString(safeSpeed,
								canvas.getWidth() - 40 - 5 - speedWidth, y,
								Graphics.LEFT | Graphics.TOP);
					} else {
						tileGraphics.drawString(safeSpeed, padXEn, y,
								Graphics.LEFT | Graphics.TOP);
					}
					// The status rows sit between the speed rows and the latitude label.
					y = drawDetailRows(lineHeight, tileGraphics, y);
					tileGraphics.drawString(canvas.thirdLabel + ":", 10, y,
							Graphics.LEFT | Graphics.TOP);
					if (wideLocale) {
						y = (int) (y + lineHeight * 1.2F);
						tileGraphics.drawString(safeLat, 20, y,
								Graphics.LEFT | Graphics.TOP);
					} else {
						tileGraphics.drawString(safeLat, padXEn, y,
								Graphics.LEFT | Graphics.TOP);
					}
					y = (int) (y + lineHeight * 1.2F);
					tileGraphics.drawString(canvas.fourthLabel + ":", 10, y,
							Graphics.LEFT | Graphics.TOP);
					if (wideLocale) {
						y = (int) (y + lineHeight * 1.2F);
						tileGraphics.drawString(safeLon, 20, y,
								Graphics.LEFT | Graphics.TOP);
					} else {
						tileGraphics.drawString(safeLon, padXEn, y,
								Graphics.LEFT | Graphics.TOP);
					}
				} else {
					final TextLayout errorLayout = new TextLayout();
					TextLayout outOfServiceLayout = null;
					// errorLayout gets text only when there is an error message. Its line count
					// then decides the spacing below.
					if (canvas.locationSource.getErrorMessage() != null) {
						errorLayout.setText("<B>"
								+ canvas.locationSource.getErrorMessage() + "</B>",
								canvas.textFont, canvas.italicFont,
								canvas.boldFont, canvas.screenWidth
								- 15 - 10);
					}
					final ResourceStore bundle = ResourceStore.getInstance();
					outOfServiceLayout = new TextLayout();
					outOfServiceLayout.setText(bundle.getText(92),
							canvas.textFont, canvas.italicFont,
							canvas.boldFont, canvas.screenWidth
							- 15 - 10);
					// The height is the error lines plus 4, plus the text 92 lines plus 1 when
					// keys are present. For example, with 2 and 3 lines at 20 px this is 200 px.
					triedToTile = Image.createImage(canvas.screenWidth
							- 5, lineHeight
							* (errorLayout.getLineCount() + 2 + 2 + (HoneyLocationMIDlet
							.isKeysPresent() ? outOfServiceLayout
							.getLineCount() + 1 : 0)));
					canvas.setValue(triedToTile.getHeight());
					final Graphics tileGraphics = triedToTile.getGraphics();
					tileGraphics.setColor(
							OptionsForm.swatchColors[canvas.backgroundIndex]);
					tileGraphics.fillRect(0, 0, triedToTile.getWidth(),
							triedToTile.getHeight());
					tileGraphics.setColor(0);
					tileGraphics.setFont(canvas.textFont);
					int y = (int) (0.7F * lineHeight);
					if (canvas.getMidlet().getSyncState().isLoggedIn()) {
						tileGraphics.drawString(canvas.statusOkText, 10, y,
								Graphics.LEFT | Graphics.TOP);
					} else {
						// The not-logged-in status is drawn in red, then the colour goes back to
						// black.
						tileGraphics.setColor(255, 0, 0);
						tileGraphics.drawString(canvas.statusErrorText, 10, y,
								Graphics.LEFT | Graphics.TOP);
						tileGraphics.setColor(0);
					}
					if (HoneyLocationMIDlet.isKeysPresent()) {
						y = (int) (y + lineHeight * 1.2F);
						if (canvas.getMidlet().getSyncState().isLoggedIn()) {
							tileGraphics.drawString(canvas.statusOkDetail, 10, y,
									Graphics.LEFT | Graphics.TOP);
						} else {
							tileGraphics.drawString(canvas.statusErrorDetail, 10,
									y, Graphics.LEFT | Graphics.TOP);
						}
					}
					if (errorLayout.getLineCount() > 0) {
						// The error text starts two row steps below the status. Without an error
						// there is one step.
						y = errorLayout.paint((int) (y + lineHeight * 1.2F * 2.0F),
								lineHeight, 10, 0, tileGraphics);
					} else {
						y = (int) (y + lineHeight * 1.2F);
					}
					if (HoneyLocationMIDlet.isKeysPresent()) {
						outOfServiceLayout.paint((int) (y + lineHeight * 0.7F),
								lineHeight, 10, 0, tileGraphics);
					}
				}
				g.drawImage(triedToTile, 0, -getOffset() + 25,
						Graphics.LEFT | Graphics.TOP);
			} else if (HoneyLocationMIDlet.isKeysPresent()) {
				drawStatusPanel(true, g);
			} else {
				drawStatusPanel(false, g);
			}
			drawHeader("Honey Location", screenWidth, g);
			drawBar(5, backgroundIndex, screenWidth, g);
			drawFooter(titleText, subtitle, screenWidth, screenHeight, g);
			// The popup is drawn last so it covers the header and footer. It is rebuilt on every
			// redraw and kept so pointer taps can read its button positions.
			if (popupVisible) {
				popup = new ConfirmDialog();
				popup.render(confirmPending, screenWidth, screenHeight, textFont,
						backgroundIndex, g);
			}
			setBuffer(made);
		}
	}

	/**
	 * Draws the login status and its detail with 1.6 line heights above and below. For example,
	 * starting at 0 with 20 px lines, it draws at 32 and 56 and returns 88.
	 */
	private int drawDetailRows(final int lineHeight,
			final Graphics graphics, final int startY) {
		int baseline = (int) (startY + lineHeight * 1.6F);
		if (getMidlet().getSyncState().isLoggedIn()) {
			graphics.drawString(statusOkText, 10, baseline, Graphics.LEFT
					| Graphics.TOP);
		} else {
			graphics.setColor(255, 0, 0);
			graphics.drawString(statusErrorText, 10, baseline,
					Graphics.LEFT | Graphics.TOP);
			graphics.setColor(0);
		}
		baseline = (int) (baseline + lineHeight * 1.2F);
		if (getMidlet().getSyncState().isLoggedIn()) {
			graphics.drawString(statusOkDetail, 10, baseline, Graphics.LEFT
					| Graphics.TOP);
		} else {
			graphics.drawString(statusErrorDetail, 10, baseline,
					Graphics.LEFT | Graphics.TOP);
		}
		return (int) (baseline + lineHeight * 1.6F);
	}

	private void drawStatusPanel(final boolean starting,
			final Graphics screenGraphics) {
		final int lineHeight = getLineHeight(textFont);
		final TextLayout statusLayout = new TextLayout();
		final ResourceStore bundle = ResourceStore.getInstance();
		if (starting) {
			statusLayout.setText(bundle.getText(91), textFont, italicFont,
					boldFont, screenWidth - 15 - 10);
		} else {
			statusLayout.setText(bundle.getText(14), textFont, italicFont,
					boldFont, screenWidth - 15 - 10);
		}
		final int statusLines = statusLayout.getLineCount();
		int height = 0;
		// For example, 3 text lines with starting set at 20 px give (3 + 3 + 2) * 20 = 160 px.
		final Image tile = Image.createImage(screenWidth - 5, height
				+ lineHeight
				* (statusLines + 1 + 2 + (starting ? 2 : 0)));
		setValue(tile.getHeight());
		final Graphics tileGraphics = tile.getGraphics();
		tileGraphics.setColor(OptionsForm.swatchColors[backgroundIndex]);
		tileGraphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
		tileGraphics.setColor(0);
		int y;
		if (starting) {
			y = drawDetailRows(lineHeight, tileGraphics, 0);
		} else {
			y = (int) (0.0F + lineHeight * 1.6F);
		}
		statusLayout.paint(y, lineHeight, 10, 0, tileGraphics);
		screenGraphics.drawImage(tile, 0, -getOffset() + 25,
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Lets code outside this class request a redraw.
	 */
	public final void refresh() {
		tick();
	}

	protected final void pointerPressed(final int pointerX, final int pointerY) {
		final InactivityMonitor inactivityMonitor = InactivityMonitor
				.getInstance();
		if (inactivityMonitor.isPointerActive()) {
			return;
		}
		inactivityMonitor.markPointerActive();
		// Button hit boxes assume a centred popup 140 px wide and 80 px tall.
		final int popupWidth = 140;
		final int px = (screenWidth - popupWidth) / 2;
		final int py = (screenHeight - 80) / 2;
		// The soft-key zones are checked first, so taps there never reach the popup buttons.
		if (pointerX < screenWidth * 0.4F && pointerY > screenHeight - 50) {
			openPopup();
			return;
		}
		if (pointerX > screenWidth * 0.6F && pointerY > screenHeight - 50) {
			goBack();
			return;
		}
		// popup is null until the first redraw after opening, so taps before that redraw are
		// ignored.
		if (popupVisible && popup != null) {
			final int buttonY = py + popup.getButtonY() - 15;
			final int buttonHeight = 30 + 30;
			final int yesX = px + popup.getYesButtonX();
			final int noX = px + popup.getNoButtonX();
			if (pointerX >= yesX - 15 && pointerX <= yesX + 45
					&& pointerY >= buttonY
					&& pointerY <= buttonY + buttonHeight) {
				confirm();
				return;
			}
			if (pointerX >= noX && pointerX <= noX + 45 + 15
					&& pointerY >= buttonY
					&& pointerY <= buttonY + buttonHeight) {
				closePopup();
			}
		}
	}

	protected final void pointerReleased(final int pointerX,
			final int pointerY) {
		super.pointerReleased(pointerX, pointerY);
		final InactivityMonitor inactivityMonitor = InactivityMonitor
				.getInstance();
		inactivityMonitor.clearPointerActive();
	}
}
