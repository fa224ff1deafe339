package com.fenmemex.dmfile.metadb;

/**
 * One change to stored metadata, as told to an IMetadataChangeListener.
 */
public interface IMetadataChange
{
	/**
	 * The kinds of change.
	 */
	enum MetadataChangeType
	{
		/** metadata was written */
		MC_WRITTEN,
		/** metadata was removed */
		MC_REMOVED
	}

	/**
	 * @return the type of the metadata that changed
	 */
	IMetadataStorage.MetadataTypes getType();

	/**
	 * @return the path whose metadata changed
	 */
	String getFilename();

	/**
	 * @return the time of the change in milliseconds
	 */
	long getTimestamp();

	/**
	 * @return what happened
	 */
	MetadataChangeType getChange();
}
