package com.fenmemex.dmfile.metadb;

/**
 * Hash function for database keys.
 */
public interface IDbKeyHash
{
	/**
	 * @param key the key bytes
	 * @param len number of key bytes to hash
	 * @return the hash, an unsigned 32-bit value
	 */
	long hash(byte[] key, int len);
}
