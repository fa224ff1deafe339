package com.fenmemex.dmfile;

import com.fenmemex.dmfile.metadb.IMetadataStorage;
import com.fenmemex.dmfile.metadb.MetadataException;
import com.fenmemex.dmfile.metadb.MetadataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

/**
 * Read the metadata for a directory-entry
 */
public class MetadataReader {
	
private String filename_;
private ReaderErrorHandler errH_; 
private String metadataStr_;
private long diskSize_;
private long modTime_;
private int changeState_;
private int mdResult_;
private boolean newFormat_;
private boolean isDirectory_;
private MetadataProvider mdp_;
private BaseMetadata metadata_;
private MetadataReaderOptions options_;

public static final int IO_BUFFER = 65536;
/**
 * Buffer size used for the checksum when the caller supplies no digest or buffer.
 */
public static final int MD5_BUFFER = 65536;

	/**
	 * Fields left unset read as true, so a default instance uses checksums and trusts timestamps.
	 */
	static public class MetadataReaderOptions
	{
		private Boolean useChecksum;
		private Boolean trustTimestamps;
		
		MetadataReaderOptions() {}
		
		MetadataReaderOptions(boolean useChecksum, boolean trustTimestamps){
			this.useChecksum = useChecksum;
			this.trustTimestamps = trustTimestamps;
		}
		
		boolean isUseChecksum() {
			return useChecksum == null ? true : useChecksum;
		}

		void setUseChecksum(boolean useChecksum) {
			this.useChecksum = useChecksum;
		}
		
		boolean isTrustTimestamps() {
			return trustTimestamps == null ? true : trustTimestamps;
		}

		void setTrustTimestamps(boolean trustTimestamps) {
			this.trustTimestamps = trustTimestamps;
		}
	}
	
	/**
	 * Abstract the errors that can occur while obtaining the item or
	 * directory metadata.
	 */
	public static interface ReaderErrorHandler {
		public void add(String error);
		public void add(String code, String error);
		public void add(String code, String error, Exception e);
	}

	/**
	 * Read the metadata for the pathname passed in.
	 * @param pathname - absolute path
	 * @param newFormat - use new format true/false
	 * @param errH - error handler
	 * @param mph - holder of metadata provider
	 * @param opt - options
	 */
	public MetadataReader(String pathname, boolean newFormat, ReaderErrorHandler errH, 
			MetadataProvider.MetadataProviderHolder mph, MetadataReaderOptions opt) {
		// No digest or buffer is passed, so every checksum here allocates its own.
		this(pathname, newFormat, errH, null, null, mph, opt);
	}
	
	/**
	 * Read the metadata for the pathname passed in.
	 * @param pathname - absolute path
	 * @param newFormat - use new format true/false
	 * @param errH - error handler
	 * @param md5 - message digest
	 * @param buffer - buffer to read and compute checksum
	 * @param mph - holder of metadata provider
	 * @param opt - options
	 */
	public MetadataReader(String pathname, boolean newFormat, ReaderErrorHandler errH, 
			MessageDigest md5, byte[] buffer, MetadataProvider.MetadataProviderHolder mph, MetadataReaderOptions opt)
	{
		filename_ = pathname;
		errH_ = errH;
		if (opt == null)
			options_ = new MetadataReaderOptions();
		else
			options_ = opt;
		newFormat_ = newFormat;
		// All reading happens inside the constructor, and results are fetched through the getters
		// afterwards. A provider opened here is closed before the constructor returns. A provider
		// from the holder stays open.
		try {
			mdp_ = mph != null ? mph.getProvider() : MetadataProvider.providerFor(filename_, null);
			// Must run before readMetadata, which branches on isDirectory().
			isDirectory_ = isDirectoryInternal();
			readMetadata(md5, buffer);
		} 
		finally {
			if (mph == null && mdp_ != null)
				mdp_.close();
		}
	}
	/** get the path name **/
	public String getPathname() {
		return filename_;	
	}
	/**
	 * Get the metadata string result
	 * @return metadata string 
	 */
	public String getMetadataStr() {
		return metadataStr_;	
	}
	/**
	 * Get the metadata object result
	 * @return BaseMetadata object
	 */
	public BaseMetadata getMetadata() {
		return metadata_;
	}
	/**
	 * Get length of file at read.
	 * @return file size on disk
	 */
	public long getDiskSize() {
		return diskSize_;
	}
	/**
	 *  Value of file's change state
	 * @return change state
	 */
	public int getChangeState() {
		return changeState_;
	}
	/**
	 *  Result of metadata reading
	 * @return result
	 */
	public int getResult() {
		return mdResult_;
	}
	/** Is the item a directory **/
	public boolean isDirectory(){
		return isDirectory_;
	}
	
	/**
	 * See if the item is a directory, not a file.
	 * @return	true if it's a dir, false if not
	 */
	private boolean isDirectoryInternal() {
		File theResource = new File(filename_);
		if (theResource.exists() && theResource.isDirectory())
			return true;

		// A path missing from disk still counts as a directory when directory metadata is stored
		// for it, so it is read by readDirMetadata.
		if (!theResource.exists() 
				&& mdp_.metadataExists(IMetadataStorage.MetadataTypes.MT_DIR, filename_)) 
		{
			return true;
		}

		return false;
	}	
	/**
	 * Read metadata about a specific file or dir, including computing the checksum of the file.
	 * Any metadata to read here should be obtained using this method.
	 */
	private void readMetadata(MessageDigest md5, byte[] buffer)
	{
		// Every output is reset first. diskSize_ and modTime_ stay -1 wherever they are not
		// determined.
		mdResult_ = BaseMetadata.MD_SUCCESS;
		metadataStr_ = "";
		
		diskSize_ = -1;
		changeState_ = 0;
		modTime_ = -1;
		metadata_ = null;
		// This value is handed to MetadataStrings.write, and only on success.
		int isModified = -1;			// -1- unknown, 0- not modified, 1- modified, 2- modified not tracked by DM
		ItemMetadata localMetadata = null;

		File theFile = new File(filename_);
		if (isDirectory())
		{
			readDirMetadata();
			return;
		}

		// Without item metadata the result is MD_NO_METADATA when the file exists, otherwise
		// MD_INVALID_FILENAME. In both cases metadataStr_ stays "". metadata_ may still hold item
		// props.
		if (!mdp_.metadataExists(IMetadataStorage.MetadataTypes.MT_ITEM, filename_))
		{
			mdResult_ = BaseMetadata.MD_NO_METADATA;

			if (theFile.exists()) 
			{
				isModified = 2;
				changeState_ = 8;		// no metadata
				diskSize_ = theFile.length();
				// Read the item props metadata, if any
				if(mdp_.metadataExists(IMetadataStorage.MetadataTypes.MT_ITEMPROPS, filename_)) {
					try {
						metadata_ = mdp_.getItemPropsMetadata(filename_);
					}
					catch (MetadataException mde)
					{
						mdResult_ = BaseMetadata.MD_READ_ERROR;
						if (errH_ != null)
							errH_.add("MDHDMN6920017E", "Error: Failed to read item props metadata for "+ filename_, mde);
					}
				}
			}
			else 
			{
				mdResult_ = BaseMetadata.MD_INVALID_FILENAME;
			}
		}
		else 
	{
			// The file has stored metadata
			try 
			{
				localMetadata = mdp_.getItemMetadata(filename_);
				if (localMetadata == null)
				{
					if (errH_ != null)
						errH_.add("MDHDMN4510034E", "Error: Failed to read metadata for "+ filename_, null);
					mdResult_ = BaseMetadata.MD_READ_ERROR;
				}
				else
				{
					if (!theFile.exists())
					{
						// The file is gone, so the stored userfile entries stand in for it when
						// comparing fetch size and checksum.
						if(localMetadata.get("userfile-mtime") != null)
						{
							String userfile_mtime = localMetadata.get("userfile-mtime");
							String userfile_fetch_size = localMetadata.get("userfile-fetch-size");
							String userfile_disk_size = localMetadata.get("userfile-disk-size");
							String userfile_checksum = localMetadata.get("userfile-checksum");
							// check if the file is being moved by a previous check in.
							String userfile_movedfrom = localMetadata.get("userfile-moved-from");
							ItemMetadata fileMeta = new ItemMetadata();

							// userfile-mtime is in seconds, so "12" becomes 12000 ms. A missing or
							// non-numeric value in it or in userfile-fetch-size is a read error.
							// Only the disk size is parsed leniently.
							fileMeta.setModTime(new Date(Long.parseLong(userfile_mtime) * 1000));
							fileMeta.setChecksumStr(userfile_checksum);

							// File was not found on disk.
							isModified = 1;
							changeState_ = 2;		// modified
							if (userfile_disk_size != null)
							{
								try 
								{
									diskSize_ = Long.parseLong(userfile_disk_size);
								}
								catch (NumberFormatException nfe) { }
							}
							if ((Long.parseLong(userfile_fetch_size) == localMetadata.getFetchSize()) 
									&& Arrays.equals(fileMeta.getChecksum(), localMetadata.getChecksum()))
							{
								// the checksum of the "fakefile" we just created matches that of the localMetadata,
								// so no change has occurred to file.
								isModified = 0;
								changeState_ = 1;		// not changed
							}
							// The moved flag is ORed onto the state, giving 0x11 from 1 or 0x12
							// from 2.
							if (userfile_movedfrom != null && userfile_movedfrom.length() > 0)
							{
								// File match, the only difference should be moved from path;
								changeState_ |= 0x10;	// moved
							}
						}
						else
						{
							// File was not found on disk, and the stored metadata has no userfile entries.
							isModified = -1;
							// 4 means the file is missing and the stored metadata has no userfile
							// entries, so whether it changed is unknown.
							changeState_ = 4;
						}
					}
					else
					{
						diskSize_ = theFile.length();
						modTime_ = theFile.lastModified();
						// Trusted timestamps: the size is checked first, then the mtime. A
						// checksum is computed only when the sizes match but the times differ.
						// Otherwise a checksum is computed whenever the sizes match. If no
						// checksum is stored or checksums are disabled, changeState_ stays 0 and
						// isModified stays -1.
						if (options_.isTrustTimestamps())
						{
							if (diskSize_ != localMetadata.getFetchSize())
							{
								// The file sizes differ, its modified
								isModified = 1;
								changeState_ = 2;
							}
							else if ((localMetadata.compareToModTime(new Date(modTime_)) != 0)) 
							{
								// The modification times differ
								isModified = 1;
								changeState_ = 2;
								// the timestamps differ but the file size is the same, so
								// it is indeterminate whether the file is really modified.
								// Compute the checksum and compare it to the value from the
								// fetch to see if the file has really changed.
								if (localMetadata.getChecksum() != null && localMetadata.getChecksum().length > 0
								&& options_.isUseChecksum()) 
								{
									byte[][] checksumHolder = new byte[1][];
									// mdResult_ takes the checksum result. A failure here means no
									// metadata string is produced, while changeState_ stays 2.
									mdResult_ = computeChecksum(theFile, md5, buffer, checksumHolder);
									if (mdResult_ == BaseMetadata.MD_SUCCESS) 
									{
										if (checksumHolder[0] != null 
												&& checksumHolder[0].length > 0
												&& Arrays.equals(checksumHolder[0], localMetadata.getChecksum())) 
										{
											isModified = 0;
											changeState_ = 1;
										}
									}
								}
							}
							else 
							{
								changeState_ = 1;
								isModified = 0;
							}
						}
						else 
						{
							if(diskSize_ != localMetadata.getFetchSize())
							{
								// The file sizes differ, its modified
								isModified = 1;
								changeState_ = 2;
							}
							else if (localMetadata.getChecksum() != null
									&& localMetadata.getChecksum().length > 0
									&& options_.isUseChecksum()) 
							{
								byte[][] checksumHolder = new byte[1][];
								mdResult_ = computeChecksum(theFile, md5, buffer, checksumHolder);
								if (	 mdResult_ == BaseMetadata.MD_SUCCESS 
										&& checksumHolder[0] != null 
										&& checksumHolder[0].length > 0
										&& Arrays.equals(checksumHolder[0], localMetadata.getChecksum())) 
								{
									isModified = 0;
									changeState_ = 1;
								}
							}
						}
					}
					// Applied whether or not the file exists. ORing keeps it harmless when 0x10
					// was already set above.
					if (localMetadata.getMovedFrom() != null && localMetadata.getMovedFrom().length() > 0) 
					{
						// File moved from somewhere else
						changeState_ |= 0x10;
					}
				}
			}
			catch (MetadataException | NumberFormatException mde)
			{
				if (errH_ != null)
					errH_.add("MDHDMN4510035E", "Error: Failed to read metadata for "+ filename_, mde);
				mdResult_ = BaseMetadata.MD_READ_ERROR;
			}
		}
		// On any non-success result metadataStr_ is "" and metadata_ is either null or the props
		// read earlier.
		if (mdResult_ == BaseMetadata.MD_SUCCESS)
		{
			// format the metadata and save the metadata object
			metadata_ = localMetadata;
			metadataStr_ = MetadataStrings.write(localMetadata, isModified, newFormat_);
		}
	}
	
	/**
	 * Read metadata about directory.
	 */
	private void readDirMetadata()
	{
		// Only existence and moved-from matter for a directory, with no size, time or checksum
		// checks. diskSize_ and modTime_ keep the -1 set by readMetadata.
		mdResult_ = BaseMetadata.MD_SUCCESS;
		metadataStr_ = "";
		metadata_ = null;
		changeState_ = 0;
		int isModified = -1;			// -1- unknown, 0- not modified, 2- modified not tracked by DM
		DirectoryMetadata localMetadata = null;

		File theFolder = new File(filename_);

		if (!mdp_.metadataExists(IMetadataStorage.MetadataTypes.MT_DIR, filename_))
		{
			mdResult_ = BaseMetadata.MD_NO_METADATA;

			if (theFolder.exists()) 
			{
				isModified = 2;
				changeState_ = 8;		// no metadata
				// Read the directory props metadata, if any
				if(mdp_.metadataExists(IMetadataStorage.MetadataTypes.MT_DIRPROPS, filename_)) {
					try {
						metadata_ = mdp_.getDirectoryPropsMetadata(filename_);
					}
					catch (MetadataException mde)
					{
						mdResult_ = BaseMetadata.MD_READ_ERROR;
						if (errH_ != null)
							errH_.add("MDHDMN6920018E", "Error: Failed to read dir props metadata for "+ filename_, mde);
					}
				}
			}
			else 
			{
				mdResult_ = BaseMetadata.MD_INVALID_FILENAME;
			}
		}
		else 
		{		
			try
			{
				localMetadata = mdp_.getDirectoryMetadata(filename_);
				if (!theFolder.exists()) 
				{
					// A directory missing from disk but with stored metadata gets state 4 and
					// isModified -1.
					changeState_ |= 4;
				}
				else
				{
					isModified = 0;
					changeState_ |= 1;		// not changed
					// check if the directory is being moved by a previous check in.
					String userfile_movedfrom = localMetadata.getMovedFrom();
					// A moved directory ends with state 1 | 0x10 = 0x11.
					if (userfile_movedfrom != null && userfile_movedfrom.length() > 0) 
					{
						// Directory match, the only difference should be moved from path;
						changeState_ |= 0x10;	// moved
					}
				}
			}
			catch (MetadataException me) 
			{
				if (errH_ != null)
					errH_.add("MDHDMN4510035E", "Error: Failed to read metadata for "+ filename_, me);
				mdResult_ = BaseMetadata.MD_READ_ERROR;
			}
		}
		if (mdResult_ == BaseMetadata.MD_SUCCESS)
		{
			// format the metadata and save the metadata object
			metadata_ = localMetadata;
			metadataStr_ = MetadataStrings.write(localMetadata, isModified,  newFormat_);
		}		
	}

	/**
	 * Compute the checksum for a given file.
	 *
	 * @param  md5   The MD5 object which should be used, null is permitted.
	 * @param  buffer  The buffer which should be used for byte storage, null is permitted.
	 * @param  checksumHolder  receives the computed checksum in its first element.
	 * @return the metadata result code
	 */
	private int computeChecksum(File theFile, MessageDigest md5, byte[] buffer, byte[][] checksumHolder)
	{
		// checksumHolder[0] is set only on success and is null otherwise.
		FileInputStream fis = null;
		int mdResult = BaseMetadata.MD_SUCCESS;
		byte[] checksum = null;
		checksumHolder[0] = null;

		try 
		{
			fis = new FileInputStream(theFile);
			try 
			{
				// The caller's digest is used only when both the digest and the buffer are given.
				// Otherwise the checksum is computed with an internal MD5_BUFFER-sized read.
				if (md5 == null || buffer == null) 
				{
					checksum = MetadataUtils.computeChecksum(fis, MD5_BUFFER);
				}
				else 
				{			
					checksum = MetadataUtils.computeChecksum(fis, buffer, md5);
				}
				if (checksum == null) 
				{
					if (errH_ != null)
						errH_.add("MDHDMN4510095E", "Error: Failed to compute checksum for file " + filename_);
					mdResult = BaseMetadata.MD_READ_ERROR;
				}
				else 
				{
                    checksumHolder[0] = checksum;
				}
			}
			finally 
			{
				// Close errors are ignored, so a checksum already computed still stands.
				if (fis != null) 
				{
					try 
					{
						fis.close();
					}
					catch (IOException ignore) { }
					fis = null;
				}
			}
		}
		catch (FileNotFoundException e) 
		{
			if (errH_ != null)
				errH_.add("MDHDMN4510032E", "Error: Failed to compute checksum for file "+ filename_, e);
			mdResult = BaseMetadata.MD_READ_ERROR;
		}
		catch (IOException e) 
		{
			if (errH_ != null)
				errH_.add("MDHDMN4510033E", "Error: Failed to compute checksum for "+ filename_, e);
			mdResult = BaseMetadata.MD_READ_ERROR;
		}
		return mdResult;
	}

}
