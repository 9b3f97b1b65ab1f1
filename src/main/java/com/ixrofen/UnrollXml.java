/*
 * Parses an XML string into a DOM document and reads a node's first text value or a named
 * attribute, returning "" instead of null at every missing step so callers can chain lookups.
 */
package com.ixrofen;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UnrollXml {
    private static final String TAG = "UnrollXml";

    /**
     * Any parse or setup failure is swallowed and yields null. Normalizing merges adjacent text
     * nodes, so getFirstChildValue sees the whole text as one node.
     */
    public static Document getDocument(String xmlString) {
        Document doc = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities; not every parser supports these features
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlString));
            doc = db.parse(is);
            doc.getDocumentElement().normalize();
        } catch (Exception e) {
            // unparsable input yields null
        }

        return doc;
    }

    /**
     * For a node written as <a>hi</a> this returns "hi"; if the first child is an element, its
     * node value is null and "" is returned.
     */
    public static String getFirstChildValue(Node node) {
        if (node == null)
            return "";

        Node subNode = node.getFirstChild();
        if (subNode == null) {
            return "";
        }

        String value = subNode.getNodeValue();
        if (value == null)
            return "";

        return value;
    }


    /**
     * For a node written as <a id="7"/> and the name "id" this returns "7"; a missing node,
     * attribute map or attribute gives "".
     */
    public static String getAttributeValue(Node node, String attrName) {
        if (node == null)
            return "";

        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null)
            return "";

        Node attr = attributes.getNamedItem(attrName);
        if (attr == null) 
            return "";

        String attVal = attr.getNodeValue();
        if (attVal == null)
            return "";

        return attVal;
    }
}
