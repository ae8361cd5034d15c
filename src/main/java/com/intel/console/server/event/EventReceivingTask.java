/*
 * Reads zero-byte-separated event messages from one socket into a fixed buffer and submits each
 * complete message to the pool as an EventParser. The socket closes when the stream ends, the
 * buffer fills or reading fails.
 */
package com.intel.console.server.event;

import com.intel.console.server.infrastructure.AppLogger;

import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.concurrent.ThreadPoolExecutor;

public class EventReceivingTask implements Runnable{
	private final Socket socket;
	private final ThreadPoolExecutor threadPool;
	private final int port;
    private final Hashtable<Integer, String> keyMap;
    public static Charset CHARSET_FOR_EVENT = null;

    static{
		try {
			CHARSET_FOR_EVENT = Charset.forName("UTF-8");
		} catch (Exception e) {
			CHARSET_FOR_EVENT = Charset.defaultCharset();
		}    	
    }

    public EventReceivingTask(Socket socket, ThreadPoolExecutor threadPool, int port, Hashtable<Integer, String> keyMap)
	{
		this.socket = socket;
		this.threadPool = threadPool;
		this.port = port;
		this.keyMap = keyMap;
	}
	
	@Override
	public void run() {
		try (Socket _socket = socket;) {
			// A message longer than this buffer can never be completed; the loop then stops and
			// the socket closes.
			int bufferSize = 131072;
			byte[] buff = new byte[bufferSize];

			int buffOffset = 0;
			// Index where the zero-byte scan resumes, so bytes already checked are not scanned
			// again.
			int searchStart = 0;
			while(true){
				int remainingBuffLen = bufferSize - buffOffset;
				if(remainingBuffLen <= 0){
					AppLogger.warn("no remaining buffer!");
					break;
				}
				
				int readCount = socket.getInputStream().read(buff, buffOffset, remainingBuffLen);
				if(readCount == 0){
					continue;
				}
				if(readCount == -1){
					AppLogger.debug("socket might be closed!");
					break;
				}
				
				int validDataLen = buffOffset + readCount;
				// messages are separated by a zero byte
				while(true){
					
					int delimeterPos = -1;
					for(int i = searchStart; i < validDataLen; i++){
						if(buff[i] == 0){
							delimeterPos = i;
							break;
						}
					}
					
					if(delimeterPos == -1){
						buffOffset = validDataLen;
						searchStart = validDataLen;
						break;
					}
					else{
						String oneMsg = new String(buff, 0, delimeterPos, CHARSET_FOR_EVENT);
						threadPool.submit(new EventParser(port, oneMsg, keyMap));
						
						// Leftover bytes move to the front. Example: for the 4 bytes A, zero, B,
						// C, the delimiter is at 1 and "A" is submitted. The 2 remaining bytes are
						// copied to the front and scanning restarts at 0.
						validDataLen = validDataLen - delimeterPos - 1;
						System.arraycopy(buff, delimeterPos + 1, buff, 0, validDataLen);

						buffOffset = validDataLen;
						searchStart = 0;
						continue;
					}
				}
			}
		} 
		catch (Exception e) {
			AppLogger.warn("exception in processing event: " + e.getMessage());
		}
	}
}
