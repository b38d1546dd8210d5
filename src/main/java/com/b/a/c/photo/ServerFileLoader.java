/*
 * Fetches a named file from the server. It lists the account's files through the controller, and
 * for each entry whose name equals fileName it sends a file_get request with that entry's id and
 * parses the response stream as JSON.
 */
package com.b.a.c.photo;

import com.parking.app.ParkingController;
import com.parking.app.payment.json.JsonParser;

import ee.brivono.framework.mobile.model.FileInfo;
import ee.brivono.framework.mobile.model.FileList;
import ee.brivono.framework.mobile.model.HttpClient;
import ee.brivono.framework.mobile.model.StreamConsumer;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

public class ServerFileLoader {
	public static Map fetchServerFile(ParkingController controller, final String fileName) throws Exception {
		FileList fileList;
		fileList = controller.createAccountOperation();
			
		for (int i = 0; i < fileList.files.size(); i++) {
			FileInfo fileInfo = (FileInfo)fileList.files.elementAt(i);
			if (fileName.equals(fileInfo.name)) {
				Hashtable props = new Hashtable();
				props.put("data", fileInfo.id);
				// A one-element array lets the anonymous consumer hand the parsed map back. If the
				// array slot stays null, the loop goes on to any later entry with the same name.
				final Map[] array = new Map[1];
				HttpClient.sendRequestInternal( "file_get", props, null, null, controller.getConnection(), null,
					new StreamConsumer() {
						@Override
						public void consume(InputStream is) throws Exception {
							array[0] = JsonParser.parseStream(is);
						}
					}, null, null);
				if (array[0] != null) {
					return array[0];
				}
			}
		}
		// Reached when no entry matches, or when no matching request produced a parsed map; a null
		// fileName throws earlier, at equals.
		throw new Exception(controller.resolve("errorResponse") + " missing server file " + fileName);
	}
}
