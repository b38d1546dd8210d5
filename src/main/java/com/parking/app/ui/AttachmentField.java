/*
 * Holds one attachment row: a link to choose a file, a status label for upload progress or error,
 * and an info label with the chosen file's thumbnail. loadIcon records a chosen path and, for a
 * new file, bumps fileCounter. startUpload marks a request pending. onUploadComplete and
 * onUploadError only take effect when their counter matches the current fileCounter, so a late
 * result from an older upload is dropped. The state is written and read as a Record, and reading
 * calls loadIcon again to restore the thumbnail and status.
 */
package com.parking.app.ui;

import com.codename1.l.b.b_2;
import com.codename1.l.d_2;
import com.codename1.l.k;
import com.codename1.l.t;
import com.codename1.l.v;
import com.parking.app.ParkingController;
import com.b.a.c.photo.PhotoPicker;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.net.TextRequest;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

/**
 * Row and state holder for a file upload in the permit purchase form. 
 *  
 */
public class AttachmentField extends k implements Record {
	
	private v statusLabel;
	private v infoLabel;
	
	/**
	 * Counter identifying each upload, so that results of an earlier unfinished upload
	 * on the same form field are ignored.
	 * Starts from 0.
	 */
	private int fileCounter;
	private d_2 linkButton;
	private String fileId;
	private String iconPath;
	private String fileKey;
	private int slot;
	
	private TextRequest pendingUpload;
	private boolean hasError;
	
	private ParkingController app;
	public AttachmentField(ParkingController controller) {
		this(controller, null, -1);
		// Only this constructor sets app, and read() passes app to loadIcon; this(...) has already
		// built the row by this point.
		this.app = controller;
	}
	/**
	 * With the one-argument constructor, fileKey is null and slot is -1. The status label is added
	 * but hidden until an upload starts or fails.
	 */
	public AttachmentField(ParkingController controller, String apiKey, int slot) {
		super(new com.codename1.l.d.c());
		this.fileKey = apiKey;
		linkButton = new d_2(controller.resolve("permitSelectImage"));
		linkButton.a_("underlinedLink");
		fileCounter = 0;
		iconPath = null;
		fileId = null;
		this.slot = slot;
		this.hasError = false;
		k row1 = new k();
		row1.a(new com.codename1.l.d.b_2(2));
		row1.p(linkButton);
		statusLabel = new v();
		row1.p(statusLabel);
		p(row1);
		controller.hideComponent(statusLabel);
		infoLabel = new v();
		p(infoLabel);
	}
	
	/**
	 * 
	 * @return the iconPath
	 */
	public String getIconPath() {
		return iconPath;
	}
	
	/**
	 * @return the fileKey
	 */
	public String getFileKey() {
		return fileKey;
	}
	
	public boolean isFailed() {
		// True only when the last upload for the current counter failed and no id was ever stored
		// for it.
		return hasError && fileId==null;
	}
	
	public boolean hasAttachment() {
		// A file counts as attached once an id exists or a request is in flight, even before that
		// request finishes.
		return fileId!=null || pendingUpload!=null;
	}
	
	public String getFileId() {
		return fileId;
	}
	
	/**
	 * fc is the counter the upload started with. Example: an upload starts with 3, a new file
	 * moves the counter to 4, and the late completion for 3 changes nothing.
	 */
	public void onUploadComplete(ParkingController controller, String fileId, int fc) {
		if (this.fileCounter==fc) {
			if (supportsGlobalStore()) {
				setGlobalValueString("fileID" + slot, fileId);
				setGlobalValueInt("fileVersion" + slot, fc);
			}
			this.fileId = fileId;
			pendingUpload = null;
			hasError = false;
			controller.hideComponent(statusLabel);
			controller.showComponent(linkButton);
		}
	}
	
	public void onUploadError(ParkingController controller, int fc) {
		// Uses the same counter check as completion. On a match, the error message shows and the
		// link stays visible so another file can be chosen.
		if (this.fileCounter==fc) {
			showStatus(controller, true);
			controller.showComponent(linkButton);
			
			pendingUpload = null;
			fileId = null;
			hasError = true;
		}
	}
	
	/**
	 * Storing the request makes isUploading and hasAttachment true, and the link is swapped for
	 * the uploading message.
	 */
	public void startUpload(ParkingController controller, TextRequest tr) {
		pendingUpload = tr;
		showStatus(controller, false);
	}
	
	public void retryUpload(ParkingController controller) {
		// This starts no request itself. It clears the error, and with fileId and pendingUpload
		// already null, isReadyToUpload becomes true again.
		if (isFailed() && iconPath!=null) {
			// ok, retryable
			hasError = false;
			showStatus(controller, false);
		}
	}
	
	/**
	 * Shows the chosen file's thumbnail and the upload status.
	 * @param path the chosen file
	 * @param inc true for a newly chosen file: clears the upload state and starts a new upload counter
	 */
	public void loadIcon(ParkingController controller, String path, boolean inc) { 
		// A new file resets id, pending request and error. It also raises the counter, which makes
		// results from any upload still running for the old file be ignored.
		if (inc) {
			fileId = null;
			pendingUpload = null;
			hasError = false;
			
			if (supportsGlobalStore()) {
				fileCounter = getGlobalValueInt("fileCounter");
				fileCounter ++;
				setGlobalValueInt("fileCounter", fileCounter);
			} else {
				// The counter grows by one per new file, from 0 to 1 on the first pick.
				fileCounter ++;
			}
		}
		try {
			iconPath = path;
			setInfo(PhotoPicker.fetchTakenPhotoThumbnail(iconPath, getImageSize()));
			// Without an id, the status shows the error or uploading message depending on
			// hasError; this also runs when restoring from read().
			if (fileId==null) {
				showStatus(controller, hasError);
			} else {
				controller.hideComponent(statusLabel);
				controller.showComponent(linkButton);
			}
		} catch (Exception e) {
			// A thumbnail failure is only logged; iconPath is already set, so the field still
			// counts as having a chosen file.
			ParkingController.logError("readIconFile", e);
		}
	}
	
	public void setIcon(b_2 listener) {
		linkButton.a(listener);
	}

	public int getFileCounter() {
		return fileCounter;
	}
	
	
	public int getImageSize() {
		return linkButton.ac();
	}
	
	public void setInfo(t image) {
		infoLabel.e(image);
	}
	
	public void showStatus(ParkingController controller, boolean error) {
		statusLabel.b(controller.resolve(error? "permitUploadError" : "permitUploadingAttachment"));
		statusLabel.a_(error? "paymentSourcesItemError" : "Label");
		controller.showComponent(statusLabel);
		// In the error state the link stays visible so the user can pick again; in the uploading
		// state it is hidden.
		if (!error) controller.hideComponent(linkButton);
	}
	
	
	public boolean isReadyToUpload() {
		// Ready means a file is chosen but not yet uploaded, with no request pending and no error
		// waiting for a retry.
		return iconPath!=null && fileId==null && pendingUpload==null && !hasError;
	}
	
	public boolean isUploading() {
		return pendingUpload!=null;
	}
	
	private void setGlobalValueString(String key, String value) {
		throw new RuntimeException("setGlobalValueString not implemented on CN1");
	}
	private void setGlobalValueInt(String key, int value) {
		throw new RuntimeException("setGlobalValueInt not implemented on CN1");
	}
	private int getGlobalValueInt(String key) {
		throw new RuntimeException("getGlobalValueInt not implemented on CN1");
	}
	private String getGlobalValueString(String key) {
		throw new RuntimeException("getGlobalValueInt not implemented on CN1");
	}
	/**
	 * Whether values can be kept in a global store; not available here.
	 * @return
	 */
	private static boolean supportsGlobalStore() {
		return false;
	}
	
	
	@Override
	public void write(DataWriter d) throws IOException {
		// The field order must match read() exactly. pendingUpload is not part of the stored
		// state.
		Serializer.writeString(d, fileId);
		Serializer.writeString(d, iconPath);
		Serializer.writeString(d, fileKey);
		d.writeInt(fileCounter);
		d.writeInt(slot);
		d.writeBoolean(hasError);
	}
	
	
	@Override
	public void read(int version, DataReader d) throws IOException {
		// version is not consulted; fields are read in the order write() stores them.
		fileId = Serializer.readString(d);
		iconPath = Serializer.readString(d);
		fileKey = Serializer.readString(d);
		fileCounter = d.readInt();
		slot = d.readInt();
		hasError = d.readBoolean();
		if (supportsGlobalStore() && fileId==null && iconPath != null) {
			String storedId = getGlobalValueString("fileID" + slot);
			int storedVersion = getGlobalValueInt("fileVersion" + slot);
			if (storedVersion==this.fileCounter && storedId != null && storedId.length() > 0) {
				fileId = storedId;
				hasError = false;
			}
		}
		if (iconPath!=null) {
			// inc is false, so the restored id, counter and error flag are kept while the
			// thumbnail and status are rebuilt.
			loadIcon(this.app, iconPath, false);
		}
	}



	@Override
	public int getVersion() {
		return 1;
	}
	
}
