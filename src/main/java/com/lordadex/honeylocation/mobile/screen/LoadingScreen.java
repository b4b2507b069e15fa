package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.ScreenTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Class LoadingScreen.
 */
public final class LoadingScreen extends AnimatedCanvas {
	
	/** The session. */
	private final ScreenTask session;
	
	/** The spinner. */
	private AnimatedImage spinner;
	
	/** The color index. */
	private final int colorIndex;
	
	/** The canvas height. */
	private int canvasHeight;
	
	/** The scale. */
	private double scale = 1.0;
	
	/** The spinner width. */
	private int spinnerWidth;
	
	/**
	 * Instantiates a new loading screen.
	 *
	 * @param request the request
	 */
	public LoadingScreen(final ScreenTask request) {
		// The request's screen becomes the parent of this canvas.
		super(request.getMidlet(), request.getScreen());
		
		this.session = request;
		this.canvasHeight = this.getHeight();
		
		this.colorIndex = LocationStore.getInstance()
				.loadConfInt(3);
		final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		// The panel is 4/5 of the width. The spinner is 125 px wide unless the panel is narrower
		// than 156 px (125 * 5 / 4).
		int mwidth = (this.getWidth() * 4) / 5;
		this.spinnerWidth = 125;
		if (mwidth < (this.spinnerWidth * 5) / 4) {
			// Scales the spinner to the panel width less the width of "ZZZ". For example, a 176 px
			// screen gives a 140 px panel; if "ZZZ" is 30 px wide, the scale is 110 / 125 = 0.88.
			this.scale = (mwidth - font.stringWidth("ZZZ"))
					/ (double) this.spinnerWidth;
			// The compound assignment truncates the scaled width back to an int.
			this.spinnerWidth *= this.scale;
		}
		this.spinner = new AnimatedImage("/wait", 5, 300, this.scale, this);
		this.setBarHeight(this.canvasHeight);
		this.update();
		
		this.start(this.getLineHeight(font));
		
		// The spinner must exist before this thread starts, because LoadTask reads it through
		// getSpinner.
		final Thread t = new Thread(new LoadTask(this, request, this));
		t.start();
		this.repaint();
	}
	
	/**
	 * Asks the user whether to cancel the request when a direction or fire
	 * key is pressed.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public final void keyPressed(final int keyCode) {
		final InactivityMonitor mon = InactivityMonitor.getInstance();
		// Repeated presses are ignored until keyReleased clears the flag.
		if (mon.isKeyActive()) {
			return;
		}
		
		mon.markKeyActive();
		int index = -1;
		try {
			index = this.getGameAction(keyCode);
		} catch (final RuntimeException e) {
			// Do nothing.
		}
		// Only direction and fire keys open the cancel prompt. Soft keys and all other keys are
		// ignored.
		if (index == Canvas.DOWN || index == Canvas.RIGHT || index == Canvas.FIRE
				|| index == Canvas.UP || index == Canvas.LEFT) {
			final ResourceStore table = ResourceStore.getInstance();
			final Alert quit = new Alert(table.getText(53));
			quit.setType(AlertType.CONFIRMATION);
			quit.setTimeout(Alert.FOREVER);
			quit.setTitle(table.getText(53));
			quit.setString(table.getText(54));
			final Command yes = new Command(table.getText(55),
					Command.OK, 1);
			final Command no = new Command(table.getText(56),
					Command.CANCEL, 2);
			quit.addCommand(yes);
			quit.addCommand(no);
			// The listener receives both commands so it can tell Yes from No.
			quit.setCommandListener(new ConfirmListener(this, yes, no, this));
			this.getMidlet().getDisplay().setCurrent(quit);
		}
	}
	
	/**
	 * Key released.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public final void keyReleased(final int i) {
		super.keyReleased(i);
		final InactivityMonitor mon = InactivityMonitor.getInstance();
		mon.clearKeyActive();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void update() {
		// Unlike the other canvases, this update is not throttled and redraws on every call.
		final Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		final int mwidth = (this.getWidth() * 4) / 5;
		final int mheight = (this.canvasHeight * 4) / 5;
		final int startX = (this.getWidth() - mwidth) / 2;
		
		final Image buffer = Image.createImage(this.getWidth(),
				this.canvasHeight);
		final Graphics g = buffer.getGraphics();
		
		g.setColor(OptionsForm.tintColors[this.colorIndex]);
		g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		
		// The panel is centred vertically and moves up with the scroll offset.
		final int startY = (this.canvasHeight - mheight) / 2
				- this.getOffset();
		
		this.setValue(mheight);
		g.setColor(OptionsForm.swatchColors[this.colorIndex]);
		g.fillRect(startX, startY, mwidth, mheight);
		g.setFont(bigFont);
		final int fontHeight = bigFont.getHeight();
		
		g.setColor(OptionsForm.swatchColors[this.colorIndex]);
		g.fillRect(startX, startY, mwidth, mheight);
		g.setColor(0);
		
		final Font normalBold = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(normalBold);
		
		// Because mheight never exceeds canvasHeight, this value is never positive, so the title
		// always sits 1 px below the panel top.
		int sposy = (mheight - this.canvasHeight) / 4
				- g.getFont().getHeight() / 2;
		if (sposy <= 0) {
			sposy = 1;
		}
		g.drawString(ResourceStore.getInstance().getText(29),
				startX + mwidth / 2, startY + sposy, Graphics.HCENTER
						| Graphics.TOP);
		final Font normal = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		g.setFont(normal);
		int subY = mheight - fontHeight;
		// For the same reason this condition never holds, and the label is drawn one font height
		// above the panel bottom.
		if ((mheight - this.canvasHeight) / 2 > fontHeight * 3) {
			subY = mheight - (int) (1.5F * fontHeight);
		}
		g.drawString(this.session.getLabel(), startX + 2, startY + subY,
				Graphics.LEFT | Graphics.TOP);
		final Image image = this.spinner.currentFrame();
		if (image != null) {
			this.drawSpinner(g, startX, startY, mwidth, mheight, image);
		}
		
		// Animation stays on only while the content is taller than the canvas. Otherwise it is
		// stopped.
		if (this.getValue() > this.canvasHeight) {
			this.setActive(true);
		} else {
			this.setActive(false);
			this.stop();
		}
		
		this.setBuffer(buffer);
	}
	
	/**
	 * Draw spinner.
	 * 
	 * @param g the g
	 * @param startX the start x
	 * @param startY the start y
	 * @param mwidth the mwidth
	 * @param mheight the mheight
	 * @param image the image
	 */
	private void drawSpinner(final Graphics g, final int startX,
			final int startY, final int mwidth, final int mheight, final Image image) {
		// MIDP ignores the high byte of the colour, so the spinner sits on a white background.
		g.setColor(0x0FFFFFFF);
		final int spinnerX = startX + (mwidth - image.getWidth()) / 2;
		// Vertical centring uses the unscaled 125 px, not the frame height. For example, a 256 px
		// panel puts the frame 65 px below its top.
		final int spinnerY = startY + (mheight - 125) / 2;
		g.fillRect(spinnerX, spinnerY, image.getWidth(), image.getHeight());
		g.drawImage(image, spinnerX, spinnerY, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Gets the spinner of a loading screen.
	 *
	 * @param screen the loading screen
	 * @return the spinner
	 */
	static AnimatedImage getSpinner(final LoadingScreen screen) {
		return screen.spinner;
	}
	
	/**
	 * Gets the session of a loading screen.
	 *
	 * @param screen the loading screen
	 * @return the session
	 */
	static ScreenTask getSession(final LoadingScreen screen) {
		return screen.session;
	}
	
}
