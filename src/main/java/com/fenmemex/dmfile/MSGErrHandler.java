package com.fenmemex.dmfile;

public interface MSGErrHandler {

	/* No message code, just add msg text */
	public void add(String msg);

	/*  Add error with code, msgId has "MDH" prepended */
	public void add(String code, String msg);

	/*  Add error with code and exception, msgId has "MDH" prepended */
	public void add(String code, String message, Exception e);

	/**
	 * MSGErrHandlerImpl also clears its buffer when the messages are read.
	 */
	public String get(); 

}
