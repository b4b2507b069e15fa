package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Startup screen with a title strip above the welcome image. Any key opens MainCanvas.
 */
public class WelcomeCanvas extends Canvas {
	private final HoneyLocationMIDlet midlet;
	/**
	 * The static sizes are shared through the getters and stay 0 until a WelcomeCanvas is built.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private Image welcomeImage = null;
	private Image titleImage = null;

	public WelcomeCanvas(final HoneyLocationMIDlet midlet) {
		this.midlet = midlet;
		// Full-screen mode is set before reading the size, so the stored values cover the whole
		// display.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		final InputStream is = getClass().getResourceAsStream("/welcome.png");
		try {
			welcomeImage = Image.createImage(is);
		} catch (final IOException e) {
			e.toString();
		} finally {
			try {
				is.close();
			} catch (final IOException e) {
				is.toString();
			}
		}
		final int screenWidth = getWidth();
		final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		titleImage = Image.createImage(screenWidth, 2 * font.getHeight());
		final Graphics g = titleImage.getGraphics();
		// Same colour as the paint background, so the strip blends in.
		g.setColor(268435455);
		g.fillRect(0, 0, screenWidth, titleImage.getHeight());
		final int x = screenWidth / 2;
		g.setColor(0);
		g.setFont(font);
		// The strip is two font heights tall, so the title starts half a font height from its top.
		g.drawString("Honey Location", x, (titleImage.getHeight() - g.getFont()
				.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		final Thread thread = new Thread(new SplashTimer(this, midlet));
		thread.start();
	}

	public void paint(final Graphics g) {
		g.setColor(268435455);
		final int screenHeight = getHeight();
		g.fillRect(0, 0, getWidth(), screenHeight);
		int y = 0;
		if (titleImage.getHeight() + welcomeImage.getHeight() > screenHeight) {
			// An oversized image is scaled to 80% of the height below the title and kept, so later
			// paints centre it instead. For example, a 320 px screen, 40 px title and 400 px image
			// give a factor of 0.56 and a 224 px image. On this paint y stays 0.
			final float factor = (screenHeight - titleImage.getHeight()) * 0.8F
					/ welcomeImage.getHeight();
			welcomeImage = HoneyLocationMIDlet.resizeImage(welcomeImage,
					(int) (welcomeImage.getWidth() * factor),
					(int) (welcomeImage.getHeight() * factor));
		} else {
			y = (screenHeight - (titleImage.getHeight() + welcomeImage
			.getHeight())) / 2;
		}
		g.drawImage(titleImage, 0, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(welcomeImage, getWidth() / 2, y
				+ titleImage.getHeight(), Graphics.HCENTER
				| Graphics.TOP);
	}

	public void keyPressed(final int keyCode) {
		final MainCanvas mainCanvas = new MainCanvas(midlet);
		midlet.getDisplay().setCurrent(mainCanvas);
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	static Class loadClass(final String s) {
		try {
			return Class.forName(s);
		} catch (final ClassNotFoundException e) {
			// Turns the checked exception into an error so callers need no throws clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
