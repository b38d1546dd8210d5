/*
 * Holds a photo index and a file name that may be null, both set at construction.
 */
package com.b.a.c.photo;

public class PhotoResult {
	
	private int index;
	private String fileName;
	
	public PhotoResult(int index, String fileName) {
		this.index = index;
		this.fileName = fileName;
	}
	
	public int getIndex() {
		return index;
	} 
	
	public String getFileName() {
		return fileName;
	}
	
}
