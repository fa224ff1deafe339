package com.fenmemex.dmfile.metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MetadataSession {
	
	/**
	 * Default constructor.
	 */
	public MetadataSession() {
		
	}
	
	/**
	 * Delete the given file.
	 * @param path fully resolved pathname.
	 */
	public void delete(String path) {
		File file = new File(path);
		// The delete result is ignored, so a missing file or a failed delete goes unnoticed.
		file.delete();
	}

	/**
	 * Not implemented; always returns null.
	 * @param record the metadata record.
	 * @return <code>null</code>.
	 */
    public byte [] serialize(MetadataRecord record) {
    	return null;
    }
    
    /**
     * Returns a new instance of ItemMetadata.
     * @return a new instance of ItemMetadata.
     */
	public ItemMetadata newItemMetadata() { 
		return new ItemMetadata();
	}
		
	
	/**
	 * Returns a new, empty {@link ItemMetadata} if the file exists; the
	 * file's contents are not read.
	 * @param path to read from. This has to be a  fully resolved pathname
	 * @return a new {@link ItemMetadata}, or <code>null</code> if the file
	 * does not exist.
	 * @throws IOException
	 */
	public MetadataRecord read(String path) throws IOException { 	
		MetadataRecord returnData = null;
		File file = new File(path);
		if (file.exists()) {
			// Only existence is checked. The returned record's m_props stays null because the
			// default constructor does not set it.
			returnData = newItemMetadata();
		}
		return returnData;
	}

	/**
	 * Writes metadata into a file.
	 * @param metadata
	 * @param path to write to.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void write(MetadataRecord metadata, String path) throws FileNotFoundException, IOException {
  		File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
		// For an ItemMetadata, write swallows its own IOExceptions, so those declared here come
		// only from opening or closing the stream.
		FileOutputStream fileStream = new FileOutputStream(path);
		metadata.write(fileStream);
		fileStream.close();
	}

}
