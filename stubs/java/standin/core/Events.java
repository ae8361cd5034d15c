// Stand-in for the core monitoring service: notifications, custom events and the handlers they are posted to.
package standin.core;

import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.exceptions.DcmException;
import com.intel.dcm.api.helpers.CustomEventData;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Events {
	static final long ILLEGAL_EVENT = Entities.ILLEGAL_ID | 0x2e00;

	static class Def {
		final int id;
		final boolean notification;
		final CustomEventData data;
		boolean enabled;
		boolean active;

		Def(int id, boolean notification, CustomEventData data, boolean enabled) {
			this.id = id;
			this.notification = notification;
			this.data = data;
			this.enabled = enabled;
		}
	}

	final Map<Integer, Def> defs = new TreeMap<>();
	final Map<Integer, String> handlers = new TreeMap<>();
	private int nextDef = 1;
	private int nextHandler = 1;
	private final ExecutorService poster = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "stand-in event poster");
		t.setDaemon(true);
		return t;
	});

	Def define(boolean notification, CustomEventData data, boolean enabled) {
		Def d = new Def(nextDef++, notification, data, enabled);
		defs.put(d.id, d);
		return d;
	}

	Def get(int id) throws DcmException {
		Def d = defs.get(id);
		if (d == null) throw new DcmException(ILLEGAL_EVENT, "Invalid event id " + id);
		return d;
	}

	int[] ids(int entityId, boolean notification) {
		return defs.values().stream().filter(d -> d.notification == notification && (entityId <= 0 || d.data.getEntityId() == entityId))
				.mapToInt(d -> d.id).toArray();
	}

	int subscribe(String url) {
		handlers.put(nextHandler, url);
		return nextHandler++;
	}

	/** Posts the start (or, for a notification, the end) of a threshold crossing to every handler. */
	void evaluate(Def d, Double value, long time) {
		if (!d.enabled || value == null) return;
		CustomEventData c = d.data;
		boolean hit = c.getConditionOperator() == ConditionOperator.LESS_THAN ? value < c.getThreshold() : value > c.getThreshold();
		if (hit == d.active) return;
		d.active = hit;
		if (!hit && !d.notification) return;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		String info = (d.notification ? "Notification: " : "Custom Event: ") + d.id + ", Type: " + c.getEventType()
				+ ", Condition: " + c.getConditionOperator() + ", Value: " + (double) Math.round(value * 100) / 100
				+ ", Threshold: " + c.getThreshold() + (d.notification ? ", Severity: " + (hit ? "CRITICAL" : "INFORMATIVE") : "");
		String body = d.notification
				? "<dcm:Notification>" + d.id + "</dcm:Notification><dcm:NotificationTime>" + f.format(new Date(time))
						+ "</dcm:NotificationTime><dcm:NotificationType>" + (hit ? "Start" : "Stop") + "</dcm:NotificationType>"
				: "<dcm:Event>" + d.id + "</dcm:Event><dcm:SeverityLevel>CUSTOM</dcm:SeverityLevel><dcm:EventTime>"
						+ f.format(new Date(time)) + "</dcm:EventTime>";
		post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcm:Message xmlns:dcm=\"urn:standin:dcm\"><dcm:Signature>stand-in</dcm:Signature>"
				+ "<dcm:EntityID>" + c.getEntityId() + "</dcm:EntityID>" + body + "<dcm:Info>" + info + "</dcm:Info></dcm:Message>");
	}

	/** Posts a predefined event (such as COOLING_ANOMALY) of an entity to every handler. */
	void predefined(String type, int entityId, long time, String severity, String info) {
		predefined(type, entityId, time, severity, info, null);
	}

	/** The same, with the data the event carries (for an SNMP_EVENT the raw trap, Base64-encoded). */
	void predefined(String type, int entityId, long time, String severity, String info, String data) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcm:Message xmlns:dcm=\"urn:standin:dcm\"><dcm:Signature>stand-in</dcm:Signature>"
				+ "<dcm:PredefinedEventType>" + type + "</dcm:PredefinedEventType><dcm:EntityID>" + entityId + "</dcm:EntityID>"
				+ "<dcm:EventTime>" + f.format(new Date(time)) + "</dcm:EventTime><dcm:SeverityLevel>" + severity
				+ "</dcm:SeverityLevel><dcm:Info>" + info + "</dcm:Info>" + (data == null ? "" : "<dcm:Data>" + data + "</dcm:Data>")
				+ "</dcm:Message>");
	}

	private void post(String xml) {
		List<String> urls = new ArrayList<>(handlers.values());
		poster.submit(() -> {
			byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
			for (String url : urls) {
				try {
					URI u = URI.create(url);
					if ("tcp".equalsIgnoreCase(u.getScheme())) {
						try (Socket s = new Socket(u.getHost(), u.getPort()); OutputStream out = s.getOutputStream()) {
							out.write(bytes);
							out.write(0);
						}
					} else {
						HttpURLConnection con = (HttpURLConnection) u.toURL().openConnection();
						con.setRequestMethod("POST");
						con.setDoOutput(true);
						con.setRequestProperty("Content-Type", "application/xml");
						try (OutputStream out = con.getOutputStream()) {
							out.write(bytes);
						}
						con.getResponseCode();
						con.disconnect();
					}
				} catch (Exception e) {
					System.err.println("stand-in core: cannot post event to " + url + ": " + e);
				}
			}
		});
	}
}
