/*
 * Builds one notification email, either from an event or from a prepared report. The report
 * constructor sets reportData, and then getSubject, getContent and getAttachments return the
 * report's own title, content and attachments. Otherwise those methods derive everything from
 * eventData, using config for the owner id and isVendorEmail to pick layouts. Event bodies are
 * HTML tables built row by row through appendItemToEMail, which drops null values and rows turned
 * off by configuration, and escapes each value. Subjects may follow a per-owner template from the
 * database. Attachments can include a CSV of recent unhealthy logs when the entity reports the SEL
 * log capability.
 */
package com.intel.console.server.event.emailGroup.email;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.EmailReportData;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.mail.util.ByteArrayDataSource;

public class EmailSingle implements Email {

    private EmailReceiverData receiver;
    private EventData eventData;
    private EmailGroupConfig config = null;
    /**
     * Selects the vendor subject and the vendor table layout for events that carry a fault
     * component.
     */
    private boolean isVendorEmail = false;
    private EmailReportData reportData;
    /**
     * True only when the event's fault status equals "Abnormal", ignoring case. It picks the
     * subject key and the table header for fault emails, and makes getPriority return HIGH.
     */
    private boolean isIncludeFaultComponent = false;

    /**
     * Event mode: eventData must be non-null, because the fault status is read here. A fault
     * status of "ABNORMAL" or "abnormal" also sets isIncludeFaultComponent.
     */
    public EmailSingle(EmailGroupConfig config,EmailReceiverData receiver, EventData eventData, boolean isVendorEmail){
        this.config = config;
        this.receiver = receiver ;
        this.eventData = eventData;
        this.isVendorEmail = isVendorEmail;
        if(eventData.getFaultStatus() != null && eventData.getFaultStatus().equalsIgnoreCase("Abnormal")) {
            this.isIncludeFaultComponent = true;
        }
    }

    /**
     * Report mode leaves config and eventData null, so the accessors that need them first check
     * reportData and return early.
     */
    public EmailSingle(EmailReportData reportData){
        this.reportData = reportData;
        this.receiver = reportData.getReceiverData();
    }

    @Override
    public EmailReceiverData getReceiver(){
        return this.receiver;
    }

    public EventData getEventData() {
        return this.eventData;
    }


    /**
     * Delegates to config, which only the event constructor sets. getSubject reads an owner id of
     * -1 as 0 when it looks up configuration.
     */
    public int getOwnerId() {
        return config.getOwnerId();
    }

    @Override
    public String getSubject() {
        // The timestamp in the subject is the time the subject is built, not the event's own
        // timestamp.
        Date date = new Date();
        SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = datetime.format(date);

        if (reportData != null) {
            return reportData.getTiltle();
        }

        // Vendor emails about a faulty component get a fixed localized subject after the
        // timestamp. The "email1" key is used when the fault status is Abnormal, and "email2"
        // otherwise.
        if (eventData.getFaultComponent() != null && isVendorEmail) {
            return dateStr + " - " + ConsoleResource.getMessage(
                    !isIncludeFaultComponent ? "settings_mail_component_event_subject_vendor_email2" : "settings_mail_component_event_subject_vendor_email1");
        }

        String emailFormatEnabled = null;
        String emailFormatString = null;
        try {
            // If either lookup throws, the error is logged and the values stay null, so the
            // default subject format below is used.
            emailFormatEnabled =
                    DatabaseAccess.getInstance().getConfiguration(getOwnerId() == -1 ? 0 : getOwnerId(),
                            "emailFormatEnabled");
            emailFormatString =
                    DatabaseAccess.getInstance().getConfiguration(getOwnerId() == -1 ? 0 : getOwnerId(),
                            "emailFormatString");
        } catch (ConsoleInternalException|ConsoleDbException|ConsoleSecurityException e ) {
            AppLogger.error("error in get single email title format, exception:" + e.getMessage());
        }

        // The template is used only when the flag equals "true" ignoring case and the template
        // string is non-empty.
        if (emailFormatEnabled != null && emailFormatEnabled.equalsIgnoreCase("true") && emailFormatString != null && emailFormatString.length() != 0){
            return getEmailSingleSubjectByFormat(dateStr, emailFormatString);
        }

        // Default shape, for entity "node1": "[DCM] <now>: node1 (<severity>) - <event type>",
        // with " (Return to Normal)" appended when that applies.
        StringBuilder sb = new StringBuilder();

        sb.append("[DCM] ");
        sb.append(dateStr + ": ");

        sb.append(eventData.getEntityName() + " ");
        String severity = "";
        try {
            severity = EventSeverity.valueOf(eventData.getSeverity()).toString();
        } catch (ConsoleIllegalArgumentException ex){
            //If wrong severity, omit severity description instead of throwing exception.
            severity = "";
        }
        // An unrecognized severity still writes the brackets, giving "node1 () - ...".
        sb.append("(" + severity + ") - ");
        sb.append(eventData.getEventType());

        if(eventData.obtainIsReturnToNormal())
        {
            sb.append(" (Return to Normal)");
        }
        return sb.toString();
    }

    /**
     * Replaces each known placeholder with the event's value, everywhere it appears in the
     * template. Placeholders it does not know stay as literal text. Entity name, event type and
     * description go through Matcher.quoteReplacement, so a "$" or "\" in them is copied as is and
     * not read as a group reference. For example, "${entity_name}: ${severity}" with entity
     * "rack$1" becomes "rack$1: " followed by the severity text.
     */
    public String getEmailSingleSubjectByFormat(String dateStr, String emailFormatString){
        String subject = emailFormatString;

        if (subject.contains("${timestamp}") ){
            subject = subject.replaceAll("\\$\\{timestamp\\}", dateStr);
        }

        if (subject.contains("${entity_name}") ){
            subject = subject.replaceAll("\\$\\{entity_name\\}", Matcher.quoteReplacement(eventData.getEntityName()));
        }

        String severity = "";
        try {
            severity = EventSeverity.valueOf(eventData.getSeverity()).toString();
        } catch (ConsoleIllegalArgumentException ex){
            //If wrong severity, omit severity description instead of throwing exception.
            severity = "";
        }

        if (subject.contains("${severity}")){
            subject = subject.replaceAll("\\$\\{severity\\}", severity);
        }

        if (subject.contains("${event_type}")){
            subject = subject.replaceAll("\\$\\{event_type\\}", Matcher.quoteReplacement(eventData.getEventType()));
        }

        if (subject.contains("${description}")){
            subject = subject.replaceAll("\\$\\{description\\}", Matcher.quoteReplacement(eventData.getDescription()));
        }

        // The suffix is added after substitution whatever the template says, so a template cannot
        // leave it out or move it.
        if(eventData.obtainIsReturnToNormal())
        {
            subject = subject + " (Return to Normal)";
        }
        return subject;
    }

    /**
     * The order of checks decides the layout. The SNMP layout applies only when the owner id is 0
     * or less and the event is an SNMP event, even if it also has a fault component. Next come
     * fault-component events, and every other event gets the normal layout.
     */
    @Override
    public String getContent() throws ConsoleIllegalArgumentException {
        if (reportData != null) {
            return reportData.getContent();
        }

        if(getOwnerId() <= 0 && eventData.isSnmpEvent()) {
            return getSnmpContent();
        } else if (eventData.getFaultComponent() != null) {
            return getComponentFaultContent();
        }

        return getNormalContent();
    }

    /**
     * The SNMP layout shows the SNMP alert message and has no severity row.
     */
    public String getSnmpContent() throws ConsoleIllegalArgumentException{
        StringBuilder content = new StringBuilder();

        content.append("<style type=\"text/css\">");
        content.append(".frame{border:#CCC solid 1px;}");
        content.append("</style>");
        content.append("<table class=\"frame\">");

        appendItemToEMail(content, "settings_mail_entity_name", eventData.getEntityName());
        appendItemToEMail(content, "settings_mail_event_type", eventData.getEventType());
        appendItemToEMail(content, "settings_mail_snmp_alert_msg", eventData.getSnmpMsg());
        appendItemToEMail(content, "settings_mail_entity_description", eventData.getEntityDesc());

        appendPathInfoToEmail(content);

        appendTimeInfoToEmail(content);

        content.append("</table>");

        return content.toString();
    }

    @Override
    public EmailPriority getPriority() {
       // HIGH only for events whose fault status is Abnormal. Report-mode emails never set the
       // flag, so they are always NORMAL.
       return !isIncludeFaultComponent? EmailPriority.NORMAL: EmailPriority.HIGH;
    }

    public String getNormalContent()throws ConsoleIllegalArgumentException{
        StringBuilder content = new StringBuilder();

        content.append("<style type=\"text/css\">");
        content.append(".frame{border:#CCC solid 1px;}");
        content.append("</style>");
        content.append("<table class=\"frame\">");

        appendItemToEMail(content, "settings_mail_entity_name", eventData.getEntityName());
        appendItemToEMail(content, "settings_mail_event_type", eventData.getEventType());
        // Unlike getSubject, this does not catch a bad severity, so the
        // ConsoleIllegalArgumentException escapes from getContent.
        appendItemToEMail(content, "settings_mail_event_severity", EventSeverity.valueOf(eventData.getSeverity()).toString());


        appendPathInfoToEmail(content);

        appendTimeInfoToEmail(content);

        // These three rows appear only when the DISPLAY_SERVER_ADDITIONAL_INFO configuration
        // property is "True", ignoring case.
        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_bmc_mac_address", eventData.getBmcMacAddress());
        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_serial_number", eventData.getSerialNumber());
        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_asset_tag", eventData.getAssetTag());

        appendItemToEMail(content, "settings_mail_event_description", eventData.getDescription());
        appendItemToEMail(content, "settings_mail_entity_description", eventData.getEntityDesc());

        content.append("</table>");

        return content.toString();
    }

    /**
     * The isVendorEmail flag alone picks between the two fault layouts.
     */
    public String getComponentFaultContent() throws ConsoleIllegalArgumentException{
        return isVendorEmail ? getComponentFaultContentForVendor() :
                getComponentFaultContentForNonVendor();

    }

    public String getComponentFaultContentForVendor() throws ConsoleIllegalArgumentException{
        StringBuilder content = new StringBuilder();

        content.append("<style type=\"text/css\">");
        content.append(".frame{border:#CCC solid 1px;}");
        content.append("</style>");
        content.append("<table class=\"frame\">");

        appendItemToEMail(content, "settings_mail_device_name", eventData.getEntityName());
        // The vendor layout has no location path and no entity description, and its serial number
        // row depends on the same configuration property as in the other layouts.
        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_serial_number", eventData.getSerialNumber());
        appendItemToEMail(content, "settings_mail_device_type", eventData.getDeviceType());

        appendItemToEMail(content, "settings_mail_event_severity", EventSeverity.valueOf(eventData.getSeverity()).toString());


        appendItemToEMail(content, "settings_mail_component_name", eventData.getFaultComponent());
        appendItemToEMail(content, "settings_mail_fault_status", eventData.getFaultStatus());
        appendTimeInfoToEmail(content);

        appendItemToEMail(content, "settings_mail_event_description", eventData.getDescription());

        content.append("</table>");

        return content.toString();
    }

    public String getComponentFaultContentForNonVendor() throws ConsoleIllegalArgumentException{
        StringBuilder content = new StringBuilder();

        content.append("<style type=\"text/css\">");
        content.append(".frame{border:#CCC solid 1px;}");
        content.append("</style>");

        String tableHeader;
        // The header message depends on whether the fault status is Abnormal.
        if (isIncludeFaultComponent) {
            tableHeader = ConsoleResource.getMessage("settings_mail_component_event_table_header");
        } else {
            tableHeader = ConsoleResource.getMessage("settings_mail_component_event_table_header2");
        }
        // The header is a localized message written without escaping. Only the table values pass
        // through escapeHtml.
        content.append("<br><span>" + tableHeader + "</span><br/><br/>");

        content.append("<table class=\"frame\">");
        appendItemToEMail(content, "settings_mail_entity_name", eventData.getEntityName());
        appendItemToEMail(content, "settings_mail_device_type", eventData.getDeviceType());

        appendItemToEMail(content, "settings_mail_event_severity", EventSeverity.valueOf(eventData.getSeverity()).toString());


        appendPathInfoToEmail(content);

        appendItemToEMail(content, "settings_mail_component_name", eventData.getFaultComponent());
        appendItemToEMail(content, "settings_mail_fault_status", eventData.getFaultStatus());
        appendTimeInfoToEmail(content);

        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_bmc_mac_address", eventData.getBmcMacAddress());

        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_serial_number", eventData.getSerialNumber());
        appendItemToEMail(content, InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name(), "settings_mail_asset_tag", eventData.getAssetTag());

        appendItemToEMail(content, "settings_mail_event_description", eventData.getDescription());
        appendItemToEMail(content, "settings_mail_entity_description", eventData.getEntityDesc());

        content.append("</table>");

        return content.toString();
    }

    private String getDateString(Date date) {
        // A pattern of four or more "E" letters gives the full weekday name, followed by the short
        // month, the day and the year. The default locale and time zone apply.
        SimpleDateFormat format = new SimpleDateFormat("EEEEEEE MMM d yyyy");
        String str = format.format(date);
        return str;
    }

    private String getTimeString(Date date) {
        // The "z" letter adds the abbreviation of the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss z");
        String str = format.format(date);
        return str;
    }

    private void appendPathInfoToEmail(StringBuilder content) {
        appendItemToEMail(content, "settings_mail_event_dc", eventData.getDc());
        appendItemToEMail(content, "settings_mail_event_room", eventData.getRoom());
        appendItemToEMail(content, "settings_mail_event_row", eventData.getRow());
        appendItemToEMail(content, "settings_mail_event_rack", eventData.getRack());
        appendItemToEMail(content, "settings_mail_event_chassis", eventData.getChassis());
    }

    /**
     * Both rows come from the event's own timestamp, with the time row placed before the date row.
     */
    private void appendTimeInfoToEmail(StringBuilder content) {
        appendItemToEMail(content, "settings_mail_event_time", getTimeString(eventData.getTimestamp()));
        appendItemToEMail(content, "settings_mail_event_date", getDateString(eventData.getTimestamp()));
    }

    private void appendItemToEMail(StringBuilder content, String title, String data) {
        appendItemToEMail(content, null, title, data);
    }

    /**
     * Writes a row only when data is non-null and either no property gate is given or that
     * property equals "True", ignoring case. An empty string still produces a row with an empty
     * value cell. The title is a resource key resolved through ConsoleResource.
     */
    private void appendItemToEMail(StringBuilder content, String checkProperty, String title, String data) {
        if ((data != null)
                && (checkProperty == null || "True".equalsIgnoreCase(Configuration.getProperty(checkProperty)))) {
            content.append("<tr>");
            content.append("<td class=\"frame\" style=\"font-weight:bold;\">");
            content.append(ConsoleResource.getMessage(title));
            content.append("</td>");
            content.append("<td class=\"frame\">");
            content.append(escapeHtml(data));
            content.append("</td>");
            content.append("</tr>");
        }
    }

    /**
     * Escapes the five HTML-special characters, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     * It calls text.length(), so it needs non-null input, which appendItemToEMail guarantees.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public Map<String, ByteArrayDataSource> getAttachments() {
        // In report mode the single named attachment is added first, then the map. A map entry
        // with the same name replaces the single attachment, because putAll runs later.
        Map<String, ByteArrayDataSource> ret = new HashMap<>();
        try {
            if (reportData != null) {
                if (reportData.getAttachmentName() != null && reportData.getAttachmentName().length() > 0) {
                    ret.put(reportData.getAttachmentName(), reportData.getAttachment());
                }

                if (reportData.getAttachmentMap() != null && reportData.getAttachmentMap().size() > 0) {
                    ret.putAll(reportData.getAttachmentMap());
                }

                return ret;
            }

            // An event with no recent unhealthy logs gets an empty map and makes no stub calls.
            if(eventData == null || !eventData.getHasRecentUnhealthyLogs()) {
                return ret;
            }

            // Capability support is tested by a substring search in the entity's capabilities
            // string.
            String capString = DcmStub.getEntityProperty(eventData.getEntityId(), EntityProperty.CAPABILITIES);
            if(capString.contains(NodeCapabilityType.SEL_LOG_CAPABILITY.getDescription())){

                ByteArrayDataSource source = new ByteArrayDataSource(EmailAttachmentUtil.getRecentUnhealthyLogs(eventData.getEntityId()), "text/csv");

                Device device = DcModel.getDeviceManagementInfo(eventData.getEntityId());
                // The file name follows the device address, as in
                // "IP-<ip>-RecentUnhealthySEL.csv".
                String attachmentFileName = "IP-" + device.getIpAddress().getIp() + "-RecentUnhealthySEL.csv";
                ret.put(attachmentFileName, source);
            }

        } catch (IOException |ConsoleStubException ex) {
            // IO and stub failures are only logged, and whatever the map already holds is
            // returned, so the email still goes out.
            AppLogger.error("error in sending message, exception:" + ex.getMessage());
        }
        return ret;
    }

    public EmailReportData getReportData() {
        return reportData;
    }

    /**
     * Setting a non-null report switches subject, content and attachments to report mode, even on
     * an instance built from an event.
     */
    public void setReportData(EmailReportData reportData) {
        this.reportData = reportData;
    }

}
