/*
 * Collects error messages as newline-terminated lines in one buffer and, when tracing is on, also
 * logs each at CONFIG level. Codes beginning with "MDH" lose that prefix before being stored.
 * get() returns the collected text and empties the buffer, so each call returns only messages
 * added since the previous call.
 */
package com.fenmemex.dmfile;

import java.util.logging.Logger;

public class MSGErrHandlerImpl implements MSGErrHandler {
	
	public MSGErrHandlerImpl() {}

    public MSGErrHandlerImpl(boolean trace) {
        this.trace = trace;
    }

    /* (non-Javadoc)
	 * @see com.fenmemex.dmfile.MSGErrHandler#add(java.lang.String)
	 */
	@Override
	public void add(String error){
		_errorBuffer.append(error).append("\n");
		if (trace){
			log.config(error);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fenmemex.dmfile.MSGErrHandler#add(java.lang.String, java.lang.String)
	 */
	@Override
	public void add(String code, String error) {
		// For example, "MDHDMN4510035E" is stored as "DMN4510035E".
		if (code.startsWith(MDH_PREFIX))
			code = code.substring(MDH_PREFIX.length());
		
		_errorBuffer.append(code)
					.append(" ")
					.append(error)
					.append("\n");
		if (trace){
			log.config(code + " " + error);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fenmemex.dmfile.MSGErrHandler#add(java.lang.String, java.lang.String, java.lang.Exception)
	 */
	@Override
	public void add(String code, String error, Exception e){
		
		if (code.startsWith(MDH_PREFIX))
			code = code.substring(MDH_PREFIX.length());
		
		String reason = null;
		// With no exception, the two-argument add writes the line and handles the trace output.
		if (e == null) {
			add(code, error);
		} else {
			// The reason in parentheses is the exception's message, or its class name when the
			// message is null or empty.
			if (e.getMessage() != null && e.getMessage().length() != 0)
				reason = e.getMessage();
			else
				reason = e.getClass().getName();
			_errorBuffer.append(code)
			            .append(" ")
			            .append(error);
			_errorBuffer.append(" (").append(reason).append(")")
			            .append("\n");
			
			if (trace){
				log.config(code + " " + error + e);
			}

		}
	}
	
	/* (non-Javadoc)
	 * @see com.fenmemex.dmfile.MSGErrHandler#get()
	 */
	@Override
	public String get() {
		String error = _errorBuffer.toString();
		// Clearing after the copy makes each message come back from get only once.
		_errorBuffer.setLength(0);
		return error;
	}
	
	private StringBuffer _errorBuffer = new StringBuffer();
	
	private static final String MDH_PREFIX = "MDH";
	private boolean trace = false;
	private static Logger log = Logger.getLogger("com.fenmemex.dmfile");

}
