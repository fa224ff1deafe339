package com.fenmemex.dmfile.metadb;

/**
 * Selects the entry names that a metadata iteration returns.
 */
public interface IBasenameFilter
{
	/**
	 * @param basename name of an entry
	 * @return true to return the entry
	 */
	boolean matches(String basename);
}
