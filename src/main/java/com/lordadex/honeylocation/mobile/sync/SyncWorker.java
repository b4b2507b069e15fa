package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.request.SyncState;

import java.util.Vector;

/**
 * Worker thread, responsible for uploading location positions to the server.
 * 
 */
public final class SyncWorker implements Runnable {
	/**
	 * Created on the first getInstance() call and shared from then on.
	 */
	private static SyncWorker instance;

	private HoneyLocationMIDlet midlet;

	private SyncState session;

	/**
	 * No external instances.
	 */
	private SyncWorker() {
	}

	/**
	 * session and midlet must be set before the thread reads them. Each call starts another thread
	 * on this same instance.
	 */
	public final void start(SyncState session,
			HoneyLocationMIDlet midlet) {
		this.session = session;
		this.midlet = midlet;

		// Start working
		Thread worker = new Thread(this);
		worker.start();
	}

	public static SyncWorker getInstance() {
		if (instance == null) {
			instance = new SyncWorker();
		}
		return instance;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// Order of one pass: cell batches, then location batches, then mass batches, then the
		// picture listing. After that, 250 or more waiting positions are folded into a mass batch,
		// and the worker waits for wake().
		while (true) {
			try {
				// Look for things to do
				LocationStore store = LocationStore.getInstance();

				// Check if we are still connected
				if (session.isLoggedIn()) {
					// Short delay before uploading
					try {
						// Pause of 1.2 s before the first upload of a pass.
						Thread.sleep(1200);
					} catch (InterruptedException ie) {
					}

					// Upload cell data in 250 item batches until no more cell
					// data is available
					Vector cellRecords = store.loadCellPositions(250);
					int attempt = 0;
					// Each batch uploads on its own thread and is joined, so only one upload runs
					// at a time. The loop ends only on logout or when the store returns an empty
					// batch.
					while (session.isLoggedIn() && !cellRecords.isEmpty()) {
						UploadTask task = new UploadTask(midlet, null,
								cellRecords);
						Thread uploader = new Thread(task);

						// Wait until upload completes
						uploader.start();
						uploader.join();

						// A failed batch is kept and sent again after the backoff sleep. Nothing
						// is deleted on failure.
						if (task.getConfirmedCount() <= 0) {
							// Failed
							attempt = backoff(attempt);
						} else {
							// Success
							// Delete records that were positively confirmed by
							// server
							store.deleteCellPositions(cellRecords);
							// Load again for the next upload
							cellRecords = store.loadCellPositions(250);
							attempt = 0;
						}
					}

					// Upload location positions in 250 item batches until no
					// more location position data is available
					Vector locationBatch = store.loadPositions(250);
					attempt = 0;
					while (session.isLoggedIn() && !locationBatch.isEmpty()) {
						UploadTask task = new UploadTask(locationBatch, midlet,
								null);
						Thread uploader = new Thread(task);

						// Wait until upload completes
						uploader.start();
						uploader.join();

						if (task.getConfirmedCount() <= 0) {
							// Failed
							attempt = backoff(attempt);
						} else {
							// Success
							// Delete records that were positively confirmed by
							// server
							store.deletePositions(locationBatch);
							// Load again for the next upload
							locationBatch = store.loadPositions(250);
							attempt = 0;
						}
					}

					// Upload mass positions until no more mass location
					// position data is available
					Object[] massBatch = store.loadMassPositions();
					attempt = 0;
					while (session.isLoggedIn() && massBatch != null) {
						// A mass batch is the pair {Vector of records, Integer batch id}. It is
						// deleted by id, and null means none are left.
						Vector massRecords = (Vector) massBatch[0];
						Integer batchId = (Integer) massBatch[1];
						UploadTask task = new UploadTask(massRecords, midlet,
								null);
						Thread uploader = new Thread(task);

						// Wait until upload completes
						uploader.start();
						uploader.join();

						if (task.getConfirmedCount() <= 0) {
							// Failed
							attempt = backoff(attempt);
						} else {
							// Success
							// Delete records that were positively confirmed by
							// server
							store.deleteMassPosition(batchId);
							// Load again for the next upload
							massBatch = store.loadMassPositions();
							attempt = 0;
						}
					}

					// Check for new pictures only when no data left to be
					// uploaded
					if (session.isLoggedIn() && store.countPictures() > 0) {
						Thread listingTask = new Thread(new ListingTask(this));
						listingTask.start();
						try {
							listingTask.join();
						} catch (InterruptedException ie) {
						}
					}
				}

				// Save location data as a mass location position if we have
				// enough waiting
				int size = store.countPositions();
				// Runs even when logged out, so positions gathered offline are grouped. Each pass
				// folds at most one batch of 250.
				if (size >= 250) {
					store.saveMassBatch(250);
				}
			} catch (Throwable t) {
				// continue skips the wait below, so the next pass starts at once.
				continue;
			}

			// All waiting data is handled, sleep until woken up
			try {
				synchronized (this) {
					// Sleeps until wake() calls notify. An interrupt also resumes the loop.
					this.wait();
				}
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Sleep between attempts.
	 * 
	 * @param iterations
	 *            the number of times the sync thread failed and should start
	 *            sleeping longer
	 * @return the value to use for the next iteration
	 */
	private static int backoff(int iterations) {
		// Failures 1 to 5 (iterations 0 to 4) each sleep 12 s and return iterations + 1. The sixth
		// sleeps 300 s and returns 0. Example: five failures cost 60 s, the sixth 5 minutes, and
		// then the cycle starts again.
		if (iterations == 5) {
			try {
				Thread.sleep(300000);
				// Sleep just 5 minutes then start again
			} catch (InterruptedException ie) {
			}
		} else {
			try {
				Thread.sleep(12000);
			} catch (InterruptedException ie) {
			}
			return iterations + 1;
		}

		return 0;
	}

	/**
	 * Gives other classes in this package the worker's midlet.
	 */
	static HoneyLocationMIDlet getMidlet(SyncWorker worker) {
		return worker.midlet;
	}

	/**
	 * Call this method to activate the thread when content needs to be
	 * uploaded.
	 */
	public final void wake() {
		// Wakes only when location is supported and the session is logged in. The refresh time is
		// reset to 0 before the notify.
		if (HoneyLocationMIDlet.isLocationSupported()) {
			// Check if active first
			if (midlet.getSyncState().isLoggedIn()) {
				midlet.getTimeTracker().setRefreshTime(0);
				synchronized (this) {
					this.notify();
				}
			}
		}
	}
}
