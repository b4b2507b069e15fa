/*
 * Shows a scrollable list of text items on a full-screen canvas and returns to the parent screen
 * on back or fire. The constructor reads the background index and font size settings, sets the bar
 * height, renders once and then starts the animated base class. update() lays out every item with
 * TextLayout and paints the items onto a tall image. It then copies that image onto a screen-sized
 * buffer, shifted by the current offset, and draws the header, bar and footer over it. Arrow keys
 * change the offset, and soft keys or taps go back.
 */
package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListCanvas extends AnimatedCanvas {
	private int backgroundIndex;

	private long lastRedraw;

	private String title;

	private String[] items;

	private int screenWidth;

	private int screenHeight;

	private Font textFont;

	private Font boldFont;

	private Font italicFont;

	public ListCanvas(final String[] newItems,
			final HoneyLocationMIDlet midlet, final Displayable displayable) {
		super(midlet, displayable);
		items = newItems;
		final ResourceStore strings = ResourceStore.getInstance();
		final LocationStore confStore = LocationStore.getInstance();
		backgroundIndex = confStore.loadConfInt(3).intValue();
		title = strings.getText(41);
		final int fontSize = confStore.loadConfInt(2).intValue();
		textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontSize);
		italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, fontSize);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The bar height leaves out the 25-pixel header and the 25-pixel footer, so a 320-pixel
		// screen gives 270.
		setBarHeight(screenHeight - 25 - 25);
		update();
		start(getLineHeight(textFont));
	}

	public final void keyPressed(final int keyCode) {
		// This stays -1 when getGameAction throws, so only the raw soft-key code checks can then
		// match.
		int gameAction = -1;
		try {
			gameAction = getGameAction(keyCode);
		} catch (final RuntimeException e) {
		}
		if (gameAction == Canvas.UP) {
			// Each UP or DOWN press stops the animation and moves the offset by 20 pixels before
			// calling tick and setActive(false).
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
		// left soft key codes of different handsets
		if (keyCode == -6
				|| keyCode == -21
				|| gameAction == Canvas.FIRE) {
			goBack();
		}
	}

	private void goBack() {
		getMidlet().getDisplay().setCurrent(getParent());
	}

	public final void update() {
		// Redraws happen at most once every 125 ms, and calls inside that window leave the old
		// buffer in place.
		if (System.currentTimeMillis() - lastRedraw > 125L) {
			lastRedraw = System.currentTimeMillis();
			final Image made = Image.createImage(screenWidth, screenHeight);
			final Graphics g = made.getGraphics();
			g.setColor(OptionsForm.swatchColors[backgroundIndex]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			Image triedToTile = null;
			final ListCanvas canvas = this;
			final int lineHeight = getLineHeight(textFont);
			// The first line starts 0.7 of a line down, which is 14 for a 20-pixel line height.
			int y = (int) (0.7F * lineHeight);
			final TextLayout[] layouts = new TextLayout[items.length];
			int lines = 0;
			for (int i = 0; i < items.length; i++) {
				final TextLayout newLayout = new TextLayout();
				newLayout.setText(items[i], textFont, italicFont, boldFont,
						screenWidth - 15 - 10);
				layouts[i] = newLayout;
				lines += newLayout.getLineCount();
			}
			triedToTile = Image
					.createImage(screenWidth - 5, (lines + 1) * lineHeight);
			final Graphics tileGraphics = triedToTile.getGraphics();
			tileGraphics.setColor(OptionsForm.swatchColors[backgroundIndex]);
			tileGraphics.fillRect(0, 0, triedToTile.getWidth(), triedToTile
					.getHeight());
			canvas.setValue(triedToTile.getHeight());
			for (int i = 0; i < layouts.length; i++) {
				// paint returns the next y, so each item is drawn directly below the one before
				// it.
				y = layouts[i].paint(y, lineHeight, 10, 0, tileGraphics);
			}
			// The content moves up by the offset and starts 25 pixels down, just under the header
			// that is drawn over it next.
			g.drawImage(triedToTile, 0, -canvas.getOffset() + 25, Graphics.LEFT
					| Graphics.TOP);
			drawHeader("Honey Location", screenWidth, g);
			drawBar(5, backgroundIndex, screenWidth, g);
			drawFooter(title, null, screenWidth, screenHeight, g);
			setBuffer(made);
		}
	}

	protected final void pointerPressed(final int pointerX, final int pointerY) {
		final InactivityMonitor inactivityMonitor = InactivityMonitor
				.getInstance();
		// A press is ignored while an earlier one is still marked active, and pointerReleased
		// clears that mark.
		if (inactivityMonitor.isPointerActive()) {
			return;
		}
		inactivityMonitor.markPointerActive();
		// A tap in the left 40% of the bottom 50 pixels acts as back, so on a 240x320 screen x
		// must be below 96 and y above 270.
		if (pointerX < screenWidth * 0.4F && pointerY > screenHeight - 50) {
			goBack();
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
