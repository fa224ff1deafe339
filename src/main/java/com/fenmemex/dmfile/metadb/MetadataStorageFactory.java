/*
 * Turns a metadata format type into a new storage object, creating a fresh one on each call.
 */
package com.fenmemex.dmfile.metadb;

/**
 * This factory builds instances of various metadata storages.
 * 
 *
 */

public class MetadataStorageFactory {
    
    public static IMetadataStorage newStorage(IMetadataStorage.MetadataFormatType mt) {
    	IMetadataStorage ms = null;
    	switch (mt) {
    	case MFT_LEGACY:
    		ms = new MetadataStorageLegacy();
    		break;
    	case MFT_DMDB:
    		ms = new MetadataStorageDMDB();
    		break;
    	// Any other format type leaves ms null, so the caller receives null and must check for it.
    	default:
    		break;
    	}
    	return ms;
    }

}
