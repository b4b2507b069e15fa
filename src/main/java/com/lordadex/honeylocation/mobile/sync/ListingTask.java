package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screens.LocationInfo;

import java.io.IOException;

/**
 * Uploads the pictures that were saved to files when their upload failed.
 */
final class ListingTask implements Runnable {
	private final SyncWorker worker;

	ListingTask(SyncWorker worker) {
		this.worker = worker;
	}

	/**
	 * Uploads stored pictures one by one. It stops at the first failed upload, leaving that
	 * picture stored for a later run.
	 */
	public final void run() {
		HoneyLocationMIDlet midlet = SyncWorker.getMidlet(worker);
		LocationStore store = LocationStore.getInstance();
		LocationInfo picture = store.loadPicture();
		while (picture != null) {
			// Example: index 7 with extension "jpg" reads the file "HoneyLocation7.jpg".
			String name = "HoneyLocation" + picture.getIndex() + "." + picture.getFileExtension();
			byte[] image;
			try {
				// the picture keeps the file system root its file was saved under
				image = ResourceStore.getInstance().readFile(name, picture.getFileRoot(), midlet);
			} catch (IOException e) {
				// a file that cannot be read is dropped, the next picture goes on
				store.deletePicture(picture.getRecordId());
				picture = store.loadPicture();
				continue;
			}
			PictureUploadTask task = new PictureUploadTask(image, picture, midlet, null);
			// The upload runs synchronously on this thread, so isUploaded reflects its outcome.
			task.run();
			if (!task.isUploaded())
				return;
			// A record is deleted only after its upload succeeded.
			store.deletePicture(picture.getRecordId());
			picture = store.loadPicture();
		}
	}
}
