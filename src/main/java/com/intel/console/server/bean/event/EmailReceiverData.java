/*
 * Holds one owner's mail settings: the server, port, connection, account, password and sender, and
 * which events and reports go to which receivers. Accessors store values as given. toString builds
 * a one-line summary, and clone makes a field-by-field copy.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;
import java.util.Arrays;

public class EmailReceiverData extends BaseBean implements Cloneable {
	private static final long serialVersionUID = -6439861873808263112L;
	private int id;
	private int ownerId;
	private String smtp;
	private int port;
	private String connection;
	private String account;
	/**
	 * Held as plain text in the bean; toString leaves it out, so printing the object does not show
	 * it.
	 */
	private String password;
	private String sender;
	private boolean noAuth;
	private boolean emailEvent;
	private String eventReceiver;
	private boolean customEventOnly;
	private boolean emailReport;
	private String reportReceiver;
	private int reportDC;
	private int reportPeriod;
	/**
	 * An int array held by reference; setReportGadgets does not copy it.
	 */
	private int[] reportGadgets;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}
	public String getSmtp() {
		return smtp;
	}
	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getConnection() {
		return connection;
	}
	public void setConnection(String connection) {
		this.connection = connection;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public boolean isNoAuth() {
		return noAuth;
	}
	public void setNoAuth(boolean noAuth) {
		this.noAuth = noAuth;
	}
	public boolean isEmailEvent() {
		return emailEvent;
	}
	public void setEmailEvent(boolean emailEvent) {
		this.emailEvent = emailEvent;
	}
	public String getEventReceiver() {
		return eventReceiver;
	}
	public void setEventReceiver(String eventReceiver) {
		this.eventReceiver = eventReceiver;
	}
	public boolean isCustomEventOnly() {
		return customEventOnly;
	}
	public void setCustomEventOnly(boolean customEventOnly) {
		this.customEventOnly = customEventOnly;
	}
	public boolean isEmailReport() {
		return emailReport;
	}
	public void setEmailReport(boolean emailReport) {
		this.emailReport = emailReport;
	}
	public String getReportReceiver() {
		return reportReceiver;
	}
	public void setReportReceiver(String reportReceiver) {
		this.reportReceiver = reportReceiver;
	}
	public int getReportDC() {
		return reportDC;
	}
	public void setReportDC(int reportDC) {
		this.reportDC = reportDC;
	}
	public int getReportPeriod() {
		return reportPeriod;
	}
	public void setReportPeriod(int reportPeriod) {
		this.reportPeriod = reportPeriod;
	}
	public int[] getReportGadgets() {
		return reportGadgets;
	}
	public void setReportGadgets(int[] reportGadgets) {
		this.reportGadgets = reportGadgets;
	}
	/**
	 * Lists every field except password. reportGadgets is expanded through Arrays.toString, which
	 * prints "null" for a null array and "[1, 2]" for {1, 2}.
	 */
	@Override
	public String toString() {
		return "EmailReceiverData [id=" + id + ", ownerId=" + ownerId + ", smtp=" + smtp + ", port=" + port
				+ ", connection=" + connection + ", account=" + account + ", sender=" + sender + ", noAuth=" + noAuth
				+ ", emailEvent=" + emailEvent + ", eventReceiver=" + eventReceiver + ", customEventOnly=" + customEventOnly + ", emailReport=" + emailReport
				+ ", reportReceiver=" + reportReceiver + ", reportDC=" + reportDC + ", reportPeriod=" + reportPeriod + ", reportGadgets=" + Arrays.toString(reportGadgets) + "]";
	}
	/**
	 * Object.clone copies field by field, so the strings are shared and both copies point to the
	 * same reportGadgets array; editing that array through the copy changes the original as well.
	 * Because the class implements Cloneable, the declared CloneNotSupportedException is not
	 * thrown here.
	 */
	@Override
	public EmailReceiverData clone() throws CloneNotSupportedException {
		return (EmailReceiverData) super.clone();
	}
}
