package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;

import javax.microedition.media.MediaException;

/**
 * Takes one camera snapshot. It tries a chain of settings until one returns bytes, then releases
 * the camera and shows either the feedback form or an error.
 */
final class SnapshotTask implements Runnable
{
    /**
     * The parent object.
     */
    private final CameraCanvas screen;

    /**
     * The constructor.
     * 
     * @param screen
     *                the parent object.
     */
    SnapshotTask(CameraCanvas screen)
    {
        this.screen = screen;
    }

    public final void run()
    {
        byte[] imagebuf = null;
        ErrorScreen de = null;
        String snapshotEncodings = System
            .getProperty("video.snapshot.encodings");
        ResourceStore strings = ResourceStore.getInstance();

        try
        {
            // Obtain the preferred image format.
            String imageFormat = CameraCanvas
                .imageFileExtension(snapshotEncodings);
            LocationStore store = LocationStore.getInstance();

            // Obtain the user's preferred image settings if specified.
            String imageSettings = store.loadConfString(14);

            // Order of attempts: settings key 14, then key 13, then the largest listed encoding,
            // then fixed sizes, then no resolution, then no settings at all.
            if (!HoneyLocationMIDlet.isBlank(imageSettings))
            {
                // Produces "encoding=<format>&<stored settings>". The format always comes first.
                imageSettings = "encoding=" + imageFormat + "&" + imageSettings;
                imagebuf = captureSnapshot(imageSettings);
            }

            // Try the less preferred setting if specified.
            if (imagebuf == null)
            {
                imageSettings = store.loadConfString(13);

                if (!HoneyLocationMIDlet.isBlank(imageSettings))
                {
                    imageSettings = "encoding=" + imageFormat + "&" + imageSettings;
                    imagebuf = captureSnapshot(imageSettings);
                }
            }

            // If still failing, then default to a safe bet.
            if (imagebuf == null)
            {
                // See if there is an encoding that supports a larger
                // resolution.
                String largestSettings = CameraCanvas
                    .selectLargestEncoding(snapshotEncodings);

                // Try the largest setting if available.
                if (largestSettings != null)
                {
                    // Now take the snapshot.
                    imagebuf = captureSnapshot(largestSettings);
                }

                // 800 x 600.
                if (imagebuf == null)
                {
                    // Sizes are tried in this fixed order. Any size already recorded under key 12
                    // as failing is skipped without touching the camera.
                    imagebuf = snapshotAtSize(imageFormat, 800, 600);
                }

                // 1280 x 960.
                if (imagebuf == null)
                {
                    imagebuf = snapshotAtSize(imageFormat, 1280, 960);
                }

                // 1280 x 1024.
                if (imagebuf == null)
                {
                    imagebuf = snapshotAtSize(imageFormat, 1280, 1024);
                }

                // 1024 x 768.
                if (imagebuf == null)
                {
                    imagebuf = snapshotAtSize(imageFormat, 1024, 768);
                }

                // 640 x 480.
                if (imagebuf == null)
                {
                    imagebuf = snapshotAtSize(imageFormat, 640, 480);
                }

                if (imagebuf == null)
                {
                    // No result. Try without a resolution.
                    String lastTry = "encoding=" + imageFormat;
                    String logTag = "no-resolution";
                    // Key 12 holds the settings strings that failed, separated by spaces.
                    String existing = store.loadConfString(12);

                    // Try this only once; the tag is logged afterwards.
                    if (existing.indexOf(logTag) == -1)
                    {
                        imagebuf = captureSnapshot(lastTry);

                        logNoResolution(logTag, existing, store);
                    }
                }
                if (imagebuf == null)
                {
                    // No result. Try without any settings.
                    imagebuf = captureSnapshot(null);
                }
            }
        }
        catch (Throwable e)
        {
            de = new ErrorScreen(strings.getText(98),
                strings.getText(95), null, CameraCanvas
                    .getMidlet(this.screen), CameraCanvas
                    .getReturnScreen(this.screen));
        }
        finally
        {
            // Release the camera.
            CameraCanvas.releaseOf(this.screen);
        }
        // Show the result.
        if (de != null)
        {
            CameraCanvas.getMidlet(this.screen).getDisplay().setCurrent(de);
        }
        else if (imagebuf == null)
        {
            // Every attempt returned null, so error text 96 is shown.
            de = new ErrorScreen(strings.getText(98),
                strings.getText(96), null,
                CameraCanvas.getMidlet(this.screen), CameraCanvas
                    .getReturnScreen(this.screen));
            CameraCanvas.getMidlet(this.screen).getDisplay().setCurrent(de);
        }
        else
        {
            // Display a feedback form.
            FeedbackForm form = new FeedbackForm(imagebuf, 
                strings.getText(97),
                CameraCanvas.getMidlet(this.screen), CameraCanvas
                    .getReturnScreen(this.screen));
            CameraCanvas.getMidlet(this.screen).getDisplay().setCurrent(form);
        }
    }

    /**
     * Helper method to attempt a snapshot at a given size.
     * 
     * @param format
     *                the snapshot encoding mime type.
     * @param width
     *                the required width.
     * @param height
     *                the required height.
     * @return the new image if successful, or null if not.
     */
    private byte[] snapshotAtSize(String format, int width, int height)
    {
        byte[] bar = null;
        // Example: format "png", 800, 600 gives "encoding=png&quality=81&width=800&height=600".
        String settings = "encoding=" + format + "&quality=81&width=" + width
            + "&height=" + height;
        LocationStore store = LocationStore.getInstance();
        // Check if there is a resolution that did not work.
        String logTag = settings;
        String existing = store.loadConfString(12);

        // Do not retry this type of snapshot if it is already known to
        // fail.
        if (existing.indexOf(logTag) == -1)
        {
            bar = captureSnapshot(settings);

            // Save this error if failing.
            if (bar == null)
            {
                logNoResolution(logTag, existing, store);
            }
        }

        return bar;
    }

    /**
     * Save a setting that did not work.
     * 
     * @param snapshot the image settings that failed to return a result.
     * @param existing the string of currently known failed settings.
     * @param store the store to save the settings in.
     */
    private static void logNoResolution(String snapshot, String existing,
        LocationStore store)
    {
        // An existing value shorter than two characters gets no separator. An empty list becomes
        // just the new tag.
        String settings = existing + (existing.length() < 2 ? "" : " ") + snapshot;
        
        store.saveConfString(settings, 12);        		
    }

    /**
     * Request a new camera snapshot.
     */
    private byte[] captureSnapshot(String s)
    {
        byte[] bar = null;

        try
        {
            // Only MediaException is turned into null here. Other exceptions propagate to the
            // catch in run.
            bar = CameraCanvas.getVideoControl(this.screen).getSnapshot(s);
        }
        catch (MediaException me)
        {
            CameraCanvas.getMidlet(this.screen).setLabel("CAM4: " + s + " :: " + me.getMessage());
        }

        return bar;
    }
}
