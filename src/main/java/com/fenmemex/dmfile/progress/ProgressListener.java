package com.fenmemex.dmfile.progress;

/**
 * Fields here are implicitly public static final, so implementers can use the codes unqualified.
 */
public interface ProgressListener {

	//Action codes sent to endFile()
	int ACTION_RESOLVED = 0;
	int ACTION_IGNORED = 1;
	int ACTION_UNRESOLVED = 2;
	/**
	 * endFile takes a plain int, and nothing here limits it to the codes 0 through 3.
	 */
	int ACTION_ERRROR = 3;
	
	//Operation codes
	int OP_NONE = 0;
	/**
	 * Operation codes reuse the values of the action codes, both starting at 0, so an int alone
	 * does not show which set it came from.
	 */
	int OP_DISK_READ = 1;
	int OP_DISK_WRITE = 2;
	int OP_FETCH_ITEM = 3;
	int OP_CREATE_ITEM = 4;
	int OP_UPDATE_ITEM = 5;
	int OP_RETURN_ITEM = 6;
	int OP_RENAME_ITEM = 7;
	int OP_CANCEL_CHECKOUT = 8;
	int OP_CREATE_DIRECTORY = 9;  
	int OP_RENAME_DIRECTORY = 10;  
	
	
	
	/**
	 * Called when an operation is started.
	 * 
	 * @param totalBytes total size of the transfer in bytes.
	 */
	public void start(long totalBytes);
	
	/**
	 * End the operation.
	 * 
	 */	
	public void end();
	
	/**
	 * Called when the operation has sent or received bytes from the other "side".
	 * 
	 * @param bytes the number of bytes sent or received.
	 */	
	public void processed(long bytes);
	
	
	
	/**
	 * Called when a new file or item is to be processed.
	 * 
	 * @param fileName The name of the file or item.
	 */
	public void startFile(String fileName);
	

	/**
	 * Called when a file or item has completed processing.
	 * 
	 * @param fileName The name of the file or item processed.	 
	 * @param action The action code - indicating which action was taken, this can be one of ACTION_RESOLVED, ACTION_IGNORED, ACTION_UNRESOLVED, or ACTION_ERRROR
	 */	
	public void endFile(String fileName, int action);

}
