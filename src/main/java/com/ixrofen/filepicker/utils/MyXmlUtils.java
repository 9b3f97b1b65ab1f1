package com.ixrofen.filepicker.utils;

import com.ixrofen.UnrollXml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DOM helpers for the file picker's saved settings. The tag names the caller, for logging.
 */
public class MyXmlUtils {
    private final String mTag;

    public MyXmlUtils(String tag) {
        mTag = tag;
    }

    /**
     * Returns null for unparsable input.
     */
    public Document getDocument(String xml) {
        return UnrollXml.getDocument(xml);
    }

    /**
     * The text of the node's first child, or "" when there is none.
     */
    public String getFirstChildValue(Node node) {
        return UnrollXml.getFirstChildValue(node);
    }

    /**
     * "true" in any case gives true; anything else, including a missing value, gives false.
     */
    public boolean getFirstChildValueAsBoolean(Node node) {
        return Boolean.parseBoolean(getFirstChildValue(node).trim());
    }
}
