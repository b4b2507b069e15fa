package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen displaying a message, its date and an optional extra text on a red background.
 */
public final class SummaryCanvas extends AnimatedCanvas {

	/** Current tint colour index for this screen. */
	private int colorIndex = 0;

	/** Time of the last screen update. */
	private long lastUpdate;

	/** The icon to display on the screen. */
	private Image icon = null;

	private String primaryText;
	private String extraText;
	private String valueText;
	private String headerText;
	private String footerText;

	private int screenWidth;
	private int screenHeight;

	private Font detailFont;
	private Font regularFont;
	private Font boldFont;

	/**
	 * Public default constructor.
	 * 
	 * @param message Main text to display in the message.
	 * @param date Text representation of the date of the message.
	 * @param extraText Optional additional text, may be <code>null</code>.
	 * @param imParent The parent {@link HoneyLocationMIDlet} controlling the application flow.
	 * @param parent The screen to return to.
	 */
	public SummaryCanvas(String message, String date, String extraText, HoneyLocationMIDlet imParent, Displayable parent) {
		super(imParent, parent);

		// Store parameter values to local fields.
		primaryText = message;
		valueText = date;
		this.extraText = extraText;

		ResourceStore strings = ResourceStore.getInstance();
		LocationStore records = LocationStore.getInstance();

		// Slot 3 holds the bar colour index and slot 2 the size shared by all three fonts.
		colorIndex = records.loadConfInt(3);
		footerText = strings.getText(41);
		headerText = strings.getText(47);
		
		int fontSize = records.loadConfInt(2);
		regularFont	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontSize);
		detailFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, fontSize);

		screenWidth  = getWidth();
		screenHeight = getHeight();

		// Load the image.
		try {
			// A failed load leaves icon null, which displayReport handles with a plain 10 px
			// indent.
			InputStream in = getClass().getResourceAsStream("/error.png");
			icon = Image.createImage(in);
			in.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// The scroll area excludes 25 px for the header and 25 px for the footer.
		setBarHeight(screenHeight - 25 - 25);
		// The first update always draws because lastUpdate starts at 0.
		update();
		start(getLineHeight(regularFont));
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

			// getGameAction may throw for codes with no game mapping. keyact then stays -1, so
			// only the raw key code checks can match.
			try {
				keyact = getGameAction(keycode);
			} catch (RuntimeException none) {
				// Do nothing
			}

			// UP and DOWN stop the animation, scroll by 20 px and redraw at once.
			if (keyact == Canvas.UP) {
				stop();
				setOffset(getOffset() - 20);
				tick();
				setActive(false);
			} else if (keyact == Canvas.DOWN) {
				stop();
				setOffset(getOffset() + 20);
				tick();
				setActive(false);

				// If the user selects the exit option this screen should leave without asking for any confirmation.
			} else if (keycode == -6 || keycode == -21 || keyact == Canvas.FIRE) {
				goBack();
			}
		}

	}

	public final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		InactivityMonitor inactivity = InactivityMonitor.getInstance();
		inactivity.clearKeyActive();
	}

	/**
	 * Go back to the previous screen.
	 */
	private void goBack() {
		// After switching back, an animated parent is ticked so it redraws right away.
		Displayable parentScreen = getParent();
		getMidlet().getDisplay().setCurrent(parentScreen);
		
		if (parentScreen instanceof AnimatedCanvas) {
			AnimatedCanvas animated = (AnimatedCanvas) parentScreen;
			animated.tick();
		}
	}

	/**
	 * Redraw the screen buffer, at most once every 125 milliseconds.
	 */
	public final void update() {
		// Rebuilds the buffer at most once per 125 ms. Calls in between are dropped, not deferred.
		if (System.currentTimeMillis() - lastUpdate > 125) {
			lastUpdate = System.currentTimeMillis();

			// Create the new buffer image's Graphics context.
			Image currentBuffer = Image.createImage(screenWidth, screenHeight);
			Graphics bufferContext = currentBuffer.getGraphics();

			// Set the background to bright red.
			bufferContext.setColor(0xcc0000);

			// Clear the canvas.
			bufferContext.fillRect(0, 0, screenWidth, screenHeight);

			// The report is drawn first so the header, bar and footer paint over any scrolled
			// text.
			displayReport(bufferContext);

			drawHeader(headerText, screenWidth, bufferContext);
			drawBar(5, colorIndex, screenWidth, bufferContext);
			drawFooter(footerText, null, screenWidth, screenHeight, bufferContext);

			setBuffer(currentBuffer);
		}
	}

	/**
	 * Display the report to the user.
	 * 
	 * @param graph2 The graphics object to paint the report
	 */
	private void displayReport(Graphics graph2) {
		// Text beside the icon is indented 2 + icon width + 4, or 10 px without an icon. For
		// example, a 32 px icon gives 38.
		int textWidth = screenWidth - 15;
		int indentLength = 2;
		int indent = indentLength;
		if (icon == null) {
			indent = 10;
		} else {
			indent += icon.getWidth() + 4;
		}
		textWidth -= indent;

		int yPos;

		int lineHeight = getLineHeight(regularFont);

		TextLayout messageLayout = new TextLayout();
		messageLayout.setText(primaryText, regularFont, detailFont, boldFont, textWidth);

		TextLayout dateLayout = new TextLayout();
		dateLayout.setText(valueText, regularFont, detailFont, boldFont, screenWidth - 15
				- 10);

		TextLayout extraLayout = new TextLayout();
		// With extraText null, extraLayout never gets text and its line count stays 0, so it adds
		// nothing to the height.
		if (extraText != null) {
			extraLayout.setText(extraText, regularFont, detailFont, boldFont, screenWidth - 15
					- 10);
		}
		
		// Set the height that determines the scroll bar's size.
		Image messageImage = Image.createImage(screenWidth - 5, (messageLayout.getLineCount() + 2 + dateLayout.getLineCount() + extraLayout.getLineCount() + 2) * lineHeight);
		// For example, 3 message lines, 1 date line and no extra lines at 16 px give (3+2+1+0+2) ×
		// 16 = 128.
		setValue(messageImage.getHeight());

		// Get the drawing context for the image.
		Graphics graph = messageImage.getGraphics();

		// Set the background to bright red.
		graph.setColor(0xcc0000);

		// Clear the canvas.
		graph.fillRect(0, 0, messageImage.getWidth(), messageImage.getHeight());

		// Text below the message starts at a fixed margin.
		int x = 10;

		if (icon == null) {
			yPos = (int) (lineHeight * .70f);
		} else {
			// Centres the first message line on the icon. A 32 px icon with 16 px lines starts at
			// (32 − 16)/2 + 2 = 10.
			yPos = ((icon.getHeight() - lineHeight) / 2) + indentLength;
		}

		// Paint the text in the box.
		yPos = messageLayout.paint(yPos, lineHeight, indent, -1, graph);
		yPos += (int) (1.6f * lineHeight);
		yPos = dateLayout.paint(yPos, lineHeight, x, -1, graph);
		
		if (extraText != null) {
			yPos = extraLayout.paint(yPos, lineHeight, x, -1, graph);
		}
		graph.setFont(detailFont);
		// The timestamp is the time of this redraw, not of the message.
		graph.drawString(HoneyLocationMIDlet.formatDate(System.currentTimeMillis()), x, yPos, Graphics.LEFT
				| Graphics.TOP);

		// The image and the icon share the same top, both shifted up by the scroll offset.
		graph2.drawImage(messageImage, 0, 25 + indentLength - getOffset(), Graphics.LEFT | Graphics.TOP);

		if (icon != null) {
			graph2.drawImage(icon, indentLength, 25 + indentLength - getOffset(), Graphics.LEFT | Graphics.TOP);
		}
	}

	protected final void pointerPressed(int x, int y) {
		InactivityMonitor inactivity = InactivityMonitor.getInstance();
		if (!inactivity.isPointerActive()) {
			inactivity.markPointerActive();
			
			// Touches count as back only in the left 40% of the width and the bottom 50 px.
			float cancelRegion = screenWidth * 0.4f;
			if ((x < cancelRegion) && (y > screenHeight - 50)) {
				goBack();
			}
		}
	}
	
	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		
		InactivityMonitor inactivity = InactivityMonitor.getInstance();
		inactivity.clearPointerActive();
	}


}
