/*
 * Runs a service task on its own thread, and each start call creates and starts a new Thread.
 */
package com.lordadex.honeylocation.mobile.sync;

public final class TaskThread implements Runnable {
	private ServiceTask task;
	
	public TaskThread(ServiceTask task) {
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
