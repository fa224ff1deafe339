package com.fenmemex.dmfile.metadb;

/**
 * Metadata storage interface definition. Interface to read/write metadata is defined.  All paths are passed as relative paths. (non slash-prepended).
 *
 */
public interface IMetadataStorage
{
	/** return values 
	 {@value} */		  
    int MD_SUCCESS = 0;
	/** {@value} */		  
	int MD_SESSION_HANDLE_INVALID = 1;
	/** {@value} */		  
	int MD_NO_METADATA = 2;
	/** {@value} */		  
	int MD_INVALID_FILENAME = 3;
	/** {@value} */		  
	int MD_METADATA_PTR_INVALID = 4;
	/** {@value} */		  
	int MD_METADATA_FILE_INVALID = 5;
	/** {@value} */		  
	int MD_CREATE_DIR_FAILED = 6;
	/** {@value} */		  
	int MD_READ_ERROR = 7;
	/** {@value} */		  
	int MD_WRITE_ERROR = 8;
  /** {@value} */		  
	int MD_SETFILEPROT_ERROR = 9;
	/** {@value} */		  
	int MD_CHECKSUM_ERROR = 10;
	/** {@value} */		  
	int MD_ALREADY_EXISTS = 11;
	/** {@value} */		  
	int MD_DELETE_ERROR = 12;

	/**
	 * Metadata types. defined that can be set to bit mask and used in exact match comparisons
     * with ITEM metadata type as applicable for read operation by bit mask containing ITEM
	*/
	enum MetadataTypes
	{
		/**
		 * MT_UNCONTROLLED is 0, so it can never be found by testing a bit in a mask and only
		 * matches by exact comparison.
		 */
		MT_UNCONTROLLED(0),	///< 0
		/**
		 * Every other constant is a distinct power of two, so types can be ORed into one read
		 * mask, e.g. MT_ITEM|MT_DIR = 8|16 = 24.
		 */
		MT_METADATADIR(1),	///< 1
		MT_UNKNOWN(2),			///< 2
		MT_WORKAREACONFIG(4),		///< 4
		MT_ITEM(8),			///< 8
		MT_DIR(16),			///< 16
		/**
		 * The property types continue the bit sequence (32, 64), so they stay disjoint from the
		 * item and dir bits.
		 */
		MT_ITEMPROPS(32),
		MT_DIRPROPS(64),
		/**
		 * 128 is the highest bit in use. All values must stay distinct powers of two for mask
		 * tests to work.
		 */
		MT_ITEMIMPORT(128);	///< 128
		
		/**
		 * The constructor stores the bit value. Enum constructors are implicitly private, so only
		 * these constants exist.
		 */
		private MetadataTypes(int value)
		{
			this.value_ = value;
		}
		
		/**
		 * Use value() rather than ordinal() for masks and comparisons, because the two differ:
		 * MT_ITEM has ordinal 4 but value 8.
		 */
		public int value()
		{
			return this.value_;
		}
		/**
		 * Set once per constant in the constructor and never changed afterwards.
		 */
		private int value_;
		
	}

	/**
	 * metadata formats for file adapter 
	*/
	public enum MetadataFormatType
	{
		/** DMDB format */
		MFT_DMDB,		///< dmdb format
		/** Legacy, ComplexObject based format */
		MFT_LEGACY	///< legacy format
	}
	
	/**
	 * metadata open mode. 
	*/
	public enum MetadataMode
	{
		/** Open as read only */
		MM_READONLY,	///< open for read only
		/** Open for read/write */
		MM_READWRITE		///< open for read/write
	}

	/**
	 * Callback when need to open metadata database initially in eager mode
	 * @param mode open mode - readonly/readwrite
	 */
	void open(MetadataMode mode);
	
	/**
	 * Callback when need to changed previously opened metadata databas.
	 * @param mode open mode :  readonly/readwrite
	 */
	void reopen(MetadataMode mode);
	
	/**
	 * Callback to close metadata database. Can be called multiple times.
	 */
	void close();
	
	/**
	 * Returns metadata database open mode
	 * @return open mode
	 */
	MetadataMode mode();
	
	/**
	 * Callback to check if metadata database is open. 
	 * @return true if database can be accessed with reads or writes for the path specified.            
	 */
	boolean isOpen();
	
	/**
	 * Classifies file or directory. Always called when file/dir is created. Default implementation assigns MC_ITEM for files and MC_DIR for directories
	 * @param pathname path to item or dir
	 * @return classification (dir/ item / metadatadir, etc.)
	 */
	MetadataTypes classify(String pathname);
	
	/**
	 * Returns metadata directory relative name
	 * @return directory relative name
	 */
	String metadataDirname();

	/**
     * Gets session dependent metadata file path.
     * @param metadataType - ITEM or DIR as metadata type
     * @param path The relative path for which to get the full path.
     * @return File form of metadata path
     * @remarks This is only used to construct metadata filenames for non dir-metadata.
     * 		    This Filename will represent the name in substitution mode 
     * 			to access files within workarea. 
     * 			To return the actual data within metadata use fill/flush.
    */
	String metadataFilename(MetadataTypes metadataType, String pathname);

	/**
     * Returns true if given dirname is metadatadir
     * @param dirname dirname (not pathname) to get path, e.g.:
		for pv1/user01/.dm-metadata/pv2 passed parameter would be pv1/user01/pv2
     * @return true if metadata directory for dirname
     * @remark dirname path is relative to folder, e.g. sys001/subdir/.dm-metadata
     */
	boolean isMetadataDir(String dirname);

	/**
     * Reads metadata file. In case requested path doesn't exist in DMDB but corresponding object on server shall be returned for import then fill() method should return 0 and result data with zero length
     * @param metadataType - ITEM, DIR or any other metadata type
     * @param basename basename (not path) to read. To lock metadata in DMDB while it is accessed [readAll] from DMD server, prefix takes character ‘\n’. Such name search is case insensitive therefore it is placed in file DB as upper case string also. 
     * @param basenameFilter full path name filter to match
     * @return if result is false then operation has failed, and if result is true then data is provided via byte buffer as metadata and iterator if present:
     * <list>
     * <item>ByteBuffer - metadata as read from database</item>
     * <item>iterator - metadata iterator to enumerate names of objects and objects metadata</item>
     * </list>
     */
	Pair<Boolean /* result */, 
		IMetadataIterator> read(MetadataTypes metadataType, String basename, IBasenameFilter basenameFilter);

	/**
     * Gets data for given metadata file. 
     * In case requested path doesn't exist in DMDB but 
     * corresponding object on server shall be returned for import 
     * then method should return MD_SUCCESS and result data with zero length
     * @param metadataType - ITEM or DIR as metadata type
     * @param basename basename (not path) to read. To lock metadata in DMDB while it is accessed [readAll] from DMD server, prefix takes character '\n'. Such name search is case insensitive therefore it is placed in file DB as upper case string also. 
     * @return pair, where first int value represents result of the operation and byte array represents metadata read from database.
     */
	Pair<Integer /* result */, byte[] /* metadata */> read(MetadataTypes metadataType, String basename);

	/**
     * Checks whether file exist in database and can be read/written
     * @param metadataType - ITEM or DIR as metadata type
     * @param basename - filename
     * @return int from values MD_*, if MD_SUCCESS basename exists in metadata database.
     */
	int exists(MetadataTypes metadataType, String basename);

	/**
     * Writes metadata to database
     * @param metadataType - ITEM or DIR as metadata type
     * @param basename - filename
     * @param metadata metadata to write
     * @return from values MD_* if MD_SUCCESS basename exists
     */
	int write(MetadataTypes metadataType, String basename, final byte[] metadata);

	/**
     * Removes file from metadata database
     * @param metadataType - ITEM or DIR as metadata type
     * @param basename filename must be passed as filename from filesystem
     * @return operation result, one of the values MD_*
     */
	int remove(MetadataTypes metadataType, String basename);

	/**
     * Drops metadata for each metadatadir encountered. does not need to remove metadata directory
     * @param path path to metadatadir to remove
     * @return operation result - MD_* 
     */
	int dropMetadata(String path);

	/**
     * Assigns listener to capture addmetadata/removemetadata events
     * @param listener iMetadataChangeListener implementation
     */
	void addMetadataChangeListener(IMetadataChangeListener listener);

	/**
     * Removes metadata change listener to not fire addmetadata/changemetadata events
     * @param listener iMetadataChangeListener implementation to remove
     */
	void removeMetadataChangeListener(IMetadataChangeListener listener);
    
	
}
