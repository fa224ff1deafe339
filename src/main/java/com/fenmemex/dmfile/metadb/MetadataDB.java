package com.fenmemex.dmfile.metadb;

import com.fenmemex.dmfile.FilePlatforms;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Metadata DB implementation using MetaDbHashTable implementation. 
 * Metadata DB stands for database with key object name with optional relative path in case of metadatadir, 
 * value is metadata for object or directory (metadata directory). 
 */
class MetadataDB
{		
	/**
	 * Opens metadata db in readonly or read/write mode.
	 * @param readOnly true to open read only
	 * @param preload true to preload the file (read only mode)
	 * @param metaDirname metaDirname
	 * @param metadbFilename metadbFilename
	 * @param mdb MetaDbHolder held by interface
	 * @return operation result, one of values MD_*
	 */
	static int open(boolean readOnly, boolean preload, String metaDirname, String metadbFilename, MetadataStorageDMDB.MetaDbHolder[] mdb)
	{		
		// preload only affects the read-only path. Read/write opens never preload.
		if (readOnly)
			return openReadOnly(metaDirname, metadbFilename, preload, mdb);
		else
			return openReadWrite(metaDirname, metadbFilename, mdb);
	}
	
    //**************************** Static routines ***************************************************************
	
	/**
	 * Opens metadatadb in readonly mode.
	 * @param metaDirname metaDirname, e.g. db\.dm-metadata
	 * @param metadbFilename metadbFilename, e.g. db\.dm-metadata\database.mddb
	 * @param preload  - true to preload the file
	 * @param mdbh MetaDbHolder held by interface
	 * @return operation result, MD_NO_METADATA if the file cannot be read
	 */
	private static int openReadOnly(String metaDirname, String metadbFilename, boolean preload, MetadataStorageDMDB.MetaDbHolder[] mdbh)
	{
		int mdResult = IMetadataStorage.MD_SUCCESS;
		File metaDbFile = new File(metadbFilename);
		if (metaDbFile.exists() && metaDbFile.canRead())
		{
			// The holder is passed as a one-element array, and only index 0 is used.
			if (mdbh[0].getmDb() != null)
			{
				// A read-only request is satisfied by the same file open in either mode, so the
				// open db is reused instead of reopened.
				if (mdbh[0].getmDb().isAlreadyOpen(metadbFilename, true))
				{
					 // Thread is already using the db when being called multiple times
					mdbh[0].AddThread(Thread.currentThread()); 
					return IMetadataStorage.MD_SUCCESS;
				}
				else
				{
					// The thread is removed before closing, because the holder may still list it
					// for the db being replaced.
					mdbh[0].RemoveThread(Thread.currentThread());     // thread may be using the previous db even though it is not open anymore
					mdbh[0].getmDb().close();
				}
			}
			
			// After close, the same MetadataDB object is reused, since close only resets its
			// names.
			MetadataDB pMdb = mdbh[0].getmDb();
			if (pMdb == null)
				pMdb = new MetadataDB();
			mdResult = pMdb.openReadOnly(metaDirname, metadbFilename, preload);
			if (IMetadataStorage.MD_SUCCESS != mdResult)
				pMdb = null;
			mdbh[0].AddThread(Thread.currentThread());  
			mdbh[0].setmDb(pMdb);
		}
		else
			mdResult = IMetadataStorage.MD_NO_METADATA;
		return mdResult;
	}
	
	/**
	 * Opens metadatadb in readonly mode. 
	 * @param metaDirname metaDirname, e.g. db\.dm-metadata
	 * @param metadbFilename metadbFilename, e.g. db\.dm-metadata\database.mddb
	 * @param preload true to preload the file
	 * @return MD_SUCCESS or MD_READ_ERROR
	 */
	private int openReadOnly(String metaDirname, String metadbFilename, boolean preload)
	{
		long ts=0;
		if (traceMetaDb)
		{
			ts = System.currentTimeMillis();
			System.out.println(Thread.currentThread().getName() +  " mdb openr " + metaDirname + " " + metadbFilename);
		}
		int ret = IMetadataStorage.MD_SUCCESS;
		
		try
		{
			dbh_.open(METADATADB_KEY_HASH_FUNC, metadbFilename, true, preload);
		}
		catch (DbException dbe)
		{
			// close resets the stored names, so a failed file never satisfies isAlreadyOpen.
			close();
			ret = IMetadataStorage.MD_READ_ERROR;
		}

		if (IMetadataStorage.MD_SUCCESS == ret)
		{
			// Names are recorded only on success. isAlreadyOpen compares against metadbFilename_.
			metaDirname_ = metaDirname;
			metadbFilename_ = metadbFilename;
		}	
		if (traceMetaDb)
			System.out.println(Thread.currentThread().getName() + " - mdb openr " + (System.currentTimeMillis()-ts) + " ms");
		return ret;		
	}

	/**
	 * Opens metadatadb in read/write mode. 
	 * @param metaDirname metaDirname, e.g. db\.dm-metadata
	 * @param metadbFilename metadbFilename, e.g. db\.dm-metadata\database.mddb
	 * @param mdbh MetaDbHolder held by interface
	 * @return operation result, one of values MD_*
	 */
	private static int openReadWrite(String metaDirname, String metadbFilename, MetadataStorageDMDB.MetaDbHolder[] mdbh)
	{
		int mdResult = IMetadataStorage.MD_SUCCESS;
		
		if (mdbh[0].getmDb() != null)
		{
			if (mdbh[0].getmDb().isAlreadyOpen(metadbFilename, false))
			{
				// Thread is already using the db
				mdbh[0].AddThread(Thread.currentThread()); 
				return IMetadataStorage.MD_SUCCESS;
			}
			else
			{
				mdbh[0].getmDb().close();
				mdbh[0].RemoveThread(Thread.currentThread());
			}
		}
	
		MetadataDB pMdb = mdbh[0].getmDb();
		if (pMdb == null)
		{
			pMdb = new MetadataDB();			
		}
		mdResult = pMdb.openReadWrite(metaDirname, metadbFilename);
		if (IMetadataStorage.MD_SUCCESS != mdResult)
		{
			pMdb = null;
		}
		mdbh[0].setmDb(pMdb);
		mdbh[0].AddThread(Thread.currentThread());     
	
		return mdResult;
	}

	/**
	 * Opens metadatadb in read/write mode, creating the directory and the file if needed. 
	 * @param metaDirname metaDirname, e.g. db\.dm-metadata
	 * @param metadbFilename metadbFilename, e.g. db\.dm-metadata\database.mddb
	 * @return MD_SUCCESS or MD_WRITE_ERROR
	 */
	private int openReadWrite(String metaDirname, String metadbFilename)
	{
		long ts=0;
		if (traceMetaDb)
		{
			ts = System.currentTimeMillis();
			System.out.println(Thread.currentThread().getName() + " mdb openrw " + metaDirname + " " + metadbFilename);
		}
		// The directory must exist before the file can be created. On failure, MD_WRITE_ERROR is
		// returned without touching dbh_.
		if (!EnsureDirExists(metaDirname))
			return IMetadataStorage.MD_WRITE_ERROR;

		File metaDbFile = new File(metadbFilename);
		int ret = IMetadataStorage.MD_SUCCESS;
		// A file that exists but is not writable is treated like a missing one and goes to create.
		boolean dbFileExists = metaDbFile.exists() && metaDbFile.canWrite();
		try
		{
			if (dbFileExists)
			{
				dbh_.open(METADATADB_KEY_HASH_FUNC, metadbFilename, false, false);
			}
			else
			{
				// dbId 1 is stored in the new file. This overload passes 0 for hashOrder and
				// pageLength.
				dbh_.create(METADATADB_KEY_HASH_FUNC, metadbFilename, 1);
			} 
		}
		catch (DbException dbe)
		{
			close();
			ret = IMetadataStorage.MD_WRITE_ERROR;
		}
		
		if (IMetadataStorage.MD_SUCCESS == ret)
		{
			metaDirname_ = metaDirname;
			metadbFilename_ = metadbFilename;
		}
		if (traceMetaDb)
			System.out.println(Thread.currentThread().getName() + " - mdb openrw " + (System.currentTimeMillis()-ts) + " ms");
		return ret;
	}

	/**
     * Compares paths, case sensitive for platform 1, case insensitive otherwise.
     * @param path path to compare
     * @param otherPath basic path to compare against
     * @param os platform id
     * @return true for a match.
     */
    private boolean basicPathEquals(String path, String otherPath, int os)
    {
		if (1 == os)
	    	return (path.equals(otherPath));
		else
			return (path.equalsIgnoreCase(otherPath));
    }


	/**
	 * Returns true if the given file is already open in a mode that satisfies the request.
	 */
	boolean isAlreadyOpen(String metadbFilename, boolean readonly)
	{
		// A read-only request accepts a db open in either mode, but a read/write request needs one
		// not open read-only. Before the first successful open metadbFilename_ is null, so both
		// comparisons fail.
		boolean ok = basicPathEquals(metadbFilename, metadbFilename_, FilePlatforms.getPlatform())  &&(!dbh_.readOnly() || readonly);
		if (traceMetaDb)
			System.out.println(Thread.currentThread().getName() + " already open " + metadbFilename + " " + ok);
		return ok;
	
	}
	
	/**
	 * Ensures that metadata directory exists, and if not, creates it.
	 */
	private boolean EnsureDirExists(String metaDirname)
	{
		boolean ret = false;
		File dirToCheck = new File(metaDirname);
		if (dirToCheck.exists())
			ret =true;
		else if (dirToCheck.mkdirs())           // mkdirs creates intermediates
			ret = true;
		return ret;
	}
	
	/**
	 * Closes metadatadb, ignoring close errors.
	 */
  	void close()
	{
		try
		{
			dbh_.close();
		}
		catch(DbException dbe)
		{
		}
		// Empty names ensure no later isAlreadyOpen call matches a closed file.
		metaDirname_="";
		metadbFilename_="";
	}

	/**
	 * Gets precise metadata for basename (relative path).      
	 * @param pathname path to read metadata filename
	 * @return pair of int and byte array, where int value represents result of the operation and byte array represents metadata read from database.
	 * 		  
	 */
	Pair<Integer, byte[]> read(String pathname)
	{
		long ts=0;
		if (traceMetaDb)
		{
			ts = System.currentTimeMillis();
			System.out.println(Thread.currentThread().getName() + " mdb read " + pathname);
		}
		byte[] metadata = null;
		int mdResult = IMetadataStorage.MD_SUCCESS;
		try
		{
			metadata = dbh_.findByteValue(pathname);
		}
		catch(DbException dbe)
		{
			mdResult = IMetadataStorage.MD_READ_ERROR;
		}
		catch(UnsupportedEncodingException uee)
		{
		}
		// Callers always get a non-null array. An absent key yields MD_NO_METADATA with zero
		// length, and a failed lookup keeps MD_READ_ERROR.
		if (metadata == null && IMetadataStorage.MD_SUCCESS == mdResult)
			mdResult = IMetadataStorage.MD_NO_METADATA;
		if (traceMetaDb)
			System.out.println(Thread.currentThread().getName() + " - mdb read " + (System.currentTimeMillis()-ts) + " ms");
		return new Pair<Integer, byte[]>(mdResult,
				(metadata != null) ? metadata : MetadataStorageDMDB.ZERO_LENGTH_BYTE_ARRAY);		
	}

	/**
	 * Gets iterator to traverse entries in metadata file and return every entry basename and metadata associated with it.
	 * @param ibf filter to pattern match
	 * @param mdbh  MetaDbHolder
	 * @param stor metadata storage
	 * @return pair of MD_SUCCESS and the iterator
	 */
	Pair<Integer, IMetadataIterator> read(IBasenameFilter ibf, MetadataStorageDMDB.MetaDbHolder mdbh, IMetadataStorage stor)
	{
		IMetadataIterator it = null;
				
		long ts=0;
		if (traceMetaDb)
		{
			ts = System.currentTimeMillis();
			System.out.println(Thread.currentThread().getName() + " mdb it ");
		}
		it = dbh_.newIterator(ibf, mdbh, stor);
		if (traceMetaDb)
			System.out.println(Thread.currentThread().getName() + " - mdb it " + (System.currentTimeMillis()-ts) + " ms");
		// Always MD_SUCCESS here. Iteration errors surface later through the iterator's findNext
		// and mdResult.
		return new Pair<Integer, IMetadataIterator>(IMetadataStorage.MD_SUCCESS, it);
	}

	/**
	 * Checks if hashTable contains given key.  
	 * @param basename filename relative path
	 * @return int from possible values MD_*, if MD_SUCCESS then given basename exists in hashTable, MD_NO_METADATA otherwise
	 */
	int exists(String basename)
	{
		long ts=0;
		if (traceMetaDb)
		{
			ts = System.currentTimeMillis();
			System.out.println(Thread.currentThread().getName() + " mdb exists " + basename);
		}
		int mdResult = IMetadataStorage.MD_SUCCESS;
		boolean ret = false;
		try
		{
			ret = dbh_.exists(basename);
		}
		catch(DbException dbe)
		{
			mdResult = IMetadataStorage.MD_READ_ERROR;
		}
		catch(UnsupportedEncodingException uee)
		{
		}
		// A missing key becomes MD_NO_METADATA only when the lookup itself did not fail.
		if ((IMetadataStorage.MD_SUCCESS == mdResult) && !ret)
			mdResult = IMetadataStorage.MD_NO_METADATA;
		if (traceMetaDb)
			System.out.println(Thread.currentThread().getName() + " - mdb exists " + mdResult + " " + (System.currentTimeMillis()-ts) + " ms");
		return mdResult;
	}
	
	/**
	 * Inserts value into hashTable for given key.
	 * @param basename filename relative path
	 * @param metadata metadata to write
	 * @return operation result, one of values MD_*
	 */
	int write(String basename, byte[] metadata)
	{
		long ts=0;
		if (traceMetaDb)
		{
			ts = System.currentTimeMillis();
			System.out.println(Thread.currentThread().getName() + " mdb write " + basename);
		}		
		int mdResult = IMetadataStorage.MD_SUCCESS;
		try
		{
			dbh_.insert(basename, metadata);
		}
		catch (DbException dbe)
		{
			mdResult = IMetadataStorage.MD_WRITE_ERROR;
		}
		catch(UnsupportedEncodingException uee)
		{
		}
		if (traceMetaDb)
			System.out.println(Thread.currentThread().getName() + " - mdb write " + (System.currentTimeMillis()-ts) + " ms");
		return mdResult;
	}

	/**
	 * Removes metadata info from metadata db for given basename.
	 * @param basename name relative path
	 * @return operation result, one of values MD_* 
	 */
	int remove(String basename)
	{
		int mdResult = IMetadataStorage.MD_SUCCESS;
		try
		{
			// The boolean from remove is not checked, so removing a missing name still returns
			// MD_SUCCESS.
			dbh_.remove(basename);
		}
		catch (DbException dbe)
		{
			mdResult = IMetadataStorage.MD_WRITE_ERROR;
		}
		catch (UnsupportedEncodingException uee)
		{
		}
			
		return mdResult;
	}

	/**
	 * Returns true if no entries added to hash table	
	 * @return true if no entries added to the db
	 */
	boolean isEmpty()
	{
			return dbh_.entries() == 0;
	}

	/**
	 * Gets file name for underlying data store
	 * @return metadatadb file path
	 */
	String fileName()
	{
		return dbh_.fileName();
	}
	
	//****************************** Private data **********************

	private static IDbKeyHash METADATADB_KEY_HASH_FUNC = new DbKeyHashImpl();
	private MetaDbHashTable dbh_ = new MetaDbHashTable();
	private String metaDirname_;			// metadatadir path within file system
	private String metadbFilename_;			// metadatadb file within which metadata is stored

	/**
	 * Boolean.valueOf gives false for an absent property, so tracing is on only when the property
	 * is "true", in any case.
	 */
	static boolean traceMetaDb = (Boolean.valueOf(System.getProperty("com.fenmemex.metadb.trace"))).booleanValue();

	public MetadataDB()
	{
		
	}

}
