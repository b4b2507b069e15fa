/*
 * Saves an upload task's image bytes as a file and then switches the display to a result screen.
 * On success the picture gets its file root and is saved before a message list appears. On failure
 * an error screen appears and is also set as the task's fallback screen.
 */
package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screens.ErrorScreen;

final class ResultDisplayTask implements Runnable {
	private final PictureUploadTask task;

	ResultDisplayTask(PictureUploadTask task) {
		this.task = task;
	}
	
	public final void run() {
		ResourceStore store = ResourceStore.getInstance();
		// A picture with index 3 and extension jpg yields HoneyLocation3.jpg, and the success
		// message shows the same name.
		String name = "HoneyLocation" + task.getPicture().getIndex() + "." +
				task.getPicture().getFileExtension();
		boolean saved = store.saveFile(name, task.getImageBytes(), task.getMidlet());
		store = ResourceStore.getInstance();
		if (saved) {
    		LocationStore locStore = LocationStore.getInstance();
    		task.getPicture().setFileRoot(locStore.loadConfString(15));
    		locStore.savePicture(task.getPicture());
			// Five entries, with the literal &nbsp; placed between the three text lines.
			String[] messages = new String[5];
			messages[0] = store.getText(107);
			messages[1] = "&nbsp;";
			messages[2] = name + " " + store.getText(108);
			messages[3] = "&nbsp;";
			messages[4] = store.getText(109);
	    	ListCanvas resultScreen = new ListCanvas(messages, task.getMidlet(),
	    			task.getScreen());
	    	task.getMidlet().getDisplay().setCurrent(resultScreen);
		} else {
			ErrorScreen resultScreen = new ErrorScreen(store.getText(105), store.getText(106),
					null, task.getMidlet(), task.getScreen());
			task.setFallbackScreen(resultScreen);
			task.getMidlet().getDisplay().setCurrent(resultScreen);
		}
	}
}
