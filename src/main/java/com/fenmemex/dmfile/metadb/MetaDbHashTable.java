package com.fenmemex.dmfile.metadb;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Interface to DbHashTable class to manage metadata. Operates on java strings and byte arrays. 
 * A single value is returned by the findValue() and findByteValue() methods.
 *
 */
class MetaDbHashTable
{
	
	//**************************** Constructor routines **********************
	
	MetaDbHashTable()	
	{
	}
	
	
	//****************************** Public routines **********************
	
	
	/**
	 * Creates the database and opens it for read/write.
	 * @param khf The hash genrator to use.
	 * @param fileName The file to create
	 * @param dbId Identifier for the database
	 * @throws DbException - problem opening file
	 */
	
	void create(IDbKeyHash khf, String fileName, int dbId)
		throws DbException
	{
		dbh_.create(khf, fileName, dbId, 0, 0);
	}
	
	/**
	 * Creates the database for read/write
	 * @param khf The hash genrator to use.
	 * @param fileName The file to create
	 * @param dbId Identifier for the database
	 * @param hashOrder The order (bucket number) of the hash.
	 * @param pageLength The size of the buckets.
	 * @throws DbException Create problems were detected.
	 */
	
	void create(IDbKeyHash khf, String fileName, int dbId, int hashOrder, int pageLength)
		throws DbException
	{
		dbh_.create(khf, fileName, dbId, hashOrder, pageLength);
	}
	
	
	/**
	 * Opens the database.
	 * @param khf The hash genrator to use.
	 * @param fileName File to open
	 * @param readOnly Open read only
	 * @param preload true to load the file into memory
	 * @throws DbException - problem opening
	 */
	
	void open(IDbKeyHash khf, String fileName, boolean readOnly, boolean preload)
		throws DbException
	{
		dbh_.open(khf, fileName, readOnly, preload);
	}
	
	
	/**
	 * Closes the file.
	 * @throws DbException Error closing the file.
	 */
	  
	void close() throws DbException
	{
		dbh_.close();
	}
	
	
	/**
	 * Returns fileName
	 * @return fileName
	 */
	  
	String fileName()
	{
		return dbh_.fileName();
	}
	
	/**
	 * Returns true if readOnly
	 * @return readOnly
	 */
	  
	boolean readOnly()
	{
		return dbh_.readOnly();
	}
	
	
	/**
	 * Return the identifier saved in the file
	 * @return hash table identifier
	 */
	  
	int dbId()
	{
		return dbh_.dbId();
	}
	
	
	/**
	 * Accesses the hashOrder
	 * @return hashOrder order (number of buckets)
	 */
	  
	int hashOrder()
	{
		return dbh_.hashOrder();
	}
	
	
	/**
	 * Accesses the bucket length
	 * @return page length
	 */
	  
	int pageLength()
	{
		return dbh_.pageLength();
	}
	
	
	/**
	 * Returns num entries
	 * @return num entries
	 */
	  
	int entries()
	{
		return dbh_.entries();
	}
	
	double fillRatio()
	{
		return dbh_.fillRatio();
	}
	

	int hash(String basename) throws UnsupportedEncodingException
	{
		byte[] key = makeKey(basename);
		// Hashes only the exact UTF-8 key, not the upper-case linked key.
		return dbh_.hash(key, key.length);
	}
	
	/**
	 * Returns client operating system
	 * @return client os id
	 */
	int clientOs()
	{
		return dbh_.clientOs();
	}
	
	/**
	 * Sets client operating system
	 * @param os
	 */
	void setClientOs(int os)
	{
		dbh_.setClientOs(os);
	}
	
	/**
	 * Inserts new entry into db
	 * @param basename non-null string
	 * @param metadata non-null string
	 * @throws DbException error writing to db
	 * @throws UnsupportedEncodingException error obtaining bytes in UTF-8 encoding
	 */
	void insert(String basename, String metadata) throws DbException, UnsupportedEncodingException
	{
		byte[] mdValue = makeValue(metadata);
		insert(basename, mdValue);
	}
	
	
	/**
	 * Inserts new entry into db
	 * @param basename non-null string
	 * @param metadata non-null byte array
	 * @throws DbException error writing to db
	 * @throws UnsupportedEncodingException error obtaining bytes in UTF-8 encoding
	 */
	void insert(String basename, byte[] metadata) throws DbException, UnsupportedEncodingException
	{
		// Create the key and value byte arrays.
		byte[] key = makeKey(basename);
		// The upper-cased name with a leading zero byte is passed with every insert, next to the
		// exact key.
		byte[] linkedKey = makeLinkedKey(basename);  // upper case
		byte[] value = metadata;
		dbh_.insert(key, key.length, linkedKey, linkedKey.length, value, value.length);
	}

	/**
	 * Returns true if hashTable contains given key
	 * @param basename key
	 * @return true if exists
	 * @throws DbException error accessing db
	 * @throws UnsupportedEncodingException error obtaining bytes in UTF-8 encoding
	 */
	boolean exists(String basename) throws DbException, UnsupportedEncodingException
	{
		byte[] key = makeKey(basename);
		
		// for client os id 6 the lookup also uses the linked (upper case) key
		if (6 ==  dbh_.clientOs())
		{		
			byte[] linkedKey = makeLinkedKey(basename);
			return dbh_.exists(key, key.length, linkedKey, linkedKey.length);
		}
		return dbh_.exists(key, key.length); 
	}
	
	
	/**
	 * Gets byte value for given key
	 * @param basename hashTable key
	 * @return byte array as value of key
	 * @throws DbException error reading from db
	 * @throws UnsupportedEncodingException error obtaining bytes in UTF-8 encoding
	 */
	byte[] findByteValue(String basename) throws DbException, UnsupportedEncodingException
	{
		byte[] key = makeKey(basename);
		byte[] val;
		// for client os id 6 the lookup also uses the linked (upper case) key
		if (6 ==  dbh_.clientOs())
		{		
			byte[] linkedKey = makeLinkedKey(basename);
			val = dbh_.findValue(key, key.length, linkedKey, linkedKey.length);
		}
		else
			val = dbh_.findValue(key, key.length); 
		return val;
	}
	
	/**
	 * Gets value for given key
	 * @param basename hashTable key
	 * @return metadata as value of key
	 * @throws DbException error reading from db
	 * @throws UnsupportedEncodingException error obtaining bytes in UTF-8 encoding
	 */
	String findValue(String basename) throws DbException, UnsupportedEncodingException
	{
		byte[] val = findByteValue(basename);
		// Returns null when the key is absent, never an empty string.
		String metadata = null;
		if (val != null) 
			metadata = makeString(val);
		return metadata;
	}
	
	/**
	 * Removes given key from hashTable.
	 * @param basename key
	 * @throws DbException error removing from db
	 * @throws UnsupportedEncodingException error obtaining bytes in UTF-8 encoding
	 * @return result of the removal
	 */
	boolean remove(String basename) throws DbException, UnsupportedEncodingException
	{
		byte[] key = makeKey(basename);
		// The linked key is always passed here regardless of clientOs, matching what insert always
		// supplies.
		byte[] linkedKey = makeLinkedKey(basename);  // upper case
		return dbh_.remove(key, key.length, linkedKey, linkedKey.length);
	}
	

	/** 
	 * UTF-8 key filter 
	 *
	 */
	private static class DbKeyFilterImpl implements IDbKeyFilter
	{
		private IBasenameFilter bf_;
		
		public DbKeyFilterImpl(IBasenameFilter bf)
		{
			bf_ = bf;
		}
		
		public boolean matches(byte[] key, int keyLen) 
		{ 
			// Keys starting with a zero byte are the linked keys built by makeLinkedKey, and they
			// are never reported to the filter or the iterator.
			if (key != null && (0 == key[0]))
				return false;
			if (bf_ == null)  // null always returns match
				return true;
			boolean ret = false;	
			try
			{
				String basename = new String(key, 0, keyLen, encoding());
				ret = bf_.matches(basename);
			}
			catch(UnsupportedEncodingException uee)
			{ }
			return ret;
		}
	}
	
	/** 
	 * UTF-8 iterator implementation that filters keys that start with 0 and provides basename as string and metadata as byte array
	 */
	private static class MetadataIteratorImpl implements IMetadataIterator
	{
		private IDbHashTableConstIterator it_;
		private int ret_;
		private String basename_;
		private byte[] metadata_;
		private MetadataStorageDMDB.MetaDbHolder mdbh_;		// MetaDb holder
		private boolean closed = false;
		private IMetadataStorage stor_;
		
		
		public MetadataIteratorImpl(IDbHashTableConstIterator it, MetadataStorageDMDB.MetaDbHolder mdbh, IMetadataStorage stor)
		{
			it_ = it;
			// Starting at 1 lets the first findNext advance the underlying iterator.
			ret_ = 1;
			mdbh_ = mdbh;
			stor_ = stor;
		}
				
		// returns 1 when an entry was found, 0 at the end, -1 on error or when closed
		public int findNext() 
		{ 
			synchronized (stor_)   // we need this in order to synchronize with close()
			{
				if (closed)
					return -1;
				
				// Once the end (0) or an error (-1) is reached, later calls repeat that value
				// without touching the underlying iterator. Only reset() restores 1.
				if (1 != ret_)
					return ret_;
				try
				{
					ret_ = (it_.findNext()) ? 1 : 0;
					if (1 == ret_) 
					{
						basename_ = new String(it_.key(), 0, it_.keyLen(), encoding());
						metadata_ = it_.value();
					}
					else
						this.close();
				}
				catch (DbException dbe)
				{
					// An error sticks. mdResult then reports MD_READ_ERROR, and basename/metadata
					// return empty values.
					ret_ = -1;
				}
				catch(UnsupportedEncodingException uee)
				{
					ret_ = -1;
				}
			}
			return ret_;
		}	
		
		public String basename() 
		{ 
			synchronized (stor_)
			{
				// After the end or an error, empty values are returned instead of the last entry.
				return (1 == ret_) ? basename_ : MetadataStorageDMDB.EMPTY_STRING; 
			}
		} 
				  
		public byte[] metadata() 
		{ 	
			synchronized (stor_)
			{
				return (1 == ret_) ? metadata_ : MetadataStorageDMDB.ZERO_LENGTH_BYTE_ARRAY; 
			}
		}    
			
		public int mdResult() 
		{ 
			synchronized (stor_)
			{
				return (1 == ret_) ? IMetadataStorage.MD_SUCCESS : IMetadataStorage.MD_READ_ERROR;
			}
		}
				
		public void reset()
		{
			synchronized (stor_)
			{
				it_.reset();
				// reset does not clear closed, so a closed iterator keeps returning -1 from
				// findNext.
				ret_ = 1;
			}
		}
		
		public void close() 
		{ 
			synchronized (stor_)
			{	if (!closed)
				{
					// The iterator becomes closed only when no lock exists or the current thread
					// holds it. A call from another thread while the lock exists leaves it open.
					if (mdbh_.getmDbLock()!= null)
					{
						if ((mdbh_.getmDbLock()).isHeldByCurrentThread())
						{
							if (MetadataDB.traceMetaDb)
								System.out.println(Thread.currentThread().getName() + " iterator explicit unlock");
							(mdbh_.getmDbLock()).unlock();
							// Remove from the array of threads in MetaDbHolder
							mdbh_.RemoveThread(Thread.currentThread());
							stor_.notifyAll();					// close() might allow a lock to become available to another thread
							closed = true;
						}		
					}
					else
						closed = true;
				}
			}
		}
	}

	/**
	 * Creates new metadata iterator
	 * @param bf basename filter
	 * @param mdbh  MetaDbHolder
	 * @param stor metadata storage
	 * @return not null metadata iterator
	 */
	IMetadataIterator newIterator(IBasenameFilter bf, MetadataStorageDMDB.MetaDbHolder mdbh, IMetadataStorage stor)
	{
		DbKeyFilterImpl kf = new DbKeyFilterImpl(bf);
		IDbHashTableConstIterator dit = dbh_.newIterator(kf);
		MetadataIteratorImpl mit = new MetadataIteratorImpl(dit, mdbh, stor);
		return mit; 
	}
	
	//****************************** Private routines **********************

	/**
	 * Gets the key for hashTable using UTF-8 encoding
	 * @param basename hashTable  requested basename
	 * @return byte array representation of key in hashTable
	 * @throws UnsupportedEncodingException error obtaining bytes in UTF-8 encoding
	 */
	private byte[] makeKey(String basename) throws UnsupportedEncodingException
	{
		return basename.getBytes(encoding());
	}
	
	/**
	 * Gets the metadata value using UTF-8 encoding
	 * @param metadata to encode
	 * @return byte array of encoded metdata
	 * @throws UnsupportedEncodingException error obtaining bytes in UTF-8 encoding
	 */
	private byte[] makeValue(String metadata) throws UnsupportedEncodingException
	{
		return metadata.getBytes(encoding());
	}
	
	/**
	 * Gets the linked key for hashTable, where the upper case name has a leading zero byte.
	 * @param basename hashTable  requested basename
	 * @return byte array representation of the linked key in hashTable
	 * @throws UnsupportedEncodingException error reading bytes in UTF-8 encoding
	 */
	private byte[] makeLinkedKey(String basename) throws UnsupportedEncodingException
	{
		// Locale.US keeps upper-casing independent of the default locale, so names such as those
		// with "i" map the same on every machine.
		String linkedBasename = basename.toUpperCase(Locale.US);
		// the new linked key is the same as the input basename but with a prefix of a null char, uppercase
		byte[] tmp=makeKey(linkedBasename);	
		// The result is one byte longer than the key, e.g. "ab" becomes {0,'A','B'}, length 3.
		byte[] linkedKey = new byte[tmp.length+1];
		linkedKey[0]=0;
		System.arraycopy(tmp, 0, linkedKey, 1, tmp.length);
		return linkedKey; 
	}
	
	/**
	 * Converts byte array to string according to UTF-8 encoding, when stored value for hashTable is returned back
	 * @param b stored value
	 * @return string value of object hashTable
	 * @throws UnsupportedEncodingException error processing encoding
	 */
	private String makeString(byte[] b) throws UnsupportedEncodingException
	{
		String v = new String(b, encoding());
		return v;
	}
	
	/** Returns encoding used by dmdb metadata storage */
	private static String encoding() 
	{
		// UTF-8 is a standard charset on every JVM, so the UnsupportedEncodingException paths are
		// not expected.
		return "UTF-8"; 
	}


	//****************************** Private Data **********************
	private DbHashTable dbh_ = new DbHashTable();

}
