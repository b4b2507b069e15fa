package com.lordadex.honeylocation.mobile.screen;

/** Utility class that implements the thread for animations. */

final class AnimationThread implements Runnable
{
   /** Parent animated canvas. */
   private final LocationCanvas screen;


   /** Constructor.
    *  @param screen Parent animated canvas.
    */
   AnimationThread(LocationCanvas screen)
   {
      this.screen = screen;
   }


   /** Calls the tick() method about once a second while the canvas is
    *  active and shown.
    */
   public final void run()
   {
      // The loop keeps going while the canvas is hidden. It only skips tick() until the canvas is
      // shown again.
      try
      {
         // keep looping while the canvas is active
         while(LocationCanvas.isRunning(screen))
         {
            long time = System.currentTimeMillis();
            if(screen.isShown())
            {
               screen.tick();
            }

            // wait for the rest of the second
            long elapsed = System.currentTimeMillis() - time;
            // A tick taking 300 ms is followed by a 700 ms wait. A tick taking a second or longer
            // only yields before the next pass.
            if(elapsed < 1000L)
            {
               synchronized(this)
               {
                  wait(1000L - elapsed);
               }
            }
            else
            {
               Thread.yield();
            }
         }
      }
      catch(InterruptedException ex)
      {
      }
   }
}
