/*
 * Manages one database file made of a 256-byte control block area followed by fixed-length pages
 * numbered from 1. create empties the file and writes a fresh control block, while open reads and
 * checks an existing one. Both then hold a lock on the control block region until close: an
 * exclusive lock for read-write and a shared lock for read-only. newPage hands out pages from a
 * contiguous free run, writes a block of zeroed pages when none are free, and rewrites the control
 * block after each allocation. Any counted error makes isValid false, so later page and control
 * block operations fail until close resets the state.
 */
package com.fenmemex.dmfile.metadb;

import com.fenmemex.dmfile.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;

class DbPageManager {

	/**
	 * The database file format version.
	 */
	private static int DBV_1 = 1;
	
	/**
	 * Pads the unused tail of the 256-byte control block area after the serialized control block.
	 */
	private static final byte DCB_FILL_CHAR = ' ';
	
	/**
	 * The first page offset (the database control block area precedes it).
	 */
	private static final int FIRST_PAGE_OFFSET = 256;
	/**
	 * Number of pages newPage writes in one go when the free run is empty; it is stored in the
	 * control block as its preallocation count.
	 */
	private static final int PAGE_PREALLOC_COUNT = 4;
	/**
	 * Retries happen while the lock is held elsewhere. The sleep starts at TRY_LOCK_SLEEP ms
	 * and doubles each time, so eleven waits of 5, 10, ... 5120 ms (about 10.2 s) pass before
	 * locking fails.
	 */
	private static final int TRY_LOCK_COUNT = 10;
	private static final int TRY_LOCK_SLEEP = 5;
	
	/**
	 * The name of the file represented by this page manager.
	 */
	private String fileName_;
	/**
	 * The database file format control block.
	 */
	private DbControlBlock dcb_;
	/**
	 * The data buffer owned by the page manager.
	 */
	private ByteBuffer buffer_;
	/**
	 * The random access file.
	 */
	private RandomAccessFile dbFile_;
	/**
	 * Channel of dbFile_; a null value marks the manager as closed for isValid.
	 */
	private FileChannel ioChannel_;
	/** The database id as stored in the database control block. */
 	private int dbId_;
	/** The database internal page length.
	 *  The value is taken from the database control block. */
	private int pageLength_;
	/**
	 * Hash order written to and read back from the control block; this class only carries it.
	 */
	private int hashOrder_;
	/**
	 * Count of failures since the last close; any nonzero value makes isValid false.
	 */
	private int errors_;
	/**
	 * Flag indicating if the database file is created
	 * empty (and successfully) by the object instance.
	 */
	private boolean created_;
 
	/**
	 * The single lock held on the control block region; dbLock returns early while it is valid,
	 * whatever region or mode is requested.
	 */
	private FileLock dcbLock_;
	/**
	 * Set only by open; create leaves it false.
	 */
	private boolean readOnly_;
	
	public DbPageManager()
	{
		
	}
	
	/**
	 * Starts a new database in fileName with the given id, page length and hash order. If writing
	 * or locking the control block fails, the file is closed and deleted before the exception is
	 * rethrown.
	 */
	public void create(
			String fileName, int dbId, int pageLength, int hashOrder)
		throws DbException
	{
		close();
		fileName_ = fileName;
		dbId_ = dbId;
		pageLength_ = pageLength;
		hashOrder_ = hashOrder;
		try
		{
			RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
			dbFile_ = raf;
			// An existing file is cut to zero length so no old pages survive behind the new
			// control block.
			if (raf.length() > 0L)
				raf.getChannel().truncate(0L);
			ioChannel_ = dbFile_.getChannel();
			created_ = true;
		}
		catch (IOException ioe)
		{
			errors_++;
			throw new DbException(
					"MDHDMN4502731E",
					"Failed to create or open in read-write mode file " +
					fileName_ + ".",
					ioe
				);
		}
		try
		{
			initDcb();
		}
		catch (DbException dbe)
		{
			errors_++;
			close();
			deleteFile(fileName);
			throw dbe;
		}
	}
	
	/**
	 * Opens an existing database with a shared lock when readOnly is true and an exclusive one
	 * otherwise; the page length, hash order and id come from the stored control block.
	 */
	public void open(
			String fileName, boolean readOnly)
		throws	DbException
	{
		close();
		fileName_ = fileName;
		try
		{
			RandomAccessFile raf = 
			     new RandomAccessFile(fileName, readOnly ? "r" : "rw");
			dbFile_ = raf;
			ioChannel_ = dbFile_.getChannel();
			//	An empty file counts as newly created (deleted again on failure).
			created_ = 
			    raf.length() == 0L;
			readOnly_ = readOnly;
		}
		catch (IOException ioe)
		{
			errors_++;
			throw new DbException(
					"MDHDMN4502732E",
					"Failed to open in read-write mode file " + 
					fileName_ + ".",
					ioe
				);
		}
		try
		{
			loadDcb(readOnly);
		}
		catch (DbException dbe)
		{
			errors_++;
			close();
			// Only a file that was empty at open is removed: a zero-length file fails in readDcb
			// with unexpected EOF and is deleted, while an existing file with a bad magic is kept.
			if (created_) deleteFile(fileName);
			throw dbe;
		}
	}
	
	/**
	 * Releases the lock, closes the file and resets the fields so the instance can be reused;
	 * create and open call it first, also on a partly opened instance.
	 */
	public void close()
		throws	DbException
	{
        // The lock is released before ioChannel_ is cleared. dbUnlock() needs no valid state, so
        // a close after an error still releases it.
        if (dcbLock_ != null) {
			if (dcbLock_.isValid()) {
				dbUnlock();
			}
        }
		ioChannel_ = null;
		if (dbFile_ != null)
		{
			closeFile(dbFile_);
			dbFile_ = null;
		}
		// Permissions are widened only for a file this instance created and used without errors,
		// and only once: a later close finds no file name.
		if (created_ && errors_ == 0 && fileName_ != null)
		{
			FileSystem.getLocalFileSystem().setFileMode(
					fileName_, 0666);
		}
		fileName_ = null;
		if (dcb_ != null)
		{
			dcb_.clear();
			dcb_ = null;
		}
		dbId_ = 0;
		pageLength_ = 0;
		hashOrder_ = 0;
		pageMemoryPool_.release();
		buffer_ = null;
		readOnly_ = false;
		errors_ = 0;
	}
	
	boolean readOnly() { return readOnly_; }
	
	public String fileName()
	{
		return fileName_;
	}
	
	public int dbId()
	{
		return dbId_;
	}
	
	public int pageLength()
	{
		return pageLength_;
	}
	
	public int hashOrder()
	{
		return hashOrder_;
	}
	
	public DbControlBlock dcb()
	{
		return dcb_;
	}
	
	/**
	 * Zero until newPage has handed out a page; dcb_ must be set, as after create or open.
	 */
	public int firstDataPageNo()
	{
		return dcb_.getDcb_first_data_page_no();
	}
	
	public boolean isEmpty()
	{
		// A closed or failed manager reports empty; otherwise only the total page count decides,
		// so preallocated but unused pages already make it non-empty.
		return (isValid()) ? (dcb_.getDcb_total_page_count() == 0) : true;
	}
	
	/**
	 * Returns a freshly allocated page numbered with the next free page; beyond the preallocation
	 * write, its content reaches the file only through writePage.
	 */
	public DbPage newPage()
		throws DbException
	{
		int i;
		if (!isValid())
			throw new DbException(
					"MDHDMN4502743E",
					"Failed to allocate new db page (invalid state).");
		DbPage page = new DbPage();
		page.allocate(pageMemoryPool_, 
				pageLength_, 		//	page_length
				true);				//	memset_to_zero
		// With a total of 0 and a preallocation count of 4, pages 1 to 4 are written from offset
		// 256 upward; then the free count becomes 4, the first free page 1 and the total 4.
		if (dcb_.getDcb_free_page_count() == 0)
		{
			//	Preallocate a page block.
			for (i = 1; i <= dcb_.getDcb_prealloc_count(); i++)
			{
				int pageNo = dcb_.getDcb_total_page_count() + i;
				// The same page object is reused for each preallocated page, and only its number
				// changes before each write.
				page.setPcb_page_no(pageNo);
				try
				{
					writePage_internal(page);
				}
				catch (DbException dbe)
				{
					throw new DbException(
							"MDHDMN4502744E",
							"Failed to allocate new free page " +
							pageNo +
							" in \"" + fileName_ + "\"",
							dbe
						);
				}
			}
			// The counters change only after all preallocated pages were written, so a write
			// failure leaves them as they were.
			dcb_.setDcb_free_page_count(dcb_.getDcb_prealloc_count());
			dcb_.setDcb_first_free_page_no(dcb_.getDcb_total_page_count() + 1);
			dcb_.setDcb_total_page_count(dcb_.getDcb_total_page_count() +
					dcb_.getDcb_free_page_count());
		}
		// Taking a page moves the start of the free run up by one: 4 free from page 1 becomes 3
		// free from page 2, and page 1 is returned.
		int pageNo = dcb_.getDcb_first_free_page_no();
		page.setPcb_page_no(pageNo);
		dcb_.setDcb_free_page_count(dcb_.getDcb_free_page_count() - 1);
		dcb_.setDcb_first_free_page_no(dcb_.getDcb_first_free_page_no() + 1);
		// The first page handed out becomes the first data page, and this method does not change
		// it afterwards.
		if (dcb_.getDcb_first_data_page_no() == 0)
			dcb_.setDcb_first_data_page_no(pageNo);
		try
		{
			// The control block is rewritten on every allocation, so its counters on disk match
			// memory once this returns.
			writeDcb();
		}
		catch (DbException dbe)
		{
			throw new DbException(
					"MDHDMN4502745E",
					"Failed to update page data in database control block in \"" +
					fileName_ + "\"",
					dbe
				);
		}
		return page;
	}
	
	/**
	 * Reads page pageNo into page from pageMemoryPool_ and decodes it. The number must lie in 1 to
	 * the total page count, and the page must carry the page magic and store its own number.
	 */
	public void readPage(int pageNo, DbPage page)
		throws DbException
	{
		if (!isValid())
			throw new DbException(
					"MDHDMN4502751E",
					"Failed to read a db page (invalid state).");
		if (page == null)
			throw new DbException(
					"MDHDMN4502752E",
					"Failed to read a db page (page is null).");
		if (pageNo > dcb_.getDcb_total_page_count() || pageNo < 1)
			throw new DbException(
					"MDHDMN4502753E",
					"Invalid data page number " + pageNo +
					" (max page number " + dcb_.getDcb_total_page_count() + ").");
		long offset = pageOffset(pageNo);
		page.allocate(pageMemoryPool_, pageLength_);
		try
		{
			page.rewind();
			dbRead(offset, page.getPcb_buffer(), pageLength_);
		}
		catch (DbException dbe)
		{
			throw new DbException(
				"MDHDMN4502754E",
				"Failed to load the data page " +
					pageNo + " from file \"" +
					fileName_ + "\" (Read failed).",
				dbe
			);
		}
		page.rewind();
		page.fromBuffer();
		// A bad magic counts as an error and so disables the manager; a mismatched page number
		// below does not.
		if (!page.verifyMagic())
		{
			errors_++;
			throw new DbException(
					"MDHDMN4502755E",
					"Failed to read the data page " +
					pageNo +
					" from file \"" + fileName_ +
					"\" (bad page magic).");
		}
		if (pageNo != page.getPcb_page_no())
		{
			throw new DbException(
					"MDHDMN4502756E",
					"Failed to read the data page " +
					pageNo +
					" from file \"" + fileName_ + "\" (inconsistent data).");
		}
	}
	
	
	/**
	 * Loads pages firstPageNo to lastPageNo with one read into a single pool buffer, then gives
	 * each new DbPage its own slice of it. Pages 2 to 4, for example, read 3 page lengths starting
	 * at pageOffset(2). Pages checked before a failure stay in pagesOut.
	 */
	public void readPages(int firstPageNo, int lastPageNo, ArrayList<DbPage> pagesOut) throws DbException
	{
		if (!isValid())
			throw new DbException(
					"MDHDMN4502757E",
					"Failed to read db pages (invalid state).");
		if (firstPageNo > lastPageNo || firstPageNo < 1 || lastPageNo > dcb_.getDcb_total_page_count())
			throw new DbException(
					"MDHDMN4502758E",
					"Failed to read db pages (invalid page range).");
		
		final int pageCount = (lastPageNo - firstPageNo + 1);
		final ByteBuffer buffer = pageMemoryPool_.allocate((pageLength_ * pageCount));
		final long bufferOffset = pageOffset(firstPageNo);

		try
		{
			Bytes.rewind(buffer);
			dbRead(bufferOffset, buffer, pageLength_ * pageCount);
		}
		catch (DbException dbe)
		{
			throw new DbException(
					"MDHDMN4502759E",
					"Failed to load the data pages " + firstPageNo + "-" + lastPageNo + " from file \"" + fileName_ + "\" (Read failed).", dbe);
		}

		int offset = 0;
		for (int i = 0; i < pageCount; ++i)
		{
			DbPage page = new DbPage();
			final ByteBuffer pageBuffer = Bytes.slice(buffer, offset, pageLength_);
			page.attach(pageLength_, pageBuffer);
			page.rewind();
			page.fromBuffer();
			
			final int pageNo = firstPageNo + i;
			
			if (!page.verifyMagic())
			{
				errors_++;
				throw new DbException("MDHDMN4502760E", "Failed to read the data page " + pageNo + " from file \"" + fileName_
						+ "\" (bad page magic).");
			}
			if (pageNo != page.getPcb_page_no())
			{
				throw new DbException("MDHDMN450261E", "Failed to read the data page " + pageNo + " from file \"" + fileName_
						+ "\" (inconsistent data).");
			}
			pagesOut.add(page);
			offset += pageLength_;
		}		
	}
	
	/**
	 * Writes at the offset of the page's stored number without a range check, which lets newPage
	 * write preallocated pages beyond the current total; the page length must equal this file's
	 * page length.
	 */
	private void writePage_internal(DbPage page)
		throws DbException
	{
		if (page.getPcb_page_length() != pageLength_)
			throw new DbException(
					"MDHDMN4502746E",
					"Failed to write db page (inconsistent page lengths).");
		int pageNo = page.getPcb_page_no();
		long offset = pageOffset(pageNo);
		page.rewind();
		page.toBuffer();
		try
		{
			page.rewind();
			dbWrite(offset, page.getPcb_buffer(), pageLength_);
			dbFlush();
		}
		catch (DbException dbe)
		{
			throw new DbException(
					"MDHDMN4502747E",
					"Failed to write the data page " +
					pageNo +
					" to file \"" + fileName_ + "\".",
					dbe
				);
		}
	}
	
	public void writePage(DbPage page)
		throws DbException
	{
		if (!isValid())
			throw new DbException(
					"MDHDMN4502748E",
					"Failed to write db page (invalid state).");
		if (page == null)
			throw new DbException(
					"MDHDMN4502749E",
					"Failed to write db page (null page).");
		int pageNo = page.getPcb_page_no();
		// Only pages already counted in the control block can be written here; new pages come from
		// newPage.
		if (pageNo > dcb_.getDcb_total_page_count() || pageNo < 1)
			throw new DbException(
					"MDHDMN4502750E",
					"Invalid data page number " +
					pageNo +
					" (max page number " + dcb_.getDcb_total_page_count() + ").");
		writePage_internal(page);
	}
	
	
	private boolean isValid()
	{
		return ioChannel_ != null && errors_ == 0;
	}
	
	/**
	 * Pages start right after the 256-byte control block area and use the page length stored in
	 * the control block: with length 4096, page 1 is at 256 and page 3 is at 256 + 8192 = 8448.
	 */
	private long pageOffset(int pageNo)
	{
		return (FIRST_PAGE_OFFSET) +
			(dcb_.getDcb_page_length() * (pageNo - 1));
	}
	
	/**
	 * Reads exactly length bytes from offset, looping on partial reads; positional channel reads
	 * leave the channel position alone. buf needs at least length bytes remaining, and reaching
	 * end of file counts as an error.
	 */
	private void dbRead(long offset, ByteBuffer buf, int length) throws DbException {
		int totalRead = 0;
		int bytesRead = 0;
		while (totalRead < length) {
			try {
				bytesRead = ioChannel_.read(buf, offset + totalRead);
			} catch (IOException ioe) {
				errors_++;
				throw new DbException("MDHDMN4502734E", "read() of " + length + " bytes from offset "
						+ offset + " failed.", ioe);
			}
			
			if (bytesRead == -1) {
				errors_++;
				throw new DbException("MDHDMN4502735E", "read() of " + length + " bytes from offset "
						+ offset + " failed (unexpected EOF).");
			}
			if (bytesRead == 0) {
				continue;
			}
			totalRead += bytesRead;
		}
	}
	

	/**
	 * Writes exactly length bytes from buf at offset with positional writes, repeating until all
	 * are written; a write that returns zero is tried again.
	 */
	private void dbWrite(long offset, ByteBuffer buf, int length) throws DbException {
		int totalWritten = 0;
		int bytesWritten = 0;
		while (totalWritten < length) {
			try {
				bytesWritten = ioChannel_.write(buf, offset + totalWritten);
			} catch (IOException ioe) {
				errors_++;
				throw new DbException("MDHDMN4502736E", "write() of " + length + " bytes from offset "
						+ offset + " failed.", ioe);
			}
			
			if (bytesWritten == 0) {
				continue;
			}
			totalWritten += bytesWritten;
		}

	}
	
	/**
	 * Stores the acquired lock in dcbLock_; if none is acquired, because the retries ran out or
	 * the thread was interrupted, it throws instead.
	 */
	private void dbLock(long offset, long len, boolean shared) throws DbException {
		// If dcb is already locked, skip
		if (dcbLock_ != null) {
			if (dcbLock_.isValid()) {
				return;
			}
		}

		if (ioChannel_ == null) {
			throw new DbException("MDHMDA0300011E",
					"dbLock called on null channel");
		}

		FileLock fLock = null;
		int sleeping = TRY_LOCK_SLEEP;
		int tries = 0;
		while (fLock == null && tries <= TRY_LOCK_COUNT) {
			try {
				// tryLock returns null when another process holds the region, and throws
				// OverlappingFileLockException when this JVM already holds it. Both are retried.
				fLock = ioChannel_.tryLock(offset, len, shared);
			} catch (OverlappingFileLockException ofe) {
			} catch (IOException e) {
				throw new DbException("MDHMDA0300012E", String.format(
						"Failed to lock %s offset= %d len=%d shared %b",
						fileName_, offset, len, shared), e);
			}
			if (fLock == null) {
				try {
					Thread.sleep(sleeping);
					sleeping *= 2;
					tries++;
				} catch (InterruptedException ex) {
					// An interrupt gives up the wait and keeps the thread's interrupt status.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		if (fLock == null) {
			throw new DbException("MDHMDA0300012E", String.format(
					"Failed to lock %s offset= %d len=%d shared %b", fileName_, offset,
					len, shared), null);
		}

		dcbLock_ = fLock;
		return;
	}

	private void dbUnlock() throws DbException {
		if (dcbLock_ != null) {
			if (dcbLock_.isValid()) {
				try {
					dcbLock_.release();
				} catch (IOException e) {
					throw new DbException("MDHMDA0300013E", 
							String.format("Failed to unlock %s", fileName_), e);
				} finally {
					// Cleared even when release fails, so the next dbLock takes a new lock instead
					// of keeping this one.
					dcbLock_ = null;
				}
			}
		}
		return;
	}
	
	private void dbFlush()
		throws DbException
	{
		
	}
	
	/**
	 * Attempts to delete the given file.
	 * @param fileName
	 */
	private static void deleteFile(String fileName)
	{
		File f = new File(fileName);
		f.delete();
	}
	
	/**
	 * Attempts to close the file. Ignores the possible errors.
	 * @param raf
	 */
	private static void closeFile(RandomAccessFile raf)
	{
		try
		{
			raf.close();
		}
		catch (IOException ioe)
		{
		}
	}
	
	/**
	 * Reuses buffer_ when it is large enough and limits it to len, so a read or write covers
	 * exactly len bytes; otherwise a new buffer of exactly len is made.
	 */
	private void allocateBuffer(int len)
	{
		if (buffer_ != null && buffer_.capacity() >= len)
		{
			buffer_.clear();
			buffer_.limit(len);
		}
		else
		{
			buffer_ = ByteBuffer.allocate(len);
		}
	}
	
	/**
	 * Builds the control block of an empty database, writes it to the file and only then takes an
	 * exclusive lock on it.
	 */
	private void initDcb()
		throws DbException
	{
		if (dcb_ == null)
			dcb_ = new DbControlBlock();
		else
			dcb_.clear();
		dcb_.setDcb_header_length(DbControlBlock.serializedLength());
		dcb_.setDcb_format_version(DBV_1);
		dcb_.setDcb_page_length(pageLength_);
		dcb_.setDcb_id(dbId_);
		dcb_.setDcb_hash_order(hashOrder_);
		dcb_.setDcb_flags(0);
		dcb_.setDcb_total_page_count(0);
		dcb_.setDcb_free_page_count(0);
		dcb_.setDcb_first_data_page_no(0);
		dcb_.setDcb_first_free_page_no(0);
		dcb_.setDcb_prealloc_count(PAGE_PREALLOC_COUNT);
		dcb_.setDcb_reserved1(0);
		dcb_.setDcb_reserved2(0);
		dcb_.setDcb_reserved3(0);
		writeDcb();
		lockDcb(false);
	}
	
	void loadDcb(boolean shared)
		throws DbException
	{
		// The lock comes before the read, so the control block is read while it is held.
		lockDcb(shared);
		readDcb();
		
	}
	
	
	void lockDcb(boolean shared)
		throws DbException
	{
		if (!isValid()) {
			throw new DbException("MDHMDA0300014E", "Error: Lock called on invalid file" + fileName_);
		}
		try 
		{
			// Only the serialized control block bytes at the start of the file are locked, not the
			// padding or the pages.
			dbLock(0, DbControlBlock.serializedLength(), shared);
		}
		catch (Exception e)
		{
			throw new DbException("MDHMDA4502737E","Error: Failed to lock the database control block data in file" + fileName_, e );
		} 
	}
	
	/**
	 * Needs a valid state, unlike close, which releases the lock directly.
	 */
	void unlockDcb()
		throws DbException
	{
		if (!isValid()) {
			throw new DbException("MDHMDA0300015E", "Error: Unlock called on invalid file" + fileName_);
		}
		try 
		{
			dbUnlock();
		}
		catch (Exception e)
		{
			throw new DbException("MDHMDA4502738E","Error: Failed to unlock the database control block data in file " + fileName_, e );
		} 
	}

	private void writeDcb()
		throws DbException
	{
		if (!isValid())
			throw new DbException(
					"MDHDMN4502738E",
					"Failed to write the database control block to file \"" +
					fileName_ + 
					"\" (invalid state).");
		// The whole 256-byte area is written, the serialized block followed by spaces, so readDcb
		// can read the full area back.
		allocateBuffer(FIRST_PAGE_OFFSET);
		Bytes.rewind(buffer_);
		dcb_.toBuffer(buffer_);
		Bytes.fill(buffer_,			//	dest
				DbControlBlock.serializedLength(),
				DCB_FILL_CHAR,
				FIRST_PAGE_OFFSET - DbControlBlock.serializedLength());
		try
		{
			Bytes.rewind(buffer_);
			dbWrite(0L, buffer_, FIRST_PAGE_OFFSET);
			dbFlush();
		}
		catch (DbException dbe)
		{
			throw new DbException(
					"MDHDMN4502739E",
					"Failed to write the database control block to file \"" +
					fileName_ + "\".",
					dbe
				);
		}
	}
	
	private void readDcb()
		throws DbException
	{
		if (!isValid())
			throw new DbException(
					"MDHDMN4502740E",
					"Failed to load the database control block from file \"" +
					fileName_ + 
					"\" (invalid state).");
		allocateBuffer(FIRST_PAGE_OFFSET);
		try
		{
			Bytes.rewind(buffer_);
			dbRead(0L, buffer_, FIRST_PAGE_OFFSET);
		}
		catch (DbException dbe)
		{
			throw new DbException(
					"MDHDMN4502741E",
					"Failed to load the database control block from file \"" +
					fileName_ + "\".",
					dbe
				);
		}
		if (dcb_ == null)
			dcb_ = new DbControlBlock();
		else
			dcb_.clear();
		Bytes.rewind(buffer_);
		// A parse failure and a bad magic both count as errors, so the manager cannot be used
		// until it is closed.
		if (!dcb_.fromBuffer(buffer_, DbControlBlock.serializedLength()))
		{
			errors_++;
			throw new DbException(
					"MDHDMN4502742E",
					"Failed to read the database control block from file \"" +
					fileName_ + "\".");
		}
		if (!dcb_.verifyMagic())
		{
			errors_++;
			throw new DbException(
					"MDHDMN4502743E",
					"Failed to read the database control block from file \"" +
					fileName_ + "\" (bad dcb magic).");
		}
		// Values from the file replace those set before; this is how open learns the page length
		// used for page reads and writes.
		pageLength_ = dcb_.getDcb_page_length();
		hashOrder_ = dcb_.getDcb_hash_order();
		dbId_ = dcb_.getDcb_id();
	}
	
	
	/**
	 * Supplies page buffers for readPage, readPages and newPage; it lives as long as this
	 * instance, and close calls its release.
	 */
	private MemoryPool pageMemoryPool_ = new MemoryPool(MemoryPool.BLOCK_SIZE);

}
