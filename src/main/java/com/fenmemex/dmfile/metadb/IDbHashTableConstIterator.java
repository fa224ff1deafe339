package com.fenmemex.dmfile.metadb;

/**
 * Read-only iteration over the entries of a hash table.
 */
interface IDbHashTableConstIterator
{
	/** Moves to the next entry; false when there is none. */
	boolean findNext() throws DbException;

	byte[] key();

	int keyLen();

	byte[] value();

	int valLen();

	/** Starts the iteration again from the first entry. */
	void reset();
}
