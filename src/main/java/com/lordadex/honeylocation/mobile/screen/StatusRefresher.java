package com.lordadex.honeylocation.mobile.screen;

/** Utility class to refresh the buddy list. */

final class StatusRefresher implements Runnable
{
   /** Parent frame to control. */
   private BuddyList buddyList;

   /** Whether to stop the loop. */
   private volatile boolean stopped;


   /** Constructor. */
   public StatusRefresher(BuddyList buddyList)
   {
      this.buddyList = buddyList;
   }


   /** Main loop of this thread. */
   public final void run()
   {
      // Only stop() ends the loop, and interrupts are swallowed. Nothing wakes the waits, so
      // stopping can take up to one more tick plus 500 ms.
      while(!stopped)
      {
         try
         {
            // wait for scroll timer to animate scrolling text
            long nextScrollTime = buddyList.getNextScrollTime();
            long wait = nextScrollTime - System.currentTimeMillis();

            // A scroll time already past skips straight to tick.
            if(wait > 0)
            {
               synchronized(this)
               {
                  wait(wait);
               }
            }

            // repaint list
            buddyList.tick();

            // wait for 1/2 second
            synchronized(this)
            {
               wait(500L);
            }
         }
         catch(InterruptedException ex)
         {
            // keep looping
         }
      }
   }


   /** Stops the loop. */
   public final void stop()
   {
      stopped = true;
   }
}
