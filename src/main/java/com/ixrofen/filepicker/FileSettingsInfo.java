/*
 * Holds the picker's view type, sort key and direction, the hidden, render and color flags, the
 * last path and a list of earlier paths. toXmlString writes one child element per field under a
 * FileSettingsInfo root. parseXmlString reads those elements back into this same object. Enums are
 * written with toString and read with valueOf, and booleans are written as true or false, so a
 * round trip restores the values. Parsing merges into the current state instead of resetting it.
 */
package com.ixrofen.filepicker;

import android.text.TextUtils;

import com.ixrofen.filepicker.utils.MyXmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Picker preferences kept across sessions. toXmlString stores them as a flat XML string and
 * parseXmlString reads them back.
 */
public class FileSettingsInfo {

	private static final String TAG = "FileSettingsInfo";
	private String mLastPath;
	private boolean mIsHidden;
	private boolean mIsRender;
	private boolean mIsColor;
	private FileListSorter.FileSortType mFileSortType;
	private FilePicker.FilePickerViewType mFilePickerViewType;
	/**
	 * Starts empty so the write loop and the parser's add calls have a list to use. Anything
	 * passed to setPreviousPath must be non-null for both methods.
	 */
	private ArrayList<String> mPreviousPath = new ArrayList<String>();
	private boolean mIsSortAscending;

	public void setLastPath(String lastPath) {
		this.mLastPath = lastPath;
	}

	public void setHidden(boolean isHidden) {
		this.mIsHidden = isHidden;
	}

	public void setRender(boolean isRender) {
		this.mIsRender = isRender;
	}

	public void setColor(boolean isColor) {
		this.mIsColor = isColor;
	}

	public void setFileSortType(FileListSorter.FileSortType fileSortType) {
		this.mFileSortType = fileSortType;
	}

	public void setFilePickerViewType(FilePicker.FilePickerViewType filePickerViewType) {
		this.mFilePickerViewType = filePickerViewType;
	}

	public void setPreviousPath(ArrayList<String> previousPath) {
		this.mPreviousPath = previousPath;
	}

	public boolean isSortAscending() {
		return mIsSortAscending;
	}

	public void setIsSortAscending(boolean isSortAscending) {
		this.mIsSortAscending = isSortAscending;
	}

	public String getLastPath() {
		return mLastPath;
	}

	public boolean isIsHidden() {
		return mIsHidden;
	}

	public boolean isRender() {
		return mIsRender;
	}

	public boolean isColorOn() {
		return mIsColor;
	}

	public FileListSorter.FileSortType getFileSortType() {
		return mFileSortType;
	}

	public FilePicker.FilePickerViewType getFilePickerViewType() {
		return mFilePickerViewType;
	}

	public ArrayList<String> getPreviousPath() {
		return mPreviousPath;
	}

	/**
	 * mFilePickerViewType and mFileSortType must be set first, since toString is called on them
	 * directly. Paths pass through htmlEncode so characters such as < and & keep the markup
	 * well-formed; for example "a&b" is written as "a&amp;b".
	 */
	public String toXmlString() {
		StringBuffer xmlString = new StringBuffer();
		xmlString.append("<FileSettingsInfo>");
		xmlString.append("<hidden>");
		xmlString.append(mIsHidden);
		xmlString.append("</hidden>");
		xmlString.append("<render>");
		xmlString.append(mIsRender);
		xmlString.append("</render>");
		xmlString.append("<color>");
		xmlString.append(mIsColor);
		xmlString.append("</color>");
		xmlString.append("<viewtype>");
		xmlString.append(mFilePickerViewType.toString());
		xmlString.append("</viewtype>");
		xmlString.append("<sorttype>");
		xmlString.append(mFileSortType.toString());
		xmlString.append("</sorttype>");
		xmlString.append("<sortAscen>");
		xmlString.append(mIsSortAscending);
		xmlString.append("</sortAscen>");
		xmlString.append("<lastPath>");
		// A null or empty last path is written as an empty lastPath element.
		xmlString.append(TextUtils.isEmpty(mLastPath) ? "" : TextUtils.htmlEncode(mLastPath));
		xmlString.append("</lastPath>");
		xmlString.append("<filePaths>");
		for (String string : mPreviousPath) {
			xmlString.append("<filepath>");
			// String.valueOf writes a null entry as the text "null".
			xmlString.append(TextUtils.htmlEncode(String.valueOf(string)));
			xmlString.append("</filepath>");
		}
		xmlString.append("</filePaths>");
		xmlString.append("</FileSettingsInfo>");
		return xmlString.toString();
	}

	/**
	 * Gives true once a root element is found, even if it holds no known child. Any exception,
	 * such as valueOf meeting an unknown enum name, gives false, but fields assigned before the
	 * failure keep their new values.
	 */
	public boolean parseXmlString(String xml) {
		try {
			if (TextUtils.isEmpty(xml))
				return false;
			MyXmlUtils utils = new MyXmlUtils("FileSettingsInfo");
			Document doc = utils.getDocument(xml);
			if (doc != null) {
				Element xmlnode = doc.getDocumentElement();
				if (xmlnode != null) {
					NodeList nodes = xmlnode.getChildNodes();
					for (int i = 0; i < nodes.getLength(); i++) {
						final Node curNode = nodes.item(i);
						// Whitespace text nodes are named "#text" and match no case, and unknown
						// tags are ignored too.
						switch (curNode.getNodeName()) {
							case "hidden":
								this.mIsHidden = utils.getFirstChildValueAsBoolean(curNode);
								break;
							case "render":
								this.mIsRender = utils.getFirstChildValueAsBoolean(curNode);
								break;
							case "color":
								this.mIsColor = utils.getFirstChildValueAsBoolean(curNode);
								break;
							case "viewtype":
								this.mFilePickerViewType = FilePicker.FilePickerViewType.valueOf(utils.getFirstChildValue(curNode));
								break;
							case "sorttype":
								this.mFileSortType = FileListSorter.FileSortType.valueOf(utils.getFirstChildValue(curNode));
								break;
							case "sortAscen":
								this.mIsSortAscending = utils.getFirstChildValueAsBoolean(curNode);
								break;
							case "lastPath":
								this.mLastPath = utils.getFirstChildValue(curNode);
								break;
							case "filePaths":
								NodeList list = curNode.getChildNodes();
								for (int j = 0; j < list.getLength(); j++) {
									Node node = list.item(j);
									if (node.getNodeName().equals("filepath")) {
										// Entries are appended to the current list, so parsing
										// twice into one object repeats every path.
										this.mPreviousPath.add(utils.getFirstChildValue(node));
									}
								}
								break;
						}
					}
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

}
