/*
 * Callbacks from a picture preview: a file path with its size, and completion.
 */
package com.ixrofen.takepicture;

public interface OnTakePicturePreview {
	public void onTakePicture(String mFilePath, int width, int height);

	public void onPreviewComplete();
}
