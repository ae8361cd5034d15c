package com.intel.console.server.exception;

public class ConsoleStubException extends ConsoleException {
	private static final long serialVersionUID = -8219723270685723658L;
	/**
	 * Extra code reported by the SDK, kept apart from the console error code passed to the
	 * superclass; it is 0 when the message-only constructor is used.
	 */
	private long sdkErrorCode;
	/**
	 * Constructor of the exception
	 * @param message Exception message
	 */
	@Deprecated
	public ConsoleStubException(String message)
	{
		super(message);
		sdkErrorCode = 0;
	}
	
	/**
	 * Constructor of the exception
	 * @param message Exception message
	 */
	public ConsoleStubException(String message, int errorCode, long sdkErrorCode, Throwable t)
	{
		super(message, t, errorCode);
		this.sdkErrorCode = sdkErrorCode;
	}
	
	/**
	 * Constructor of the exception
	 * @param message Exception message
	 */
	public ConsoleStubException(String message, int errorCode, long sdkErrorCode)
	{
		// Same as the four-argument constructor with no cause attached.
		this(message,errorCode,sdkErrorCode, null);
	}
	
	/**
	 * Get a complete message for external interface (used for the UI)
	 */
	@Override
	public String getExternalMessage()
	{
		return null;
	}
	public long getSDKErrorCode(){
			return sdkErrorCode;
		}
}
