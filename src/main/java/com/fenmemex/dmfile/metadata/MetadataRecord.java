package com.fenmemex.dmfile.metadata;

import com.fenmemex.dmfile.FilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * This is the base metadata record. Its write(OutputStream) emits nothing, so subclasses such as
 * ItemMetadata supply the format.
 */
public class MetadataRecord {

	/**
	 * Key of the metadata format version.
	 */
	protected static final String VERSION_KEY = "version"; //$NON-NLS-1$

	/**
	 * metadata values. Stored in a map by the key value above. Encoded when
	 * written to a file.
	 */
	protected Map m_props;

	/**
	 * File Name Constants.
	 */
	private static final String DOT_METADATA = ".metadata"; //$NON-NLS-1$

	private static final String ITEM_METADATA_SUFFIX = ".metadata-item"; //$NON-NLS-1$

	private static final String DIR_METADATA_SUFFIX = ".metadata-dir"; //$NON-NLS-1$

	/**
	 * Fully resolved file name to metadata file.
	 * 
	 * @param path
	 *            fully resolved path.
	 * @throws IOException when the file cannot be created or written.
	 */
	public void write(String path) throws IOException {
		OutputStream fileStream;
		try {
			File file = new File(path);
			// Missing parent folders are created first so FileOutputStream can create the file. If
			// mkdirs fails, the stream constructor's IOException is caught below.
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			fileStream = new FileOutputStream(file);
			try {
				write(fileStream);
			} finally {
				fileStream.close();
			}
		} catch (IOException ioe) {
			// The caller learns that the file was not written.
			throw ioe;
		}
	}

	/**
	 * Serialize using an output stream.
	 * 
	 * @param fileStream
	 * @throws IOException when the stream fails.
	 */
	public void write(OutputStream fileStream) throws IOException {

	}
		

	/**
	 * This function takes a local file pathname for an associated file. It
	 * computes the file name of the metadata file, which lies in the
	 * '.metadata' folder next to the associated file and is named after that
	 * file with the suffix '.metadata-item'.
	 * 
	 * @param localFilePath
	 *            the absolute local pathname of the item.
	 * @return absolute local pathname of the metadata file.
	 */
	public static String makeItemMetadataFilename(String localFilePath) {
		int seperatorIndex = localFilePath.lastIndexOf(File.separatorChar);
		String retpath;
		if (seperatorIndex != -1) {
			// fileName keeps its leading separator. For example, on Unix "/w/a.txt" becomes
			// "/w/.metadata/a.txt.metadata-item". Without a separator the result is the relative
			// ".metadata/a.txt.metadata-item".
			String fileName = localFilePath.substring(seperatorIndex);
			retpath = localFilePath.substring(0, seperatorIndex)
					+ File.separatorChar + DOT_METADATA + fileName
					+ ITEM_METADATA_SUFFIX;
		} else {
			retpath = DOT_METADATA + File.separatorChar + localFilePath
					+ ITEM_METADATA_SUFFIX;
		}
		return retpath;
	}

	/**
	 * This function takes the the path name of an item's local folder, and a
	 * simple (relative to the local folder, i.e., not fully resolved) filename
	 * for an item in that folder. It computes the file name of the metadata
	 * file in the '.metadata' folder of that local folder, named after the
	 * item with the suffix '.metadata-item'.
	 * 
	 * @param parentDirname
	 *            the fully resolved local pathname of the directory which
	 *            contains the item.
	 * @param baseFilename
	 *            simple filename of the item.
	 * @return fully resolved local pathname of the metadata file.
	 */

	public static String makeItemMetadataFilename(String parentDirname,
			String baseFilename) {
		// Parent, ".metadata" and name plus suffix are joined through FilePath and converted to
		// the OS form.
		FilePath fp = new FilePath(baseFilename + ITEM_METADATA_SUFFIX, 10);
		FilePath pp = new FilePath(parentDirname, 10);
		FilePath mp = new FilePath(DOT_METADATA, 10);
		pp.append(mp, 4);
		pp.append(fp, 4);
		String metadata_pathname = pp.toOS();

		return metadata_pathname;
	}

	/**
	 * This function takes the pathname of an item's local parent folder, and
	 * the folder name of a sub-folder. It computes the file name of the
	 * metadata file in the metadata directory which accompanies that
	 * sub-folder. The returned name has the same file name as the folder it
	 * accompanies, with the suffix '.metadata-dir'.
	 * 
	 * @param parentDirname
	 *            the local pathname of the sub-folder's parent directory.
	 * @param baseDirname
	 *            the simple (relative to the parent) pathname of the sub-folder
	 *            whose metadata filename is being created.
	 * @return an absolute local pathname for the metadata file.
	 */
	public static String makeDirMetadataFilename(String parentDirname,
			String baseDirname) {
		FilePath fp = new FilePath(baseDirname + DIR_METADATA_SUFFIX, 10);
		FilePath pp = new FilePath(parentDirname, 10);
		FilePath mp = new FilePath(DOT_METADATA, 10);
		pp.append(mp, 4);
		pp.append(fp, 4);
		String metadata_pathname = pp.toOS();

		return metadata_pathname;
	}

	/**
	 * This function takes a local file's metadata filename. It computes the
	 * filename of the associated file, based on the name of the metadata file.
	 * 
	 * @param metaDataFileName
	 *            the pathname of the metadata file.
	 * @return the pathname of the associated file, or <code>null</code> if
	 *         the name is not a metadata file name.
	 */
	public static String makeLocalFilenameFromMetadataFilename(
			String metaDataFileName) {
		boolean isItemMeta = false;
		boolean isDirMeta = false;

		isItemMeta = metaDataFileName.endsWith(ITEM_METADATA_SUFFIX);
		// The two suffixes cannot both match, so checking the directory suffix only after the item
		// suffix fails changes no result.
		if (!isItemMeta)
			isDirMeta = metaDataFileName.endsWith(DIR_METADATA_SUFFIX);
		if (!(isItemMeta || isDirMeta))
			return null;

		// Find order of pathname entries in metaDataFileName
		int metadataDirIndex = metaDataFileName.indexOf(DOT_METADATA);
		int lastSepIndex = metaDataFileName.lastIndexOf(File.separatorChar);

		// Take care of first part
		String rawFileName = metaDataFileName.substring(0, metadataDirIndex);

		// Add in second part
		rawFileName += metaDataFileName.substring(lastSepIndex + 1);

		// Remove the tail
		int suffixIndex = -1;
		if (isItemMeta)
			suffixIndex = rawFileName.lastIndexOf(ITEM_METADATA_SUFFIX);
		else
			suffixIndex = rawFileName.lastIndexOf(DIR_METADATA_SUFFIX);
		rawFileName = rawFileName.substring(0, suffixIndex);

		return rawFileName;
	}

	/**
	 * This function takes an absolute pathname of a directory and computes the
	 * absolute pathname of the metadata directory for this directory.
	 * 
	 * @param pathname
	 *            an absolute local directory pathname.
	 * @return the absolute pathname of the metadata directory for the given
	 *         directory.
	 */
	public static String makeMetadataDirname(String pathname) {
		// No separator check is made, so "/w/" yields "/w//.metadata".
		String metadataDirPath = pathname + File.separatorChar + DOT_METADATA;
		return metadataDirPath;
	}

	/**
	 * metadata folders and metadata files in metadata folders are prefixed by a
	 * dot.
	 * 
	 */
	public static String metadataDirname() {
		return DOT_METADATA;
	}

}
