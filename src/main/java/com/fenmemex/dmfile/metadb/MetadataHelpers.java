package com.fenmemex.dmfile.metadb;

import java.io.File;

/**
 * File helpers of the metadata storages.
 */
class MetadataHelpers
{
	private MetadataHelpers()
	{
	}

	/**
	 * Deletes a file or a folder with everything in it.
	 * @param file the file or folder
	 * @return true when it is gone
	 */
	static boolean removeRecursive(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				removeRecursive(children[i]);
			}
		}
		return file.delete() || !file.exists();
	}
}
