/*
 * Turns XML replies into the app's model objects (groups, contacts, presence entries, messages,
 * meetings, statuses, locations, client info, certificates) and into generic maps. Nearly every
 * parser builds a DOM through getDocument, walks the root's direct children, matches element names
 * in a switch, and fills fields with getFirstChildValue, decoding base64 and converting timestamps
 * through MocaUtil. Parsing problems come back as empty, partial or null results rather than
 * exceptions. A caught exception leaves whatever was built so far plus a message in the static
 * mErrorMsg, which most parsers clear on entry and getError reads. getValue does a raw string
 * search instead, and parseContent with rollXml mirrors any document as nested maps.
 */
package com.brivera.android;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds only static helpers; the one piece of mutable state is mErrorMsg, which every caller
 * shares.
 */
final class MocaUnrollXml {
    protected static final String   TAG = "MocaUnrollXml";
    /**
     * Only the catch blocks assign a message, so malformed XML (which getDocument turns into null)
     * leaves this as "" and the caller just sees an empty result.
     */
    protected static String         mErrorMsg = "";

    /**
     * Shorthand that passes true for normalize.
     */
    protected static Document getDocument(String xmlString) {
        return getDocument(xmlString, true);
    }

    /**
     * Returns null for null or empty input and for any parse failure, because the catch swallows
     * the exception; callers treat null as nothing to read and never learn why.
     */
    protected static Document getDocument(String xmlString, boolean normalize) {
        Document doc = null;
        try {
            if (TextUtils.isEmpty(xmlString)) {
                return null;
            }
            // A fresh factory is built per call, and each setFeature sits in its own try so a
            // parser that rejects one feature name still gets the other applied and parsing goes
            // on.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Exception ignored) {
            }
            try {
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The string goes in as a character stream, so the parser reads the characters as they
            // are rather than decoding bytes.
            doc = builder.parse(new InputSource(new StringReader(xmlString)));
            // Merges adjacent text nodes under the root so getFirstChildValue sees a field's whole
            // text as one node instead of only its first fragment.
            doc.getDocumentElement().normalize();
        } catch (Exception e) {

        }
        return doc;
    }

    /**
     * Reads only the first child's value: for <a>hi</a> that is "hi". For <a/>, for a first child
     * that is an element (DOM gives elements a null node value), or for a null node, it returns
     * "", so callers never get null.
     */
    public static String getFirstChildValue(Node element) {
        if (element == null) return "";
        Node firstChild = element.getFirstChild();
        if (firstChild == null) return "";
        String value = firstChild.getNodeValue();
        if (value == null) return "";
        return value;
    }

    /**
     * Returns "" when the node is null, has no attribute map (DOM returns null for non-elements),
     * or lacks the attribute, so an absent attribute and an empty one look the same to callers
     * such as getExChangeMsg.
     */
    public static String getAttributeValue(Node element, String name) {
        if (element == null) {
            return "";
        }

        NamedNodeMap attributes = element.getAttributes();
        if (attributes == null) return "";

        Node node = attributes.getNamedItem(name);
        if (node == null) return "";

        String value = node.getNodeValue();
        if (value == null) return "";
        return value;
    }

    /**
     * Reads the shared message as left by the most recent parser that reset it; any later parse
     * replaces it, so read it straight after the call of interest.
     */
    public static String getError() {
        return mErrorMsg;
    }

    /**
     * Flattens one level of elements into name-to-text pairs. With nested false it reads the
     * root's own children; with nested true it first steps into the first child that is not a text
     * node. Example: <r><d><x>1</x><y>2</y></d></r> gives {x=1, y=2} when nested, and {d=""} when
     * not, because d's first child is an element. A repeated name keeps the last value.
     */
    protected static HashMap<String, String> parse(MocaCommon.MOCA_CALLBACK_TYPE type, boolean nested, String xml) {
        mErrorMsg = "";
        HashMap<String, String> items = new HashMap<>();
        try {
            Document doc = getDocument(xml);
            if (doc != null) {
                Element root = doc.getDocumentElement();
                if (root != null) {
                    NodeList nodes = root.getChildNodes();
                    // A wrapper is looked for only when the root has children; if all of them are
                    // text, nodes stays the root's list and the loop below adds nothing.
                    if (nested && nodes.getLength() != 0) {
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Node node = nodes.item(i);
                            String nodeName = node.getNodeName();
                            if (!nodeName.equals("#text")) {
                                // nodes is replaced mid-loop, so the break is what stops the old
                                // index from running on against the new list.
                                nodes = node.getChildNodes();
                                break;
                            }
                        }
                    }

                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        String nodeName = node.getNodeName();
                        // Only nodes named #text are skipped, so whitespace between elements is
                        // dropped while comment or CDATA nodes, if present, still become entries
                        // under their DOM names.
                        if (!nodeName.equals("#text")) {
                            items.put(nodeName, getFirstChildValue(node));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Entries added before the failure stay in the returned map alongside the message.
            mErrorMsg = "parse Exp:" + e;
        }
        return items;
    }

    // for <groups>, the full list
    protected static List<MOCA_GROUP_CONTACT> getAllGroups(MocaCommon.MOCA_CALLBACK_TYPE type, String xml) {
        // Builds one group per <groups> element under the root. gname is base64-decoded, role
        // falls back to 0, enable to true and createtimestamp to -1. A <status> child that reads
        // false ends the scan and returns only the groups that came before it in document order;
        // when status is absent the scan always runs to the end.
        mErrorMsg = "";
        List<MOCA_GROUP_CONTACT> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            if (root == null) return items;

            NodeList nodes = root.getChildNodes();
            // used to check duplication
            List<String> groupIds = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equals("groups")) {
                    MOCA_GROUP_CONTACT grp = new MOCA_GROUP_CONTACT();
                    NodeList nodeData = node.getChildNodes();
                    for (int j = 0; j < nodeData.getLength(); j++) {
                        Node e = nodeData.item(j);
                        String subNodeName = e.getNodeName();
                        switch (subNodeName) {
                            case "gname":
                                grp.groupName = getFirstChildValue(e);
                                grp.groupName = MocaUtil.base64Decode(grp.groupName);
                                break;
                            case "groupid":
                                grp.groupId = getFirstChildValue(e);
                                break;
                            case "role":
                                grp.setRole(MocaUtil.parseInt(getFirstChildValue(e), 0));
                                break;
                            case "gownermobile":
                                grp.mobileNo = getFirstChildValue(e);
                                break;
                            case "enable":
                                grp.isEnabled = MocaUtil.parseBoolean(getFirstChildValue(e), true);
                                break;
                            case "createtimestamp":
                                grp.createdAt = MocaUtil.convertGmtToLocal(getFirstChildValue(e), -1L);
                                break;
                        }
                    }
                    // A group needs a non-empty id, and the first occurrence of an id wins; later
                    // duplicates are dropped whole, not merged. Example: ids A, "", A, B yield
                    // groups A and B.
                    if (!TextUtils.isEmpty(grp.groupId) &&
                            !groupIds.contains(grp.groupId)) {
                        items.add(grp);
                        groupIds.add(grp.groupId);
                    }
                } else if (nodeName.equals("status")) {
                    boolean status = MocaUtil.parseBoolean(getFirstChildValue(node), false);
                    if (!status) {
                        return items;
                    }
                }
            }
        } catch (Exception e) {
            mErrorMsg = "getAllGroups Exp:" + e;
        }
        return items;
    }

    // for <group>, an update
    protected static List<MOCA_GROUP_CONTACT> getUpdatedGroups(MocaCommon.MOCA_CALLBACK_TYPE type, String xml) {
        // Same deduplication as getAllGroups: a non-empty id is required and the first occurrence
        // wins. Unlike getAllGroups, there is no <status> check.
        mErrorMsg = "";
        // Reads the membership fields contacts, moderators and historyonmobiles as raw strings and
        // owner into mobileNo; unlike getAllGroups it reads no name or role.
        List<MOCA_GROUP_CONTACT> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            if (root == null) return items;

            // used to check duplication
            List<String> groupIds = new ArrayList<>();

            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equals("group")) {
                    MOCA_GROUP_CONTACT grp = new MOCA_GROUP_CONTACT();
                    NodeList nodeData = node.getChildNodes();
                    for (int j = 0; j < nodeData.getLength(); j++) {
                        Node e = nodeData.item(j);
                        String subNodeName = e.getNodeName();
                        switch (subNodeName) {
                            case "groupid":
                                grp.groupId = getFirstChildValue(e);
                                break;
                            case "contacts":
                                grp.contacts = getFirstChildValue(e);
                                break;
                            case "moderators":
                                grp.moderators = getFirstChildValue(e);
                                break;
                            case "historyonmobiles":
                                grp.historyOnContacts = getFirstChildValue(e);
                                break;
                            case "owner":
                                grp.mobileNo = getFirstChildValue(e);
                                break;
                            case "enable":
                                grp.isEnabled = MocaUtil.parseBoolean(getFirstChildValue(e), true);
                                break;
                            case "createtimestamp":
                                grp.createdAt = MocaUtil.convertGmtToLocal(getFirstChildValue(e), -1L);
                                break;
                        }
                    }
                    if (!TextUtils.isEmpty(grp.groupId) &&
                            !groupIds.contains(grp.groupId)) {
                        groupIds.add(grp.groupId);
                        items.add(grp);
                    }
                }
            }
            groupIds.clear();
        } catch (Exception e) {
            mErrorMsg = "getUpdatedGroups Exp:" + e;
        }
        return items;
    }

    /**
     * Turns each <contact> into a MOCA_CONTACT. Unlike the group parsers there is no
     * deduplication, so a number listed twice yields two entries. displayname, statusmsg and
     * presence are base64-decoded. A false <status> returns the contacts read so far.
     */
    protected static List<MOCA_CONTACT> getContacts(String xml) {
        mErrorMsg = "";
        List<MOCA_CONTACT> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            if (root == null) return items;

            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equals("contact")) {
                    MOCA_CONTACT contact = new MOCA_CONTACT();
                    NodeList nodeData = node.getChildNodes();
                    for (int j = 0; j < nodeData.getLength(); j++) {
                        Node e = nodeData.item(j);
                        String subNodeName = e.getNodeName();
                        switch (subNodeName) {
                            case "displayname":
                                contact.displayName = getFirstChildValue(e);
                                contact.displayName = MocaUtil.base64Decode(contact.displayName);
                                break;
                            case "contactnumbertype":
                                contact.type = getFirstChildValue(e);
                                break;
                            case "emailid":
                                contact.email = getFirstChildValue(e);
                                break;
                            case "ctmobile":
                                contact.mobileNo = getFirstChildValue(e);
                                break;
                            case "state":
                                // Only a state parsing to 1 marks the contact blocked; anything
                                // else, including the fallback 0, leaves isBlocked false.
                                contact.isBlocked = (MocaUtil.parseInt(getFirstChildValue(e), 0) == 1);
                                break;
                            case "lastseen":
                                contact.lastSeenAt = MocaUtil.convertGmtToLocal(getFirstChildValue(e), -1L);
                                break;
                            case "statusmsg":
                                contact.statusMsg = getFirstChildValue(e);
                                contact.statusMsg = MocaUtil.base64Decode(contact.statusMsg);
                                break;
                            case "presence":
                                contact.presence = getFirstChildValue(e);
                                contact.presence = MocaUtil.base64Decode(contact.presence);
                                break;
                            case "iab":
                                contact.iAmBlocked = MocaUtil.parseBoolean(getFirstChildValue(e), false);
                                break;
                            case "ismuted":
                                contact.isMuted = MocaUtil.parseBoolean(getFirstChildValue(e), false);
                                break;
                            case "ctccode":
                                contact.ccode = getFirstChildValue(e);
                                break;
                            case "groupid":
                                contact.gid = getFirstChildValue(e);
                                break;
                            case "ctrole":
                                contact.gRole = MOCA_GROUP_ROLE.get(getFirstChildValue(e));
                                break;
                        }
                    }
                    // state and isServerContact are set after normalize, so these two values are
                    // final whatever normalize does.
                    contact.normalize();
                    // The server contact is always registered
                    contact.state = MocaCommon.MOCA_USER_STATUS.Registered;
                    contact.isServerContact = true;
                    items.add(contact);
                } else if (nodeName.equals("status")) {
                    boolean status = MocaUtil.parseBoolean(getFirstChildValue(node), false);
                    if (!status) {
                        return items;
                    }
                }
            }
        } catch (Exception e) {
            mErrorMsg = "getContacts Exp:" + e;
        }
        return items;
    }

    // for contacts presence
    protected static List<MOCA_CONTACT> getContactsPresenceRest(String xml) {
        // Reads <ctinfo> presence entries and keeps one per number, preferring the entry with the
        // later lastSeenAt; on a tie the one seen first stays. Example: two entries for one number
        // whose lastseen converts to 100 and then 200: the first is added, then removed when the
        // second arrives, and the second is kept.
        mErrorMsg = "";
        List<MOCA_CONTACT> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            if (root == null) return items;

            NodeList nodes = root.getChildNodes();
            List<String> mobileNos = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equals("ctinfo")) {
                    MOCA_CONTACT contact = new MOCA_CONTACT();
                    NodeList nodeData = node.getChildNodes();
                    for (int j = 0; j < nodeData.getLength(); j++) {
                        Node e = nodeData.item(j);
                        String subNodeName = e.getNodeName();
                        switch (subNodeName) {
                            case "ctmobile":
                                contact.mobileNo = getFirstChildValue(e);
                                break;
                            case "ctccode":
                                contact.ccode = getFirstChildValue(e);
                                break;
                            case "presence":
                                contact.presence = getFirstChildValue(e);
                                contact.presence = MocaUtil.base64Decode(contact.presence);
                                break;
                            case "statusmsg":
                                contact.statusMsg = getFirstChildValue(e);
                                contact.statusMsg = MocaUtil.base64Decode(contact.statusMsg);
                                break;
                            case "lastseen":
                                contact.lastSeenAt = MocaUtil.convertGmtToLocal(getFirstChildValue(e), -1L);
                                break;
                        }
                    }
                    // The duplicate key is the combined value from getCCodePhone, not the raw
                    // ctmobile.
                    contact.mobileNo = MocaUtil.getCCodePhone(contact);
                    // keep the entry with the latest last seen time
                    boolean update = true;
                    // mobileNos only answers whether the number was seen; the matching entry is
                    // still found by a linear scan over items.
                    if (mobileNos.contains(contact.mobileNo)) {
                        for (MOCA_CONTACT item : items) {
                            if (item.mobileNo.equals(contact.mobileNo)) {
                                if (item.lastSeenAt >= contact.lastSeenAt) {
                                    update = false;
                                } else {
                                    // The break right after the remove ends the for-each before
                                    // its iterator is used again; continuing the loop would throw
                                    // ConcurrentModificationException.
                                    items.remove(item);
                                }
                                break;
                            }
                        }
                    }
                    if (update) {
                        contact.normalize();
                        // The server contact is always registered
                        contact.state = MocaCommon.MOCA_USER_STATUS.Registered;
                        contact.isServerContact = true;
                        items.add(contact);
                        // When a newer entry replaces an older one the number is added to
                        // mobileNos again, so the list can hold repeats; only contains is ever
                        // asked of it.
                        mobileNos.add(contact.mobileNo);
                    }
                }
            }
        } catch (Exception e) {
            mErrorMsg = "getContactsPresenceRest Exp:" + e;
        }
        return items;
    }

    // for msgs
    protected static List<MOCA_IM> getIms(MocaCommon.MOCA_CALLBACK_TYPE type, String xml, boolean server) {
        // Parses <im> and <groupim> elements into MOCA_IM records. After the fields are read, a
        // message whose imid was already seen is skipped. The partner number and direction are
        // then set from frommobile and tomobile, recalled messages are blanked, file links are
        // rewritten and re-encoded, and incoming statuses are mapped to local ones.
        mErrorMsg = "";
        List<MOCA_IM> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            if (root == null) return items;

            // used to check duplication
            List<String> imids = new ArrayList<>();
            NodeList nodes = root.getChildNodes();
            String fromCCode = null;
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equals("im") || nodeName.equals("groupim")) {
                    MOCA_IM grp = new MOCA_IM();
                    NodeList nodeData = node.getChildNodes();
                    String fromMobile = null;
                    // fromCCode is declared outside the loop but reset for each message, so a
                    // country code from one message never carries into the next.
                    fromCCode = null;
                    String toMobile = null;
                    String fileDisplayName = null;
                    for (int j = 0; j < nodeData.getLength(); j++) {
                        Node e = nodeData.item(j);
                        String subNodeName = e.getNodeName();
                        switch (subNodeName) {
                            case "imid":
                                grp.imId = getFirstChildValue(e);
                                break;
                            case "groupid":
                                grp.gid = getFirstChildValue(e);
                                break;
                            case "frommobile":
                                fromMobile = getFirstChildValue(e);
                                break;
                            case "fromccode":
                                fromCCode = getFirstChildValue(e);
                                break;
                            case "tomobile":
                                toMobile = getFirstChildValue(e);
                                break;
                            case "text":
                                grp.message = getFirstChildValue(e);
                                // Any message with a <text> element is flagged compressed; the
                                // body is stored as received, without decoding here.
                                grp.isCompressed = true;
                                break;
                            case "starred":
                                grp.isStarred = MocaUtil.parseBoolean(getFirstChildValue(e), false);
                                break;
                            case "state":
                                // State codes map as 0 Sending, 2 Delivered, 3 Read; 1, the
                                // fallback -1 and any other number end up Sent, because the
                                // default label shares the case 1 body.
                                int status = MocaUtil.parseInt(getFirstChildValue(e), -1);
                                switch (status) {
                                    case 0:
                                        grp.status = MOCA_DIRECTION_STATUS.Sending;
                                        break;
                                    default:
                                    case 1:
                                        grp.status = MOCA_DIRECTION_STATUS.Sent;
                                        break;
                                    case 2:
                                        grp.status = MOCA_DIRECTION_STATUS.Delivered;
                                        break;
                                    case 3:
                                        grp.status = MOCA_DIRECTION_STATUS.Read;
                                        break;
                                }
                                break;
                            case "timestamp":
                                grp.time = MocaUtil.convertGmtToLocal(getFirstChildValue(e), -1L);
                                break;
                            case "edited":
                                grp.isEdited = MocaUtil.parseBoolean(getFirstChildValue(e), false);
                                break;
                            case "type":
                                String imType = getFirstChildValue(e);
                                // Only the exact strings "1" and "2" select File and DocShare;
                                // anything else, including "", is Text.
                                if (imType.equals("1")) {
                                    grp.type = MOCA_IM_TYPE.File;
                                } else if (imType.equals("2")) {
                                    grp.type = MOCA_IM_TYPE.DocShare;
                                } else {
                                    grp.type = MOCA_IM_TYPE.Text;
                                }
                                break;
                            case "filedisplayname":
                                fileDisplayName = getFirstChildValue(e);
                                break;
                            case "mt_markfordelete":
                                grp.mark4DelOnMt = MocaUtil.parseBoolean(getFirstChildValue(e), false);
                                break;
                            case "mo_markfordelete":
                                grp.mark4DelOnMo = MocaUtil.parseBoolean(getFirstChildValue(e), false);
                                break;
                            case "review":
                                grp.setReviewStatus(MocaUtil.parseInt(getFirstChildValue(e), 0));
                                break;
                            case "reviewby":
                                grp.reviewBy = getFirstChildValue(e);
                                break;
                            case "recall":
                                grp.recall = getFirstChildValue(e);
                                // A recall of "0" is stored as "", so grp.recall holds only
                                // non-zero values from here on.
                                if (grp.recall.equals("0")) {
                                    grp.recall = "";
                                }
                                break;
                        }
                    }

                    // The combined sender number is built before the duplicate check, from this
                    // message's own fromCCode.
                    String frommobile = MocaUtil.getCCodePhone(fromMobile, fromCCode);
                    // check if exist the same imid
                    if (imids.contains(grp.imId)) {
                        // The first message with a given imid wins; later copies are dropped
                        // without comparing their contents.
                        continue;
                    }
                    // In server mode mobileno is always the sender, and the message counts as
                    // received unless the sender is this user. Otherwise mobileno is the other
                    // party: the recipient for messages this user sent, the sender for the rest.
                    if (server) {
                        grp.mobileno = frommobile;
                        // check if this is a incoming message
                        grp.isReceived = !MocaImpl.isSelf(grp.mobileno);
                    } else {
                        if (MocaImpl.isSelf(frommobile)) {
                            grp.mobileno = toMobile;
                            // check if this is a incoming message
                            grp.isReceived = false;
                        } else {
                            grp.mobileno = frommobile;
                            // check if this is a incoming message
                            grp.isReceived = true;
                        }
                    }

                    // A recall that parses true takes precedence over the file branch: the body is
                    // emptied and the message marked for deletion, so no fileInfo is built for it.
                    if (MocaUtil.parseBoolean(grp.recall, false)) {
                        grp.message = "";
                        grp.mark4Delete = true;
                    } else if (grp.type == MOCA_IM_TYPE.File || grp.type == MOCA_IM_TYPE.DocShare) {
                        // rewrite the file url to the current REST base URL
                        if (MocaImpl.mUserAccount.isRestValidated) {
                            // Skipped when the body already contains baseRestUrl; otherwise both
                            // older prefixes, baseUrl plus "rest/" and baseUrl plus "rest2/", are
                            // swapped for baseRestUrl. Example: with baseUrl B and baseRestUrl R,
                            // a body B + "rest/f/9" becomes R + "f/9".
                            if (!grp.message.contains(MocaImpl.mUserAccount.baseRestUrl)) {
                                grp.message = grp.message.replace((MocaImpl.mUserAccount.baseUrl + "rest/"),
                                        MocaImpl.mUserAccount.baseRestUrl);
                                grp.message = grp.message.replace((MocaImpl.mUserAccount.baseUrl + "rest2/"),
                                        MocaImpl.mUserAccount.baseRestUrl);
                            }
                        }
                        // The possibly rewritten link is base64-encoded, and fileInfo is keyed by
                        // imId; the display name arrives base64-encoded and is decoded for
                        // fileInfo.name.
                        grp.message = MocaUtil.base64Encode(grp.message, true);
                        grp.fileInfo = new MOCA_FILE_INFO(false, grp.imId);
                        grp.fileInfo.name = MocaUtil.base64Decode(fileDisplayName);
                    }

                    // Only incoming messages are remapped: Delivered becomes Received for both
                    // status and localStatus, Read sets localStatus only, and Sending or Sent stay
                    // as parsed.
                    if (grp.isReceived) {
                        switch (grp.status) {
                            case Delivered:
                                grp.status = MOCA_DIRECTION_STATUS.Received;
                                grp.localStatus = MOCA_DIRECTION_STATUS.Received;
                                break;
                            case Read:
                                grp.localStatus = MOCA_DIRECTION_STATUS.Read;
                                break;
                        }
                    }
                    imids.add(grp.imId);
                    items.add(grp);
                }
            }
        } catch (Exception e) {
            mErrorMsg = "getIms Exp:" + e;
        }
        return items;
    }

    /**
     * A plain string search, not an XML parse: returns the text between the first "<tag>" and the
     * next "</tag>" after it, or null for empty input or when either marker is missing. Tags that
     * carry attributes or are self-closing do not match. Example: xml "<a><b>x</b></a>" with tag
     * "b" returns "x"; with nested same-name tags, "<b><b>x</b></b>" returns "<b>x".
     */
    public static String getValue(String xml, String tag) {
        if (TextUtils.isEmpty(xml) ||
                TextUtils.isEmpty(tag)) {
            return null;
        }
        String output = null;
        String startTag = "<" + tag + ">";
        int startIndex = xml.indexOf(startTag);
        if (startIndex != -1) {
            String endTag = "</" + tag + ">";
            // The end-tag search starts after the opening tag, so an end tag that appears earlier
            // in the string is ignored.
            startIndex = startIndex + startTag.length();
            int endIndex = xml.indexOf(endTag, startIndex);
            if (endIndex != -1) {
                output = xml.substring(startIndex, endIndex);
            }
        }
        return output;
    }

    // for scheduled meeting
    protected static MOCA_SCHEDULE_MEETING getScheduleMeeting(String xml) {
        // Reads meeting fields from the root's direct children; a missing field keeps whatever a
        // new MOCA_SCHEDULE_MEETING holds, and starttime and endtime use -1 as the fallback passed
        // to parseLong.
        mErrorMsg = "";
        MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return meeting;

            Element root = doc.getDocumentElement();
            if (root == null) return meeting;

            NodeList nodes = root.getChildNodes();
            String value;
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                value = getFirstChildValue(node);
                switch (nodeName) {
                    case "id":
                        meeting.id = value;
                        break;
                    case "host":
                        meeting.host = value;
                        break;
                    case "title":
                        meeting.title = value;
                        break;
                    case "participants":
                        // participants is a comma-separated list appended to the existing list; an
                        // empty element still adds one "" entry, because "".split(",") returns a
                        // single empty string, and spaces after commas are kept.
                        List<String> parts = Arrays.asList(value.split(","));
                        meeting.participants.addAll(parts);
                        break;
                    case "starttime":
                        meeting.startTime = MocaUtil.parseLong(value, -1L);
                        break;
                    case "endtime":
                        meeting.endTime = MocaUtil.parseLong(value, -1L);
                        break;
                }
            }
        } catch (Exception e) {
            mErrorMsg = "getScheduleMeeting Exp:" + e;
        }
        return meeting;
    }

    /**
     * Builds one map per root child holding only the children whose lowercased names appear in
     * names, so names must be given in lowercase to match. Every root child yields a map, even a
     * whitespace text node, so the list can contain empty maps. Example: names {"id"} and
     * <r><row><ID>7</ID></row></r> give one map {id=7}.
     */
    protected static List<Map<String, String>> getItems(String xml, String... names) {
        mErrorMsg = "";
        List<Map<String, String>> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            // A null or empty names list returns the empty list without reading any rows.
            if (root == null || names == null || names.length == 0) return items;

            List<String> nodeNames = Arrays.asList(names);
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                NodeList nodeData = node.getChildNodes();
                Map<String, String> item = new ArrayMap<>();
                for (int j = 0; j < nodeData.getLength(); j++) {
                    Node e = nodeData.item(j);
                    String subNodeName = e.getNodeName();
                    subNodeName = subNodeName.toLowerCase();
                    if (!nodeNames.contains(subNodeName)) {
                        continue;
                    }
                    item.put(subNodeName, getFirstChildValue(e));
                }
                items.add(item);
            }
        } catch (Exception e) {
            mErrorMsg = "getItems Exp:" + e;
        }
        return items;
    }

    // for get all items
    protected static List<Map<String, String>> getItems(String xml) {
        // Like the filtered overload but keeps every element child of each root child, keyed by
        // lowercased name. A repeated child name keeps its last value, and maps that end up empty
        // (whitespace between rows, or rows with no element children) are left out.
        mErrorMsg = "";
        List<Map<String, String>> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            if (root == null) return items;

            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                NodeList nodeData = node.getChildNodes();
                Map<String, String> item = new ArrayMap<>();
                for (int j = 0; j < nodeData.getLength(); j++) {
                    Node e = nodeData.item(j);
                    String subNodeName = e.getNodeName();
                    subNodeName = subNodeName.toLowerCase();
                    if ("#text".equals(subNodeName)) {
                        continue;
                    }
                    item.put(subNodeName, getFirstChildValue(e));
                }
                if (item.size() != 0) {
                    items.add(item);
                }
            }
        } catch (Exception e) {
            mErrorMsg = "getItems2 Exp:" + e;
        }
        return items;
    }

    /**
     * Feeds every <commonName> and <cert> child into the certificate manager as it goes: each
     * commonName is passed as read, and each cert is base64-decoded and added. Returns true once
     * the children are walked, even when none matched; false on a missing document or an
     * exception, though certificates added before the exception stay added.
     */
    public static boolean parseCert(String xml) {
        mErrorMsg = "";
        try {
            Document doc = getDocument(xml);
            if (doc == null) return false;

            Element root = doc.getDocumentElement();
            if (root == null) return false;

            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equals("commonName")) {
                    MocaImpl.mUserAccount.certMgr.setCommonName(getFirstChildValue(node));
                } else if (nodeName.equals("cert")) {
                    String encoded = getFirstChildValue(node);
                    String cert = MocaUtil.base64Decode(encoded);
                    MocaImpl.mUserAccount.certMgr.addCert(cert);
                }
            }
            return true;
        } catch (Exception e) {
            mErrorMsg = "parseCert Exp:" + e;
        }
        return false;
    }

    /**
     * Reads each status record's fields, then decodes the payload. When that payload is itself XML
     * whose sid matches the status id and whose type is Image or Video, fileInfo is filled from fn
     * and fs, the payload is replaced by the type and the local path is derived from the id and
     * file extension. Other payloads stay as decoded text.
     */
    protected static List<MOCA_MYSTATUS_INFO> getMyStatusList(String xml) {
        mErrorMsg = "";
        List<MOCA_MYSTATUS_INFO> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            if (root == null) return items;

            // getElementsByTagName matches <mystatus> at any depth below the root, in document
            // order, not only direct children.
            NodeList nodes = root.getElementsByTagName("mystatus");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                MOCA_MYSTATUS_INFO info = new MOCA_MYSTATUS_INFO();
                NodeList nodeData = node.getChildNodes();
                for (int j = 0; j < nodeData.getLength(); j++) {
                    Node e = nodeData.item(j);
                    String subNodeName = e.getNodeName();
                    switch (subNodeName) {
                        case "statusid":
                            info.id = getFirstChildValue(e);
                            break;
                        case "mobile":
                            info.mobile = getFirstChildValue(e);
                            break;
                        case "payload":
                            info.payload = getFirstChildValue(e);
                            break;
                        case "caption":
                            info.caption = getFirstChildValue(e);
                            info.caption = MocaUtil.base64Decode(info.caption);
                            break;
                        case "views":
                            info.viewsCount = MocaUtil.parseInt(getFirstChildValue(e), 0);
                            break;
                        case "likecnt":
                            info.likesCount = MocaUtil.parseInt(getFirstChildValue(e), 0);
                            break;
                        case "dislikecnt":
                            info.dislikesCount = MocaUtil.parseInt(getFirstChildValue(e), 0);
                            break;
                        case "statusts":
                            info.time = MocaUtil.convertGmtToLocal(getFirstChildValue(e), -1L);
                            break;
                    }
                }
                // parse payload
                info.payload = MocaUtil.base64Decode(info.payload);
                if (!TextUtils.isEmpty(info.payload)) {
                    HashMap<String, String> fileInfos =
                            parse(MocaCommon.MOCA_CALLBACK_TYPE.MYSTATUS, false, info.payload);
                    if (fileInfos.size() != 0) {
                        String id = fileInfos.get("sid");
                        // The sid check ties the payload to this status; a payload naming another
                        // id leaves the record with just its decoded payload.
                        if (id != null && id.equals(info.id)) {
                            // parse file infos
                            String fileType = fileInfos.get("type");
                            String fileName = fileInfos.get("fn");
                            String fileSize = fileInfos.get("fs");
                            MocaSettings.MOCA_MYSTATUS_TYPE type = MocaSettings.MOCA_MYSTATUS_TYPE.parse(fileType);
                            if (type == MocaSettings.MOCA_MYSTATUS_TYPE.Image || type ==
                                    MocaSettings.MOCA_MYSTATUS_TYPE.Video) {
                                // update the payload and fileInfo
                                info.fileInfo = new MOCA_FILE_INFO(false, id);
                                info.fileInfo.name = fileName;
                                info.fileInfo.size = MocaUtil.parseLong(fileSize, 0L);
                                info.type = type;
                                // String concatenation stores the type's toString value in place
                                // of the payload XML.
                                info.payload = info.type + "";
                                info.fileInfo.path = MocaFileUtil.getMyStatusFilePath(id,
                                        MocaFileUtil.getFileExt(fileName), false);
                            }
                        }
                    }
                }

                // add to the list
                items.add(info);
            }
        } catch (Exception e) {
            mErrorMsg = "getMyStatusList Exp:" + e;
        }
        return items;
    }

    /**
     * Converts everything below the root into nested LinkedHashMaps in document order through
     * rollXml. It never touches mErrorMsg and returns an empty map for empty or unparsable input
     * or any failure. The root's own name is not a key; its children form the top level.
     */
    public static LinkedHashMap<String, Object> parseContent(String xml) {
        LinkedHashMap<String, Object> dataMap = new LinkedHashMap<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) {
                return dataMap;
            }
            Element rootElement = doc.getDocumentElement();
            NodeList rootNodes = rootElement.getChildNodes();
            return rollXml("#TOP_ROOT#", rootNodes);
        } catch (Exception e) {
        }
        return dataMap;
    }

    /**
     * Each child node becomes one entry. More than one child node: recurse into a map. No child:
     * the value "". One child with a non-empty value: that string. One child with an empty value,
     * such as a lone element: recurse, and keep the map only if it is non-empty.
     */
    private static LinkedHashMap<String, Object> rollXml(String name, NodeList root) {
        int size = root.getLength();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            Node data = root.item(i);
            String nodeName = data.getNodeName();
            int childrensSize = data.getChildNodes().getLength();
            if (childrensSize > 1) {
                LinkedHashMap<String, Object> tmp = rollXml(nodeName, data.getChildNodes());
                if (map.containsKey(nodeName)) {
                    // A repeated name gets its index appended. Example: <r>, a newline, <a>1</a>,
                    // a newline, <a>2</a>, a newline, </r> has children #text, a, #text, a, #text
                    // at indices 0 to 4 and yields keys #text, a, #text2, a3, #text4, with the
                    // text keys holding "".
                    map.put(nodeName + i, tmp);
                } else {
                    map.put(nodeName, tmp);
                }
            } else {
                String value = getFirstChildValue(data);
                if (childrensSize == 0 || !TextUtils.isEmpty(value)) {
                    if (map.containsKey(nodeName)) {
                        map.put(nodeName + i, value);
                    } else {
                        map.put(nodeName, value);
                    }
                } else {
                    LinkedHashMap<String, Object> tmp = rollXml(nodeName, data.getChildNodes());
                    if (tmp.size() != 0) {
                        if (map.containsKey(nodeName)) {
                            map.put(nodeName + i, tmp);
                        } else {
                            map.put(nodeName, tmp);
                        }
                    }
                }

            }
        }
        return map;
    }

    /**
     * Each child of a <contactslocation> element is one location record. ctmobile, latitude and
     * longitude go straight into the record, while ctccode and udid are handed to normalize.
     * Whitespace text nodes between records also produce a record with nothing read, and only
     * records passing isValid are kept.
     */
    protected static List<MocaSettings.MOCA_LOCATION> getLocationsRest(String xml) {
        mErrorMsg = "";
        List<MocaSettings.MOCA_LOCATION> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            if (root == null) return items;

            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equals("contactslocation")) {
                    NodeList nodeDatas = node.getChildNodes();
                    for (int j = 0; j < nodeDatas.getLength(); j++) {
                        NodeList nodeData = nodeDatas.item(j).getChildNodes();
                        MocaSettings.MOCA_LOCATION loc = new MocaSettings.MOCA_LOCATION();
                        String cCode = "";
                        String udid = "";
                        for (int k = 0; k < nodeData.getLength(); k++) {
                            Node e = nodeData.item(k);
                            String subNodeName = e.getNodeName();
                            String value = getFirstChildValue(e);
                            switch (subNodeName) {
                                case "ctmobile":
                                    loc.mobile = value;
                                    break;
                                case "ctccode":
                                    cCode = value;
                                    break;
                                case "udid":
                                    udid = value;
                                    break;
                                case "latitude":
                                    loc.latitude = value;
                                    break;
                                case "longitude":
                                    loc.longitude = value;
                                    break;
                            }
                        }
                        loc.normalize(cCode, udid);
                        if (loc.isValid()) {
                            items.add(loc);
                        }
                    }
                }
            }
        } catch (Exception e) {
            mErrorMsg = "getLocationsRest Exp:" + e;
        }
        return items;
    }

    /**
     * Collects one ClientInfo per <ctinfo> child of the root, then stamps every entry with the
     * tomobile value and the decoded displayname. Because that happens after the walk, those
     * elements may come before or after the ctinfo elements; if repeated, the last one wins, and
     * if absent the fields are "".
     */
    protected static List<MocaSettings.ClientInfo> getContactClientInfo(String xml) {
        mErrorMsg = "";
        List<MocaSettings.ClientInfo> items = new ArrayList<>();
        try {
            Document doc = getDocument(xml);
            if (doc == null) return items;

            Element root = doc.getDocumentElement();
            if (root == null) return items;

            String user = "", display = "";
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                switch (nodeName) {
                    case "tomobile":
                        user = getFirstChildValue(node);
                        break;
                    case "displayname":
                        display = getFirstChildValue(node);
                        display = MocaUtil.base64Decode(display);
                        break;
                    case "ctinfo":
                        MocaSettings.ClientInfo info = new MocaSettings.ClientInfo();
                        NodeList nodeDatas = node.getChildNodes();
                        for (int j = 0; j < nodeDatas.getLength(); j++) {
                            Node e = nodeDatas.item(j);
                            String subNodeName = e.getNodeName();
                            String value = getFirstChildValue(e);
                            switch (subNodeName) {
                                case "os":
                                    info.os = value;
                                    break;
                                case "osversionname":
                                    info.osVersionName = value;
                                    break;
                                case "osversioncode":
                                    info.osVersionCode = value;
                                    break;
                                case "clientversionname":
                                    info.versionName = value;
                                    break;
                                case "clientversioncode":
                                    info.versionCode = value;
                                    break;
                                case "udid":
                                    // Only an md5 of the udid is stored, not the value as
                                    // received.
                                    info.id = MocaUtil.md5(value);
                                    break;
                                case "devicemaker":
                                    info.maker = value;
                                    break;
                                case "devicemodel":
                                    info.model = value;
                                    info.model = MocaUtil.base64Decode(info.model);
                                    break;
                                case "ram":
                                    info.ram = value;
                                    break;
                                case "clockspeed":
                                    info.clockSpeed = value;
                                    break;
                                case "nwip":
                                    info.nwIp = value;
                                    break;
                                case "nwtype":
                                    info.nwType = value;
                                    break;
                                case "nwoperator":
                                    info.nwOperator = value;
                                    break;
                                case "when":
                                    info.when = MocaUtil.convertGmtToLocal(value, -1L);
                                    break;
                            }
                        }
                        items.add(info);
                        break;
                }
            }
            for (MocaSettings.ClientInfo item : items) {
                item.display = display;
                item.user = user;
            }
        } catch (Exception e) {
            mErrorMsg = "getContactClientInfo Exp:" + e;
        }
        return items;
    }

    /**
     * Returns null unless the trimmed text begins with exactly "<im>", so input with an XML
     * declaration or attributes on the root is rejected before parsing. Fields apply in document
     * order: attributes on <msg> override <type> and <subtype> seen earlier, while a later <type>
     * element overrides the msg attribute again.
     */
    public static MocaCommon.ExChangeMsg getExChangeMsg(String xml) {
        if (xml == null || !xml.trim().startsWith("<im>")) {
            return null;
        }
        MocaCommon.ExChangeMsg item = null;
        try {
            Document doc = getDocument(xml, false);
            if (doc == null) return null;
            Element root = doc.getDocumentElement();
            if (root == null) return null;
            // item exists before the walk, so if a field throws (a non-numeric <type>, for
            // instance) the catch returns the fields read up to that point rather than null.
            item = new MocaCommon.ExChangeMsg();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();
                switch (nodeName) {
                    case "type":
                        // Unlike the msg type attribute, which falls back to -1, non-numeric or
                        // empty <type> text makes Integer.parseInt throw here.
                        item.type = Integer.parseInt(getFirstChildValue(node));
                        break;
                    case "subtype":
                        item.subType = getFirstChildValue(node);
                        item.chatSubType = MocaCommon.ChatSubType.parse(item.subType);
                        break;
                    case "msg":
                        item.msg = getFirstChildValue(node);
                        String type = getAttributeValue(node, "type");
                        if (!TextUtils.isEmpty(type)) {
                            item.type = MocaUtil.parseInt(type, -1);
                        }
                        String subType = getAttributeValue(node, "subtype");
                        if (!TextUtils.isEmpty(subType)) {
                            item.subType = subType;
                            item.chatSubType = MocaCommon.ChatSubType.parse(item.subType);
                        }
                        // The body is decoded only when the base64 attribute parses true;
                        // otherwise msg is kept as written.
                        String base64 = getAttributeValue(node, "base64");
                        if (MocaUtil.parseBoolean(base64, false)) {
                            item.msg = MocaUtil.base64Decode(item.msg);
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
        return item;
    }
}
