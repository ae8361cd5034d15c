/*
 * Tracks one import task: its owner, the file it reads, its create, begin and end dates, elapsed
 * time, request, success and fail counts, progress, and cancelled, running and retry flags. The
 * fields are plain and unsynchronized, and no setter takes a lock. The four lock methods expose a
 * read-write lock so callers can bracket a group of reads or updates themselves. Each lock call
 * must be matched by its unlock call on the same thread, usually in a finally block, or the lock
 * stays held.
 */
package com.intel.console.server.bean.dcModel;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ImportTaskInfo {
	private int taskId;
	private int ownerId;
	private String fileName;
	private String originalName;
	private String note;
	private Date create_date;
	private Date begin_date;
	private Date end_date;
	/**
	 * Set by callers only; nothing here derives it from begin_date and end_date, so the two can
	 * disagree.
	 */
	private long elapsed;
	private int requestCount;
	private int successCount;
	private int failCount;
	private int originSuccessCount;
	/**
	 * A plain int with no range check; this class does not compute it from requestCount,
	 * successCount or failCount.
	 */
	private int progress;
	private boolean cancelled;
	private boolean running;
	private boolean retry;
	private boolean cpuTelemetryCap;
	/**
	 * Each instance starts with its own non-fair lock; setTaskLock can replace it so that several
	 * tasks share one lock.
	 */
	private ReentrantReadWriteLock taskLock = new ReentrantReadWriteLock();

	public int getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	public int getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getOriginalName() {
		return originalName;
	}
	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public Date getCreate_date() {
		return create_date;
	}
	public void setCreate_date(Date create_date) {
		this.create_date = create_date;
	}
	public Date getBegin_date() {
		return begin_date;
	}
	public void setBegin_date(Date begin_date) {
		this.begin_date = begin_date;
	}
	public Date getEnd_date() {
		return end_date;
	}
	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}
	public long getElapsed() {
		return elapsed;
	}
	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}
	public int getRequestCount() {
		return requestCount;
	}
	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}
	public int getSuccessCount() {
		return successCount;
	}
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
	public int getFailCount() {
		return failCount;
	}
	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}
	public int getOriginSuccessCount() {
		return originSuccessCount;
	}
	public void setOriginSuccessCount(int originSuccessCount) {
		this.originSuccessCount = originSuccessCount;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	/**
	 * Returns the same field as isCancelled, so both bean-style names resolve to cancelled.
	 */
	public boolean getCancelled() {
		return cancelled;
	}
	public boolean isCancelled() {
		return cancelled;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public boolean isRunning() {
		return running;
	}
	public void setRunning(boolean running) {
		this.running = running;
	}
	public boolean isRetry() {
		return retry;
	}
	public void setRetry(boolean retry) {
		this.retry = retry;
	}
	public boolean isCpuTelemetryCap() {
		return cpuTelemetryCap;
	}
	public void setCpuTelemetryCap(boolean cpuTelemetryCap) {
		this.cpuTelemetryCap = cpuTelemetryCap;
	}
	/**
	 * Call this before any lock method is used; an unlock after a swap acts on the new lock, not
	 * on the one that was locked.
	 */
	public void setTaskLock(ReentrantReadWriteLock taskLock) {
		this.taskLock = taskLock;
	}
	public void lockReadLock() {
		taskLock.readLock().lock();
	}
	/**
	 * ReentrantReadWriteLock throws IllegalMonitorStateException if the calling thread holds no
	 * read lock here.
	 */
	public void unlockReadLock() {
		taskLock.readLock().unlock();
	}
	/**
	 * Waits until no thread holds the read or write lock; a thread that already holds the read
	 * lock and calls this blocks forever, since the read lock cannot be upgraded.
	 */
	public void lockWriteLock() {
		taskLock.writeLock().lock();
	}
	public void unlockWriteLock() {
		taskLock.writeLock().unlock();
	}
}
