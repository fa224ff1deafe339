package com.fenmemex.dmfile;

import java.io.File;

/**
 * A path held apart from the separator of its platform: its names are kept joined by '/'.
 * Platform 6 paths use '\\' and compare ignoring case; every other platform uses '/'.
 */
public class FilePath
{
	private String path_;
	private int platform_;

	/**
	 * @param path a path of this platform
	 */
	public FilePath(String path)
	{
		this(path, FilePlatforms.getPlatform());
	}

	/**
	 * @param path a path with the separator of the given platform
	 * @param platform the platform id
	 */
	public FilePath(String path, int platform)
	{
		platform_ = platform;
		path_ = path.replace(getDirSep(platform), '/');
	}

	/**
	 * @return the separator of this system
	 */
	public static char getThisDirSep()
	{
		return File.separatorChar;
	}

	/**
	 * @param platform a platform id
	 * @return '\\' for platform 6, '/' for the others
	 */
	public static char getDirSep(int platform)
	{
		return (6 == platform) ? '\\' : '/';
	}

	/**
	 * Appends a path to this one, with one separator between them.
	 * @param tail the path to append
	 * @param flags reserved; no flag changes the result
	 */
	public void append(FilePath tail, int flags)
	{
		if (path_.length() > 0 && !path_.endsWith("/"))
		{
			path_ += '/';
		}
		path_ += tail.path_;
	}

	/**
	 * @return the path with the separator of this system
	 */
	public String toOS()
	{
		return path_.replace('/', getThisDirSep());
	}

	/**
	 * @return the path with '/' separators
	 */
	@Override
	public String toString()
	{
		return path_;
	}

	/**
	 * @param suffix a path end with the separator of this path's platform
	 * @return true when the path ends with it
	 */
	public boolean pathEndsWith(String suffix)
	{
		String end = suffix.replace(getDirSep(platform_), '/');
		return path_.regionMatches(6 == platform_, path_.length() - end.length(), end, 0, end.length());
	}

	/**
	 * @param root the folder
	 * @param path a path under it
	 * @return path relative to root with '/' separators, "" for root itself, or null when path
	 *         is not under root
	 */
	public static String subPath(FilePath root, FilePath path)
	{
		String r = root.path_;
		while (r.length() > 1 && r.endsWith("/"))
		{
			r = r.substring(0, r.length() - 1);
		}
		String p = path.path_;
		if (!p.regionMatches(6 == path.platform_, 0, r, 0, r.length()))
		{
			return null;
		}
		if (p.length() == r.length())
		{
			return "";
		}
		if (r.endsWith("/"))
		{
			return p.substring(r.length());
		}
		if (p.charAt(r.length()) != '/')
		{
			return null;
		}
		return p.substring(r.length() + 1);
	}
}
