package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen displaying the speed, top speed, distance and time since the last fix for two location sources.
 */
public final class LocationCanvas extends AnimatedCanvas {

	/** Current tint colour index for this screen. */
	private int colorIndex = 0;

	/** Time of the last screen update. */
	private long lastUpdate;

	/** Left footer text, shown only when a fix is available. */
	private String headline;

	/** The right footer text. */
	private String subtitle;

	/** The title to use on this screen. */
	private String titleText;

	/** The vertical position at which the secondary source details begin. */
	private int splitY;

	/** The vertical position at which the secondary source details end. */
	private int bottomY;

	/** The detail font to use. */
	private Font detailFont;

	/** The boldfaced font to use. */
	private Font boldFont;

	/** Height of the screen in pixels. */
	private int screenHeight;

	/** Width of the screen in pixels. */
	private int screenWidth;

	/** Set to <code>false</code> when this screen is terminated. */
	private boolean running;

	/**
	 * Set to <code>true</code> when this screen is open originally, false when the user is browsing to the second
	 * source.
	 */
	private boolean firstSourceSelected;

	/**
	 * Public default constructor.
	 * 
	 * @param midlet The parent {@link HoneyLocationMIDlet} controlling the application flow.
	 * @param parent The screen to return to when this one is closed.
	 */
	public LocationCanvas(HoneyLocationMIDlet midlet, Displayable parent) {
		super(midlet, parent);

		ResourceStore strings = ResourceStore.getInstance();
		LocationStore records = LocationStore.getInstance();

		// The colour index selects from both the swatch and tint tables.
		colorIndex = records.loadConfInt(3);
		subtitle = strings.getText(10);
		headline = strings.getText(64);
		titleText = strings.getText(32);

		int fontsize = records.loadConfInt(2);
		detailFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontsize);
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

		screenWidth = getWidth();
		screenHeight = getHeight();

		// The first source starts out selected and highlighted.
		firstSourceSelected = true;
		setBarHeight(screenHeight - 25 - 25);
		update();
		// The value 2 line heights is passed to start here, twice the value the other canvases
		// pass.
		start(getLineHeight(detailFont) * 2);

		// The flag must be set before the thread starts. isRunning reports it and closeScreen
		// clears it.
		running = true;
		Thread animationThread = new Thread(new AnimationThread(this));
		animationThread.start();
	}

	/**
	 * Handle key input.
	 * 
	 * @see Canvas#keyPressed(int)
	 */
	public final void keyPressed(int keycode) {
		InactivityMonitor inactivity = InactivityMonitor.getInstance();
		if (!inactivity.isKeyActive()) {
			inactivity.markKeyActive();

			int keyact = -1;

			try {
				keyact = getGameAction(keycode);
			} catch (RuntimeException none) {
				// Do nothing
			}

			if (keyact == Canvas.UP) {
				stop();
				setOffset(getOffset() - 20);
				// Scrolling back to within 25 px of the top selects the first source again.
				if (getOffset() < 25) {
					firstSourceSelected = true;
				}
				tick();
				setActive(false);
			} else if (keyact == Canvas.DOWN) {
				stop();
				setOffset(getOffset() + 20);
				// Scrolling to the end of the range selects the second source.
				if (getOffset() >= getValue() - getBarHeight() - 25) {
					firstSourceSelected = false;
				}
				tick();
				setActive(false);

				// If the user selects the exit option this screen should leave without asking for any confirmation.
			} else if (keycode == -7 || keycode == -22) {
				closeScreen();
			} else if (keycode == -6 || keycode == -21) {
				activateSource();
			}
		}
	}

	public final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		InactivityMonitor inactivity = InactivityMonitor.getInstance();
		inactivity.clearKeyActive();
	}

	/**
	 * Calls reset on the points of whichever source is selected, then redraws.
	 */
	private void activateSource() {
		if (firstSourceSelected) {
			getMidlet().getPointsA().reset();
		} else {
			getMidlet().getPointsB().reset();
		}
		tick();
	}

	/**
	 * Go back to the previous screen.
	 */
	private void closeScreen() {
		running = false;
		getMidlet().getDisplay().setCurrent(getParent());
	}

	/**
	 * Redraw the screen buffer, at most once every 125 milliseconds.
	 */
	public final void update() {
		if (System.currentTimeMillis() - lastUpdate > 125) {
			lastUpdate = System.currentTimeMillis();

			// Create the new buffer image's Graphics context.
			Image currentBuffer = Image.createImage(screenWidth, screenHeight);
			Graphics bufferContext = currentBuffer.getGraphics();

			// Fill the background with the selected swatch colour.
			bufferContext.setColor(OptionsForm.swatchColors[colorIndex]);

			// Clear the canvas.
			bufferContext.fillRect(0, 0, screenWidth, screenHeight);

			displayReport(bufferContext);

			drawHeader(titleText, screenWidth, bufferContext);
			drawBar(5, colorIndex, screenWidth, bufferContext);

			// Only the first source's fix time decides whether the left footer text appears.
			long last = getMidlet().getPointsA().getFixTime();
			if (last > 0) {
				drawFooter(headline, subtitle, screenWidth, screenHeight, bufferContext);
			} else {
				drawFooter("", subtitle, screenWidth, screenHeight, bufferContext);
			}

			setBuffer(currentBuffer);
		}
	}

	/**
	 * Display the report to the user.
	 * 
	 * @param bufferContext The graphics object to paint the report
	 */
	private void displayReport(Graphics bufferContext) {
		int lineHeight = getLineHeight(detailFont);

		ResourceStore strings = ResourceStore.getInstance();
		// The values column starts at the widest of the three labels plus the width of "ZZZ" as a
		// gap.
		int indent1 = Math.max(detailFont.stringWidth(strings.getText(65)), detailFont.stringWidth(strings.getText(66)));
		indent1 = Math.max(detailFont.stringWidth(strings.getText(67)), indent1);
		indent1 += detailFont.stringWidth("ZZZ");

		int rows = 0;
		boolean twoLines = false;
		// The layout is chosen from the larger top speed of both sources, so both blocks use the
		// same layout.
		float speed = Math.max(getMidlet().getPointsA().getTopSpeed(), getMidlet().getPointsB().getTopSpeed());

		// Values go on their own lines when they do not fit beside the labels.
		if (indent1 + detailFont.stringWidth(HoneyLocationMIDlet.formatSpeed(speed)) + 1 > screenWidth - 5) {
			// Two extra rows, one for the speed value and one for the top speed value.
			rows++;
			rows++;
			twoLines = true;
		}

		// For example, a 20 px line height gives 14.
		int splitYPos = (int) (lineHeight * .70f);

		// For example, at a 20 px line height this is 220 px with no extra rows, and (11 + 4) * 20
		// + 14 = 314 px with them.
		int height = (11 + (rows << 1)) * lineHeight + (rows > 0 ? splitYPos : 0);

		Image messageImage;
		// When the report is taller than the visible area, the image is 5 px narrower than the
		// screen.
		if (height > getBarHeight()) {
			messageImage = Image.createImage(screenWidth - 5, height);
		} else {
			messageImage = Image.createImage(screenWidth, height);
		}
		// Set the height that determines the scroll bar's size.
		setValue(messageImage.getHeight());

		// Get the drawing context for the image.
		Graphics graph = messageImage.getGraphics();

		// Fill the background with the selected swatch colour.
		graph.setColor(OptionsForm.swatchColors[colorIndex]);

		// Clear the canvas.
		graph.fillRect(0, 0, messageImage.getWidth(), messageImage.getHeight());

		graph.setColor(0);

		// Height of the box highlighting the selected source.
		int firstEnd = (int) ((rows + 3) * lineHeight * 1.2f + lineHeight * 1.6f);
		// For example, at a 20 px line height with no extra rows, the box is 3 * 24 + 32 = 104 px
		// tall and starts at y = 7.
		int boxTop = splitYPos / 2;

		// The highlight is filled before the text is drawn, so the text lies on top of it.
		if (firstSourceSelected) {
			graph.setColor(OptionsForm.tintColors[colorIndex]);
			graph.fillRoundRect(5, boxTop, messageImage.getWidth() - 10, firstEnd,
					30, 30);
			graph.setColor(0);
		}

		// The first block starts at splitYPos and returns the y of its last line.
		int secondEnd = drawLocationInfo(true, lineHeight, indent1, twoLines, graph, splitYPos);

		// The second block starts 1.6 line heights below the last line of the first.
		int firstEndPositive = secondEnd + (int) (1.6f * lineHeight);

		// splitY is also the tap boundary between the two sources in pointerPressed.
		splitY = firstEndPositive - boxTop;
		// The second box reuses the first box's height.
		if (!firstSourceSelected) {
			graph.setColor(OptionsForm.tintColors[colorIndex]);
			graph.fillRoundRect(5, splitY, messageImage.getWidth() - 10,
					firstEnd, 30, 30);
			graph.setColor(0);
		}

		int endY = drawLocationInfo(false, lineHeight, indent1, twoLines, graph, firstEndPositive);
		// bottomY is the lower limit for taps that select the second source.
		bottomY = endY + (int) (lineHeight * 1.2f);

		// The report sits below the 25 px header and moves up with the scroll offset.
		bufferContext.drawImage(messageImage, 0, 25 - getOffset(), Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draw the location information, either for the first source or the second one.
	 * 
	 * @param firstGroup Set to <code>true</code> to show data for the first source.
	 * @param lineHeight Height of one line of text.
	 * @param indent1 Horizontal position of the values beside their labels.
	 * @param twoLines Set to <code>true</code> to draw the speed values below their labels.
	 * @param graph The graphics object to paint on.
	 * @param startY Vertical position of the first line.
	 * @return Vertical position of the last line drawn.
	 */
	private int drawLocationInfo(boolean firstGroup, int lineHeight, int indent1, boolean twoLines, Graphics graph, int startY) {
		int speedRowWidth;
		float speed;
		float topSpeed;

		int yPos = startY;

		ResourceStore strings = ResourceStore.getInstance();

		if (firstGroup) {
			speed = getMidlet().getPointsA().getSpeed();
			topSpeed = getMidlet().getPointsA().getTopSpeed();
		} else {
			speed = getMidlet().getPointsB().getSpeed();
			topSpeed = getMidlet().getPointsB().getTopSpeed();
		}

		graph.setFont(detailFont);

		graph.drawString(strings.getText(65) + ":", 10, yPos, Graphics.LEFT | Graphics.TOP);
		graph.setFont(boldFont);
		String speedText = HoneyLocationMIDlet.formatSpeed(speed);
		String topSpeedText = HoneyLocationMIDlet.formatSpeed(topSpeed);
		int max = Math.max(detailFont.stringWidth(speedText), detailFont.stringWidth(topSpeedText));

		if (twoLines) {
			// The compound assignment truncates to int. For example, a 20 px line height advances
			// by 24.
			yPos += 1.2f * lineHeight;
			// In two-line mode each value goes on its own row, right-aligned to leave 45 px on the
			// right.
			graph.drawString(speedText, getWidth() - 40 - 5 - max, yPos, Graphics.LEFT | Graphics.TOP);
		} else {
			graph.drawString(speedText, indent1, yPos, Graphics.LEFT | Graphics.TOP);
		}

		speedRowWidth = indent1;

		graph.setFont(detailFont);
		yPos += 1.2f * lineHeight;
		graph.drawString(strings.getText(66) + ":", 10, yPos, Graphics.LEFT | Graphics.TOP);
		if (twoLines) {
			yPos += 1.2f * lineHeight;
			graph.drawString(topSpeedText, getWidth() - 40 - 5 - max, yPos,
					Graphics.LEFT | Graphics.TOP);
		} else {
			graph.drawString(topSpeedText, speedRowWidth, yPos, Graphics.LEFT | Graphics.TOP);
		}

		yPos += 1.2f * lineHeight;
		graph.drawString(strings.getText(67) + ":", 10, yPos, Graphics.LEFT | Graphics.TOP);
		int x = speedRowWidth;

		double distance;
		if (firstGroup) {
			distance = getMidlet().getPointsA().getDistance();
		} else {
			distance = getMidlet().getPointsB().getDistance();
		}
		
		String distanceString;
		// Above 4000 m the distance is shown in km with one truncated decimal and a comma
		// separator. For example, 12345.6 becomes "12,3 km", and 4000.9 becomes "4000 m".
		if (distance > 4000) {
			int kilometres = (int) (distance / 1000.0d);
			int metres = (int) distance - kilometres * 1000;
			metres /= 100;
			distanceString = kilometres + "," + metres + " km";
		} else {
			distanceString = (int) distance + " m";
		}

		if (twoLines) {
			// In two-line mode the distance starts after the distance label plus "ZZZ", not at
			// indent1.
			graph.drawString(distanceString, detailFont.stringWidth(strings.getText(67)
					+ "ZZZ"), yPos, Graphics.LEFT | Graphics.TOP);
		} else {
			graph.drawString(distanceString, x, yPos, Graphics.LEFT | Graphics.TOP);
		}


		yPos += 1.2f * lineHeight;

		long last;
		if (firstGroup) {
			last = getMidlet().getPointsA().getFixTime();
		} else {
			last = getMidlet().getPointsB().getFixTime();
		}
		String labelText;
		// A fix time above zero means a fix exists. Then a label with a colon and the date is
		// shown; otherwise text 69 appears alone.
		if (last > 0) {
			labelText = strings.getText(68) + ":";
		} else {
			labelText = strings.getText(69);
		}
		graph.drawString(labelText, 10, yPos, Graphics.LEFT | Graphics.TOP);
		x = 10;

		if (last > 0) {
			graph.drawString(HoneyLocationMIDlet.formatDate(last), x + detailFont.stringWidth(labelText + "Z"), yPos,
					Graphics.LEFT | Graphics.TOP);
		}
		
		// This is the top of the last line, not its bottom.
		return yPos;
	}

	protected final void pointerPressed(int x, int y) {
		InactivityMonitor inactivity = InactivityMonitor.getInstance();
		// Repeated taps are ignored until pointerReleased clears the flag.
		if (!inactivity.isPointerActive()) {
			inactivity.markPointerActive();

			// Tapping the bottom-left 40% acts as the left soft key, and the bottom-right 40% as
			// the right soft key.
			float leftRegion = screenWidth * 0.4f;
			if ((x < leftRegion) && (y > screenHeight - 50)) {
				activateSource();
				return;
			}
			float rightRegion = screenWidth * 0.6f;
			if ((x > rightRegion) && (y > screenHeight - 50)) {
				closeScreen();
				return;
			}

			// Only taps between the header and the footer select a source. Content y values are
			// mapped to screen y by subtracting the offset and adding 25.
			if (y > 25 && y < screenHeight - 25) {
				// Above splitY the first source is selected and the view scrolls to the top. Up to
				// bottomY the second source is selected and the view scrolls to the end.
				if (y < splitY - getOffset() + 25) {
					firstSourceSelected = true;
					setOffset(0);
					stop();
				} else if (y < bottomY - getOffset() + 25) {
					firstSourceSelected = false;
					setOffset(getValue() - getBarHeight());
					stop();
				}
				tick();
			}
		}
	}

	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);

		InactivityMonitor inactivity = InactivityMonitor.getInstance();
		inactivity.clearPointerActive();
	}

	/**
	 * Tell whether the given screen is still open.
	 */
	static boolean isRunning(LocationCanvas canvas) {
		return canvas.running;
	}

}
