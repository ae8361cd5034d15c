package com.intel.console.server.event;

import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleThreadPoolExecutor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class EventHandlerManager {

	class HandlerContext {
		private int port;
		private Hashtable<Integer, String> keyMap = new Hashtable<>();
		private ServerSocket ssocket = null;
		private boolean closed = false;

		public HandlerContext(int port) {
			this.port = port;
		}

		public void start() {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// This shares the context lock with unRegisterHandler. If the last server
						// was removed before this thread ran, closed is set and no socket is
						// opened.
						synchronized (HandlerContext.this) {
							if (closed) {
								return;
							}
							// The second argument is the backlog of pending connections, here 10.
							ssocket = new ServerSocket(port, 10);
						}
					} catch (Exception e) {
						AppLogger.error("fail to create server socket for port" + port
								+ "wirh error:" + e.getMessage());
						return;
					}
	
					// Closing the socket makes accept throw a SocketException, which is logged;
					// the loop check then sees the socket closed and the thread ends.
					while (!ssocket.isClosed()) {
						try {
							Socket socket = ssocket.accept();
	
							// check if the client is on local host
							InetAddress remote = socket.getInetAddress();
							// This is a plain string match, so an IPv6 loopback address does not
							// match and is dropped as well.
							if (!remote.getHostAddress().equalsIgnoreCase("127.0.0.1")) {
								AppLogger.warn("Drop a event from no locahost [host:" + remote.getHostAddress()
										+ ",port:" + port
										+ "]");
								if (socket != null) {
									try {
										socket.close();
									} catch (Exception e) {
										AppLogger.trace("close client socket with exception" + e.getMessage());
									}
									socket = null;
								}
								continue;
							}
	
							// Each connection gets its own thread. A static counter numbers the
							// thread names across all ports.
							Thread t = new Thread(new EventReceivingTask(socket, threadPool, port, keyMap),
									"Event Receiving Thread - " + threadIndex.incrementAndGet());
							t.setDaemon(true);
							t.start();
						} catch (SocketException e) {
							AppLogger.warn("socket might be closed! " + e.getMessage());
						} catch (Exception e) {
							AppLogger.error("fail to accept connection from port:" + port
									+ " for error:" + e.getMessage());
						}
	
					}
				}
			});
	
			thread.start();
		}

		public void registerHandler(int serverId, String serverKey) {
			// Registering the same serverId again replaces its key.
			keyMap.put(serverId, serverKey);
		}

		public synchronized boolean unRegisterHandler(int serverId) {
			keyMap.remove(serverId);
			// The socket closes only when no keys remain. Returning true tells the manager to drop
			// this context.
			if (keyMap.size() == 0) {
				closed = true;
				if (ssocket != null && !ssocket.isClosed()) {
					try {
						ssocket.close();
					} catch (IOException e) {
						AppLogger.warn("cloese socket on port" + port + "with error: " + e.getMessage());
					}
				} else {
					AppLogger.warn("The socket for port:" + port + "already closed!");
				}
				return true;
			}

			return false;
		}

	}

	private HashMap<Integer, HandlerContext> handlerMap = new HashMap<>();

	private static final int MAX_THREADS = 8;
	/**
	 * One static pool of 8 threads is shared by every port and every manager instance.
	 */
	private static ThreadPoolExecutor threadPool = (ThreadPoolExecutor) ConsoleThreadPoolExecutor
			.newFixedShrinkableThreadPool(MAX_THREADS, 5000L);

	private static final AtomicInteger threadIndex = new AtomicInteger(0);

	public EventHandlerManager() {
	}

	public synchronized void registerEventHandler(int port, int serverId, String serverKey) {
		HandlerContext handler = null;
		// An existing port only gains a key, so each port has at most one listener.
		if (handlerMap.containsKey(port)) {
			handler = handlerMap.get(port);
			handler.registerHandler(serverId, serverKey);
		} else {
			handler = new HandlerContext(port);
			handlerMap.put(port, handler);
			handler.registerHandler(serverId, serverKey);
			handler.start();
		}
	}

	public synchronized void unRegisterEventHandler(int port, int serverId) {
		if (handlerMap.containsKey(port)) {
			HandlerContext handler = handlerMap.get(port);
			// Once a port's context is removed, a later registration creates a new context with a
			// fresh listener.
			if (handler.unRegisterHandler(serverId)) {
				handlerMap.remove(port);
			}
		}
	}

}
