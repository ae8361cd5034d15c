/*
 * Runs SSDP discovery of network devices and serves its stored results. Each task is first saved
 * through DatabaseAccess, then kept in an in-memory managed list while it runs, and it runs on a
 * cached thread pool. A run sends an M-SEARCH on each interface that supports multicast and is not
 * loopback, once for each SSDP group matching that interface's address scopes, and collects 200 OK
 * replies until the socket times out. It then fetches each reply's LOCATION description on a
 * per-run pool, parses it as JSON or XML into device records, saves them and prunes the rows of
 * lower task ids. A daily timer submits tasks, and init must run before any task is started
 * because it creates the pool.
 */
package com.intel.console.server.dcModeling;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.bean.dcModel.SSDPDetectionResult;
import com.intel.console.server.bean.dcModel.SSDPDiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.SSDPSearchReq;
import com.intel.console.server.bean.dcModel.SSDPTaskStatusInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.http.HttpClientInterface;
import com.intel.console.server.infrastructure.http.HttpClientStub;
import com.intel.dcm.api.helpers.EntityAddressInfo;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Manager for SSDP discovery
 */
public class SSDPDiscoveryManager {
	
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	static SSDPDiscoveryManager instance;

	/**
	 * Configuration key whose value is an "H:M" time of day for the daily automatic run, parsed in
	 * initSSDPAutoDetectionTask.
	 */
	private final String ssdpAutoDetectionTimeConfKey = "SSDP_AUTO_DETECTION_TIME";
	private final String ssdpAutoDetectionTimerName = "ssdp_auto_detection_timer";
	private Timer ssdpAutoDetectionTimer;
	private TimerTask ssdpAutoDetectionTimerTask;
	/**
	 * Tasks that were submitted and have not finished yet, guarded by ssdpDiscoveryTaskListRWLock.
	 * Entries leave when a run ends in removeTaskFromManagedTaskList or when deleteTask is called.
	 */
	private LinkedList<SSDPDiscoveryTaskInfo> ssdpDiscoveryTaskList = new LinkedList<>();   
	private ReentrantReadWriteLock ssdpDiscoveryTaskListRWLock = new ReentrantReadWriteLock();
	/**
	 * Created in init and set back to null in close; startTask submits runs here, so init has to
	 * be called before any task is started.
	 */
	private ExecutorService ssdpDiscoveryTaskThreadPool;

	/**
	 * Standard SSDP port, used both in each group's socket address and in the HOST header of the
	 * search message.
	 */
	private int SSDPPort = 1900;
	/**
	 * Size of each receive buffer; DatagramPacket drops any reply bytes beyond this length.
	 */
	private int BUFFERSIZE = 1024;
	/**
	 * Receive timeout in milliseconds; the listen loop in ssdpDetectionHandler normally ends only
	 * when no reply arrives for this long.
	 */
	private int SOCKETTIMEOUT = 10000; // 10 seconds
	/**
	 * Multicast time-to-live, so search packets can cross up to four router hops.
	 */
	private int TTL = 4;
	/**
	 * Requested OS receive buffer, large enough that a burst of replies can queue while receive()
	 * drains them one at a time.
	 */
	private int RCV_BUFFER_SIZE = 512 * 1024; // 512K
	
	
	/**
	 * Daily job that reads setting "ssdp_auto_detection" for configuration id 0 and submits a new
	 * task only when the value equals "true", ignoring case. Database and security exceptions are
	 * swallowed, because an exception escaping run() would end the Timer's thread and stop every
	 * later run.
	 */
	class SSDPTimerTask extends TimerTask {

		@Override
		public void run() {
			try {
				String conf = DatabaseAccess.getInstance()
						.getConfiguration(0, "ssdp_auto_detection");
				if (conf != null && "true".equalsIgnoreCase(conf)) {
					SSDPDiscoveryTaskInfo task = new SSDPDiscoveryTaskInfo();
					// submitTask sets the create date again, so this value is overwritten right
					// away.
					task.setCreateDate(new Date());
					submitTask(task);
				}
			} catch (ConsoleDbException | ConsoleSecurityException e) {}
		}	
		
	}
	
	/**
	 * Scope classes of a local address, each mapped by getSSDPMulticastIP to an SSDP group;
	 * Unknown comes only from getSSDPMulticastIPType.
	 */
	enum SSDPIPType {IPv4, IPv6LinkLocal, IPv6SiteLocal, IPv6OrgLocal, IPv6Global, Unknown};
	
	private SSDPDiscoveryManager() {}
	
	/**
	 * Null and non-IPv6 addresses count as IPv4. IPv6 addresses are tested as link-local, then
	 * site-local, then wildcard (reported as org-local), and anything else is global. Example:
	 * fe80::1 gives IPv6LinkLocal, which maps to group [FF02::C].
	 */
	private SSDPIPType getIPType(InetAddress ip) {
		if ( ip != null && ip instanceof Inet4Address) 
			return SSDPIPType.IPv4;
		else if ( ip != null && ip instanceof Inet6Address ) {
			if ( ip.isLinkLocalAddress()) 
				return SSDPIPType.IPv6LinkLocal;
			else if ( ip.isSiteLocalAddress()) 
				return SSDPIPType.IPv6SiteLocal;
			else if ( ip.isAnyLocalAddress()) 
				return SSDPIPType.IPv6OrgLocal;
			else 
				return SSDPIPType.IPv6Global;
		} else
			return SSDPIPType.IPv4; // Anything else is treated as IPv4
	}
	
	/**
	 * IPv6 groups are returned as bracketed literals, which InetAddress accepts as a host and
	 * which also fit the host:port form of the HOST header. Unknown falls back to the IPv4 group.
	 */
	private String getSSDPMulticastIP(SSDPIPType type) {
		switch( type ) {
		case IPv6LinkLocal:
			return "[FF02::C]";
		case IPv6SiteLocal:
			return "[FF05::C]";
		case IPv6OrgLocal:
			return "[FF08::C]";
		case IPv6Global:
			return "[FF0E::C]";
		case IPv4:
			return "239.255.255.250";
		default:
			return "239.255.255.250";
		}
	}
	
	
	// input is the output of group.toString(), it is a fix format. e.g. /[ff0e:0:0:0:0:0:0:c]:1900 or /239.255.255.250:1900
	private SSDPIPType getSSDPMulticastIPType(SocketAddress socketAddr) {
		// Any text other than these five exact forms, such as a different port, gives Unknown, and
		// getSSDPSearchMessage then writes the IPv4 group into HOST.
		String ip = socketAddr.toString();
		switch( ip ) {
		case "/[ff02:0:0:0:0:0:0:c]:1900":
			return SSDPIPType.IPv6LinkLocal;
		case "/[ff05:0:0:0:0:0:0:c]:1900":
			return SSDPIPType.IPv6SiteLocal;
		case "/[ff08:0:0:0:0:0:0:c]:1900":
			return SSDPIPType.IPv6OrgLocal;
		case "/[ff0e:0:0:0:0:0:0:c]:1900":
			return SSDPIPType.IPv6Global;
		case "/239.255.255.250:1900":
			return SSDPIPType.IPv4;
		default:
			return SSDPIPType.Unknown;
		}
	}
	
	/**
	 * Collects one group per distinct address scope on the interface, skipping loopback addresses;
	 * the set drops duplicates, so two global IPv6 addresses plus one IPv4 address yield two
	 * groups.
	 */
	private HashSet<String> getSSDPMulticastIPs(NetworkInterface nic) {
		HashSet<String> ret = new HashSet<>();
		Enumeration<InetAddress> addresses = nic.getInetAddresses();
		while (addresses.hasMoreElements()) {
			InetAddress ip = addresses.nextElement();
			if ( ip.isLoopbackAddress())
				continue;
			ret.add(getSSDPMulticastIP(getIPType(ip)));
		}
		return ret;
	}

	/**
	 * MX 3 asks devices to spread their replies over up to 3 seconds, well inside the 10-second
	 * receive timeout. The empty line after ST ends the header block, which the message needs to
	 * be complete.
	 */
	private String getSSDPSearchMessage(SocketAddress socketAddr) {
		SSDPIPType type = getSSDPMulticastIPType(socketAddr);
				
		String msg =
				new StringBuilder().
				append("M-SEARCH * HTTP/1.1\r\n").
				append("MAN: \"ssdp:discover\"\r\n").
				append("MX: 3\r\n").
				append("HOST: "+getSSDPMulticastIP(type)+":" + SSDPPort + "\r\n").
				append("ST: ssdp:all\r\n").
				append("\r\n").toString();
		
		return msg;
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards; the body itself
	 * throws none of the declared exceptions.
	 */
	public static SSDPDiscoveryManager getInstance() throws ConsoleDbException, ConsoleSecurityException {
		if (instance == null) {
			instance = new SSDPDiscoveryManager();	
		}
		return instance;
	}
	
	/**
	 * Schedules SSDPTimerTask to run once a day at the configured time, falling back to 02:00 when
	 * the value cannot be parsed.
	 */
	private void initSSDPAutoDetectionTask() {
		String ssdpTime = Configuration.getProperty(ssdpAutoDetectionTimeConfKey);
		// A value with no colon, or one that starts with a colon, gives splitPos of -1 or 0 and is
		// rejected.
		int splitPos = ssdpTime.indexOf(":");
		int hour = 2;
		int minute = 0;
		try {
			if (splitPos <= 0) {
				throw new NumberFormatException("invalid format");
			}
			// Example: "03:30" gives hour 3 and minute 30, while "25:00", "3" or "ab:cd" all fall
			// back to 02:00.
			hour = Integer.parseInt(ssdpTime.substring(0, splitPos));
			minute = Integer.parseInt(ssdpTime.substring(splitPos + 1, ssdpTime.length()));
			if ((hour < 0 || hour >= 24) || (minute < 0 || minute >= 60)) {
				throw new NumberFormatException("invalid format");
			}

		} catch (NumberFormatException e) {
			AppLogger.warn("Invalid snapshot time configuration:" + ssdpTime + ". Default time will be used.");
			hour = 2;
			minute = 0;
		}
		
		Date now = new Date();
		Calendar executionTime = Calendar.getInstance();
		executionTime.set(Calendar.HOUR_OF_DAY, hour);
		executionTime.set(Calendar.MINUTE, minute);
        executionTime.set(Calendar.SECOND, 0);
        executionTime.set(Calendar.MILLISECOND, 0);
        // If today's slot has already passed, the first run moves to tomorrow. At 14:00 with 02:00
        // configured, the delay is about 12 hours.
        if (executionTime.getTime().before(now)) {
        	executionTime.add(Calendar.DAY_OF_YEAR, 1);
        }
        
        // Timer and task are created only when no timer exists. A TimerTask can be scheduled only
        // once, so each init is expected to follow a close, which sets both back to null.
        if (ssdpAutoDetectionTimer == null) {
    		ssdpAutoDetectionTimer = new Timer(ssdpAutoDetectionTimerName);
    		ssdpAutoDetectionTimerTask = new SSDPTimerTask();
    		
    	}
        
        long delay = executionTime.getTimeInMillis() - now.getTime();
        // 86,400,000 ms; scheduleAtFixedRate keeps later runs aligned to the first start time.
        long period = 24*60*60*1000; // one day

        ssdpAutoDetectionTimer.scheduleAtFixedRate(ssdpAutoDetectionTimerTask, delay, period);

	}
	

	/**
	 * Besides creating the pool and the timer, init marks the latest stored task outdated if it
	 * has no completion date, since nothing in this new instance is running it. Without this,
	 * status queries would report that task as in progress.
	 */
	public void init() throws ConsoleDbException, ConsoleSecurityException {
		AppLogger.info("init SSDP discovery manager ...");
		
		ssdpDiscoveryTaskThreadPool = Executors.newCachedThreadPool();
		
		initSSDPAutoDetectionTask();
		
		// Update latest task status if needed
		SSDPDiscoveryTaskInfo latestTask = DatabaseAccess.getInstance().getLatestSSDPDiscoveryTaskInfo();
		if ( latestTask != null && latestTask.getCompletionDate() == null) {
			latestTask.setOutdated();
			DatabaseAccess.getInstance().updateSSDPDiscoveryTask(latestTask);
		}
		
		AppLogger.info("init SSDP discovery manager done.");
	}
	
	/**
	 * Lets running discoveries finish for up to 5 seconds, then interrupts what is left, and
	 * cancels the timer task and the timer. Fields are set to null so a later init can create them
	 * again.
	 */
	synchronized public void close() {
		
		AppLogger.info("close SSDP discovery manager ...");
			
		if ( ssdpDiscoveryTaskThreadPool != null ) { 
			ssdpDiscoveryTaskThreadPool.shutdown();
			try {
				// An interrupt during the wait is ignored so that shutdownNow and the timer
				// cleanup still take place.
				ssdpDiscoveryTaskThreadPool.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {}
			ssdpDiscoveryTaskThreadPool.shutdownNow();
			ssdpDiscoveryTaskThreadPool = null;
		}
		
		if (ssdpAutoDetectionTimerTask != null) {
			ssdpAutoDetectionTimerTask.cancel();
			ssdpAutoDetectionTimerTask = null;
		}
		
		if (ssdpAutoDetectionTimer != null) {
			ssdpAutoDetectionTimer.purge();
			ssdpAutoDetectionTimer.cancel();
			ssdpAutoDetectionTimer = null;
		}
		
		AppLogger.info("SSDP discovery manager closed.");
	}
	
	/**
	 * Deletes the stored task first, then its managed-list entry if present. The entry is removed
	 * through the list rather than the iterator, so the loop must break straight away instead of
	 * calling next() again.
	 */
	public void deleteTask(int taskId) throws ConsoleDbException, ConsoleSecurityException {
		DatabaseAccess.getInstance().deleteSSDPDiscoveryTask(taskId);
		ssdpDiscoveryTaskListRWLock.writeLock().lock(); 
		try {
			Iterator<SSDPDiscoveryTaskInfo> iterator = ssdpDiscoveryTaskList.iterator();
			while ( iterator.hasNext() ) {
				SSDPDiscoveryTaskInfo task = iterator.next();
				if ( task.getTaskId() == taskId ) {
					ssdpDiscoveryTaskList.remove(task);
					break;
				}
			}
		} finally {
			ssdpDiscoveryTaskListRWLock.writeLock().unlock();
		}
	}
	
	/**
	 * Same list removal as deleteTask without touching the database; each run calls it as its last
	 * step.
	 */
	public void removeTaskFromManagedTaskList(int taskId) {
		ssdpDiscoveryTaskListRWLock.writeLock().lock(); 
		try {
			Iterator<SSDPDiscoveryTaskInfo> iterator = ssdpDiscoveryTaskList.iterator();
			while ( iterator.hasNext() ) {
				SSDPDiscoveryTaskInfo task = iterator.next();
				if ( task.getTaskId() == taskId ) {
					ssdpDiscoveryTaskList.remove(task);
					break;
				}
			}
		} finally {
			ssdpDiscoveryTaskListRWLock.writeLock().unlock();
		}
	}
	
	/**
	 * True while the id is in the managed list, meaning it was submitted and has not finished;
	 * finished or unknown ids give false.
	 */
	public boolean getSSDPDiscoveryTaskStatus(int taskId) {
		boolean isInProgress = false;
		ssdpDiscoveryTaskListRWLock.readLock().lock();
		Iterator<SSDPDiscoveryTaskInfo> iterator = ssdpDiscoveryTaskList.iterator();
		while(iterator.hasNext()){
			SSDPDiscoveryTaskInfo task=iterator.next();
			if(task.getTaskId()==taskId){
				isInProgress = true;
				break;
			}
		}
		ssdpDiscoveryTaskListRWLock.readLock().unlock();
		return isInProgress;
	}
	
	/**
	 * The id is read back only after addSSDPDiscoveryTask has stored the task. The task is then
	 * added to the managed list and started, and the id is returned to the caller.
	 */
	public int submitTask(SSDPDiscoveryTaskInfo task) throws ConsoleDbException, ConsoleSecurityException {
		int taskId = -1;
		
		task.setCreateDate(new Date());
		DatabaseAccess.getInstance().addSSDPDiscoveryTask(task);
		taskId = task.getTaskId();
		ssdpDiscoveryTaskListRWLock.writeLock().lock(); 
		ssdpDiscoveryTaskList.add(task);;
		ssdpDiscoveryTaskListRWLock.writeLock().unlock();
		
		startTask(taskId);
		return taskId;
	}

	/**
	 * Looks the id up in the managed list. An unknown id or a task already running returns
	 * quietly; otherwise the task is run on the pool and marked running. Only the read lock is
	 * held, because the list itself is not changed.
	 */
	public void startTask(int taskId) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		ssdpDiscoveryTaskListRWLock.readLock().lock();
		try {
			SSDPDiscoveryTaskInfo task = null;
			Iterator<SSDPDiscoveryTaskInfo> iterator = ssdpDiscoveryTaskList.iterator();
			while (iterator.hasNext()) {
				SSDPDiscoveryTaskInfo ti = iterator.next();
				if (ti.getTaskId() == taskId) {
					task = ti;
					// Device rows for this id are cleared as soon as it matches, so a run never
					// merges with rows left over from earlier.
					DatabaseAccess.getInstance().deleteSSDPDiscoveryDeviceInfo(task.getTaskId());
					break;
				}
			}
			if (task == null) {
				return;
			}

			if (task.isRunning()) {
				return;
			}

			// Now begin to run the task in a threadpool thread
			ssdpDiscoveryTaskThreadPool.submit(new SSDPDiscoveryThreadPoolTask(task));
			// Once this flag is set, another startTask for the same id stops at the isRunning
			// check.
			task.setRunning();
		} finally {
			ssdpDiscoveryTaskListRWLock.readLock().unlock();
		}
	}

	/**
	 * Any Jackson parse error gives false; this is the first check in parse, so JSON is tried
	 * before XML.
	 */
	public static boolean isJsonValid(String content) {
	    ObjectMapper mapper = new ObjectMapper();
	    try {
	       mapper.readTree(content);
	    } catch (JacksonException e) {
	       return false;
	    }
	    return true;
	}
	
	/**
	 * Parses with DOM, with secure processing on and external DTD and schema access disabled; any
	 * exception, including a parser setup failure, gives false.
	 */
	public static boolean isXMLValid(String content) {
		boolean bValidXML = false;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true); 
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			dBuilder.parse(new InputSource(new StringReader(content)));
			bValidXML = true;
			
		} catch (Exception e) {
			bValidXML = false;
		}
		return bValidXML;
	}
	
	/**
	 * Keeps only the devices whose address, compared ignoring case, appears in what
	 * DcmStub.filterExisingDevices returns; each candidate sends its IP and serial number. If the
	 * stub throws, the list is left as it was.
	 */
	private static void filterExisingDevices(ArrayList<SSDPDiscoverInfo> deviceList) {
		EntityAddressInfo[] candidaties = new EntityAddressInfo[deviceList.size()];
		for (int index = 0; index < candidaties.length; index++) {
			candidaties[index] = new EntityAddressInfo();
			
			candidaties[index].setIp(deviceList.get(index).getAddress());
			candidaties[index].setSerialNumber(deviceList.get(index).getSerialNumber());
		}

		try {
			EntityAddressInfo[] results = DcmStub.filterExisingDevices(candidaties);
			Iterator<SSDPDiscoverInfo> iter = deviceList.iterator();
			while (iter.hasNext()) {
				SSDPDiscoverInfo info = iter.next();
				boolean found = false;
				for (int index = 0; index < results.length; index++) {
					if (results[index].getIp().equalsIgnoreCase(info.getAddress())) {
						found = true;
						break;
					}
				}
				if (!found) {
					iter.remove();
				}
			}

		} catch (ConsoleStubException e) {}
	}
	
	
	/**
	 * Picks the task given by id, or the latest completed task when the id is -1, and loads its
	 * stored devices. These pass through the DcmStub filter, the keyword filter and then the
	 * IP-type filter. With no task found, the result holds an empty array and no timestamp.
	 */
	public static SSDPDetectionResult getSSDPDetectionResult(SSDPSearchReq reqData)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		
		SSDPDetectionResult ret = new SSDPDetectionResult();
		
		SSDPDiscoveryTaskInfo taskInfo = null;
		if ( reqData.getTaskId() != -1 )
			taskInfo = DatabaseAccess.getInstance().getSSDPDiscoveryTaskInfo(reqData.getTaskId());
		else
			taskInfo = DatabaseAccess.getInstance().getLatestCompletedSSDPDiscoveryTaskInfo();
		if ( taskInfo != null ) {
			
			// The timestamp is the task's completion date, which stays null for a task that has
			// not finished.
			ret.setTimestamp(taskInfo.getCompletionDate());
			
			ArrayList<SSDPDiscoverInfo> deviceList = new ArrayList<SSDPDiscoverInfo>();
			deviceList = DatabaseAccess.getInstance().getSSDPDiscoveyDeviceList(taskInfo.getTaskId());
			if (deviceList != null) {
				filterExisingDevices(deviceList);
			}

			if ( reqData != null ) {
				// Do keyword search filter at first
				String targetInfo = reqData.getSearchContent().toLowerCase();
				if (!targetInfo.isEmpty()) {
					Iterator<SSDPDiscoverInfo> iter = deviceList.iterator();
					while (iter.hasNext()) {
						SSDPDiscoverInfo info = iter.next();
						if (((info.getAddress() != null)
								&& (info.getAddress().toLowerCase().contains(targetInfo)))
								|| ((info.getDeviceType() != null)
										&& (info.getDeviceType().toLowerCase().contains(targetInfo)))
								|| ((info.getManufacturer() != null)
										&& (info.getManufacturer().toLowerCase().contains(targetInfo)))
								|| ((info.getModel() != null)
										&& (info.getModel().toLowerCase().contains(targetInfo)))
								|| ((info.getModelDesc() != null)
										&& (info.getModelDesc().toLowerCase().contains(targetInfo)))
								|| ((info.getSerialNumber() != null)
										&& (info.getSerialNumber().toLowerCase().contains(targetInfo))) || ((info.getUdn() != null)
												&& (info.getUdn().toLowerCase().contains(targetInfo)))) {
							continue;
						} else {
							iter.remove();
						}
					}
				}
				
				// Do IP filter then
				String ipType = reqData.getIpType();
				// A null ipType, "all" or any unrecognised value applies no IP filter.
				if ((ipType != null) && !ipType.equalsIgnoreCase("all")) {
					if (ipType.equalsIgnoreCase("IPv4Only")) {
						Iterator<SSDPDiscoverInfo> iter = deviceList.iterator();
						while (iter.hasNext()) {
							SSDPDiscoverInfo info = iter.next();

							// An address that cannot be resolved leaves ip null, which is not an
							// Inet6Address, so IPv4Only keeps that device and IPv6Only drops it.
							InetAddress ip = null;
							try {
								ip = InetAddress.getByName(info.getAddress());
							} catch (UnknownHostException e) {
							}
							if (ip instanceof Inet6Address) {
								iter.remove();
							}
						}
					} else if (ipType.equalsIgnoreCase("IPv6Only")) {
						Iterator<SSDPDiscoverInfo> iter = deviceList.iterator();
						while (iter.hasNext()) {
							SSDPDiscoverInfo info = iter.next();

							InetAddress ip = null;
							try {
								ip = InetAddress.getByName(info.getAddress());
							} catch (UnknownHostException e) {
							}
							if (!(ip instanceof Inet6Address)) {
								iter.remove();
							}
						}
					}
				}
			}

			ret.setDeviceList(deviceList.toArray(new SSDPDiscoverInfo[deviceList.size()]));
		} else {
			ret.setDeviceList(new SSDPDiscoverInfo[0]);
		}
		return ret;
	}
	
    /**
     * Reports the latest task id, plus the latest completed id and time unless the latest task is
     * outdated. It also reports in progress when the latest task is neither outdated nor the
     * latest completed task. An outdated latest task therefore reports neither completion details
     * nor progress.
     */
    public static SSDPTaskStatusInfo getSSDPTaskStatus()
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
	
		SSDPTaskStatusInfo status = new SSDPTaskStatusInfo();
		
		SSDPDiscoveryTaskInfo latestTask = null;
		
		latestTask = DatabaseAccess.getInstance().getLatestSSDPDiscoveryTaskInfo();
		if ( latestTask != null ) {
			status.setLatestTaskId(latestTask.getTaskId());
			
			if ( latestTask.getCompletionDate() == null ) {
				// see if it is outdated.
				Date now = new Date();
				// Ten minutes, 600,000 ms. A task created at 12:00 with no completion date is
				// marked outdated and saved when checked at 12:11.
				if ( (now.getTime() - latestTask.getCreateDate().getTime()) >  10*60*1000 ) {
					latestTask.setOutdated();
					DatabaseAccess.getInstance().updateSSDPDiscoveryTask(latestTask);
				}
			}
	
			SSDPDiscoveryTaskInfo latestCompletedTask = null;
			latestCompletedTask = DatabaseAccess.getInstance().getLatestCompletedSSDPDiscoveryTaskInfo();
			
			if ( latestCompletedTask != null ) {

				if ( !latestTask.isOutdated() ) {
					status.setLatestCompletedTaskId(latestCompletedTask.getTaskId());

					// The time is formatted in the server's default time zone.
					String pattern = "yyyy-MM-dd HH:mm:ss";
					DateFormat df = new SimpleDateFormat(pattern);
					
					status.setLatestCompletedTaskTimestamp(df.format(latestCompletedTask.getCompletionDate()));
					
					if ( latestTask.getTaskId() !=  latestCompletedTask.getTaskId())
					{
						status.setTaskInProgress(true);
					}
				}
			} else {
				if ( !latestTask.isOutdated() ) {
					status.setTaskInProgress(true);
				}
			}
		}
		
		return status;
	}
	

	
	/**
	 * One discovery run. It owns the device list filled by its fetch tasks, the lock over that
	 * list, and the futures of every fetch submitted, which run() waits on before saving.
	 */
	private class SSDPDiscoveryThreadPoolTask implements Runnable, Serializable {

		private static final long serialVersionUID = 2962493519422901460L;

		SSDPDiscoveryTaskInfo task;
	    LinkedList<SSDPDiscoverInfo> ssdpDeviceList = new LinkedList<SSDPDiscoverInfo>();
	    ReentrantReadWriteLock ssdpDiscoveryDeviceListRWLock = new ReentrantReadWriteLock();
	    /**
	     * Each discovery run creates its own pool of up to 255 fetch threads, which is shut down
	     * once all fetches have finished.
	     */
	    ExecutorService httpsConnectionTaskThreadPool = Executors.newFixedThreadPool(255);
	    /**
	     * Futures are added only by the run's own thread during discovery and read only after
	     * discovery returns, so no lock guards this list.
	     */
	    Collection<Future<?>> connectionTasks = new LinkedList<>();
	    
	    
		public SSDPDiscoveryThreadPoolTask(SSDPDiscoveryTaskInfo task) {
			this.task = task;
		}
		
		private String getDeviceDescriptionURL(String packetContent)
		{
			String [] lines = packetContent.split("\r\n");
			String urlField = "LOCATION:";
			String url = "";
			
			// Line 0 is the status line; the header name match ignores case, so "Location:"
			// is found too.
			for (int i = 1; i < lines.length; i++)
			{
				if (lines[i].regionMatches(true, 0, urlField, 0, urlField.length()))
				{
					// Takes everything after the nine characters of "LOCATION:".
					url = lines[i].substring(urlField.length()).trim();
					break;
				}
			}
			
			return url;
		}
		
		/**
		 * True only when some address that the URL's host resolves to equals the replying address.
		 * A host that cannot be resolved gives false, so descriptions are fetched only from the
		 * device that answered.
		 */
		private boolean isHostedBy(URL location, InetAddress responder) {
			try {
				for (InetAddress addr : InetAddress.getAllByName(location.getHost())) {
					if (addr.equals(responder)) {
						return true;
					}
				}
			} catch (UnknownHostException e) {
			}
			return false;
		}
		
		/**
		 * Runs one search on one group over one interface: joins the group, sends the M-SEARCH,
		 * then handles replies until the receive timeout. The socket is always closed in finally.
		 */
		private void ssdpDetectionHandler(InetSocketAddress group, NetworkInterface netInterface) {
			MulticastSocket ms = null;
			try {
				ms = new MulticastSocket(null);
				ms.setTimeToLive(TTL);
				ms.setSoTimeout(SOCKETTIMEOUT);
                ms.setOption(StandardSocketOptions.SO_RCVBUF, RCV_BUFFER_SIZE);
				ms.joinGroup(group, netInterface);
					
				String ssdpSearchMessage = getSSDPSearchMessage(group);
				
				// String length is used as the byte count, which matches because the message is
				// pure ASCII.
				DatagramPacket searchPacket = new DatagramPacket(ssdpSearchMessage.getBytes(),
						ssdpSearchMessage.length(), group);

				ms.send(searchPacket);
				AppLogger.info("SSDP search request send out. Network interface "
						+ netInterface.getDisplayName() + ", group " + group.toString());
				
				// Collect responses until the socket times out
				while (true) {
					// A fresh buffer is used for every packet, so bytes from a longer earlier
					// reply never leak into a shorter one.
					byte[] buf = new byte[BUFFERSIZE];
					DatagramPacket receivedPacket = new DatagramPacket(buf, buf.length);
					ms.receive(receivedPacket);
					
					String receivedData = new String(receivedPacket.getData(), 0, receivedPacket.getData().length);
					int index = receivedData.indexOf("\r\n");
					if ( index != -1 )
						AppLogger.info("SSDP response " + receivedData.substring(0, index) + " from " + receivedPacket.getAddress());
					
					// Only 200 OK search replies are used; every other packet is only logged by
					// its first line.
					if (receivedData.startsWith("HTTP/1.1 200 OK"))
					{
						String desURL = getDeviceDescriptionURL(receivedData);
						if ( !desURL.isEmpty()) {
							boolean validDesLocation = false;
							try {
							    URL location = new URL(desURL);
							    // A LOCATION pointing at a host other than the responder is
							    // rejected before any connection is made.
							    if (isHostedBy(location, receivedPacket.getAddress())) {
							        validDesLocation = true;
							    } else {
							        AppLogger.error("SSDP device description URL(" + desURL + ") does not point to the responder "
							                + receivedPacket.getAddress() + ". Skip it.");
							    }
							} catch (MalformedURLException e) {
								AppLogger.error("SSDP device description URL(" + desURL +") is not valid in the response from "
										 + receivedPacket.getAddress() + ". Skip it.");
							}
							
							if ( validDesLocation ) {
								AppLogger.info("Success to identify device description location URL(" + desURL + ")  in the response from "
										 + receivedPacket.getAddress());
								
								// Each fetch runs on the per-run pool. It receives the responder's
								// address text and the interface display name, which serves as the
								// IPv6 scope zone for link-local hosts.
								connectionTasks
								.add(httpsConnectionTaskThreadPool.submit(new SSDPHttpsConThreadPoolTask(desURL, receivedPacket.getAddress().getHostAddress(), netInterface.getDisplayName())));
								AppLogger.info("Add SSDP device description connection task. desURL=" + desURL + " addr=" + receivedPacket.getAddress().getHostAddress());
							}
						} else {
							AppLogger.error("SSDP device description location not found in the response from "
									+ receivedPacket.getAddress() + ". Skip it.");
						}
					}

				}

			} catch (SocketTimeoutException e) {
				// A timeout is the normal way the listen loop ends.
				AppLogger.info("SSDP multicast completed. Network interface "
						+ netInterface.getDisplayName() + ", group " + group.toString());
			} catch (IOException e) {
				AppLogger.error("SSDP multicast IOException. " + e.getMessage() + " Network interface " 
						+ netInterface.getDisplayName() + ", group " + group.toString());
			} catch (Exception e) {
				AppLogger.error("SSDP multicast exception. " + e.getMessage() + " Network interface " 
						+ netInterface.getDisplayName() + ", group " + group.toString());
			} finally {
				if ( ms != null ) {
					try {
						// Leaving the group and closing happen on every exit path; a failure here
						// is only logged.
						ms.leaveGroup(group, netInterface);
						ms.close();
					} catch(Exception e )
					{
						AppLogger.error("SSDP multicast close exception: " + e.getMessage() 
						+ " Network interface " 
						+ netInterface.getDisplayName() + ", group " + group.toString());
					}
				}
			}
		}
		
		/**
		 * Groups are searched one after another, and each search normally blocks until its
		 * 10-second timeout. An interface with IPv4 and link-local IPv6 addresses therefore takes
		 * at least about 20 seconds.
		 */
		private void discovery() {
			
			try {
				
				Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
					
				while (allNetInterfaces.hasMoreElements()) {
					NetworkInterface netInterface = allNetInterfaces.nextElement();
						
					if ( (netInterface.supportsMulticast()) && (!netInterface.isLoopback()) ) {
						
						HashSet<String> ips = getSSDPMulticastIPs(netInterface);
						
						Iterator<String> iterator = ips.iterator();
						while (iterator.hasNext()) {
							
							InetSocketAddress group = new InetSocketAddress(iterator.next(), SSDPPort);
							ssdpDetectionHandler(group, netInterface);
						}

					}
				}
		
			} catch (SocketException e1) {
				// A SocketException while walking interfaces ends discovery for all remaining
				// interfaces.
				AppLogger.error("SSDP Discovery Exception: " + e1.getMessage());
			} 
		}
		
		/**
		 * Saves the collected devices under this task id, then deletes device rows for every lower
		 * id down to 1. An empty list returns before anything is saved, so older results stay.
		 */
		private void updateSSDPDiscoveryResults() {
			this.ssdpDiscoveryDeviceListRWLock.writeLock().lock();
			
			if ( this.ssdpDeviceList.isEmpty() )
				return;
			
			try {	
				DatabaseAccess.getInstance().saveSSDPDiscoveryDeviceInfo(task.getTaskId(), ssdpDeviceList);
				
				// Remove SSDP discovery results of all earlier tasks
				int curTaskId = task.getTaskId();
				// Example: for task 5, rows of tasks 4, 3, 2 and 1 are deleted.
				curTaskId--;

				while (curTaskId > 0) {
					DatabaseAccess.getInstance().deleteSSDPDiscoveryDeviceInfo(curTaskId);
					curTaskId--;
				} ;
			} catch (Exception e) {
				AppLogger.error("Failed to update SSDP discovery device information. " + e.getMessage());
			}
			this.ssdpDiscoveryDeviceListRWLock.writeLock().unlock();			
		}
		
		/**
		 * Saves the task's completed state, then deletes every task with a lower id, following the
		 * same countdown as the device rows.
		 */
		private void updateSSDPDiscoveryTaskInfo() {
			try {
				
				DatabaseAccess.getInstance().updateSSDPDiscoveryTask(task);
				
				int curTaskId = task.getTaskId();
		    	curTaskId--;

		        while (curTaskId > 0) {
		        	DatabaseAccess.getInstance().deleteSSDPDiscoveryTask(curTaskId);
		        	curTaskId--;
		        }
				
			} catch (Exception e) {
				AppLogger.error("Failed to update SSDP discovery task information. " + e.getMessage());
			}
		}

		/**
		 * Order matters here. Discovery fills the futures, and waiting on all of them makes the
		 * device list complete before it is saved. The task is then marked complete, stored, and
		 * finally dropped from the managed list, so getSSDPDiscoveryTaskStatus turns false only
		 * after its results are stored.
		 */
		@Override
		public void run() {
			
			discovery();
			
			for (Future<?> conTask : connectionTasks) {
	            try {
	                // A failed or interrupted fetch is logged, and the remaining futures are still
	                // awaited.
	                conTask.get();
	            } catch (InterruptedException e) {
	                AppLogger.error(e.toString());
	            } catch (ExecutionException e) {
	                AppLogger.error(e.toString());
	            }
	        }
			httpsConnectionTaskThreadPool.shutdown();
			
			// Now discovery is done, do some clean
			updateSSDPDiscoveryResults();
			this.task.setCompleted();
			this.task.setCompletionDate(new Date());
			updateSSDPDiscoveryTaskInfo();
			removeTaskFromManagedTaskList(this.task.getTaskId());
		}
		
		
		/**
		 * Fetches one device description, parses it, and adds the device to the run's shared list.
		 */
		private class SSDPHttpsConThreadPoolTask implements Runnable, Serializable {

			private static final long serialVersionUID = -1034136553678036783L;
			
			private URL desURL = null;
			private String srcIP = null;
			HttpClientInterface client = null;
			
			/**
			 * Builds an HTTP client for the URL's host and port, using HTTPS only when the scheme
			 * is https. Any failure is logged and leaves client null.
			 */
			public SSDPHttpsConThreadPoolTask(String url, String srcIP, String scopeZone) {
				try
				{
				    this.desURL = new URL(url);
					this.srcIP = srcIP;
					
					InetAddress ip = InetAddress.getByName(srcIP);
					String desHost = desURL.getHost();

					// On systems other than Windows, a link-local IPv6 responder whose host has no
					// zone gets the interface name appended. Example: "[fe80::1]" with zone eth0
					// drops the final "]", adds "%eth0" and puts the "]" back, giving
					// "[fe80::1%eth0]".
					if ( (ip instanceof Inet6Address) && 
							(!System.getProperty("os.name").toLowerCase().contains("windows")) && 
							ip.isLinkLocalAddress() &&  // Only care about link-local address
							(!desHost.contains("%")) ) { // No scope zone?
						int beginIndex = 0;
						int endIndex = desHost.length();
						if ( desHost.endsWith("]")) { // is ipv6 literal with []
							endIndex -= 1;
						}
						
						desHost = desHost.substring(beginIndex, endIndex)+"%"+scopeZone+(desHost.endsWith("]")?"]":"");
					}
					client = new HttpClientStub(desHost, desURL.getPort(),
							desURL.getProtocol().equalsIgnoreCase("https"));
					client.init();
					
				} catch (Exception e)
				{
					AppLogger.error(e.toString());
				}
			}
		
			
			/**
			 * Reads only the first element of a top-level JSON array; a non-array or an empty
			 * array gives null. Only the single type value checked below is accepted, and the
			 * address is always the responder's IP, never a value from the body.
			 */
			private SSDPDiscoverInfo parseJSON(String content) {

				SSDPDiscoverInfo device = null;
				try {
					ObjectMapper mapper = new ObjectMapper();
					JsonNode src = mapper.readTree(content);
					JsonNode nodeData = null;
					if (src.isArray() && src.size() > 0) {
						nodeData = src.get(0);
					}
					if (nodeData == null) {
						return device;
					}
					device = new SSDPDiscoverInfo();
					
					device.setAddress(srcIP);
					
					// Any other type value is logged and gives null.
					if (nodeData.get("type").textValue().equalsIgnoreCase("lenovo-xclarity-controller")) {
						device.setManufacturer("Lenovo");
						device.setSerialNumber(nodeData.get("enclosure-serial-number").textValue());
						device.setModel(nodeData.get("enclosure-machinetype-model").textValue());
						device.setUdn(nodeData.get("node-uuid").textValue());
					} else {
						AppLogger.error("SSDP Description parsing: Cannnot find lenovo-xclarity-controller info.");
						device = null;
					}
				} catch (JsonProcessingException e) {
					AppLogger.error("SSDP Description data format is not supported. Parsing exception: " + e.getMessage());
				}
				return device;
			}

			/**
			 * Uses the first device element in document order, so a nested device is not picked
			 * over the root one. Each field comes from the text of the first matching descendant's
			 * first child. A missing tag leaves its field null, while a present but empty tag
			 * throws, and the catch then returns null.
			 */
			private SSDPDiscoverInfo parseXML(String content)
			{
				SSDPDiscoverInfo device = null;
				try {
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true); 
					dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
					dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
					
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(new InputSource(new StringReader(content)));
					
					NodeList deviceTag = doc.getElementsByTagName("device");
					
					if (deviceTag != null && deviceTag.getLength() > 0)
					{
						Element deviceNode = (Element)deviceTag.item(0);
						device = new SSDPDiscoverInfo();
						device.setAddress(srcIP);
						
						if (deviceNode.getElementsByTagName("serialNumber") != null &&
							deviceNode.getElementsByTagName("serialNumber").getLength() > 0)
						{
							device.setSerialNumber(deviceNode.getElementsByTagName("serialNumber").item(0).getFirstChild().getNodeValue());
						}
						
						if (deviceNode.getElementsByTagName("modelName") != null &&
						    deviceNode.getElementsByTagName("modelName").getLength() > 0)
						{
							device.setModel(deviceNode.getElementsByTagName("modelName").item(0).getFirstChild().getNodeValue());
						}
						
						if (deviceNode.getElementsByTagName("manufacturer") != null &&
							    deviceNode.getElementsByTagName("manufacturer").getLength() > 0)
						{
							device.setManufacturer(deviceNode.getElementsByTagName("manufacturer").item(0).getFirstChild().getNodeValue());
						}

						if (deviceNode.getElementsByTagName("deviceType") != null &&
							    deviceNode.getElementsByTagName("deviceType").getLength() > 0)
						{
						    device.setDeviceType(deviceNode.getElementsByTagName("deviceType").item(0).getFirstChild().getNodeValue());
						}
						
						if (deviceNode.getElementsByTagName("modelDescription") != null &&
							    deviceNode.getElementsByTagName("modelDescription").getLength() > 0)
						{
							device.setModelDesc(deviceNode.getElementsByTagName("modelDescription").item(0).getFirstChild().getNodeValue());
						}
						
						if (deviceNode.getElementsByTagName("UDN") != null &&
							    deviceNode.getElementsByTagName("UDN").getLength() > 0)
						{
							device.setUdn(deviceNode.getElementsByTagName("UDN").item(0).getFirstChild().getNodeValue());
						}

						if (deviceNode.getElementsByTagName("deviceType") != null &&
								deviceNode.getElementsByTagName("deviceType").getLength() > 0)
						{
						   device.setDeviceType(deviceNode.getElementsByTagName("deviceType").item(0).getFirstChild().getNodeValue());
						}						
					}
					
				} catch (Exception e) {
					AppLogger.error("SSDP Description data format is not supported. Parsing exception: " + e.getMessage() + " Device description from "+ desURL.getHost());
					device = null;
				}
				return device;
			}
			
			
			private SSDPDiscoverInfo parse(String content)
			{
				SSDPDiscoverInfo device = null;
				
				// JSON is tried before XML; a body that is neither yields null.
				if (isJsonValid(content)) {
					// A body that is valid JSON but fails the type check in parseJSON returns null
					// without falling back to XML.
					device = parseJSON(content);
				} else if (isXMLValid(content)) {
					device = parseXML(content);
				}  else {
					AppLogger.error("SSDP Description data format is not valid. Device description from "+ desURL.getHost());
				}
				return device;
			}
			
			  @Override
			  public void run() {
				try
				{
					AppLogger.info("Getting device description for " + desURL.getHost());
					
					// Requests only the URL's path with UTF-8 decoding, so any query string in the
					// LOCATION is not sent.
					SSDPDiscoverInfo ssdpResult = parse(client.get(desURL.getPath(), "UTF-8"));
					if ( ssdpResult == null ) {
						AppLogger.info("No device description for "+desURL.getHost());
						return; // If not able to get device description, ignore it.
					}
					
					// The write lock is released in finally, even if the stream check throws.
					ssdpDiscoveryDeviceListRWLock.writeLock().lock();
					try {
					// Do not add duplicated device
					if ( !ssdpDeviceList.stream().anyMatch(object -> object.getAddress().equals(ssdpResult.getAddress())) ) {
						ssdpDeviceList.add(ssdpResult);
						
						AppLogger.info("Add device " + ssdpResult.getAddress() + " in SSDP discovery result");
					} else {
						AppLogger.info("Device " + ssdpResult.getAddress() + " is already in SSDP discovery result. Skip it.");
					}
					} finally {
					ssdpDiscoveryDeviceListRWLock.writeLock().unlock();
					}
					
				} catch (IOException e) {
					AppLogger.error("SSDP Http connection task exception: " + e.getMessage() + " Device description URL "+ desURL.getHost());
				}
			}	
		}
	}
}
