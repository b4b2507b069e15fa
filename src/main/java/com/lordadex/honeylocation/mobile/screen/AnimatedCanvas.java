package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.request.StringPair;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas that scrolls and repaints its content from a background thread and draws a scroll bar.
 */
public abstract class AnimatedCanvas extends Canvas implements Runnable {
	
	private final HoneyLocationMIDlet midlet;
	private final Displayable parent;

	private int value;
	private int barHeight;
	private int offset;

	private int interval;
	/**
	 * volatile so run sees the null written by stop without taking the lock.
	 */
	private volatile Thread thread;
	private boolean rising = true;
	private boolean active = true;
	
	private Image buffer;
	
	private StringPair pendingAlert;

	protected AnimatedCanvas(HoneyLocationMIDlet midlet, Displayable parent) {
		setFullScreenMode(true);
		this.parent = parent;
		this.midlet = midlet;
	}

	public abstract void update();
	
	/**
	 * Start the background thread that scrolls the content.
	 */
	public final synchronized void start(int animationInterval) {
		// interval is used only as slack in tick's stop test; the frame period is fixed at 400 ms.
		interval = animationInterval;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stop animation and remain stopped until restarted.
	 */
	public final synchronized void stop() {
		thread = null;
	}

	public void run() {
		Thread currentThread = Thread.currentThread();
		try {
			// When start is called again, the older thread no longer matches thread and exits on
			// its next check.
			while (thread != null && currentThread == thread) {
				long t1 = System.currentTimeMillis();

				if (isShown()) {
					tick();
				}

				long delta = System.currentTimeMillis() - t1;

				// Frame period is 400 ms. A tick that takes 150 ms waits 250 ms, and one that
				// takes 400 ms or more only yields.
				if (delta < 400) {
					synchronized(this) {
						// wait releases the monitor so stop and tick can run meanwhile. Nothing
						// here notifies, so a stop takes effect within one period.
						wait(400 - delta);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (InterruptedException ie) {
			// Terminate this thread.
		}
	}

	/**
	 * Advance the scroll animation by one step, redraw the screen and show any pending alert.
	 */
	protected final synchronized void tick() {
		// Animation stops once the content height is no more than barHeight plus interval.
		if (value <= barHeight + interval) {
			active = false;
			stop();
		} else if (thread != null) {
			active = true;
		}

		// The offset bounces between 0 and value minus barHeight, 2 pixels per tick. With value
		// 100 and barHeight 80 it runs from 0 to 20 and back.
		if (value < barHeight + offset) {
			rising = false;
			offset = value - barHeight;
		}

		if (offset < 0) {
			rising = true;
			offset = 0;
		}

		if (active && thread != null) {
			if (rising) {
				offset += 2;
			} else {
				offset -= 2;
			}
		}
		
		update();

		if (isShown()) {
			repaint();
		}

		// An alert set while the canvas is hidden is kept until a tick runs while it is shown.
		if (isShown() && pendingAlert != null) {
			midlet.showMessageScreen(pendingAlert, this);
			pendingAlert = null;
		}
	}

	/**
	 * Get the current height of one line of text, assuming a set lead.
	 * 
	 * @param unit The current font in use.
	 * @return Height of one line of text in the current font.
	 */
	public static int getLineHeight(Font unit) {
		// Adds 25% leading: a 16-pixel font gives 20.
		return (int) (1.25f * unit.getHeight());
	}
	
	public void paint(Graphics buffer) {
		// setBuffer must have been called before the first paint; drawImage throws
		// NullPointerException for a null image.
		buffer.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	// ----------------------------------
	// Utility methods
	// ----------------------------------
	
	/**
	 * Paint the header bar with the given text centred in it.
	 */
	protected static void drawHeader(String headerText, int length, Graphics buffer) {
		// setColor ignores the high byte, so only the low 24 bits set the colour.
		buffer.setColor(0x0fffaf00);
		buffer.fillRect(0, 0, length, 25);

		buffer.setColor(0x000000);
		buffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		// Centers the text in the 25-pixel bar: a 15-pixel font gives y = 5.
		buffer.drawString(headerText, length / 2, (25 - buffer.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Paint the scroll bar that indicates how much of the screen the user sees and how much it amounts to.
	 * 
	 * @param width Ignored; the scroll bar is always 5 pixels wide.
	 * @param rgbVal Index of the tint colour used for the visible part.
	 * @param scre The screen width in pixels.
	 */
	protected final void drawBar(int width, int rgbVal, int scre, Graphics buffer) {
		if (value > barHeight) {
			// Set the bar's background colour
			buffer.setColor(0x0fffaf00);

			// Draw the scrollbar
			buffer.fillRect(scre - 5, 25, 5, barHeight);

			// The thumb is proportional to the visible share. With barHeight 200 and value 400 it
			// is 100 pixels long, and offset 100 puts it 50 pixels down.
			int bart = (int) (barHeight * ((double) barHeight / value));
			double scrollRatio = (double) offset / value;

			if (scrollRatio < 0) {
				scrollRatio = 0;
			}

			int scroll = (int) (barHeight * scrollRatio);

			// Keeps the thumb inside the track when the offset is near its maximum.
			if (barHeight < bart + scroll) {
				scroll = barHeight - bart;
			}

			// Set the color as instructed.
			buffer.setColor(OptionsForm.tintColors[rgbVal]);

			// Overlay the bit of scroll bar to indicate where the view currently is
			buffer.fillRect(scre - 5, 25 + scroll,
					5, bart);
		}

	}

	/**
	 * Paint the footer for this screen.
	 * 
	 * @param headerText The text of the footer (appears to the left side).
	 * @param footName The text appearing to the right side.
	 */
	protected static void drawFooter(String headerText, String footName, int length, int height, Graphics buffer) {
		buffer.setColor(0x0fffaf00);
		buffer.fillRect(0, height - 25, length, 25);

		buffer.setColor(0x000000);
		buffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

		if (footName != null) {
			// Bottom-anchored at height - (25 - fontHeight) / 2, which centers the text vertically
			// in the 25-pixel footer.
			buffer.drawString(footName, length - 1, height - (25 - buffer.getFont().getHeight()) / 2, Graphics.RIGHT | Graphics.BOTTOM);
		}

		if (headerText != null) {
			buffer.drawString(headerText, 1, height - (25 - buffer.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	// ----------------------------------
	// Accessors
	// ----------------------------------
	
	public final int getOffset() {
		return offset;
	}

	public final void setOffset(int newOffset) {
		offset = newOffset;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final int getBarHeight() {
		return barHeight;
	}

	public final void setBarHeight(int barHeight) {
		this.barHeight = barHeight;
	}

	public final int getValue() {
		return value;
	}

	public final void setValue(int value) {
		this.value = value;
	}

	public final void setBuffer(Image buffer) {
		this.buffer = buffer;
	}

	public final Displayable getParent() {
		return parent;
	}

	public final HoneyLocationMIDlet getMidlet() {
		return midlet;
	}
	
	public final void setPendingAlert(StringPair pair) {
		pendingAlert = pair;
	}

}
