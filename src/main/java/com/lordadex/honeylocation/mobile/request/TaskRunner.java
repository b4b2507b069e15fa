/*
 * Runs a ScreenTask's run() on a fresh thread; each start() call creates another thread running
 * the same task.
 */
package com.lordadex.honeylocation.mobile.request;

public final class TaskRunner implements Runnable {
    
    private ScreenTask task;
    
    public TaskRunner(ScreenTask task) {
        this.task = task;
    }
    
    public final void run() {
        task.run();
    }

    public final void start() {
        Thread thread = new Thread(this);
        thread.start();
    }
}
