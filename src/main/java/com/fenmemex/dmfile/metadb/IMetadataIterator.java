package com.fenmemex.dmfile.metadb;

/**
 * Iteration over the metadata entries stored for one folder.
 */
public interface IMetadataIterator
{
	/**
	 * Moves to the next entry.
	 * @return 1 when an entry was found, 0 at the end, -1 on error
	 */
	int findNext();

	/**
	 * @return the name of the current entry
	 */
	String basename();

	/**
	 * @return the metadata of the current entry
	 */
	byte[] metadata();

	/**
	 * @return MD_SUCCESS while on an entry, else an MD_* error
	 */
	int mdResult();

	/**
	 * Starts the iteration again from the first entry.
	 */
	void reset();

	/**
	 * Releases what the iteration holds.
	 */
	void close();
}
