package com.fenmemex.dmfile.metadb;

/**
 * Hears writes and removals of stored metadata.
 */
public interface IMetadataChangeListener
{
	/**
	 * @param changes the changes that took place
	 */
	void metadataChanged(IMetadataChange[] changes);
}
