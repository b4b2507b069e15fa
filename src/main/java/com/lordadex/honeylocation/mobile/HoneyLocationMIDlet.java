package com.lordadex.honeylocation.mobile;

import com.lordadex.honeylocation.mobile.c.CellInfo;
import com.lordadex.honeylocation.mobile.core.ClientProperties;
import com.lordadex.honeylocation.mobile.core.PointList;
import com.lordadex.honeylocation.mobile.core.TimeTracker;
import com.lordadex.honeylocation.mobile.request.StringPair;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screens.ErrorScreen;
import com.lordadex.honeylocation.mobile.screens.SplashCanvas;
import com.lordadex.honeylocation.mobile.sync.LoginTask;
import com.lordadex.honeylocation.mobile.sync.SyncWorker;
import com.lordadex.honeylocation.mobile.sync.TaskThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Location;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. It holds the settings read at start-up, the two point lists, the time
 * tracker and the sync state that other screens reach through the getters.
 */
public class HoneyLocationMIDlet extends MIDlet {
    //TODO test what happens if there is no location API at all on the phone

	private static boolean locationSupported;
    private static boolean videoCaptureSupported;
    private static boolean keysPresent;
	private static int color;

    private boolean trackingEnabled;
    private int trackingInterval;
    private boolean loggingEnabled;
    private PointList pointsA;
    private PointList pointsB;

    private SyncState syncState;

    private String label;

    private int layoutHeight;
	private int fontSize;
    private Display display;
	private Location lastLocation;
    private int layoutWidth;
	private TimeTracker timeTracker;

    public HoneyLocationMIDlet() {
	}

	protected void startApp() {
		display = Display.getDisplay(this);
		Displayable d = display.getCurrent();

		// startApp also runs again after every resume from pauseApp. A current screen exists only
		// after the first start, so this set-up runs once.
		if (d == null) {
			String tmpVideo = System.getProperty("supports.video.capture");
			// isBlank also treats the literal text "null" as missing, so only a real "true" in any
			// case turns the flag on.
			if(isBlank(tmpVideo) == false && tmpVideo.trim().equalsIgnoreCase("true"))
				videoCaptureSupported = true;
			String tmp = System.getProperty("microedition.location.version");
			// Any non-blank version text counts as support. The value itself is not checked.
			locationSupported = tmp != null && tmp.trim().length() > 0;
			// The background colour is cached here because composeImage and its callers use the
			// static value. Images composed before this line would be filled with 0.
			color = display.getColor(Display.COLOR_BACKGROUND);
			
			LocationStore store = LocationStore.getInstance();
            store.initDefaults();

            // setting 1 is the language of the text resources
            ResourceStore resources = ResourceStore.getInstance();
            resources.load(store.loadConfString(1));

			// The splash is created after the resources are loaded, so it can already use the
			// configured language.
			SplashCanvas splash = new SplashCanvas(this);	
			display.setCurrent(splash);

            fontSize = store.loadConfInt(2);
            store.loadConfInt(3);
            trackingInterval = store.loadConfInt(8);
            // Only "Y", in any case, enables the setting. A null or any other value disables it,
            // and the literal on the left keeps a null from throwing.
            if("Y".equalsIgnoreCase(store.loadConfString(9)))
                trackingEnabled = true;
            else
                trackingEnabled = false;
            if("Y".equalsIgnoreCase(store.loadConfString(10)))
                loggingEnabled = true;
            else
                loggingEnabled = false;
            pointsA = new PointList();
            pointsB = new PointList();
            timeTracker = new TimeTracker();
            syncState = new SyncState();
            // The sync worker receives syncState, so the state must be created before the worker
            // starts.
            SyncWorker.getInstance().start(syncState, this);
            CellInfo.getInstance(this).start();
            String u = ClientProperties.getUsername(), p= ClientProperties.getPassword();
            // keysPresent is only ever set to true, and only when both credentials are non-null at
            // first start.
            if(u != null && p != null)
                keysPresent = true;
		}
	}

	/**
	 * A conf value of 0 reloads the language resources. Every other value reloads only the font
	 * size.
	 */
	public final void handleEvent(int conf) {
		LocationStore store = LocationStore.getInstance();
		if(conf == 0) {
	        ResourceStore res = ResourceStore.getInstance();
	        res.load(store.loadConfString(1));
		} else {
            fontSize = store.loadConfInt(2);
		}
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

    public final void exit() {
        // The finally block makes sure notifyDestroyed runs even if checking the login state
        // throws. The logout task runs on its own thread and is not waited for.
        try {
            if(syncState.isLoggedIn())
                new TaskThread(new LoginTask(false, this, null)).start();
        } finally {
            try {
                this.destroyApp(false);
            } catch (MIDletStateChangeException e) { }
            notifyDestroyed();
        }
    }

    public final void showMessageScreen(StringPair message, Displayable previous) {
		ErrorScreen scr = new ErrorScreen(
                message.getFirst(), message.getSecond(), message.getThird(), this, previous);
		display.setCurrent(scr);
	}

    public final void showMessage(String text, String title, Displayable previous) {
        // StringPair takes the title first and the text second, the reverse of this method's
        // parameters.
        StringPair message = new StringPair(title, text);
        showMessageScreen(message, previous);
    }

    public final Display getDisplay() {
		return display;
	}

	public final int getFontSize() {
		return fontSize;
	}

	public static boolean isLocationSupported() {
        return locationSupported;
    }

    public static int getColor() {
		return color;
	}

    /**
     * Null, whitespace-only text and the word "null" in any case all count as blank.
     */
    public static boolean isBlank(String s) {
        if(s == null)
            return true;
        if(s.trim().equals(""))
            return true;

        if(s.equalsIgnoreCase("null"))
            return true;

        return false;
    }

    /**
     * Returns null when reading fails or when composeImage rejects the image. The name is resolved
     * through Object's class, so a name without a leading slash is looked up relative to the
     * java.lang package.
     */
    public static Image loadImage(int titleBarHeight, int screenHeight,
			int screenWidth, int rowCount, int rowHeight, String name) {
		InputStream is = null;
		try {
			Object tmp = new Object();
			is = tmp.getClass().getResourceAsStream(name);
			Image unscaled = Image.createImage(is);
			return composeImage(
                    titleBarHeight,
                    screenHeight,
                    screenWidth, rowCount, rowHeight, unscaled, 4);
		} catch(IOException x) {
			x.printStackTrace();	
		} finally {
            if(is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
		return null;
	}

    // Centres the image on a background-coloured image of the free height,
    // shrinking it first if it does not fit; fitDivisor -1 skips the fit check
	public static Image composeImage(int titleBarHeight, int screenHeight, int screenWidth,
			int rowCount, int rowHeight, Image image, int fitDivisor) {
		// This is the height left for the image. For example, screenHeight 320, 3 rows of 40 and a
		// title bar of 20 leave 180. Zero or less means there is no room.
		int bgHeight = screenHeight - rowCount * rowHeight - titleBarHeight;
        Image comped = null;

        if(bgHeight <= 0)
            return null;

        // The image is rejected when a 1/fitDivisor share of its height already fills the free
        // height. With divisor 4 and 180 free pixels, anything 720 or taller is rejected.
        if(!(fitDivisor == -1) && (image.getHeight()/fitDivisor) >= bgHeight)
			return null;

        // With factor 1.4 an oversized image is shrunk to about 71% of the area, leaving a margin.
        // Factor 1 shrinks it to exactly fit.
        float factor = fitDivisor == -1 ? 1f : 1.4f;

		comped = Image.createImage(screenWidth, bgHeight);
		Graphics g = comped.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, comped.getWidth(), comped.getHeight());

        Image bg = image;

        // For example, width 240 and an image 300 wide give 240/420 = 0.571, so the image becomes
        // 171 wide, with its height scaled by the same ratio.
        float percentageWidth = (float)comped.getWidth()/(bg.getWidth()*factor);

        if(percentageWidth < 1) {
            int w = (int)(percentageWidth * (float)bg.getWidth());
            int h = (int)(percentageWidth * (float)bg.getHeight());
            bg = resizeImage(bg, w, h);
        }

        // The height is checked on the already narrowed image, so both passes keep the aspect
        // ratio.
        float percentageHeight = (float)comped.getHeight()/(bg.getHeight()*factor);

        if(percentageHeight < 1) {
            int w = (int)(percentageHeight * (float)bg.getWidth());
            int h = (int)(percentageHeight * (float)bg.getHeight());
            bg = resizeImage(bg, w, h);
        }
		
		g.drawImage(
                bg,
                (comped.getWidth()-bg.getWidth())/2,
                (comped.getHeight()-bg.getHeight())/2,
                Graphics.TOP | Graphics.LEFT);

		return comped;
	}

	public static void sizeTextField(TextField loginField, int minimumFieldWidth) {
		int preferredHeight = 0;
		int preferredWidth = 0;
		preferredHeight = loginField.getPreferredHeight();
		preferredWidth = loginField.getPreferredWidth();
		// Height is raised to at least 20 pixels and width to at least the given minimum. Larger
		// preferred sizes are kept.
		if(preferredHeight < 20)
			preferredHeight = 20;
		if(preferredWidth < minimumFieldWidth)
			preferredWidth = minimumFieldWidth;
		loginField.setPreferredSize(preferredWidth, preferredHeight);
		loginField.setLayout(Item.LAYOUT_DEFAULT);
	}

	/**
	 * A value is accepted only within 5 to maximumValue-50. For example, with max 100, desired 60
	 * and default 40, the result is 40. If the default also fails, 36 is returned whatever
	 * maximumValue is.
	 */
	public static int clampValue(int maximumValue, int desiredFontSize, int defaultFontSize) {

        int decidedFontSize = desiredFontSize;

        if(decidedFontSize > (maximumValue - 50) || decidedFontSize < 5)
			decidedFontSize = defaultFontSize;
		// the default may be out of range as well
		if(decidedFontSize > (maximumValue - 50) || decidedFontSize < 5)
			decidedFontSize = 36;
		return decidedFontSize;
	}

	/**
	 * Nearest-neighbour scaling in two passes, columns first and then rows. Both target sizes must
	 * be above zero, and source sizes must stay below 32768 so the 16-bit shift fits an int.
	 */
	public static Image resizeImage(Image original,
			int scaledWidth, int scaledHeight) {
	    int w1 = original.getWidth();
	    int h1 = original.getHeight();
	    Image partialScaleImage = Image.createImage(scaledWidth, h1);
	    Graphics g = partialScaleImage.getGraphics();
	    // This is the 16.16 fixed-point source step per target pixel. For example, 300 to 171
	    // gives 19660800/171 = 114975, about 1.754.
	    final int increment_1 = (w1 << 16) / scaledWidth;
	    // Starting at half a step samples the middle of each source span. Target column 1 reads
	    // source column 172462>>16 = 2.
	    int increment = increment_1/2;
	    for (int x=0; x<scaledWidth; x++) {
	        // The one-pixel clip lets only one shifted column of the source land at x.
	        g.setClip(x,0,1,h1);
	        g.drawImage(original, x - (increment >> 16), 0, Graphics.TOP|Graphics.LEFT);
	        increment += increment_1;
	    }

	    // Now scale partial scale image to desired area
		Image result = Image.createImage(scaledWidth, scaledHeight);
	    g = result.getGraphics();
	    final int increment2_1 = (h1 << 16) / scaledHeight;
	    int increment2 = increment2_1/2;

	    for (int y=0; y<scaledHeight; y++) {
	        g.setClip(0,y,scaledWidth,1);
	        g.drawImage(partialScaleImage, 0, y - (increment2 >> 16), Graphics.TOP|Graphics.LEFT);
	        increment2 += increment2_1;
	    }
	    
	    return result;
	}

    public final PointList getPointsA() {
        return pointsA;
    }

    public final PointList getPointsB() {
        return pointsB;
    }

    public final TimeTracker getTimeTracker() {
        return timeTracker;
    }

    public final int getTrackingInterval() {
        return trackingInterval;
    }

    public final void setTrackingInterval(int trackingInterval) {
        this.trackingInterval = trackingInterval;
    }

    public final boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public final void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public final boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public final void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public final SyncState getSyncState() {
        return syncState;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final Location getLastLocation() {
        return lastLocation;
    }

    public final void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    /**
     * The input is metres per second. For example, 10 m/s gives "36 km/h" or "22 mph". Any setting
     * other than the two known units shows m/s unchanged.
     */
    public static String formatSpeed(float f) {
        LocationStore store = LocationStore.getInstance();

        float factor;
        String unit;

        // setting 5 is the speed unit
        if(store.loadConfString(5).equals("km/h")) {
            factor = 3.6f;
            unit = "km/h";
        } else if(store.loadConfString(5).equals("mph")) {
            factor = 2.236936f;
            unit = "mph";
        } else {
            factor = 1.0f;
            unit = "m/s";
        }
        return HoneyLocationMIDlet.round(f*factor) + " " + unit;
    }

    /**
     * Formats as year-MM-dd HH:mm in the default time zone. Calendar months start at 0, hence the
     * +1.
     */
    public static String formatDate(long time) {
        Calendar cal = Calendar.getInstance();
        Date d = new Date(time);
        cal.setTime(d);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        return year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") +
                    day + " " + (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") +
                    minute;
    }

    public final int getLayoutHeight() {
        return layoutHeight;
    }

    public final void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
    }

    /**
     * Only a fraction above 0.5 rounds up, so 2.5 gives 2 and 2.6 gives 3. Values below zero
     * always take the floor, for example -2.3 gives -3.
     */
    public static int round(double d) {
        if((d - (int)d) > 0.5)
            return (int)Math.ceil(d);
        else
            return (int)Math.floor(d);
    }

    public final int getLayoutWidth() {
        return layoutWidth;
    }

    public final void setLayoutWidth(int layoutWidth) {
        this.layoutWidth = layoutWidth;
    }

    public static boolean isKeysPresent() {
        return keysPresent;
    }

    public static boolean isVideoCaptureSupported() {
        return videoCaptureSupported;
    }
}
