/*
 * Sends one HTML email with optional attachments over SMTP through JavaMail, using the server,
 * port, credentials and encryption chosen at construction. send assembles session properties and
 * builds a MIME message from one UTF-8 HTML part plus one part per attachment. It then delivers
 * the message either over a Transport it logs into or through Transport.send. Any failure is
 * logged and rethrown, and success returns true.
 */
package com.intel.console.server.event;

import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.infrastructure.AppLogger;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SmtpClient{
	private String host;
	private String auth;
	private String userName;
	private String domainUser;
	private String password;
	private int port;
	private boolean enableTLS;
	private boolean enableSSL;
	private static final int defaultPort=25;
	private static final int MAX_SUBJECT_LENGTH=255;

	
	public SmtpClient(String host, int port, String auth, boolean enableTLS, boolean enableSSL, String domainUser, String userName, String password){
		this.host=host;
		// A port of zero or below falls back to 25, so -1 gives 25 while 587 is kept.
		this.port= port>0?port: defaultPort;
		this.auth=auth;
		this.domainUser=domainUser;
		this.userName=userName;
		this.password=password;
		this.enableTLS=enableTLS;
		this.enableSSL=enableSSL;
	}
	
	public boolean send(String[] to, String subject, String content, EmailPriority priority, Map<String,ByteArrayDataSource> attachments)throws MessagingException, GeneralSecurityException{
		AppLogger.info("begin to send email");
		try{
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", port);
			props.put("mail.smtp.auth", auth);
			// The connect, write and read timeouts are all 30000 milliseconds.
			props.put("mail.smtp.connectiontimeout", 30000);
			props.put("mail.smtp.writetimeout", 30000);
			props.put("mail.smtp.timeout", 30000);
			
			// SSL & TLS
			if(enableTLS) {
				props.put("mail.smtp.starttls.enable","true");
				props.put("mail.smtp.socketFactory.class","com.intel.console.server.event.TlsSocketFactory");
			}
			else if (enableSSL) { 
				MailSSLSocketFactory sf = new MailSSLSocketFactory(); 
				props.put("mail.smtp.ssl.enable", "true"); 
				props.put("mail.smtp.ssl.checkserveridentity", "true"); 
				props.put("mail.smtp.ssl.socketFactory", sf); 
				props.setProperty("mail.smtp.quitwait", "false"); 
				props.setProperty("mail.smtp.socketFactory.fallback", "false"); 
			}
			
			// Each send gets a session of its own properties, so a mail goes to the server it names.
			Session session = Session.getInstance(props, null);
			MimeMessage email = new MimeMessage(session);
			InternetAddress from = new InternetAddress(userName);

			//set from 
			email.setFrom(from);
			
			// Each address is parsed on its own, and a malformed one throws AddressException
			// before anything is sent.
			InternetAddress[] toAddress = new InternetAddress[to.length];
			for(int i = 0; i < to.length; i++){
				toAddress[i] = new InternetAddress(to[i]);
			}
			email.setRecipients(Message.RecipientType.TO, toAddress);
			
			// Subjects longer than 255 characters are cut to their first 255, so a 300-character
			// subject loses its last 45. Only the authenticated path sets the subject with the
			// utf-8 charset.
			if (subject.length()>MAX_SUBJECT_LENGTH) {
				subject = subject.substring(0,MAX_SUBJECT_LENGTH);
			}
			if(auth.equals("true"))
				email.setSubject(subject,"utf-8");
			else
				email.setSubject(subject);
			
			email.setSentDate(new Date());
			BodyPart bodyPart=new MimeBodyPart();
			bodyPart.setContent(content,"text/html;charset=utf-8");
			Multipart multi=new MimeMultipart();
			multi.addBodyPart(bodyPart);
			
			//build attachment
			if(attachments!=null){
				// Each map key becomes the attachment's file name, and its data source supplies
				// the content.
				for( String attachmentFileName : attachments.keySet())
				{
				   MimeBodyPart bodyAttachmentPart=new MimeBodyPart();
				   ByteArrayDataSource source = attachments.get(attachmentFileName);
				   bodyAttachmentPart.setDataHandler(new DataHandler(source));
				   bodyAttachmentPart.setFileName(attachmentFileName);
				   multi.addBodyPart(bodyAttachmentPart);
				}
			}
			
			email.setHeader("X-Priority", priority.getValue());
			email.setContent(multi);           
			email.saveChanges();
			if(auth.equals("true")){
                Transport transport = session.getTransport("smtp");
                // Logs in as domainUser when it is set and as userName otherwise; userName is also
                // the From address.
                transport.connect(host, null==domainUser? userName : domainUser, password);
                transport.sendMessage(email, email.getAllRecipients());
                transport.close();
			}else{      
                Transport.send(email);
			}
			
			AppLogger.info("end to send email");
		}catch (Throwable e){
			AppLogger.error("error in sending message, exception:" + e.getMessage(), e);
			throw e;
		}
		return true;
	}
}
