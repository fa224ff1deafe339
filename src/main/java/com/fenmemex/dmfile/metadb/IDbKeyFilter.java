package com.fenmemex.dmfile.metadb;

/**
 * Selects the keys that an iteration over a hash table returns.
 */
interface IDbKeyFilter
{
	boolean matches(byte[] key, int keyLen);
}
