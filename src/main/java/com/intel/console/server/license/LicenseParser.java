/*
 * Parses license bytes as XML and keeps the values read in fields for the getters. parse builds a
 * DOM with external entities turned off, requires the root element to be named License, and reads
 * each optional child by tag name. Text is then converted into an enum, dates or integers. valid
 * becomes true only when every step succeeds; any exception is logged as a warning and leaves it
 * false. Read the getters only after isValid returns true, since a failed parse can leave fields
 * from an earlier call or only partly set.
 */
package com.intel.console.server.license;

import com.intel.console.server.infrastructure.AppLogger;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a license document:
 *
 * <pre>
 * &lt;License&gt;
 *     &lt;ProductName&gt;...&lt;/ProductName&gt;
 *     &lt;RequestId&gt;...&lt;/RequestId&gt;
 *     &lt;Type&gt;Perpetual&lt;/Type&gt;
 *     &lt;ExpiryDate&gt;yyyy-MM-dd&lt;/ExpiryDate&gt;
 *     &lt;SupportExpiryDate&gt;yyyy-MM-dd&lt;/SupportExpiryDate&gt;
 *     &lt;NodeLimit&gt;1000&lt;/NodeLimit&gt;
 *     &lt;Feature&gt;3&lt;/Feature&gt;
 * &lt;/License&gt;
 * </pre>
 *
 * Every element is optional. The document is valid when it is well-formed XML with a License
 * root and each element present holds a value of its kind (dates as yyyy-MM-dd, whole numbers
 * for NodeLimit and Feature, a LicenseType name for Type). No signature is checked here.
 */
class LicenseParser {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Reset at the start of each parse and set only on its last step, so one parser can be reused
     * for several licenses.
     */
    private boolean valid = false;
    private String productName;
    private String requestId;
    LicenseType type;
    private Date expiryDate;
    Date supportExpiryDate;
    private int nodeLimit;
    private int feature;

    public void parse(byte[] licenseBytes) {
        valid = false;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(licenseBytes));
            Element root = doc.getDocumentElement();
            // A different root returns early with valid still false, leaving the fields as they
            // were.
            if (!"License".equals(root.getNodeName())) {
                return;
            }

            productName = getText(root, "ProductName");
            requestId = getText(root, "RequestId");

            String typeText = getText(root, "Type");
            // valueOf is case sensitive, so "perpetual" throws IllegalArgumentException, which the
            // catch below turns into an invalid license.
            type = (typeText == null) ? null : LicenseType.valueOf(typeText);

            expiryDate = parseDate(getText(root, "ExpiryDate"));
            supportExpiryDate = parseDate(getText(root, "SupportExpiryDate"));

            String nodeLimitText = getText(root, "NodeLimit");
            // A missing NodeLimit gives 0, while non-numeric text such as "1k" throws
            // NumberFormatException and the license is invalid.
            nodeLimit = (nodeLimitText == null) ? 0 : Integer.parseInt(nodeLimitText);

            String featureText = getText(root, "Feature");
            feature = (featureText == null) ? 0 : Integer.parseInt(featureText);

            valid = true;
        } catch (Exception e) {
            AppLogger.warn("Cannot parse license: " + e.getMessage());
        }
    }

    private static String getText(Element root, String tagName) {
        // Matches descendants at any depth in document order, so a nested element with this name
        // also counts; only the first match is used.
        NodeList list = root.getElementsByTagName(tagName);
        if (list.getLength() == 0) {
            return null;
        }
        // An empty element gives "" rather than null, and "" then fails as a date or number.
        return list.item(0).getTextContent().trim();
    }

    private static Date parseDate(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // Strict parsing rejects dates that do not exist, such as 2024-02-30, instead of rolling
        // them into the next month.
        format.setLenient(false);
        return format.parse(text);
    }

    public boolean isValid() {
        return valid;
    }

    public String getProductName() {
        return productName;
    }

    public String getRequestId() {
        return requestId;
    }

    public LicenseType getType() {
        return type;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public Date getSupportExpiryDate() {
        return supportExpiryDate;
    }

    public int getNodeLimit() {
        return nodeLimit;
    }

    public int getFeature() {
        return feature;
    }
}
