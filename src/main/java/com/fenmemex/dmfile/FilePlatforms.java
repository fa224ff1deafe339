package com.fenmemex.dmfile;

import java.io.File;

/**
 * The platform ids: 1 for Unix-like systems, whose names are case-sensitive, and 6 for Windows,
 * whose names are not.
 */
public final class FilePlatforms
{
	private FilePlatforms()
	{
	}

	/**
	 * @return the id of the platform this runs on
	 */
	public static int getPlatform()
	{
		return (File.separatorChar == '\\') ? 6 : 1;
	}
}
