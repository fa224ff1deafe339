package com.fenmemex.dmfile.metadb;

import com.fenmemex.dmfile.FilePlatforms;

import java.nio.ByteBuffer;

class DbHashTable {
	DbPageManager pageManager_ = new DbPageManager();
	private DbPageCache pageCache_ = new DbPageCache();

	private String fileName_;
	private IDbKeyHash khf_;
	private int pageLength_;
	private int hashOrder_;
	private int maxKeyLen_;
	private int errors_;
	private DbHashPrefix hashPrefix_;
	/**
	 * The value 6 changes how linked keys are inserted and removed; setClientOs() overrides the
	 * platform default.
	 */
	private int clientOs_ = FilePlatforms.getPlatform();

	// Just some reasonable default values
	private static final int DEFAULT_PAGE_LENGTH = 4096;
	static final int DEFAULT_HASH_ORDER = 1024;

	private static final int ALIGN_BASE = 15;

	void create(IDbKeyHash khf, String fileName, int dbId) throws DbException {
		create(khf, fileName, dbId, 0, 0);
	}

	void create(IDbKeyHash khf, String fileName, int dbId, int hashOrder,
			int pageLength) throws DbException {
		// Closing first lets the same instance be created or opened again.
		close();
		khf_ = khf;
		fileName_ = fileName;

		// Rounds up to a multiple of 4096, which the mask allows because 4096 is a power of two.
		// For example, 5000 becomes 8192 and 4096 stays 4096.
		if (pageLength == 0)
			pageLength = DEFAULT_PAGE_LENGTH;
		else
			pageLength = (pageLength + (DEFAULT_PAGE_LENGTH - 1))
					& ~(DEFAULT_PAGE_LENGTH - 1);

		// Hash order is rounded up to a multiple of 256
		if (hashOrder == 0)
			hashOrder = DEFAULT_HASH_ORDER;
		else
			hashOrder = (hashOrder + 255) & ~0xff;

		// The stored lengths and hash order are read back from the page manager, so later
		// arithmetic uses what it recorded.
		pageManager_.create(fileName, dbId, pageLength, hashOrder);
		pageLength_ = pageManager_.pageLength();
		hashOrder_ = pageManager_.hashOrder();
		// The bound leaves room for the 24-byte page header, the 32-byte HICE header and alignment
		// padding.
		// For example, a 4096-byte page gives ALIGNED(4025) = 4032.
		maxKeyLen_ = ALIGNED_VALUE_LENGTH(pageLength_ - DbPage.FIXED_LENGTH
				- DbHashIndexChainEntry.FIXED_LENGTH - ALIGN_BASE);
		pageCache_.open(pageManager_);
		try {
			initHashPrefix();
		} catch (DbException dbe) {
			throw new DbException("MDHDMN4502793E",
					"Error: Failed to initialize hash table prefix in \""
							+ fileName_ + "\".", dbe);
		}
	}

	void open(IDbKeyHash khf, String fileName, boolean readOnly,
			boolean preload) throws DbException {
		close();
		khf_ = khf;
		fileName_ = fileName;

		pageManager_.open(fileName, readOnly);
		pageLength_ = pageManager_.pageLength();
		hashOrder_ = pageManager_.hashOrder();
		maxKeyLen_ = ALIGNED_VALUE_LENGTH(pageLength_ - DbPage.FIXED_LENGTH
				- DbHashIndexChainEntry.FIXED_LENGTH - ALIGN_BASE);
		pageCache_.open(pageManager_);
		// Preloading happens before the prefix is loaded, so those reads can come from the cache.
		if (preload) {
			try {
				pageCache_.preload();
			} catch (DbException dbe) {
				throw new DbException("MDHDMN4502794E",
						"Error: Failed to preload pages from \"" + fileName_
								+ "\".", dbe);
			}
		}
		try {
			loadHashPrefix();
		} catch (DbException dbe) {
			throw new DbException("MDHDMN4502795E",
					"Error: Failed to load hash table prefix from \""
							+ fileName_ + "\".", dbe);
		}
	}

	/**
	 * Tears down in reverse of setup: the prefix is attached to the cache, and the cache is opened
	 * over the page manager. hashPrefix_ is kept and re-attached on the next create() or open().
	 */
	void close() throws DbException {
		if (hashPrefix_ != null) {
			hashPrefix_.detach();
		}
		pageCache_.close();
		pageManager_.close();
		fileName_ = null;
		khf_ = null;
		pageLength_ = 0;
		hashOrder_ = 0;
		maxKeyLen_ = 0;
		errors_ = 0;
	}

	boolean readOnly() {
		return pageManager_.readOnly();
	}

	String fileName() {
		return fileName_;
	}

	int dbId() {
		return pageManager_.dbId();
	}

	int hashOrder() {
		return hashOrder_;
	}

	int pageLength() {
		return pageLength_;
	}

	int entries() {
		// Requires a prior successful create() or open(), since hashPrefix_ is null until then.
		return hashPrefix_.entries();
	}

	double fillRatio() {
		// For example, 512 entries over a hash order of 1024 give 0.5.
		return hashPrefix_.totalEntries() * 1.0 / hashOrder_;
	}

	int hash(byte[] key, int keyLen) {
		// Returns the bucket index, not the raw key hash.
		int keyHash = computeKeyHash(key, keyLen);
		return keyHash;
	}

	int clientOs() {
		return clientOs_;
	}

	void setClientOs(int os) {
		clientOs_ = os;
	}

	void insert(byte[] key, int keyLen, byte[] val, int valLen)
			throws DbException {
		// Only keys are bounded by page size; values may span several pages as pieces.
		if (keyLen > maxKeyLen_) {
			throw new DbException("MDHDMN4502797E",
					"Key length " + keyLen
							+ " exceeds maximum supported length " + maxKeyLen_
							+ " (page length " + pageLength_ + ").");
		}
		int keyHash = computeKeyHash(key, keyLen);
		try {
			insert_impl(keyHash, key, keyLen, val, valLen);
			// Changes are flushed only after the whole operation succeeds; any failure discards
			// them.
			pageCache_.flush();
		} catch (DbException dbe) {
			pageCache_.discard();
			throw new DbException("MDHDMN4502798E",
					"Error: Failed to insert a new key and value (key hash "
							+ keyHash + ") from \"" + fileName_ + "\".", dbe);
		}
	}

	// Inserts the key with its value, plus a secondary entry mapping the
	// linked key to the key, so the entry can be found by either form.
	void insert(byte[] key, int keyLen, byte[] linkedKey, int linkedKeyLen,
			byte[] val, int valLen) throws DbException {
		if (keyLen > maxKeyLen_) {
			throw new DbException("MDHDMN4502808E",
					"Key length " + keyLen
							+ " exceeds maximum supported length " + maxKeyLen_
							+ " (page length " + pageLength_ + ").");
		}
		if (linkedKeyLen > maxKeyLen_) {
			throw new DbException("MDHDMN4502809E",
					"Key length " + linkedKeyLen
							+ " exceeds maximum supported length " + maxKeyLen_
							+ " (page length " + pageLength_ + ").");
		}
		int keyHash = computeKeyHash(key, keyLen);
		int linkedKeyHash = computeKeyHash(linkedKey, linkedKeyLen);
		try {
			// Only when clientOs_ is 6 is the key the linked key currently points to removed
			// first. Re-linking to a different key then leaves no primary entry behind under the
			// old key.
			if (6 == clientOs_) {
				// Remove the primary entry the linked key currently points to
				byte[] realKey = findValue_impl(linkedKeyHash, linkedKey,
						linkedKeyLen);
				if (null != realKey) {
					int realKeyLen = realKey.length;
					int realKeyHash = computeKeyHash(realKey, realKeyLen);
					// primary entry
					remove_impl(realKeyHash, realKey, realKeyLen);
					// secondary entry is overwritten by the insert below
				}
			}
			// The primary entry is written before the secondary one, whose value is the key bytes.
			// A lookup by linked key therefore yields the key to look up next. Flush happens only
			// after both succeed; on failure the cache is discarded instead.
			insert_impl(keyHash, key, keyLen, val, valLen);
			insert_impl(linkedKeyHash, linkedKey, linkedKeyLen, key, keyLen);
			pageCache_.flush();
		} catch (DbException dbe) {
			pageCache_.discard();
			throw new DbException("MDHDMN4502807E",
					"Error: Failed to insert a new key and value (key hash "
							+ keyHash + ") from \"" + fileName_ + "\".", dbe);
		}
	}

	boolean exists(byte[] key, int keyLen) throws DbException {
		boolean found = false;
		int keyHash = computeKeyHash(key, keyLen);
		try {
			found = exists_impl(keyHash, key, keyLen);
		} catch (DbException dbe) {
			pageCache_.discard();
			throw new DbException("MDHDMN4502799E",
					"Error: Failed to check key existence (key hash " + keyHash
							+ ") in \"" + fileName_ + "\".", dbe);
		}
		return found;
	}

	boolean exists(byte[] key, int keyLen, byte[] linkedKey, int linkedKeyLen)
			throws DbException {
		boolean found = false;
		int keyHash = computeKeyHash(key, keyLen);
		try {
			found = exists_impl(keyHash, key, keyLen);
			if (!found) {
				// second try through the secondary entry
				int linkedKeyHash = computeKeyHash(linkedKey, linkedKeyLen);
				// Fallback through the secondary entry: its value is the key, which is hashed
				// again to reach the primary entry.
				byte[] realKey = findValue_impl(linkedKeyHash, linkedKey,
						linkedKeyLen);

				if (null != realKey) {
					int realKeyLen = realKey.length;
					int realKeyHash = computeKeyHash(realKey, realKeyLen);
					found = exists_impl(realKeyHash, realKey, realKeyLen);
				}
			}
		} catch (DbException dbe) {
			pageCache_.discard();
			throw new DbException("MDHDMN4502806E",
					"Error: Failed to check key existence (key hash " + keyHash
							+ ") in \"" + fileName_ + "\".", dbe);
		}
		return found;
	}

	byte[] findValue(byte[] key, int keyLen) throws DbException {
		int keyHash = computeKeyHash(key, keyLen);
		byte[] val = null;
		try {
			val = findValue_impl(keyHash, key, keyLen);
		} catch (DbException dbe) {
			pageCache_.discard();
			throw new DbException("MDHDMN4502800E",
					"Error: Failed to find value for a key (key hash " + keyHash
							+ ") in \"" + fileName_ + "\".", dbe);
		}
		return val;
	}

	// Finds the value through the primary entry, or else through the
	// secondary entry of the linked key.
	byte[] findValue(byte[] key, int keyLen, byte[] linkedKey, int linkedKeyLen)
			throws DbException {
		int keyHash = computeKeyHash(key, keyLen);
		byte[] val = null;
		try {
			val = findValue_impl(keyHash, key, keyLen);
			if (null == val) {
				// second try for secondary entry
				int linkedKeyHash = computeKeyHash(linkedKey, linkedKeyLen);
				byte[] realKey = findValue_impl(linkedKeyHash, linkedKey,
						linkedKeyLen);
				if (null != realKey) {
					int realKeyLen = realKey.length;
					int realKeyHash = computeKeyHash(realKey, realKeyLen);
					val = findValue_impl(realKeyHash, realKey, realKeyLen);
				}
			}
		} catch (DbException dbe) {
			pageCache_.discard();
			throw new DbException("MDHDMN4502805E",
					"Error: Failed to find value for a key (key hash " + keyHash
							+ ") in \"" + fileName_ + "\".", dbe);
		}
		return val;
	}

	boolean remove(byte[] key, int keyLen) throws DbException {
		boolean found = false;
		int keyHash = computeKeyHash(key, keyLen);
		try {
			found = remove_impl(keyHash, key, keyLen);
			pageCache_.flush();
		} catch (DbException dbe) {
			pageCache_.discard();
			throw new DbException("MDHDMN4502796E",
					"Error: Failed to remove a key (key hash " + keyHash
							+ ") from \"" + fileName_ + "\".", dbe);
		}
		return found;
	}

	/**
	 * Remove a key together with the secondary entry of its linked key.
	 * 
	 * @param key
	 * @param keyLen
	 * @param linkedKey
	 *            other form of the key
	 * @param linkedKeyLen
	 * @return whether the key was found
	 */
	boolean remove(byte[] key, int keyLen, byte[] linkedKey, int linkedKeyLen)
			throws DbException {
		boolean found = false;
		int keyHash = computeKeyHash(key, keyLen);
		int linkedKeyHash = computeKeyHash(linkedKey, linkedKeyLen);
		try {
			byte[] realKey = findValue_impl(linkedKeyHash, linkedKey,
					linkedKeyLen);
			boolean realKeyFound = (realKey != null);
			// With clientOs_ 6 and a resolvable linked key, the entry removed is the one the
			// linked key points to, and the key argument is not consulted. The result reports that
			// removal only.
			if (6 == clientOs_) {
				if (realKeyFound) {
					// remove both the primary and the secondary entry
					// primary entry removal
					int realKeyLen = realKey.length;
					int realKeyHash = computeKeyHash(realKey, realKeyLen);
					found = remove_impl(realKeyHash, realKey, realKeyLen);

					// secondary entry removal
					remove_impl(linkedKeyHash, linkedKey, linkedKeyLen);
				} else {
					found = remove_impl(keyHash, key, keyLen);
				}
			} else {
				found = remove_impl(keyHash, key, keyLen);
				// The secondary entry is removed only when it points to exactly this key. If it
				// points to another key it is left in place. The result reflects the primary entry
				// alone.
				if (found && realKeyFound) {
					// primary found. If it has a secondary entry pointing to
					// it,
					// remove the secondary entry also.
					int realKeyLen = realKey.length;
					if (keysAreEqual(key, keyLen, realKey, realKeyLen)) {
						remove_impl(linkedKeyHash, linkedKey, linkedKeyLen);
					}
				}
			}
			pageCache_.flush();
		} catch (DbException dbe) {
			pageCache_.discard();
			throw new DbException("MDHDMN4502804E",
					"Error: Failed to remove a key (key hash " + keyHash
							+ ") from \"" + fileName_ + "\".", dbe);
		}
		return found;
	}

	IDbHashTableConstIterator newIterator(IDbKeyFilter kf) {
		IDbHashTableConstIterator iter = new DbHashTableConstIteratorImpl(
				pageCache_, this, kf);
		return iter;
	}

	DbHashPrefixEntry loadEntry(int keyHash) throws DbException {
		DbHashPrefixEntry hpe;
		try {
			hpe = hashPrefix_.loadEntry(keyHash);
		} catch (DbException dbe) {
			++errors_;
			throw new DbException("MDHDMN4502781E",
					"Error: Failed to load hash table prefix entry (hash "
							+ keyHash + ").", dbe);
		}
		// The loaded entry must belong to the requested hash; a mismatch is treated as corrupt
		// data.
		if (hpe.getHpte_hash() != keyHash) {
			++errors_;
			throw new DbException("MDHDMN4502782E",
					"Error: Failed to load hash table prefix entry (hash "
							+ keyHash + ", data inconsistency).");
		}
		return hpe;
	}

	byte[] findValue_impl(int keyHash, byte[] key, int keyLen)
			throws DbException {
		if (!isValid()) {
			throw new DbException("MDHDMN4502780E",
					"Error: Failed to find a value for a key (invalid state).");
		}
		byte[] val = null;

		// Check if we have a key with this hash in the database
		DbHashPrefixEntry hpe = loadEntry(keyHash);
		// A page number of 0 means no chain exists for this hash.
		if (0 != hpe.getHpte_page_no()) {
			// We have an entry with this hash, let's try to find a key in this
			// entry
			Pair<DbHashIndexChainEntry, Boolean> hice_and_keyFound;
			try {
				hice_and_keyFound = findHiceForKey(hpe, key, keyLen);
			} catch (DbException dbe) {
				throw new DbException("MDHDMN4502783E",
						"Error: Failed to load hash table prefix entry (hash "
								+ keyHash + ").", dbe);
			}
			DbHashIndexChainEntry hice = hice_and_keyFound.getFirst();
			boolean keyFound = hice_and_keyFound.getSecond().booleanValue();
			if (keyFound) {
				// We found an entry for this key, so let's try to load the
				// value for this key
				DbValueDataEntry vde = new DbValueDataEntry();
				try {
					findVdeForHice(hice, vde);
				} catch (DbException dbe) {
					throw new DbException("MDHDMN4502784E",
							"Error: Failed to load hash table prefix entry (hash "
									+ keyHash + ").", dbe);
				}
				// OK, we found both the hash prefix for the key and a data
				// entry holding the value,
				// so we have everything
				val = vde.getData();
			}
		}

		return val;
	}

	private boolean exists_impl(int keyHash, byte[] key, int keyLen)
			throws DbException {
		if (!isValid()) {
			throw new DbException("MDHDMN4502785E",
					"Error: Failed to find a value for a key (invalid state).");
		}
		boolean keyFound = false;

		// Check if we have a key with this hash in the database
		DbHashPrefixEntry hpe = loadEntry(keyHash);
		if (0 != hpe.getHpte_page_no()) {
			// We have an entry with this hash, let's try to find a key in this
			// entry
			Pair<DbHashIndexChainEntry, Boolean> hice_and_keyFound;
			try {
				hice_and_keyFound = findHiceForKey(hpe, key, keyLen);
			} catch (DbException dbe) {
				throw new DbException("MDHDMN4502786E",
						"Error: Failed to load hash table prefix entry (hash "
								+ keyHash + ").", dbe);
			}
			keyFound = hice_and_keyFound.getSecond().booleanValue();
		}

		return keyFound;
	}

	private boolean remove_impl(int keyHash, byte[] key, int keyLen)
			throws DbException {
		if (!isValid()) {
			throw new DbException("MDHDMN4502787E",
					"Error: Failed to remove a key (invalid state).");
		}
		boolean keyFound = false;

		// Check if we have a key with this hash in the database
		DbHashPrefixEntry hpe = loadEntry(keyHash);
		if (0 != hpe.getHpte_page_no()) {
			// We have an entry with this hash, let's try to find a key in this
			// entry
			Pair<DbHashIndexChainEntry, Boolean> hice_and_keyFound;
			try {
				hice_and_keyFound = findHiceForKey(hpe, key, keyLen);
			} catch (DbException dbe) {
				throw new DbException("MDHDMN4502787E",
						"Error: Failed to load hash table prefix entry (hash "
								+ keyHash + ").", dbe);
			}
			DbHashIndexChainEntry hice = hice_and_keyFound.getFirst();
			keyFound = hice_and_keyFound.getSecond().booleanValue();
			if (keyFound) {
				try {
					removeHice(hpe, hice);
				} catch (DbException dbe) {
					throw new DbException("MDHDMN4502788E",
							"Error: Failed to remove key (hash " + keyHash
									+ ").", dbe);
				}
			}
		}
		return keyFound;
	}

	private void insert_impl(int keyHash, byte[] key, int keyLen, byte[] val,
			int valLen) throws DbException {
		if (!isValid()) {
			throw new DbException("MDHDMN4502789E",
					"Error: Failed to insert a value for a key (invalid state).");
		}

		// Check if we have a key with this hash in the database
		DbHashPrefixEntry hpe = loadEntry(keyHash);
		boolean insertNew = true;
		DbHashIndexChainEntry hice = null;
		DbHashIndexChainEntry prevHice = null;
		if (0 != hpe.getHpte_page_no()) {
			// We have an entry with this hash, let's try to find a key in this
			// entry
			boolean keyFound = false;
			Pair<DbHashIndexChainEntry, Boolean> hice_and_keyFound;
			try {
				hice_and_keyFound = findHiceForKey(hpe, key, keyLen);
			} catch (DbException dbe) {
				throw new DbException("MDHDMN4502790E",
						"Error: Failed to load hash table prefix entry (hash "
								+ keyHash + ").", dbe);
			}
			hice = hice_and_keyFound.getFirst();
			keyFound = hice_and_keyFound.getSecond().booleanValue();
			prevHice = hice;
			if (keyFound) {
				// We found the right key
				insertNew = false;
			}
		}
		// Insert a new key with value or just replace the value of the
		// existing key
		if (insertNew) {
			try {
				insertNewKeyAndValue(hpe, prevHice, key, keyLen, val, valLen);
			} catch (DbException dbe) {
				throw new DbException("MDHDMN4502791E",
						"Error: Failed to insert a new key and value (hash "
								+ keyHash + ").", dbe);
			}
		} else {
			try {
				replaceValue(hpe, prevHice, val, valLen);
			} catch (DbException dbe) {
				throw new DbException("MDHDMN4502792E",
						"Error: Failed to replace a key's value (hash "
								+ keyHash + ").", dbe);
			}
		}
	}

	private int computeKeyHash(byte[] key, int keyLength) {
		return (int) ((khf_.hash(key, keyLength) % hashOrder_) & 0xFFFFFFFFL);
	}

	private boolean keysAreEqual(byte[] key1, int keyLen1, byte[] key2,
			int keyLen2) {
		return Bytes.arrayCompare(key1, 0, keyLen1, key2, 0, keyLen2);
	}

	private boolean keysAreEqual(byte[] key1, int keyLen1, ByteBuffer key2,
			int keyLen2) {
		Bytes.rewind(key2);
		return Bytes.arrayCompare(key1, 0, keyLen1, key2.array(),
				key2.arrayOffset(), keyLen2);
	}

	/**
	 * Rounds up to a multiple of 16. For example, 0 gives 0, 1 and 16 give 16, and 17 gives 32.
	 */
	private int ALIGNED_VALUE_LENGTH(int valLen) {
		return (valLen + ALIGN_BASE) & ~ALIGN_BASE;
	}

	private void initHashPrefix() throws DbException {
		if (hashPrefix_ == null) {
			hashPrefix_ = new DbHashPrefix();
		}
		hashPrefix_.attach(pageCache_);
		try {
			hashPrefix_.init();
		} catch (DbException dbe) {
			++errors_;
			throw dbe;
		}
	}

	private void loadHashPrefix() throws DbException {
		// An empty file, or one whose first data page number is 0, cannot hold a prefix and counts
		// as an error.
		if (!pageManager_.isEmpty()
				&& pageManager_.firstDataPageNo() != 0) {
			// Load hash table and hash prefix
			if (hashPrefix_ == null) {
				hashPrefix_ = new DbHashPrefix();
			}
			hashPrefix_.attach(pageCache_);
			try {
				hashPrefix_.load();
			} catch (DbException dbe) {
				++errors_;
				throw dbe;
			}
		} else {
			// Missing data pages
			++errors_;
			throw new DbException("MDHDMN4502769E", "Error: No allocated data in \""
					+ fileName_ + "\".");
		}
	}

	/**
	 * Any counted error makes every later lookup, insert and remove fail. Only close(), and the
	 * create() or open() that call it, reset the count.
	 */
	private boolean isValid() {
		return (errors_ == 0);
	}

	private void updateHashPrefixAfterInsert(DbHashPrefixEntry hpe,
			DbHashIndexChainEntry hice, DbPage dataPage,
			DbHashIndexChainEntry prevHice, int wastedSpaceDelta)
			throws DbException {
		// With no predecessor this is the first entry for the hash, so the prefix entry's head is
		// pointed at it.
		if (prevHice == null) {
			hpe.setHpte_page_no(hice.getHice_page().getPcb_page_no());
			hpe.setHpte_page_offset(hice.getHice_page_offset());
		}
		hpe.getHpte_hice_list().add(hice);
		try {
			// update the data page used
			hashPrefix_.updateHashPrefixEntry(hpe,
					dataPage.getPcb_page_no(), dataPage.getPcb_used(), 1,
					wastedSpaceDelta);
		} catch (DbException dbe) {
			++errors_;
			throw new DbException("MDHDMN4502770E",
					"Error: Failed to update data page.", dbe);
		}
	}

	private void updateHashPrefixAfterUpdate(DbPage dataPage,
			int wastedSpaceDelta) throws DbException {
		try {
			hashPrefix_.updateLastDataPage(dataPage.getPcb_page_no(),
					dataPage.getPcb_used(), wastedSpaceDelta);
		} catch (DbException dbe) {
			++errors_;
			throw new DbException("MDHDMN4502771E",
					"Error: Failed to update data page.", dbe);
		}
	}

	private void updateHashPrefixAfterRemoval(DbHashIndexChainEntry hice)
			throws DbException {
		// The wasted size counts the serialized HICE plus the 20-byte value header and its full
		// capacity.
		int wastedSpace = hice.serializedLength()
				+ (DbValueDataEntry.FIXED_LENGTH + hice.getHice_value_max_length());
		try {
			hashPrefix_.updateDeletedEntryCount(1, wastedSpace);
		} catch (DbException dbe) {
			++errors_;
			throw new DbException("MDHDMN4502772E",
					"Error: Failed to update data page.", dbe);
		}
	}

	/**
	 * Looks through the entries already cached on the prefix entry first, then reads the rest of
	 * the chain from pages. Returns the matching live entry and true, or else the last entry
	 * examined and false. Insert uses that last entry as the predecessor to link a new key from.
	 */
	private Pair<DbHashIndexChainEntry, Boolean> findHiceForKey(
			DbHashPrefixEntry hpe, byte[] key, int keyLen) throws DbException {
		// Start from the first hice stored in the hpe
		DbHashIndexChainEntry pHice = null;
		boolean keyFound = false;
		if (!hpe.getHpte_hice_list().isEmpty()) {
			for (DbHashIndexChainEntry e : hpe.getHpte_hice_list()) {
				pHice = e;
				// Bit 1 of the flags marks a deleted entry; such entries are skipped but stay in
				// the chain.
				if (((pHice.getHice_flags() & DbHashIndexChainEntry.HICE_DELETED) == 0)
						&& (keysAreEqual(key, keyLen, pHice.getHice_key_data(),
								pHice.getHice_key_length()))) {
					// It's not deleted and the key matches
					keyFound = true;
					break;
				}
			}
		}
		// Reading from pages resumes after the last cached entry, or starts at the bucket head
		// when nothing is cached. A next page number of 0 ends the chain, so a fully cached chain
		// is not read again.
		if (!keyFound
		// Not found and the chain continues past the cached hice
				&& (pHice == null || pHice.getHice_next_key_page_no() != 0)) {
			// Not found? Let's try to load more hice from the database
			int pageNo = (pHice != null ? pHice.getHice_next_key_page_no()
					: hpe.getHpte_page_no());
			int prevPageNo = 0;
			int pageOffset = (pHice != null ? pHice.getHice_next_key_page_offset()
					: hpe.getHpte_page_offset());
			DbHashIndexChainEntry hiceOut = null;
			DbPage page = null;
			// Read entries until we find the right key or the end of entry list
			do {
				// prevPageNo starts at 0 and chain pages are never 0, so the first pass always
				// loads a page. Later entries on the same page reuse the page already loaded.
				if (prevPageNo != pageNo) {
					// Load a new page with hice
					try {
						page = pageCache_.load(pageNo);
					} catch (DbException dbe) {
						++errors_;
						throw new DbException("MDHDMN4502773E",
								"Error: Failed to load hash table chain entry.",
								dbe);
					}
				}
				// Now load the hice from the page
				pHice = new DbHashIndexChainEntry();
				if (!pHice.fromPage(page, pageOffset)) {
					++errors_;
					throw new DbException("MDHDMN4502774E",
							"Error: Failed to load hash table chain entry.");
				}
				// Cache the hice for faster lookups later
				hpe.getHpte_hice_list().add(pHice);
				// Check if we have the needed key
				hiceOut = pHice;
				if (((pHice.getHice_flags() & DbHashIndexChainEntry.HICE_DELETED) == 0)
						&& keysAreEqual(key, keyLen, pHice.getHice_key_data(),
								pHice.getHice_key_length())) {
					keyFound = true;
					break;
				}
				// Not found, let's prepare for reading the next hice
				prevPageNo = pageNo;
				pageNo = pHice.getHice_next_key_page_no();
				pageOffset = pHice.getHice_next_key_page_offset();
			} while (0 != pageNo);
			// When the key is not found, hiceOut is the chain tail.
			return new Pair<DbHashIndexChainEntry, Boolean>(hiceOut,
					Boolean.valueOf(keyFound));
		}
		// Result from the cached hice
		return new Pair<DbHashIndexChainEntry, Boolean>(pHice,
				Boolean.valueOf(keyFound));
	}

	void findVdeForHice(DbHashIndexChainEntry hice, DbValueDataEntry vde)
			throws DbException {
		// load all value pieces
		DbValueDataEntry pVde = vde;
		DbValueDataEntry prevVde = null;
		int vdePageNo = hice.getHice_value_page_no();
		int vdeOffset = hice.getHice_value_page_offset();
		while (true) {
			// Load the VDE and all its next pieces
			DbPage vdePage;
			try {
				vdePage = pageCache_.load(vdePageNo);
			} catch (DbException dbe) {
				++errors_;
				throw new DbException("MDHDMN4502775E",
						"Error: Failed to load hash table value entry.", dbe);
			}
			if (!pVde.fromPage(vdePage, vdeOffset)) {
				++errors_;
				throw new DbException("MDHDMN4502776E",
						"Error: Failed to load hash table value entry.");
			}
			if (prevVde != null) {
				// Update the previous piece with a pointer to the new one: the
				// page and offset
				prevVde.setVde_next_piece(pVde);
				prevVde.setVde_next_piece_page_no(pVde.getVde_page()
						.getPcb_page_no());
				prevVde.setVde_next_piece_page_offset(pVde.getVde_page_offset());
			}
			vdePageNo = pVde.getVde_next_piece_page_no();
			vdeOffset = pVde.getVde_next_piece_page_offset();
			// A next page number of 0 ends the piece chain.
			if (vdePageNo == 0) {
				// No more VDE pieces, 'pVde' is the last piece
				pVde.markAsLastPiece();
				// We're done!
				break;
			} else {
				// Set up a new VDE piece
				prevVde = pVde;
				// Reuses a piece object already linked by an earlier load. Only when none exists
				// is a new one created.
				pVde = prevVde.getVde_next_piece();
				if (pVde == null) {
					pVde = new DbValueDataEntry();
				}
			}
		}
	}

	private void formatValue(DbPage dataPage, DbValueDataEntry vde, byte[] val,
			int valLen,
			int totalVdeLen,
			int[] wastedSpace) throws DbException {
		int vdeOffset = dataPage.getPcb_used();
		if (totalVdeLen <= dataPage.freeSpace()) {
			// It's all in the current page
			vde.toPage(dataPage, vdeOffset, totalVdeLen,
					0, 0, 0, val, 0, valLen);
			dataPage.setPcb_used(dataPage.getPcb_used() + totalVdeLen);
		} else {
			// Break the VDE into pieces
			DbPage vdePage = dataPage;
			DbValueDataEntry pVde = vde;
			DbValueDataEntry prevVdePtr = null;
			int pieceLen = 0;
			int pieceOffset = 0;
			// After the first piece, each later piece goes on a fresh page. The caller's vde
			// always describes the head piece.
			for (int done = 0; done < valLen; done += pieceLen) {
				if (done > 0) {
					// Subsequent pieces - will need a new page and a new
					// DbValueDataEntry (VDE)
					try {
						vdePage = hashPrefix_.findNewPage();
					} catch (DbException dbe) {
						++errors_;
						throw new DbException("MDHDMN4502776E",
								"Error: Failed to find a data page for new data entry.",
								dbe);
					}
					pVde = new DbValueDataEntry();
				}
				// 20 bytes of header and up to 15 bytes of padding are reserved so the aligned
				// piece fits. For example, 100 free bytes give a piece of 65, stored as 20+80 =
				// 100.
				pieceLen = vdePage.freeSpace()
						- DbValueDataEntry.FIXED_LENGTH - ALIGN_BASE;
				if (done + pieceLen > valLen) {
					// Trim the length of the last piece to what's left
					pieceLen = valLen - done;
				}
				totalVdeLen = DbValueDataEntry.FIXED_LENGTH + ALIGNED_VALUE_LENGTH(pieceLen);
				vdeOffset = vdePage.getPcb_used();
				pVde.toPage(vdePage, vdeOffset, totalVdeLen,
						0, 0, 0, val, pieceOffset, pieceLen);
				// Keep going
				vdePage.setPcb_used(vdePage.getPcb_used() + totalVdeLen);
				pageCache_.touch(vdePage);
				// Whatever free space is left on each page after a piece is counted as wasted.
				wastedSpace[0] += vdePage.freeSpace();
				if (prevVdePtr != null) {
					// Update the previous piece with a pointer to the new one:
					// the page and offset
					prevVdePtr.setVde_next_piece(pVde);
					prevVdePtr.setVde_next_piece_page_no(pVde.getVde_page()
							.getPcb_page_no());
					prevVdePtr.setVde_next_piece_page_offset(pVde
							.getVde_page_offset());
					prevVdePtr.updateHeader();
					pageCache_.touch(prevVdePtr.getVde_page());
				}
				prevVdePtr = pVde;
				pieceOffset += pieceLen;
			}
		}
		return;
	}

	private void insertNewKeyAndValue(DbHashPrefixEntry hpe,
			DbHashIndexChainEntry prevHice, byte[] key, int keyLen, byte[] val,
			int valLen) throws DbException {
		// Calculate the real length for the HICE and the VDE that we need
		// to add, in bytes
		int totalHiceLen = DbHashIndexChainEntry.FIXED_LENGTH + ALIGNED_VALUE_LENGTH(keyLen);
		int totalVdeLen = DbValueDataEntry.FIXED_LENGTH + ALIGNED_VALUE_LENGTH(valLen);
		// Check if we have a data page in the index file
		DbPage dataPage;
		// Single-element array used as an out parameter, accumulated by findDataPage and
		// formatValue.
		int[] wastedSpace = { 0 };
		try {
			dataPage = hashPrefix_.findDataPage(totalHiceLen + totalVdeLen,
					wastedSpace);
		} catch (DbException dbe) {
			++errors_;
			throw new DbException("MDHDMN4502777E",
					"Error: Failed to find an data page for new data entry.",
					dbe);
		}
		// We'll have a HICE and VDE as data pieces on the found page
		int dataPageNo = dataPage.getPcb_page_no();
		int hiceOffset = dataPage.getPcb_used();
		int vdeOffset = hiceOffset + totalHiceLen;
		// Format a new HICE with a pointer to the VDE
		DbHashIndexChainEntry hice = new DbHashIndexChainEntry();
		hice.toPage(dataPage, hiceOffset, totalHiceLen,
				0, dataPageNo, vdeOffset, key, keyLen,
				ALIGNED_VALUE_LENGTH(valLen));
		// Update the page header of the current data page - HICE holds a
		// place on it
		dataPage.setPcb_used(dataPage.getPcb_used() + totalHiceLen);
		// Now format a new VDE with a pointer to the value
		DbValueDataEntry vde = new DbValueDataEntry();
		formatValue(dataPage, vde, val, valLen, totalVdeLen, wastedSpace);
		// When the predecessor sits on the same page as the new entry, the touch of dataPage below
		// also covers it. Otherwise its page is touched separately.
		if (prevHice != null
				&& ((prevHice.getHice_page().getPcb_page_no() == hice
						.getHice_page().getPcb_page_no()))) {
			prevHice.setHice_next_key_page_no(hice.getHice_page()
					.getPcb_page_no());
			prevHice.setHice_next_key_page_offset(hice.getHice_page_offset());
			prevHice.updateHeader();
		}
		pageCache_.touch(dataPage);
		if (prevHice != null
				&& prevHice.getHice_page().getPcb_page_no() != hice
						.getHice_page().getPcb_page_no()) {
			prevHice.setHice_next_key_page_no(hice.getHice_page()
					.getPcb_page_no());
			prevHice.setHice_next_key_page_offset(hice.getHice_page_offset());
			prevHice.updateHeader();
			pageCache_.touch(prevHice.getHice_page());
		}

		// update hash prefix
		updateHashPrefixAfterInsert(hpe, hice, dataPage, prevHice,
				wastedSpace[0]);
	}

	private void replaceExistingValue(DbHashPrefixEntry hpe,
			DbHashIndexChainEntry hice, byte[] val, int valLen)
			throws DbException {
		DbValueDataEntry vde = new DbValueDataEntry();
		try {
			findVdeForHice(hice, vde);
		} catch (DbException dbe) {
			++errors_;
			throw new DbException("MDHDMN4502778E",
					"Error: Failed to load hash table value (hash "
							+ hpe.getHpte_hash() + ").", dbe);
		}
		DbPage vdePage = vde.getVde_page();
		// Compares padded sizes. For example, a stored piece of 20 bytes (padded to 32) accepts a
		// new value of up to 32 bytes in place.
		if (ALIGNED_VALUE_LENGTH(vde.getVde_value_length()) >= ALIGNED_VALUE_LENGTH(valLen)) {
			// The new value fits in the first piece
			vde.setData(val, 0, valLen);
			// Ends the chain at the head, so any later pieces of a previously split value are no
			// longer reached.
			vde.markAsLastPiece(); // NB: if it was continued before
			vde.updateHeader();
			pageCache_.touch(vdePage);
		} else {
			// Split the new value into pieces to fit in the VDE chain
			DbValueDataEntry pVde = vde;
			DbValueDataEntry prevVdePtr = null;
			int done = 0;
			int pieceLen = 0;
			int pieceOffset = 0;
			int totalVdeLen = 0;
			int vdeOffset = 0;
			boolean newPiece = false;
			while (done < valLen) {
				// We have a piece of the new value for a VDE
				if (pVde == null) {
					// We've run out of VDEs in the chain, will need a new one
					newPiece = true;
				}
				if (newPiece) {
					// Find a data page to hold the new piece and create a new
					// VDE
					try {
						vdePage = hashPrefix_.findNewPage();
					} catch (DbException dbe) {
						++errors_;
						throw new DbException("MDHDMN4502730E",
								"Error: Failed to find a data page for new data entry.",
								dbe);
					}
					pVde = new DbValueDataEntry();
					pieceLen = vdePage.freeSpace()
							- DbValueDataEntry.FIXED_LENGTH
							- ALIGN_BASE;
				} else {
					// Update the existing piece in the VDE chain
					pieceLen = ALIGNED_VALUE_LENGTH(pVde
							.getVde_value_length());
				}
				if ((done + pieceLen) > valLen) {
					// Trim the length of the last piece to what's left
					pieceLen = valLen - done;
					pVde.markAsLastPiece();
				}

				if (newPiece) {
					// Create a new piece in the VDE chain
					totalVdeLen = DbValueDataEntry.FIXED_LENGTH + ALIGNED_VALUE_LENGTH(pieceLen);
					vdeOffset = vdePage.getPcb_used();
					pVde.toPage(vdePage, vdeOffset,
							totalVdeLen,
							0, 0, 0, val,
							pieceOffset, pieceLen);
					vdePage
							.setPcb_used(vdePage.getPcb_used()
									+ totalVdeLen);
				} else {
					// Update the current piece in the VDE chain
					pVde.setData(val, pieceOffset, pieceLen);
					pVde.updateHeader();
				}
				// A later piece of the old chain may sit on another page than vdePage.
				pageCache_.touch(pVde.getVde_page());
				pieceOffset += pieceLen;
				done += pieceLen;
				if (prevVdePtr != null) {
					// Update the previous piece with a pointer to the new one:
					// the page and offset
					prevVdePtr.setVde_next_piece(pVde);
					prevVdePtr.setVde_next_piece_page_no(pVde.getVde_page()
							.getPcb_page_no());
					prevVdePtr.setVde_next_piece_page_offset(pVde
							.getVde_page_offset());
					prevVdePtr.updateHeader();
					pageCache_.touch(prevVdePtr.getVde_page());
				}
				prevVdePtr = pVde;
				// Walks the in-memory chain built by findVdeForHice. A null means the old chain
				// ran out and the next piece needs a new page.
				pVde = prevVdePtr.getVde_next_piece();
			}
		}
		// NOTE: the hash prefix is not updated here
	}

	private void replaceValue(DbHashPrefixEntry hpe,
			DbHashIndexChainEntry hice, byte[] val, int valLen)
			throws DbException {
		int totalVdeLen = DbValueDataEntry.FIXED_LENGTH + ALIGNED_VALUE_LENGTH(valLen);
		// Try to fit the new value in the existing pieces, if any
		int[] wastedSpace = { 0 };
		// Reuses the existing space when its recorded capacity holds the new aligned length.
		// Otherwise the old value area (20 + capacity) is counted as wasted, and a new VDE chain
		// is written and linked from the HICE.
		if (hice.getHice_value_max_length() >= ALIGNED_VALUE_LENGTH(valLen)) {
			// The existing value space is large enough
			replaceExistingValue(hpe, hice, val, valLen);
			return;
		} else {
			// We will need to find a new place to hold the value (data entries)
			wastedSpace[0] = DbValueDataEntry.FIXED_LENGTH + hice.getHice_value_max_length();
		}

		DbPage dataPage;
		try {
			dataPage = hashPrefix_.findDataPage(totalVdeLen, wastedSpace);
		} catch (DbException dbe) {
			++errors_;
			throw new DbException("MDHDMN4502779E",
					"Error: Failed to find an data page for new data entry.",
					dbe);
		}
		int dataPageNo = dataPage.getPcb_page_no();
		// Captured before formatValue advances pcb_used, so this is the head of the new chain.
		int dataOffset = dataPage.getPcb_used();

		DbValueDataEntry vde = new DbValueDataEntry();
		// Format a new VDE with the new value
		formatValue(dataPage, vde, val, valLen, totalVdeLen, wastedSpace);
		// Update HICE with pointer to new VDE
		hice.setHice_value_page_no(dataPageNo);
		hice.setHice_value_page_offset(dataOffset);
		hice.setHice_value_max_length(ALIGNED_VALUE_LENGTH(valLen));
		hice.updateHeader();
		// dataPage is touched below in any case, so the HICE page needs its own touch only when it
		// differs.
		if (hice.getHice_page().getPcb_page_no() != dataPageNo) {
			pageCache_.touch(hice.getHice_page());
		}
		pageCache_.touch(dataPage);

		// Update hash prefix
		updateHashPrefixAfterUpdate(dataPage, wastedSpace[0]);
	}

	private void removeHice(DbHashPrefixEntry hpe, DbHashIndexChainEntry hice)
			throws DbException {
		// Mark data as deleted - unreachable by lookups
		hice.setHice_flags(hice.getHice_flags() | DbHashIndexChainEntry.HICE_DELETED);
		hice.updateHeader();
		pageCache_.touch(hice.getHice_page());
		// NOTE: the removed hice stays in the hash prefix entry's 'hice_list';
		// lookups skip it because of the deleted flag

		updateHashPrefixAfterRemoval(hice);
	}
}
