package com.intel.console.server.event;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Event intake from the core service. init loads the event settings, starts the mail backend,
 * opens the local listener (EventHandlerManager, which hands each connection to an
 * EventReceivingTask and each message to an EventParser) on EVENT_LISTEN_PORT, and subscribes
 * its tcp URL as an event handler in the core, so the core pushes its events to it. close undoes
 * these steps.
 */
public class EventListener {

	/**
	 * enable_snmp_alerts: 0 drops SNMP_EVENT messages in EventParser, any other value lets them
	 * through.
	 */
	public static AtomicInteger receiveSnmpAlert = new AtomicInteger(0);

	/**
	 * This is a loopback address, so the core can push events here only when it runs on the same
	 * machine.
	 */
	private static final String HANDLER_URL_PREFIX = "tcp://127.0.0.1:";

	private static EventHandlerManager handlerManager = null;
	/**
	 * -1 means no port has been read and no handler is subscribed. close unsubscribes only when
	 * handlerId is not -1.
	 */
	private static int listenPort = -1;
	private static int handlerId = -1;

	public static synchronized void init() throws Exception {
		// The stored setting is loaded before the listener opens, so the first message is already
		// filtered by it.
		receiveSnmpAlert.set(DatabaseAccess.getInstance().getReceiveSnmpAlertConfiguration());

		PredefinedEventSettingManager.getInstance().init();
		SnmpTrapRecieverManager.getInstance().init();

		// A mail failure is only logged. Event intake still starts without mail.
		if (MailProxy.isAvailable()) {
			try {
				MailProxy.getInstance().init();
			} catch (Exception e) {
				AppLogger.error("Mail proxy initialization failure", e);
			}
		}

		// A missing or non-numeric EVENT_LISTEN_PORT throws NumberFormatException here, before the
		// core is contacted.
		listenPort = Integer.parseInt(Configuration.getProperty(InternalProperty.EVENT_LISTEN_PORT.name()));
		String handlerURL = HANDLER_URL_PREFIX + listenPort;

		// A handler left subscribed by an earlier run that was not closed is reused, so the core
		// does not send every event twice.
		handlerId = -1;
		for (int id : DcmStub.enumerateEventHandlers()) {
			if (handlerURL.equalsIgnoreCase(DcmStub.getEventHandler(id))) {
				handlerId = id;
				break;
			}
		}

		handlerManager = new EventHandlerManager();
		if (handlerId == -1) {
			handlerId = DcmStub.subscribeEventHandler(handlerURL);
		}
		// If this throws, the handler stays subscribed in the core. The next init finds it by URL
		// and reuses it.
		handlerManager.registerEventHandler(listenPort, handlerId, handlerURL);
		AppLogger.info("Event listener started on port " + listenPort + " as event handler " + handlerId);
	}

	/**
	 * Each step is guarded, so close can follow a partial or repeated init. The finally part shuts
	 * down mail, SNMP and the settings manager even when unregistering throws.
	 */
	public static synchronized void close() throws Exception {
		try {
			if (handlerManager != null) {
				handlerManager.unRegisterEventHandler(listenPort, handlerId);
				handlerManager = null;
			}
			if (handlerId != -1) {
				try {
					// A failed unsubscribe is only logged. handlerId is still reset, so a later
					// close does not retry it.
					DcmStub.unsubscribeEventHandler(handlerId);
				} catch (Exception e) {
					AppLogger.warn("Failed to unsubscribe event handler " + handlerId, e);
				}
				handlerId = -1;
			}
		} finally {
			if (MailProxy.isAvailable()) {
				try {
					MailProxy.getInstance().close();
				} catch (Exception e) {
					AppLogger.warn("Mail proxy close failure", e);
				}
			}
			SnmpTrapRecieverManager.getInstance().close();
			PredefinedEventSettingManager.getInstance().close();
		}
	}

	/**
	 * Applies enable_snmp_alerts when it is among the saved settings; other settings leave the
	 * current value as it is.
	 */
	public static void setSnmpAlert(PropertyBean[] datas) {
		// A null array throws NullPointerException. If the name appears more than once, the last
		// value wins.
		for (PropertyBean one : datas) {
			if ("enable_snmp_alerts".equals(one.getName())) {
				// A value that is not a number turns SNMP alerts off.
				int value = 0;
				try {
					value = Integer.parseInt(one.getValue());
				} catch (NumberFormatException e) {
					value = 0;
				}
				receiveSnmpAlert.set(value);
			}
		}
	}
}
