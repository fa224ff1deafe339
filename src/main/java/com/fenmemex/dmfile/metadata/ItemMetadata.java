package com.fenmemex.dmfile.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * This metadata record for one item is built from a server metadata string plus checksum, size and
 * modification time taken from the local item file.
 */
public class ItemMetadata extends MetadataRecord {

	/**
	 * names of properties that hold the metadata.
	 */
	private static final String ITEMUID_KEY = "item-uid"; //$NON-NLS-1$

	private static final String FILEVERSION_KEY = "file-version"; //$NON-NLS-1$

	private static final String ITEMSTATUS_KEY = "item-status"; //$NON-NLS-1$

	private static final String CHECKSUM_KEY = "checksum"; //$NON-NLS-1$

	private static final String FETCHSIZE_KEY = "fetch-size"; //$NON-NLS-1$

	private static final String MODTIME_KEY = "mtime"; //$NON-NLS-1$

	private static final String EXTRACTED_KEY = "is-extracted"; //$NON-NLS-1$

	private static final String HEADERSUBST_KEY = "is-headersubst"; //$NON-NLS-1$

	private static final String MOVEDFROM_KEY = "moved-from"; //$NON-NLS-1$


	private static final String ITEMSPEC_KEY = "item-spec"; //$NON-NLS-1$

	public static final String SERVER_ITEMUID_KEY = "UID"; //$NON-NLS-1$

	public static final String SERVER_FILEVERSION_KEY = "FILE_VERSION"; //$NON-NLS-1$

	public static final String SERVER_ITEMSTATUS_KEY = "ITEM_STATUS"; //$NON-NLS-1$

	public static final String SERVER_EXTRACTED_KEY = "IS_EXTRACTED"; //$NON-NLS-1$

	public static final String SERVER_HEADERSUBST_KEY = "IS_HEADERSUBST"; //$NON-NLS-1$

	public static final String SERVER_ITEMSPEC_KEY = "ITEM_SPEC"; //$NON-NLS-1$
	
	private static final String UTF8 = "UTF-8"; //$NON-NLS-1$

	/**
	 * Writes the metadata as UTF-8 encoded name=value lines.
	 * 
	 * @see com.fenmemex.dmfile.metadata.MetadataRecord#write(java.io.OutputStream)
	 **/
	public void write(OutputStream fileStream) throws IOException {
		// Lines are written in this fixed order, version first. A key absent from m_props is
		// written with the text "null" as its value.
		try {
			String strbuf;
			byte [] buf;
			strbuf = VERSION_KEY + "=" + m_props.get(VERSION_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = ITEMUID_KEY + "=" + m_props.get(ITEMUID_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = ITEMSPEC_KEY + "=" + m_props.get(ITEMSPEC_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = FILEVERSION_KEY + "=" + m_props.get(FILEVERSION_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = CHECKSUM_KEY + "=" + m_props.get(CHECKSUM_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = FETCHSIZE_KEY + "=" + m_props.get(FETCHSIZE_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = MODTIME_KEY + "=" + m_props.get(MODTIME_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = EXTRACTED_KEY + "=" + m_props.get(EXTRACTED_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = HEADERSUBST_KEY + "=" + m_props.get(HEADERSUBST_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = MOVEDFROM_KEY + "=" + m_props.get(MOVEDFROM_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			strbuf = ITEMSTATUS_KEY + "=" + m_props.get(ITEMSTATUS_KEY) + "\n";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			buf = strbuf.getBytes(UTF8);
			fileStream.write(buf);
			
		} catch (IOException ioe) {
			// An IOException stops writing at the failing line and reaches the caller, as the
			// output may be partial.
			throw ioe;
		}
	}

	/**
	 * Default constructor.
	 * 
	 */
	public ItemMetadata() {
	}

	/**
	 * Constructor using a server metadata string and information from the
	 * item file. The metadata string holds length-prefixed name=value pairs,
	 * each written as the decimal length, one separator character and then
	 * that many characters of name=value text.
	 * 
	 * @param metadata
	 *            name/value pairs in the format described above.
	 * @param file
	 *            the item file used for checksum, size and modification time.
	 * @throws IOException when the item file cannot be read.
	 */
	public ItemMetadata(String metadata, File file) throws IOException {
		buildMetadataMap(metadata, file);
	}

	/**
	 * Each record is a decimal length, one separator char, then that many chars of name=value.
	 * Spaces between records are skipped. For example, "8 UID=1234 11 ITEM_SPEC=a" gives UID=1234
	 * and ITEM_SPEC=a. The key ends at the first '=', so a value may itself contain '='. A null or
	 * empty string gives an empty map.
	 */
	private Map parseMetaString(String metadataString) {
		Map map = new Hashtable();
		if (metadataString != null && metadataString.length() > 0) {
			int start = 0;
			int pos = 0;
			do {
				char ch = metadataString.charAt(pos);
				if (ch == ' ') {
					start++;
					pos++;
				} else {
					while (ch >= '0' && ch <= '9') {
						pos++;
						ch = metadataString.charAt(pos);
					}
					int keyValLen = Integer.parseInt(metadataString.substring(
							start, pos));
					String subStr = metadataString.substring(pos + 1, pos + 1
							+ keyValLen);
					int equalPos = subStr.indexOf("="); //$NON-NLS-1$
					String key = subStr.substring(0, equalPos);
					String val = subStr.substring(equalPos + 1, keyValLen);
					map.put(key, val);
					// The next record starts just past this one's last char; the separator sits at
					// pos and is skipped by the + 1.
					start = pos + keyValLen + 1;
					pos = start;
				}
			} while (pos < metadataString.length());
		}
		return map;
	}

	private void buildMetadataMap(String metadataString, File file) throws IOException {
		Map tempMap = parseMetaString(metadataString);
		m_props = new HashMap();
		m_props.put(VERSION_KEY, "8.5"); //$NON-NLS-1$
		// A HashMap takes null values, so a metadata string without UID, FILE_VERSION,
		// ITEM_STATUS or ITEM_SPEC stores nulls, written as "null" like any absent key.
		m_props.put(ITEMUID_KEY, tempMap.get(SERVER_ITEMUID_KEY));
		m_props.put(FILEVERSION_KEY, tempMap.get(SERVER_FILEVERSION_KEY));
		m_props.put(ITEMSTATUS_KEY, tempMap.get(SERVER_ITEMSTATUS_KEY));
		m_props.put(ITEMSPEC_KEY, tempMap.get(SERVER_ITEMSPEC_KEY));
		// Boolean.valueOf is true only for "true" in any case. A missing or other value stores
		// "0".
		m_props.put(EXTRACTED_KEY, Boolean.valueOf((String) tempMap
				.get(SERVER_EXTRACTED_KEY)).booleanValue() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
		m_props.put(HEADERSUBST_KEY, Boolean.valueOf((String) tempMap
				.get(SERVER_HEADERSUBST_KEY)).booleanValue() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
		// moved-from is always empty for records built from server metadata.
		m_props.put(MOVEDFROM_KEY, ""); //$NON-NLS-1$
		buildFileMetadata(m_props, file);
	}

	private void buildFileMetadata(Map props, File file) throws IOException {
		try {
			// need to find the item size, modtime and checksum.
			MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			InputStream filestream = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			// The size is an int, so the count wraps once a file exceeds Integer.MAX_VALUE bytes.
			int fileSize = 0;
			try {
				int numBytesRead = filestream.read(buffer);
				while (numBytesRead > 0) {
					fileSize += numBytesRead;
					md5.update(buffer, 0, numBytesRead);
					numBytesRead = filestream.read(buffer);
				}
			} finally {
				filestream.close();
			}
			String chkSum = dumpBytestoHexString(md5.digest());
			props.put(CHECKSUM_KEY, chkSum);
			props.put(FETCHSIZE_KEY, Integer.toString(fileSize));
			// Milliseconds become whole seconds, e.g. 1234567 becomes 1234. A missing file's
			// lastModified of 0 gives "0".
			String modTime = Long.toString((file.lastModified() / 1000));
			props.put(MODTIME_KEY, modTime);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		} catch (IOException ioe) {
			// A missing or unreadable item file fails the build of the record.
			throw ioe;
		}
	}

	private static String dumpBytestoHexString(byte[] data) {
		StringBuffer ret = new StringBuffer(data.length);

		for (int i = 0; i < data.length; i++) {
			// Adding 0x100 forces three hex digits before the first is dropped, e.g. byte 0x0A
			// gives "10a", then "0a". A 16-byte MD5 digest becomes 32 lowercase hex chars.
			String hex = Integer.toHexString(0x0100 + (data[i] & 0x00FF))
					.substring(1);
			ret.append((hex.length() < 2 ? "0" : "") + hex); //$NON-NLS-1$//$NON-NLS-2$
		}
		return ret.toString();
	}

}
