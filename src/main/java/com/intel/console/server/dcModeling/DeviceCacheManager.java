/*
 * Keeps one shared device cache that a background daemon thread rebuilds from DcModel, and makes
 * readers wait while it is stale. Callers mark it dirty; the refresher wakes, rebuilds, and clears
 * the flag, while getCache blocks on the same lock and condition until then. The refresher also
 * rebuilds every five minutes without any mark. On a schedule read from configuration, it starts a
 * separate thread that removes rooms, rows and racks no longer attached to a parent. init must run
 * before close, since close uses the task and thread that init creates.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class DeviceCacheManager
{
	/**
	 * True from markCacheDirty until the refresher finishes a rebuild that saw no newer mark;
	 * getCache waits while it is set.
	 */
	private static volatile boolean isDirty = false;
	/**
	 * Bumped on every mark so the refresher can tell whether a mark arrived during a rebuild,
	 * which the boolean alone cannot show.
	 */
	private static volatile int dirtyCount = 0;
	private static DeviceCache cache = new DeviceCache(null);

	/**
	 * Guards the dirty state and the waits; the condition is signalled when the cache becomes
	 * dirty, when a rebuild ends, and when the task is closed.
	 */
	private static final Lock cacheStateLock = new ReentrantLock();
	private static final Condition cacheStateCondition = cacheStateLock.newCondition();

	private static RefreshTask refreshTask;
	private static Thread refreshTaskThread;

	/**
	 * All three are in milliseconds and set by init; the start time is the init time plus the
	 * configured delay.
	 */
	private static long orphanGroupDetectionIntervalMs;
	private static long orphanGroupDetectionInitStartMs;
	private static long lastOrphanGroupDetectionTimeMs;

	public static void markCacheDirty()
	{
		cacheStateLock.lock();
		try
		{
			dirtyCount++;
			isDirty = true;
			AppLogger.trace("Device cache becomes dirty");
			// Wakes the refresher out of its timed wait so the rebuild starts at once, not at the
			// next five-minute tick.
			cacheStateCondition.signalAll();
		}
		finally
		{
			cacheStateLock.unlock();
		}
	}

	public static DeviceCache getCache()
	{
		long t1 = System.nanoTime();
		cacheStateLock.lock();
		try
		{
			// A loop rather than one await, because a wake-up only means the state changed; a new
			// mark may arrive before this thread gets the lock back.
			while (isDirty)
			{
				cacheStateCondition.await();
			}
			long t2 = System.nanoTime();
			AppLogger.debug("Device cache returned in " + ((t2 - t1) / 1e6) + "ms");
			return cache;
		}
		catch (InterruptedException e)
		{
			// On interrupt the current cache is returned even though it may be stale, and the
			// interrupt is only printed.
			e.printStackTrace();
			long t2 = System.nanoTime();
			AppLogger.debug("Device cache returned (but interrupted) in " + ((t2 - t1) / 1e6) + "ms");
			return cache;
		}
		finally
		{
			cacheStateLock.unlock();
		}
	}

	public static void init()
	{
		refreshTask = new RefreshTask();
		refreshTaskThread = new Thread(refreshTask, "Device Cache Refresher");
		refreshTaskThread.setDaemon(true);
		refreshTaskThread.start();
		// Zero makes now minus the last run exceed any interval, so the first check after the
		// delay runs detection. Example: a delay of 10 and an interval of 60 give detection about
		// ten minutes after init, then at most once per 3,600,000 ms.
		lastOrphanGroupDetectionTimeMs = 0;
		orphanGroupDetectionInitStartMs = System.currentTimeMillis() + Duration.ofMinutes(
				Integer.parseInt(Configuration.getProperty(InternalProperty.ORPHAN_GROUP_DETECTION_DELAY.name()))).toMillis();
		orphanGroupDetectionIntervalMs = Duration.ofMinutes(
				Integer.parseInt(Configuration.getProperty(InternalProperty.ORPHAN_GROUP_DETECTION_INTERVAL.name())))
				.toMillis();
		// Triggers the first load; from here getCache blocks until the refresher has finished it.
		markCacheDirty();
	}

	public static void close()
	{
		refreshTask.close();
		try
		{
			// Waits at most five seconds for the refresher to exit; the thread is a daemon, so it
			// does not keep the JVM alive if it is still running.
			refreshTaskThread.join(5000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private static class RefreshTask implements Runnable
	{
		private final long REFRESH_INTERVAL_MS = Duration.ofMinutes(5).toMillis();
		private volatile boolean stopped = false;

		private final AtomicBoolean orphenGroupDetectionInProgress = new AtomicBoolean(false);

		private void invalidateCache()
		{
			try
			{
				AppLogger.debug("Invalidating device cache...");
				long t1 = System.nanoTime();
				Device[] deviceList = DcModel.getDevicesInternalSimple(-1, -1, false, true, true, true, true);
				// The reference is replaced, not the old cache changed, so callers already holding
				// the old cache keep a consistent list.
				cache = new DeviceCache(deviceList);
				long t2 = System.nanoTime();
				AppLogger.debug("Device cache refreshed in " + ((t2 - t1) / 1e6) + "ms");
			}
			catch (Exception e)
			{
				AppLogger.warn("Error in invalidating device cache, exception: " + e.getMessage());
				// On failure the cache becomes one built from null rather than keeping the
				// previous list.
				cache = new DeviceCache(null);
			}
		}

		@Override
		public void run()
		{
			while (!stopped)
			{
				try
				{
					cacheStateLock.lock();
					try
					{
						// The wait is skipped when already dirty, so a mark made during the last
						// rebuild is not slept through. With no mark the timed wait ends after
						// five minutes and a rebuild runs anyway.
						if (!isDirty)
						{
							cacheStateCondition.await(REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS);
						}
					}
					finally
					{
						cacheStateLock.unlock();
					}
					// Runs before each rebuild; it only starts a thread and returns, so detection
					// does not delay the refresh.
					clearOrphanGroups();
					while (true)
					{
						// Read before the rebuild so a mark during invalidateCache shows up below.
						// Example: 3 is read here, a mark makes it 4, so the loop rebuilds once
						// more.
						int checkedDirty = dirtyCount;
						invalidateCache();
						cacheStateLock.lock();
						try
						{
							// Marked dirty again while refreshing: refresh once more
							if (checkedDirty != dirtyCount)
							{
								// The continue still runs the finally block, so the lock is
								// released before the next rebuild.
								continue;
							}
							if (isDirty)
							{
								AppLogger.info("Device cache becomes up-to-date");
								isDirty = false;
							}
							// Wakes every getCache caller waiting on the flag.
							cacheStateCondition.signalAll();
						}
						finally
						{
							cacheStateLock.unlock();
						}
						break;
					}
				}
				catch (InterruptedException e)
				{
					AppLogger.warn("Error in device cache refresh task, InterruptedException: " + e.getMessage());
				}
				catch (Exception e)
				{
					AppLogger.warn("Error in device cache refresh task, exception: " + e.getMessage());
				}
			}
		}

		private void clearOrphanGroups()
		{
			long nowMillis = System.currentTimeMillis();
			// Runs only after the initial delay and once an interval has passed since the last
			// run, or when the clock reads earlier than the last run, so a clock set back does not
			// stall detection.
			if (nowMillis >= orphanGroupDetectionInitStartMs && (nowMillis < lastOrphanGroupDetectionTimeMs || nowMillis
					- lastOrphanGroupDetectionTimeMs >= orphanGroupDetectionIntervalMs))
			{
				// compareAndSet lets only one cleaner run at a time; a check that falls due while
				// one is running is dropped, not queued.
				if (orphenGroupDetectionInProgress.compareAndSet(false, true))
				{
					Thread t = new Thread(() ->
					{
						// Recorded at the start with the time of the check, so the interval counts
						// from when a run began, not from when it ended.
						lastOrphanGroupDetectionTimeMs = nowMillis;
						try
						{
							// The order matters: a room removed here has its members
							// disassociated, so its rows no longer appear under any room and are
							// removed by the next call in the same pass.
							removeOrphanGroup(EntityType.DATACENTER, EntityType.ROOM);
							removeOrphanGroup(EntityType.ROOM, EntityType.ROW);
							removeOrphanGroup(EntityType.ROW, EntityType.RACK);
						}
						catch (Exception e)
						{
							AppLogger.warn("Error in orphan group detection " + e.getMessage(), e);
						}
						finally
						{
							orphenGroupDetectionInProgress.set(false);
						}
					}, "Orphan Group Cleaner");
					t.start();
				}
			}
		}

		/**
		 * Finds entities of childType not listed under any entity of parentType and removes them.
		 * Example: rooms 1, 2 and 3 with data centers holding 1 and 2 leave room 3, whose members
		 * are disassociated before it is removed.
		 */
		private void removeOrphanGroup(EntityType parentType, EntityType childType) throws ConsoleStubException
		{
			int[] parentIds = DcmStub.enumerateEntities(-1, parentType);
			final HashSet<Integer> inHierarchyChildIds = new HashSet<>();
			for (int parentId : parentIds)
			{
				for (int childId : DcmStub.enumerateEntities(parentId, childType))
				{
					inHierarchyChildIds.add(childId);
				}
			}
			Set<Integer> allChildIds = Arrays.stream(DcmStub.enumerateEntities(-1, childType)).boxed()
					.collect(Collectors.toSet());
			allChildIds.removeAll(inHierarchyChildIds);
			for (int childToRemove : allChildIds)
			{
				AppLogger.info(String.format("Removing orphan %s (id: %d)...", childType, childToRemove));
				for (int memberId : DcmStub.enumerateEntities(childToRemove, null))
				{
					DcmStub.disassociateEntity(childToRemove, memberId);
				}
				DcmStub.removeEntity(childToRemove, true);
				AppLogger.info(String.format("Orphan %s (id: %d) removed", childType, childToRemove));
			}
		}

		public void close()
		{
			stopped = true;
			cacheStateLock.lock();
			try
			{
				// Clearing the flag and signalling releases getCache callers and wakes run, which
				// reaches the stopped check after finishing its current pass.
				isDirty = false;
				cacheStateCondition.signalAll();
			}
			finally
			{
				cacheStateLock.unlock();
			}
		}
	}
}
