/*
 * Declares callbacks for reporting a download's total size, processed amounts and end, plus the
 * start and end of each file.
 */
package com.fenmemex.dmfile.progress;

public interface DownloadProgressListener {
	/**
	 * Interface fields are implicitly static and final, so these act as shared integer constants.
	 */
	public int ACTION_RESOLVED = 0;
	public int ACTION_IGNORED = 1;
	public int ACTION_UNRESOLVED = 2;
	public int ACTION_ERRROR = 3;
	
    void start(long lFileSize);
    void end();
    void processed(long lSizeProcessed);
    
    void startFile(String strFilePath);
    void endFile(String strFilePath, int nAction);
}
