package com.fenmemex.dmfile.metadata;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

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
	 * Returns the bytes that the record writes.
	 * @param record the metadata record.
	 * @return the serialized record.
	 * @throws IOException when the record fails to write.
	 */
    public byte [] serialize(MetadataRecord record) throws IOException {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	record.write(bos);
    	return bos.toByteArray();
    }
    
    /**
     * Returns a new instance of ItemMetadata.
     * @return a new instance of ItemMetadata.
     */
	public ItemMetadata newItemMetadata() { 
		return new ItemMetadata();
	}
		
	
	/**
	 * Returns an {@link ItemMetadata} holding the name=value lines of the
	 * file, if the file exists.
	 * @param path to read from. This has to be a  fully resolved pathname
	 * @return a new {@link ItemMetadata}, or <code>null</code> if the file
	 * does not exist.
	 * @throws IOException
	 */
	public MetadataRecord read(String path) throws IOException { 	
		MetadataRecord returnData = null;
		File file = new File(path);
		if (file.exists()) {
			returnData = newItemMetadata();
			returnData.m_props = new Hashtable();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "UTF-8")); //$NON-NLS-1$
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					int equalPos = line.indexOf('=');
					if (equalPos > 0) {
						returnData.m_props.put(line.substring(0, equalPos), line.substring(equalPos + 1));
					}
				}
			} finally {
				reader.close();
			}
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
		// IOExceptions come from opening, writing or closing the stream.
		FileOutputStream fileStream = new FileOutputStream(path);
		try {
			metadata.write(fileStream);
		} finally {
			fileStream.close();
		}
	}

}
