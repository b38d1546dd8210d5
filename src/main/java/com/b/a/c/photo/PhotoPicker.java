/*
 * Starts a device image pick through a connection URL, reads back photo thumbnails, and parses the
 * name that reports a taken photo. The constructor builds a listener and calls it with true. Once
 * the controller's translation manager is non-null, the listener moves to the form thread, calls
 * the subclass's prepareCamera hook and then runs the pick task with the given Marker. Any
 * exception there is logged, and errmsg is shown when it is non-null.
 */
package com.b.a.c.photo;

import com.codename1.l.t;
import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.Marker;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.net.BoolListener;

public abstract class PhotoPicker {
	
	
	public PhotoPicker(final ParkingController controller, final boolean camera, final int width,  
					final int largeFileIndex,
					final Marker listener,
					final String errmsg) {
		

		
		BoolListener l = new BoolListener() {
			
			@Override
			public void onChanged(final boolean granted) {
				// Nothing runs, not even an error message, while getTranslationManager() returns
				// null.
				if(controller.getTranslationManager() != null) {
					controller.runOnFormThread( new Runnable() {
						
						@Override
						public void run() {
							if (granted) {
								try {
									prepareCamera();
							
									// width and largeFileIndex go into the URL as given,
									// notRounded=1 is always added, and camera=1 is added only
									// when camera is true.
									Task pickTask = ConnectionManager.openConnection("now-deviceutil:pickUserImage?width=" + width + (camera ? "&camera=1" : "") + "&notRounded=1&largeFileIndex=" + largeFileIndex);
									
									pickTask.run2(listener);
									
									
								} 
								catch (Exception ex) {
									ParkingController.logError("pickUserImageEx", ex);
									if (errmsg != null) {
										controller.showInfoMessage(errmsg, false); 
									}
								}
							}
							else { 
								controller.showInfoMessage(controller.resolve("CameraAccessError"), false);
							}
						}
					});	
				}
			}
		};
		
		if (camera) {
			l.onChanged(true);
		}
		else {
			l.onChanged(true);
		}
	}
	
	// called before the image picker is opened
	public abstract void prepareCamera() throws Exception;

	
	/**
	 * Returns null for a null photoFileName or when openConnection gives no task; otherwise it
	 * returns the run2 result cast to t.
	 */
	public static t fetchTakenPhotoThumbnail(String photoFileName, int width) throws Exception {
		
		if (photoFileName == null) {
			return null;
		}
	
		Task tmpTask = ConnectionManager.openConnection("now-deviceutil:getTakenPhotoThumbnail?width=" + width);
		if (tmpTask != null) {
			return (t)tmpTask.run2(photoFileName);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Expects "onPhotoTaken<index>_<flag>": "onPhotoTaken3_1" gives index 3 and file name "3",
	 * while "onPhotoTaken3_0" gives index 3 and a null file name. A missing '_' or a non-numeric
	 * part makes substring or parseInt throw.
	 */
	public static PhotoResult parseTakenPhoto(String photoName) {
		
		photoName = photoName.substring("onPhotoTaken".length());
		int dln = photoName.indexOf('_');
		int idx = Integer.parseInt(photoName.substring(0, dln));
		boolean largeFile = 1 == Integer.parseInt(photoName.substring(dln+1));
		return new PhotoResult(idx, largeFile ? "" + idx : null);
	}

}
