/*
 * Lists one directory's entries and passes each to a callback until the callback asks to stop; a
 * missing path or non-directory is reported through the error handler and fails the scan.
 */
package com.fenmemex.dmfile;

import java.io.File;

class SimpleDirectoryScanner
{
	private String pathName;
	private MSGErrHandler errH;


	interface FileCallback
	{
		public final static int ERROR		= -1;
		public final static int NEXT_ENTRY	= 0;
		public final static int DONE        = 1;

		public int invoke(final String prefix, final File file);
	}


	public SimpleDirectoryScanner(String pathname, MSGErrHandler errH)
	{
		// A null or empty path means the current directory, and a trailing separator is added, so
		// "src" becomes "src/" where the separator is "/".
		if (pathname == null || pathname.length() == 0)
			pathname = ".";

		if (!pathname.endsWith(File.separator))
			pathname += File.separator;
				
		this.pathName = pathname;
		this.errH 	= errH;
	}

	String getDirectory()
	{      
		return pathName;
	}


	public boolean scan(FileCallback callback)
	{
		boolean scanOutcome = false;
		
		if (callback == null)
			throw new IllegalArgumentException("Callback is null!");

		
		File f = new File(getDirectory());
		boolean exists 	= f.exists();
		boolean isDir   = f.isDirectory();
		
		// does exist
		if(!exists)
		{
			 errH.add("MDHDMN4510096E", "Error: Directory " + getDirectory() + " does not exist.");
			 return scanOutcome;
		}

		// is directory
		if(!isDir)
		{
			errH.add("MDHDMN4510105E", "Error: " + getDirectory() + " is not a directory.");
			return scanOutcome;
		}

	
		
		int status = FileCallback.NEXT_ENTRY;
		
		File[] filearray = f.listFiles();
		if(filearray != null)
		{
			// Any return other than NEXT_ENTRY ends the loop. A null array leaves status at
			// NEXT_ENTRY, so the scan succeeds.
			for (int i = 0; i < filearray.length && status == FileCallback.NEXT_ENTRY ; i++)
			{
				status = callback.invoke(getDirectory(), filearray[i]);
			}
		}

		// Only an error result from the callback fails the scan
		if ( status != FileCallback.ERROR )
		{
			scanOutcome = true;
		}
		
		return scanOutcome;
	}
}
