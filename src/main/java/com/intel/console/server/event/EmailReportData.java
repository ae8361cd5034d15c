/*
 * Holds one report email: the receiver, title, body, a single named attachment and an optional map
 * of attachments. EmailTimerTask fills in all of these except the map and posts the result through
 * MailProxy.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EmailReceiverData;

import java.util.HashMap;

import javax.mail.util.ByteArrayDataSource;

public class EmailReportData {

	private EmailReceiverData receiverData;

	private String tiltle;

	private String content;

	/**
	 * The attachment and attachmentName are set together; the name becomes the file name of the
	 * attached data.
	 */
	private ByteArrayDataSource attachment;

	private String attachmentName;

	private HashMap<String, ByteArrayDataSource> attachmentMap;

	public EmailReceiverData getReceiverData() {
		return receiverData;
	}

	public void setReceiverData(EmailReceiverData receiverData) {
		this.receiverData = receiverData;
	}

	public String getTiltle() {
		return tiltle;
	}

	public void setTiltle(String tiltle) {
		this.tiltle = tiltle;
	}

	public ByteArrayDataSource getAttachment() {
		return attachment;
	}

	public void setAttachment(ByteArrayDataSource attachment) {
		this.attachment = attachment;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public HashMap<String, ByteArrayDataSource> getAttachmentMap() {
		return attachmentMap;
	}

	public void setAttachmentMap(HashMap<String, ByteArrayDataSource> attachmentMap) {
		this.attachmentMap = attachmentMap;
	}

}
