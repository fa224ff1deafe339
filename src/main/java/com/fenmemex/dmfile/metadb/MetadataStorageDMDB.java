/*
 * Keeps per-path metadata in database files, one per metadata type, inside a ".dm" folder, and
 * tells registered listeners about successful writes and removals. Each type maps to one shared
 * MetaDbHolder that holds the database handle, a ReentrantLock and the set of threads using it.
 * read, exists, write and remove turn a path into a folder, file and basename with
 * MetadataDbPathHelper. They then take the holder's lock through getMetadataDb, which opens the
 * database with MetadataDB.open, and release it with notifyAll on this object so waiting threads
 * try again. open must come first, and write and remove also need read-write mode.
 */
package com.fenmemex.dmfile.metadb;

import com.fenmemex.dmfile.FilePath;
import com.fenmemex.dmfile.FilePlatforms;
import com.fenmemex.dmfile.metadb.IMetadataChange.MetadataChangeType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

class MetadataStorageDMDB implements IMetadataStorage
{
	/* Metadata storage is located inside of a metadata folder (".dm"), with one database file per
	 * metadata type (items, dirs, itemprops, dirprops, itemimports, workareaconfig).
	 *
	 * Item metadata may also be accessed in bulk for a given directory via the method:
	 * 		read(MetadataTypes.MT_ITEM, directory, null)
	 */
	
	// dmdb filename constants
	static String getDMDB_METADATA_DIRNAME(){ return DMDB_METADATA_DIRNAME; }
	static String getDMDB_ITEM_METADATA_DB(){ return DMDB_ITEM_METADATA_DB; }
	static String getDMDB_DIR_METADATA_DB(){ return DMDB_DIR_METADATA_DB; }
	static String getDMDB_ITEMPROPS_METADATA_DB(){ return DMDB_ITEMPROPS_METADATA_DB; }
	static String getDMDB_DIRPROPS_METADATA_DB(){ return DMDB_DIRPROPS_METADATA_DB; }
	static String getDMDB_ITEMIMPORTS_METADATA_DB(){ return DMDB_ITEMIMPORTS_METADATA_DB; }

	/**
	 * These separator forms are built from the field initializers below: with "/" as the
	 * separator, LSEP is "/.dm", TSEP is ".dm/" and LTSEP is "/.dm/".
	 */
	static String getDMDB_METADATA_DIRNAME_LSEP() { return DMDB_METADATA_DIRNAME_LSEP; }
	static String getDMDB_METADATA_DIRNAME_TSEP() { return DMDB_METADATA_DIRNAME_TSEP; }
	static String getDMDB_METADATA_DIRNAME_LTSEP() { return DMDB_METADATA_DIRNAME_LTSEP; }
	static String getDMDB_WORKAREA_METADATA_DB() { return DMDB_WORKAREA_METADATA_DB; }

	/**
	 * mdbOut must be an array of at least one element; it receives whatever holder MetadataDB.open
	 * leaves in its one-element array, and the returned code comes straight from that open call.
	 */
	private int getMetadataDb(MetadataTypes mt, boolean readOnly, boolean preload, String metaDirname, String metadbFilename, MetaDbHolder [] mdbOut) {

		if ((null == mdbOut) || (mdbOut.length == 0)) {
			throw new IllegalArgumentException ("Database Holder invalid");
		}
		mdbOut[0] = null;
		MetaDbHolder [] pMdbh = new MetaDbHolder[1];
		switch (mt) {
		case MT_ITEM:
		case MT_DIR:
		case MT_ITEMPROPS:
		case MT_DIRPROPS:
		case MT_ITEMIMPORT:
		case MT_WORKAREACONFIG: {
			MetaDbHolder mh = null;
			// Looking up or creating the holder under the map's monitor gives two threads that ask
			// for the same type at once the same holder and the same lock.
			synchronized (metaMap) {
				if (metaMap.containsKey(mt.value())) {
					mh = metaMap.get(mt.value());
				} else {
					mh = new MetaDbHolder();
					mh.mDbLock = new ReentrantLock();
					metaMap.put(mt.value(), mh);
				}
			}
			pMdbh[0] = mh;
			// Wait for lock. Every unlock notifies this object's monitor.
			synchronized (this) {
				// tryLock does not block, so a thread that fails waits on this object's monitor,
				// which releases it until an unlock path calls notifyAll; interrupts are swallowed
				// and the loop tries again. Because the lock is reentrant, a thread that already
				// holds it gets it again with a higher hold count, and each success needs its own
				// unlock.
				while(!mh.mDbLock.tryLock()) {
					try {
						if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " wait " + mt);
						this.wait();
					} catch(InterruptedException e) { }
				}
			}
			if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " locked " + mt);			
			int mdResult = MetadataDB.open (readOnly, preload, metaDirname, metadbFilename, pMdbh);
			mdbOut[0] = mh =  pMdbh[0];			
			if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " " + mt + " count " + mh.mDbCount);
			// On success the lock stays held and the caller owns it. On any failure it is released
			// here, so callers must unlock only after an MD_SUCCESS result.
			if (MD_SUCCESS != mdResult) {
				mh.mDbLock.unlock();
			}
			return mdResult;
		}

		// Types with no database file, such as MT_METADATADIR, MT_UNKNOWN and MT_UNCONTROLLED,
		// land here.
		default:
			throw new IllegalArgumentException ("MDHMDA4502704E Error: Invalid metadata type specified.");
		}
	}

	/**
	 * Only records the mode and marks the storage open; database files are opened per operation in
	 * getMetadataDb. A second open without a full close throws.
	 */
	public void open (MetadataMode mm) {
		
		if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " dmdb open mm = " + mm);
		if (isOpen_) {
			throw new IllegalStateException ("MDHMDA4502595E Error: Open - metadata storage already opened.");
		}
		mm_ = mm;
		isOpen_ = true;
	}

	/**
	 * Changes the mode of storage that is already open, for example to allow write and remove.
	 */
	public void reopen(MetadataMode mm){
		if (MetadataDB.traceMetaDb) System.out.println(" dmdb reopen mm = " + mm);
		if (! isOpen_) {
			throw new IllegalStateException ("MDHMDA4502595E Error: Reopen - metadata storage not opened.");
		}
		mm_ = mm;
	}
	
	public void close () {
		close(false);
	}

	// force closes the databases even if they are opened by other threads.
	public void close (boolean force) {
		if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " dmdb close");
		
		// Compound &= always evaluates its right side, so every type gets a safeClose call even
		// after one has returned false. The storage is only marked closed, and reset to read-only,
		// when all six report closed.
		boolean allClosed = true;

		allClosed &= safeClose(MetadataTypes.MT_ITEM, force);
		allClosed &= safeClose(MetadataTypes.MT_DIR, force);
		allClosed &= safeClose(MetadataTypes.MT_ITEMPROPS, force);
		allClosed &= safeClose(MetadataTypes.MT_DIRPROPS, force);
		allClosed &= safeClose(MetadataTypes.MT_ITEMIMPORT, force);
		allClosed &= safeClose(MetadataTypes.MT_WORKAREACONFIG, force);
		
		if (isOpen_ && allClosed) {
			mm_ = MetadataMode.MM_READONLY;
			isOpen_ = false;
		}
	}

	/**
	 * Returns true when the type has no holder or no open database. With an empty thread set it
	 * closes; with one thread it closes when that thread is the caller or force is set; otherwise
	 * it only drops the caller from the set and returns false. Example: threads {A, B}, A calls,
	 * so the set becomes {B} and the result is false; a later call by B closes the database.
	 */
	private boolean safeClose(MetadataTypes mt, boolean force) {
		MetaDbHolder mh = null;
		boolean retval = true;
		if(metaMap.containsKey(mt.value())) {
			mh = metaMap.get(mt.value());
			if (mh.mDb != null) {
				if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " close before " + mt + " " + mh.mDbCount.size());
				if (mh.mDbCount.size() == 0) {
					mh.mDb.close();
					mh.mDb = null;
					mh.mDbCount.clear();
					if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " close after clear " + mh.mDbCount.size());
				} else if (mh.mDbCount.size() == 1 && ((Thread.currentThread() == mh.mDbCount.toArray()[0]) || force)) {
					mh.mDb.close();
					mh.mDb = null;
					mh.mDbCount.clear();
					if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " close after clear " + mh.mDbCount.size());
				} else {
					mh.mDbCount.remove(Thread.currentThread());
					if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " close after remove " + mh.mDbCount.size());
					retval = false;
				}
			}
		}
		return retval;
	}

	/**
	 * Throws rather than returning a default when the storage was never opened or has been closed.
	 */
	public MetadataMode mode () {
		if (! isOpen_) {
			throw new IllegalStateException ("MDHMDA4502593E Error: Metadata storage not opened.");
		}
		return mm_;
	}
	
	public boolean isOpen() {
		return isOpen_;
	}


	/**
	 * True when "/.dm/" (in platform separators) occurs after the first character, or the path
	 * begins with ".dm/". Example: "w/.dm/.items.dmdb" and ".dm/.items.dmdb" match; "w/.dm" does
	 * not, for lack of a trailing separator.
	 */
	private static boolean isMetadataPath (String pathname) {
		if (pathname.indexOf(MetadataStorageDMDB.getDMDB_METADATA_DIRNAME_LTSEP()) > 0) {
			return true;
		}
	
		if (pathname.startsWith(MetadataStorageDMDB.getDMDB_METADATA_DIRNAME_TSEP())) {
			return true;
		}
	
		return false;
	}

	/**
	 * Null and paths outside a metadata folder give MT_UNCONTROLLED. When the platform code is not
	 * 1, the path is lower-cased before matching, so "W/.DM/.ITEMS.DMDB" classifies as MT_ITEM.
	 */
	public MetadataTypes classify (String pathname) {
		MetadataTypes mt = MetadataTypes.MT_UNCONTROLLED;
		if (pathname == null)
			return mt;

		/* Note: If there are duplicate metadata paths where the last char is not LSEP or the only
		 *       character is not TSEP (i.e. duplicates), these will not be detected as metadata.
		 */
		if (FilePlatforms.getPlatform() != 1) {
			// Metadata names are matched in lower case
			pathname = pathname.toLowerCase();
		}
		// Inside a metadata folder the database file suffix picks the type. Example:
		// "w/.dm/.dirs.dmdb" gives MT_DIR, "w/.dm/" gives MT_METADATADIR, and any other file there
		// gives MT_UNKNOWN.
		if (isMetadataPath(pathname)) {
			if (pathname.endsWith(MetadataStorageDMDB.getDMDB_ITEM_METADATA_DB()))
				mt = MetadataTypes.MT_ITEM;
			else if (pathname.endsWith(MetadataStorageDMDB.getDMDB_DIR_METADATA_DB()))
				mt = MetadataTypes.MT_DIR;
			else if (pathname.endsWith(MetadataStorageDMDB.getDMDB_ITEMPROPS_METADATA_DB()))
				mt = MetadataTypes.MT_ITEMPROPS;
			else if (pathname.endsWith(MetadataStorageDMDB.getDMDB_DIRPROPS_METADATA_DB()))
				mt = MetadataTypes.MT_DIRPROPS;
			else if (pathname.endsWith(MetadataStorageDMDB.getDMDB_ITEMIMPORTS_METADATA_DB()))
				mt = MetadataTypes.MT_ITEMIMPORT;
			else if (pathname.endsWith(MetadataStorageDMDB.getDMDB_WORKAREA_METADATA_DB()))
				mt = MetadataTypes.MT_WORKAREACONFIG;
			else if (pathname.endsWith(MetadataStorageDMDB.getDMDB_METADATA_DIRNAME_TSEP()))
				mt = MetadataTypes.MT_METADATADIR;
			else if (pathname.endsWith(MetadataStorageDMDB.getDMDB_METADATA_DIRNAME()))
				mt = MetadataTypes.MT_METADATADIR;
			else
				mt = MetadataTypes.MT_UNKNOWN;
		}

		return mt;
	}

	public String metadataDirname() {
		return MetadataStorageDMDB.getDMDB_METADATA_DIRNAME();
	}

	/**
	 * Gives null when MetadataDbPathHelper cannot build a path for the type and pathname.
	 */
	public String metadataFilename(MetadataTypes mt, String pathname) {
		String retval = null;

		MetadataDbPathHelper mph = new MetadataDbPathHelper();

		int mdResult = mph.makePath(mt, pathname);
		if (MD_SUCCESS == mdResult) {
			retval = mph.metadbFilename();
		}

		return retval;
	}
	
	/**
	 * Test if a given directory is itself a 'metadata' directory.
	 *
	 * @param dirName
	 * @return boolean true if this is a 'metadata' directory, false otherwise
	 */
	public boolean isMetadataDir (String dirName) {
		if (dirName.length() < MetadataStorageDMDB.getDMDB_METADATA_DIRNAME().length()) { // Avoids exceptions.
			return false;
		}
		final FilePath dfp = new FilePath(dirName);
		// A name of exactly the folder name's length is compared to ".dm" itself; longer names
		// must end in separator plus ".dm", so "w/.dm" counts but "w.dm" does not.
		if (dirName.length() == MetadataStorageDMDB.getDMDB_METADATA_DIRNAME().length()) {
			return dfp.pathEndsWith(MetadataStorageDMDB.getDMDB_METADATA_DIRNAME());
		} else {
			return dfp.pathEndsWith(MetadataStorageDMDB.getDMDB_METADATA_DIRNAME_LSEP());
		}
	}

	/**
	 * Bulk form: the database is opened read-only with preload. The caller gets only the Boolean
	 * and the iterator, not the numeric result code.
	 */
	public Pair<Boolean, IMetadataIterator> read (MetadataTypes mt, String directory, IBasenameFilter ibf) {
		if (! isOpen_) {
			throw new IllegalStateException ("MDHMDA4502697E Error: Metadata storage not opened.");
		}

		MetadataDbPathHelper mph = new MetadataDbPathHelper();

		int mdResult = mph.makePath(mt, directory, true);
		Pair<Integer,IMetadataIterator> readResult = null;
		if (MD_SUCCESS == mdResult) { // Fails if pathname is invalid or nonexistent path.
			MetaDbHolder [] mdb = new MetaDbHolder[1];
			// the preload parameter to getMetadataDb makes it call MetadataDB.open with preload set to true
			// when reading all items in a directory, which speeds up later reads inside that directory.
			mdResult = getMetadataDb(mt, true, true, mph.metaDirname(), mph.metadbFilename(), mdb);
			if (MD_SUCCESS == mdResult) {
				// the lock is not released here; it is left to the returned iterator
				readResult = mdb[0].getmDb().read(ibf, mdb[0], this);				
			}
		}
		// MD_SUCCESS and MD_NO_METADATA both count as success in the Boolean. The iterator is
		// null whenever the path or the open failed.
		return new Pair<Boolean, IMetadataIterator>(
				MD_SUCCESS == mdResult || MD_NO_METADATA == mdResult,
				readResult != null ? readResult.getSecond() : null);
	}

	/**
	 * Returns null, not a pair, when makePath fails; a failed open gives a pair of that code and
	 * null bytes.
	 */
	public Pair<Integer, byte[]> read (MetadataTypes mt, String pathname) {
		if (! isOpen_) {
			throw new IllegalStateException ("MDHMDA4502698E Error: Metadata storage not opened.");
		}

		MetadataDbPathHelper mph = new MetadataDbPathHelper();

		int mdResult = mph.makePath(mt, pathname);
		Pair<Integer,byte[]> readResult = null;
		if (MD_SUCCESS == mdResult) { // Fails if pathname is invalid or the path is non existent.
			MetaDbHolder [] mdb = new MetaDbHolder[1];
			mdResult = getMetadataDb(mt, true, false, mph.metaDirname(), mph.metadbFilename(), mdb);
			readResult = new Pair<Integer,byte[]>(mdResult, null);
			if (MD_SUCCESS == mdResult) {
				try {
					String basename = mph.basename();
					readResult = mdb[0].mDb.read(basename);
				} finally {
					if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " read unlock");
					// Unlocking in finally keeps the lock from staying held if the database read
					// throws, and notifyAll wakes threads waiting in getMetadataDb so they retry
					// tryLock.
					mdb[0].mDbLock.unlock();
					synchronized (this) {
						this.notifyAll();
					}
				}
			}
		}
		return readResult;
	}

	/**
	 * Returns the first failing code from makePath or the open, or else the code from
	 * MetadataDB.exists.
	 */
	public int exists (MetadataTypes mt, String pathname) {
		if (! isOpen_) {
			throw new IllegalStateException ("MDHMDA4502699EError: Metadata storage not opened.");
		}

		MetadataDbPathHelper mph = new MetadataDbPathHelper();

		int mdResult = mph.makePath(mt, pathname);
		if (MD_SUCCESS == mdResult) { // Fails if pathname is invalid or the path is non existent.
			MetaDbHolder [] mdb = new MetaDbHolder[1];
			mdResult = getMetadataDb(mt, true, false, mph.metaDirname(), mph.metadbFilename(), mdb);
			if (MD_SUCCESS == mdResult){
				String basename = mph.basename();
				try {
					mdResult = mdb[0].mDb.exists(basename);
				} finally {
					if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " exists unlock");
					mdb[0].mDbLock.unlock();
					synchronized (this) {
						this.notifyAll();
					}
				}
			}
		}
		return mdResult;
	}

	/**
	 * Throws when the storage is closed or read-only, then opens the database writable. Listeners
	 * run only on MD_SUCCESS, after the lock has been released and waiters woken.
	 */
	public int write (MetadataTypes mt, String pathname, byte[] metadata) {
		if (! isOpen_) {
			throw new IllegalStateException ("MDHMDA4502700E Error: Metadata storage not opened.");
		}
		
		if (MetadataMode.MM_READWRITE != mm_) {
			throw new IllegalStateException ("MDHMDA4502701E Error: Metadata storage was opened in readonly mode.");
		}

		MetadataDbPathHelper mph = new MetadataDbPathHelper();

		int mdResult = mph.makePath(mt, pathname);
		if (MD_SUCCESS == mdResult) { // Fails if pathname is invalid or nonexistent file.
			MetaDbHolder [] mdb = new MetaDbHolder[1];
			mdResult = getMetadataDb(mt, false, false, mph.metaDirname(), mph.metadbFilename(), mdb);
			if (MD_SUCCESS == mdResult) {
				String basename = mph.basename();
				try {
					mdResult = mdb[0].mDb.write(basename, metadata);
				} finally {
					if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " write unlock");
					mdb[0].mDbLock.unlock();
					synchronized (this) {
						this.notifyAll();
					}
				}
			}
			if (mdResult == MD_SUCCESS) {
				MetadataChange mc = new MetadataChange(MetadataChangeType.MC_WRITTEN, mt, pathname, System.currentTimeMillis());
				notifyListeners(mc);
			}
		}
		return mdResult;
	}

	/**
	 * Same locking as write. When the removal leaves the database empty, its file is deleted
	 * before listeners hear of the change.
	 */
	public int remove (MetadataTypes mt, String pathname) {
		if (! isOpen_) {
			throw new IllegalStateException ("MDHMDA4502702EError: Metadata storage not opened.");
		}
		
		if (MetadataMode.MM_READWRITE != mm_) {
			throw new IllegalStateException ("MDHMDA4502703EError: Metadata storage was opened in readonly mode.");
		}

		MetadataDbPathHelper mph = new MetadataDbPathHelper();

		int mdResult = mph.makePath(mt, pathname);
		MetaDbHolder [] mdb = new MetaDbHolder[1];
		if (MD_SUCCESS == mdResult) { // Fails if pathname is invalid or nonexistent path.
			mdResult = getMetadataDb(mt, false, false, mph.metaDirname(), mph.metadbFilename(), mdb);
			if (MD_SUCCESS == mdResult) {
				String basename = mph.basename();
				try {
					mdResult = mdb[0].getmDb().remove(basename);
				} finally {
					if (MetadataDB.traceMetaDb) System.out.println(Thread.currentThread().getName() + " remove unlock");
					mdb[0].getmDbLock().unlock();
					synchronized (this) {
						this.notifyAll();
					}
				}
			}
		}

		// If there are no contents, remove the file.
		if ((MD_SUCCESS == mdResult) && mdb[0].getmDb().isEmpty()) {
			// This step runs after the lock has been released. removeMetadataDb force-closes the
			// holder, and deletes the file only when safeClose reports it closed.
			removeMetadataDb(mt, mdb[0].getmDb());
		}
		if (mdResult == MD_SUCCESS) {
			MetadataChange mc = new MetadataChange(MetadataChangeType.MC_REMOVED, mt, pathname, System.currentTimeMillis());
			notifyListeners(mc);
		}
		return mdResult;
	}

	/**
	 * The folder path is built with java.io.File.separatorChar and deleted recursively through
	 * MetadataHelpers.
	 */
	public int dropMetadata (String directory) {
		final String metadataFolder = directory + java.io.File.separatorChar + DMDB_METADATA_DIRNAME + java.io.File.separatorChar;

		final File dir = new File(metadataFolder);
		boolean ret = true;
		if (dir.exists())
		{
			ret = MetadataHelpers.removeRecursive(dir);
		}
		// Returns MD_SUCCESS when the folder was removed or never existed, and MD_WRITE_ERROR only
		// when the recursive removal failed.
		return (ret ? MD_SUCCESS : MD_WRITE_ERROR);
	}

	/**
	 * Delete a metadata db
	 *
	 * @param mdb
	 */
	private void removeMetadataDb (MetadataTypes mt, MetadataDB mdb) {

		// The file name is read before safeClose, which sets the holder's database field to null.
		String fileName = mdb.fileName();
		// With force set, a holder used by zero or one thread is closed; with two or more, the
		// caller is dropped from its set, false comes back and the file is kept.
		if (safeClose(mt, true)) {
			File mdFile = new File(fileName);
			if (mdFile.exists()) {
				mdFile.delete();
			}
		}
	}
	
	/**
	 * Listeners live in the process-wide DmMetadataListener instance, so every storage object
	 * shares one listener list.
	 */
	public void addMetadataChangeListener(IMetadataChangeListener listener)
	{
		DmMetadataListener.getInstance().addMetadataChangeListener(listener);
	}

	public void removeMetadataChangeListener(IMetadataChangeListener listener)
	{
		DmMetadataListener.getInstance().removeMetadataChangeListener(listener);
	}

	private IMetadataChangeListener[] getListeners()
	{
		return DmMetadataListener.getInstance().getListeners();
	}

	/**
	 * Runs synchronously in the calling thread, passing each listener a one-element array.
	 * Exceptions are caught per listener so that one failure neither skips the rest nor changes
	 * the result of write or remove.
	 */
	private void notifyListeners(IMetadataChange change)
	{
		IMetadataChangeListener []myListeners = getListeners();

		if (myListeners.length > 0) {
			IMetadataChange []changes = new IMetadataChange[1];
			changes[0] = change;

			for (int l = 0; l < myListeners.length; ++l) {
				// *** Any listener must minimally implement fast and
				// safe execution without exceptions.
				try {
					myListeners[l].metadataChanged(changes);
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Copies the queue under its monitor and calls listeners without holding it, so
	 * queueNotification callers do not wait on listener code.
	 */
	private void sendNotifications() {
		IMetadataChange []changes = null;
		synchronized(queuedNotifications) {
			changes = queuedNotifications.toArray(new IMetadataChange[queuedNotifications.size()]);
		}
		if (changes != null && changes.length > 0) {
			IMetadataChangeListener listeners[] = getListeners();
			for (int l = 0; l < listeners.length; ++l) {
				try {
					listeners[l].metadataChanged(changes);
				}
				catch (Exception e) {}
			}
			synchronized(queuedNotifications) {
				queuedNotifications.clear();	// just clear the entire list even if more were added while processing
			}
		}
	}

	/**
	 * Uses the same monitor as sendNotifications so adds and snapshots do not interleave.
	 */
	private void queueNotification(IMetadataChange change) {
		synchronized(queuedNotifications) {
			queuedNotifications.add(change);
		}
	}

	/**
	 * Fields are set only by the constructor and have no setters.
	 */
	private static class MetadataChange implements IMetadataChange {

		public MetadataTypes getType() {
			return theType;
		}

		public String getFilename() {
			return theFilename;
		}

		public long getTimestamp() {
			return theTimestamp;
		}
		
		public MetadataChangeType getChange() {
			return theChange;
		}
		
		MetadataChange(MetadataChangeType theChange, MetadataTypes theType, String theFilename, long theTimestamp)
		{
			this.theChange = theChange;
			this.theType = theType;
			this.theFilename = theFilename;
			this.theTimestamp = theTimestamp;
		}

		private MetadataChangeType theChange;
		private MetadataTypes theType;
		private String theFilename;
		private long theTimestamp;
	}
	
	/**
	 * Shared per-type state: the lock guarding database use, the open handle (null when closed)
	 * and the set of threads that safeClose counts.
	 */
	static class MetaDbHolder {
		
		void AddThread (Thread t) {
			mDbCount.add(t);			
		}
		
		void RemoveThread (Thread t) {
			mDbCount.remove(t);	
		}
		
		void Clear() {
			mDbCount.clear();
		}
		
		public ReentrantLock getmDbLock() {
			return this.mDbLock;					
		}
		
		public void setmDbLock(ReentrantLock lock) {
			this.mDbLock = lock;					
		}
		public MetadataDB getmDb() {
			return this.mDb;					
		}
		
		public void setmDb(MetadataDB db) {
			this.mDb = db;					
		}
		
		/**
		 * A set of threads, so a thread added twice counts once; safeClose decides on its size.
		 */
		private Set<Thread> mDbCount = new HashSet<Thread>();
		private ReentrantLock mDbLock = null;		
		private MetadataDB mDb = null;
	}
	
	/**
	 * Keyed by MetadataTypes.value(); this class adds holders on demand and never removes them, so
	 * a closed type keeps its holder and lock.
	 */
	private Map<Integer, MetaDbHolder> metaMap = new HashMap<Integer, MetaDbHolder>();
	static String DMDB_METADATA_DIRNAME = ".dm";
	private static String DMDB_WORKAREA_METADATA_DB = ".workareaconfig.dmdb";
	private static String DMDB_ITEM_METADATA_DB = ".items.dmdb";
	private static String DMDB_DIR_METADATA_DB = ".dirs.dmdb";
	private static String DMDB_ITEMPROPS_METADATA_DB = ".itemprops.dmdb";
	private static String DMDB_DIRPROPS_METADATA_DB = ".dirprops.dmdb";
	private static String DMDB_ITEMIMPORTS_METADATA_DB = ".itemimports.dmdb";

	/**
	 * Static fields are initialized in textual order, so the folder name above is set before these
	 * strings use it; LTSEP likewise depends on LSEP coming before it.
	 */
	private static String DMDB_METADATA_DIRNAME_TSEP = MetadataStorageDMDB.getDMDB_METADATA_DIRNAME() +
													   FilePath.getDirSep(FilePlatforms.getPlatform());
	private static String DMDB_METADATA_DIRNAME_LSEP = FilePath.getDirSep(FilePlatforms.getPlatform()) +
				   MetadataStorageDMDB.getDMDB_METADATA_DIRNAME();
	private static String DMDB_METADATA_DIRNAME_LTSEP = MetadataStorageDMDB.DMDB_METADATA_DIRNAME_LSEP +
				   FilePath.getDirSep(FilePlatforms.getPlatform());
	static String EMPTY_STRING = new String();
	static byte[] ZERO_LENGTH_BYTE_ARRAY = new byte[0];

	private static int meta_suffix_len = 0;

	/**
	 * false until open; mm_ stays null until the first open.
	 */
	private boolean isOpen_;
	private MetadataMode mm_;
	/**
	 * Guarded by its own monitor, separate from this object's monitor used for lock waiting.
	 */
	private ArrayList<IMetadataChange> queuedNotifications = new ArrayList<IMetadataChange>();
}
