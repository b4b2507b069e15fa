package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.screen.LocationCanvas;

final class RefreshLoop implements Runnable
{
    /**
     * The parent object.
     */
    private final LocationCanvas canvas;

    /**
     * The constructor.
     * 
     * @param canvas
     *                the parent object.
     */
    RefreshLoop(LocationCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        try
        {
            // Checked once per cycle, so a stop can take up to a second to be seen.
            while (this.canvas.isActive())
            {
                long timenow = System.currentTimeMillis();

                // Do not continue refreshing if the canvas is not visible.
                if (this.canvas.isShown())
                {
                    this.canvas.update();
                }
                // Example: an update taking 300 ms leaves a 700 ms wait, so refreshes start about
                // once a second.
                long diffStamp = System.currentTimeMillis() - timenow;

                // Wait a period before refreshing again.
                if (diffStamp < 1000)
                {
                    synchronized (this)
                    {
                        // A notify on this object ends the wait early.
                        this.wait(1000 - diffStamp);
                    }
                }
                else
                {
                    // An update that took a full second or more runs again straight away, only
                    // yielding to other threads.
                    Thread.yield();
                }
            }
        }
        catch (InterruptedException ie)
        {
            // No operation.
        }
    }
}
