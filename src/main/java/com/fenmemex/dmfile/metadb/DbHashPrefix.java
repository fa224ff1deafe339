package com.fenmemex.dmfile.metadb;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Hash table prefix. The HPT is in fact spread over multiple pages. For small
 * hash tables, all HPE entries may be stored in the first page. For larger hash
 * tables multiple/many pages may be consumed and the first page will hold as
 * many HPEs as will fit. HPEs are stored in the first page following HPT bytes.
 * 
 * Pages: page 0 page 1 .. page n HEADER HPE... HPE... HPT HPE... HPE... HPE...
 * 
 * The fact that the HPT may span multiple pages is largely hidden from the
 * implementation. See serializeHpt and deserializeHpt for the HPT page
 * details.
 */
class DbHashPrefix {

    // The HPT object contains book-keeping metadata about
    // the hash table. The entries is an array of HPTE values.
    private DbHashPrefixTableInfo hpt_;
    /**
     * Indexed by hash value. After reset, element i always carries hash i, and every lookup uses
     * the hash value directly as the list index.
     */
    private ArrayList<DbHashPrefixEntry> hpt_entries_;

    // Pages associated with this tree.
    private DbPageCache pageCache_;

    // Derived from tree page cache object:
    private int hashOrder_;
    private int pageLength_;

    // Support area:.
    private int pageCapacity_;
    /**
     * Set by attach from the page length and hash order. All page walks below rely on these
     * values, so attach must run before init, load or any update.
     */
    private int numPrefixPages_;
    private int numEntriesOnFirstPage_;
    private int numEntriesOnPage_;

    /**
     * Construct an empty hash table prefix object.
     */
    DbHashPrefix() {
        hpt_ = new DbHashPrefixTableInfo();
        hpt_entries_ = new ArrayList<DbHashPrefixEntry>(1024);
    }

    /**
     * Initialize the HPT in the page cache.
     * @throws DbException 
     */
    void init() throws DbException {
        // Page number 0 marks an empty chain, so a new table starts with every entry pointing
        // nowhere.
        reset(0);
        PrefixPageData pd = new PrefixPageData(numEntriesOnFirstPage_, numEntriesOnPage_, hashOrder_);
        DbPage page;
        int entryNo = 0;
        int offset;
        ByteBuffer buffer;
        for (int i=0; i<numPrefixPages_; i++)
        {
            try {
                // load, loadEntry and updateEntry read prefix page i back at firstDataPageNo() +
                // i, so these pages must be allocated consecutively from that page on.
                page = pageCache_.allocate();
            } catch(DbException dbe) {
                throw new DbException("MDHDMN4502763E", "Error: Failed to initialize hash table prefix", dbe);
            }
            // update must run once per page in ascending order, because remainingEntries carries
            // over from page to page.
            pd.update(i);
            offset = 0;
            buffer = page.getPcb_data();
            Bytes.rewind(buffer);
            
            if (0 == i) {
                // The HPT is written on page 0 only, and that page's entries follow directly after
                // it.
                offset = serializeHpt(buffer, offset);
            }
            offset = serializeEntries(buffer, offset, entryNo, pd.noEntries);
            
            // The used length set here is what load and loadEntry compare against
            // PrefixPageData.dataLength.
            page.setPcb_used(offset);
            pageCache_.touch(page);
            entryNo += pd.noEntries;
        }
        try {
            pageCache_.flush();
        } catch(DbException dbe) {
            throw new DbException("MDHDMN4502764E", "Error: Failed to initialize hash table prefix", dbe);
        }
    }

    /**
     * Load HPT and entries from the file.
     * @throws DbException 
     */
    void load() throws DbException {        
      // The reset below marks every entry BAD_PAGE_NO and every prefix page is then read, so
      // afterwards loadEntry finds all entries cached.
      int entryNo = 0;
      Pair<Integer,Integer> offset_and_buflen;

      // Reset HPT and HPTEs.
      reset(BAD_PAGE_NO);

      // The first physical file page to hold HPT prefix data. 
      int firstPageNo = pageCache_.pageManager().firstDataPageNo();

      // Walk all physical pages and load HPT prefix data into our cache.
      PrefixPageData pd = new PrefixPageData(numEntriesOnFirstPage_, numEntriesOnPage_, hashOrder_);

      for (int i=0; i<numPrefixPages_; i++)
      {
        pd.update(i);

        DbPage page;
        try {
            page = pageCache_.load(firstPageNo + i);
        } catch(DbException dbe) {
            throw new DbException("MDHDMN4502764E", "Error: Failed to load hash table prefix", dbe);
        }

        // Deserialize the physical datatstructure into memory. First 
        // page holds the HPT; all other pages hold HPTEs only.
        
        ByteBuffer buffer = page.getPcb_data();
        Bytes.rewind(buffer);
        int buflen = page.getPcb_used();
        int offset = 0;

        // A mismatch means the page does not hold the layout expected for this hash order and page
        // length. Loading stops rather than reading misplaced entries.
        if (pd.dataLength != buflen) {
          throw new DbException("MDHDMN4502765E", "Error: Failed to load hash table prefix "
                        + "(unexpected data length: page/expected/actual: "+page.getPcb_page_no()+", "+pd.dataLength+", "+buflen+")");
        }

        if (0 == i) {
          // Returns the offset past the HPT and the bytes left, so entries on page 0 start at byte
          // 24.
          offset_and_buflen = deserializeHpt(buffer, offset, buflen);
              offset = offset_and_buflen.getFirst();
              buflen = offset_and_buflen.getSecond();
        }
        deserializeEntries(buffer, offset, entryNo, pd.noEntries, buflen);
        
        entryNo += pd.noEntries;
      }
    }

    /**
     * Attempt to load a single hash entry from the table. We start with the
     * first page and walk through the table until we find the given hash value.
     * Hash entries on disk already have the hash value set as well as the page
     * and offset so the caller should have no problem figuring out which page
     * to retrieve to load the hash chain (if any).
     * @throws DbException 
     */
    DbHashPrefixEntry loadEntry(int hashValue) throws DbException {
        // Hash values at or above the hash order return null. So does a cache not yet filled by
        // init or load.
        if(hashValue >= hashOrder_)
            return null;
        if(hpt_entries_.isEmpty())
            return null;

        // BAD_PAGE_NO means this entry was never read from disk. Any other page number, including
        // 0 for an empty chain, is a cached value.
        DbHashPrefixEntry entry = hpt_entries_.get(hashValue);
        if(BAD_PAGE_NO != entry.getHpte_page_no()) {
            // We already have it 
            return entry;
        }

        // The caller did not initially load any page into the HPT cache; 
        // We have to find it now, else the caller gets an empty HPE.
        PrefixPageData pd = new PrefixPageData(numEntriesOnFirstPage_, numEntriesOnPage_, hashOrder_);

        int entryNo = 0;
        // The first physical file page to hold HPT prefix data. 
        int firstPageNo = pageCache_.pageManager().firstDataPageNo();
        
        for (int i=0; i<numPrefixPages_; i++)
        {
          // Called for every page, including pages that are skipped, so that remainingEntries
          // stays correct.
          pd.update(i);
          // Page could contain HPE for hashValue. 
          if (entryNo <= hashValue && hashValue < entryNo+pd.noEntries)
          {
              DbPage page;
              try {
                  page = pageCache_.load(firstPageNo + i);
              } catch(DbException dbe) {
                  throw new DbException("MDHDMN4502766E", "Error: Failed to load hash table prefix", dbe);
              }
              
              // Deserialize the physical datatstructure into memory. First 
              // page holds the HPT; all other pages hold HPTEs only.  
              ByteBuffer buffer = page.getPcb_data();
              Bytes.rewind(buffer);
              int buflen = page.getPcb_used();
              int offset = 0;
      
              if (pd.dataLength != buflen) {
                throw new DbException("MDHDMN4502767E", "Error: Failed to load hash table prefix "
                              + "(unexpected data length: page/expected/actual: "+page.getPcb_page_no()+", "+pd.dataLength+", "+buflen+")");
              }

              if (0 == i) {
                Pair<Integer,Integer> numbers = deserializeHpt(buffer, offset, buflen);
                offset = numbers.getFirst();
                buflen = numbers.getSecond();
              }
              // Deserialize all entries on the page.
              deserializeEntries(buffer, offset, entryNo, pd.noEntries, buflen);

              break;          // We're done
          }
          entryNo += pd.noEntries;
        }

        // deserializeEntries fills the cached objects in place, so entry now holds the disk
        // values, as does every other entry on that page.
        return entry;
    }

    /**
     * Flush HPE to disk. Only one single HPE may be updated at a time. The
     * appropriate page that should hold the HPE in the file in question will
     * therefore be the only page updated, plus the first page when the HPT
     * update is forced.
     * @throws DbException 
     */
    void updateEntry(DbHashPrefixEntry hpe, boolean forceHptUpdate) throws DbException
    {
        // Calculate the page number and offset for HPE about to be updated.
        // Calculate both the page and offset of the HPE in question as well
        // as the modified HPT data element.
        
        int hashValue = -1;
        // With no entry the hash stays -1, which matches no page, so only page 0 is written, and
        // only when forced.
        if(hpe != null)
            hashValue = hpe.getHpte_hash();
        
        PrefixPageData pd = new PrefixPageData(numEntriesOnFirstPage_, numEntriesOnPage_, hashOrder_);
        int entryNo = 0;
        
        // The first physical file page to hold HPT prefix data. 
        int firstPageNo = pageCache_.pageManager().firstDataPageNo();

        for (int i=0; i<numPrefixPages_; i++) {
            // In the condition below, && binds tighter than ||. A page is rewritten when it is
            // page 0 and the update is forced, or when it holds hashValue.
            pd.update(i);
            // The first page holds the HPT and is updated when forced.
            if (0==i && forceHptUpdate || entryNo <= hashValue && hashValue < entryNo+pd.noEntries)
            {
                DbPage page;
                try {
                    page = pageCache_.load(firstPageNo + i);
                } catch(DbException dbe) {
                    throw new DbException("MDHDMN4502768E", "Error: Failed to load hash table prefix", dbe);
                }

                // Serialize the physical datatstructure into memory. First 
                // page holds the HPT; all other pages hold HPTEs only.
                ByteBuffer buffer = page.getPcb_data();
                Bytes.rewind(buffer);
                int offset = 0;

                if (0 == i) {
                    offset = serializeHpt(buffer, offset);
                }
                // Every entry on the page is written from hpt_entries_, not from hpe. hpe only
                // selects the page, so changes must be made on the cached object returned by
                // loadEntry.
                offset = serializeEntries(buffer, offset, entryNo, pd.noEntries);
                
                page.setPcb_used(offset);
                // Pages are only marked changed here. Unlike init, nothing is flushed.
                pageCache_.touch(page);

            }
            entryNo += pd.noEntries;
        }
    }

    /**
     * Flush HPT but not HPEs.
     * @throws DbException 
     */
    void updateHpt() throws DbException {
        updateEntry(null, true);
    }

    /**
     * Updates the given hash prefix entry (if any) and any changes to the hash
     * table prefix (HPT).
     * @throws DbException 
     */
    void updateHashPrefixEntry(DbHashPrefixEntry hpe, int dataPageNo, int dataOffset, int entryDelta, int wastedSpaceDelta) throws DbException{
        boolean updateHpt = false;

        if (entryDelta != 0) {
            hpt_.setHpt_entries(hpt_.getHpt_entries() + entryDelta);
            updateHpt = true;
          }

        // The free offset is recorded only when the data went to the current last data page.
        if (hpt_.getHpt_last_data_page_no() == dataPageNo) {
            hpt_.setHpt_last_data_page_offset(dataOffset);
            updateHpt = true;
          }
          
          if (wastedSpaceDelta != 0) {
            hpt_.setHpt_wasted_space(hpt_.getHpt_wasted_space() + wastedSpaceDelta);
            updateHpt = true;
          }

          // Called even when nothing in the HPT changed. With a null hpe it then writes nothing.
          updateEntry(hpe, updateHpt);
    }

    /**
     * Update delete entries/deleted space counts.
     * @throws DbException 
     */
    void updateDeletedEntryCount(int entryDelta, int wastedSpaceDelta) throws DbException {
        boolean updateHpt = false;

        if (entryDelta != 0) {
          updateHpt = true;
          // Deleted entries stay counted in hpt_entries, and entries() subtracts this count.
          hpt_.setHpt_deleted_entries(hpt_.getHpt_deleted_entries() + entryDelta);
        }

        if (wastedSpaceDelta != 0) {
          updateHpt = true;
          hpt_.setHpt_wasted_space(hpt_.getHpt_wasted_space() + wastedSpaceDelta);
        }

        if (updateHpt)
          updateEntry(null, true);
    }

    /**
     * Keep track of the last page to hold data (VDEs and VKEs).
     * @throws DbException 
     */
    void updateLastDataPage(int dataPageNo, int dataOffset, int wastedSpaceDelta) throws DbException {
        boolean updateHpt = false;

        if (hpt_.getHpt_last_data_page_no() == dataPageNo) {
          updateHpt = true;
          hpt_.setHpt_last_data_page_offset(dataOffset);
        }

        if (wastedSpaceDelta != 0) {
          updateHpt = true;
          hpt_.setHpt_wasted_space(hpt_.getHpt_wasted_space() + wastedSpaceDelta);
        }

        if (updateHpt)
          updateEntry(null, true);
        return;
    }

    /**
     * Allocates a new page and records it as the last data page in the HPT.
     * @throws DbException 
     */
    DbPage findNewPage() throws DbException {
      DbPage page;
      page = pageCache_.allocate();
      hpt_.setHpt_last_data_page_no(page.getPcb_page_no());
      hpt_.setHpt_last_data_page_offset(0);
      // The HPT is written at once so the new last page and its zero offset reach page 0.
      updateHpt();
      return page;
    }

    /**
     * Returns a (newly allocated) page. May return the last data page unless
     * that page has no 'len bytes' free space, in which case a new page is
     * allocated. The given wasted space input argument will be updated
     * accordingly with the amount of discarded space.
     * @throws DbException 
     */
    DbPage findDataPage(int len, int[] wastedSpace) throws DbException {
      DbPage page = null;
      boolean pageFound = false;

      // Page number 0 means there is no data page yet, which is how the HPT is left after reset.
      if (hpt_.getHpt_last_data_page_no() != 0) {
        // Fetch previous data page used for keys/values.
        page = pageCache_.load(hpt_.getHpt_last_data_page_no());
        if (page.freeSpace() >= len) {
          pageFound = true;
        } else {
          // The free space left on the abandoned page is added to the caller's counter, not to the
          // HPT. wastedSpace needs at least one element.
          wastedSpace[0] += page.freeSpace();
        }
      }

      if (!pageFound) {
        page = findNewPage();
      }
      return page;
    }

    /**
     * Attach to the page cache to fetch/store HPT and Hash Prefix Entries
     * (HPE).
     */
    void attach(DbPageCache pageCache) {
        pageCache_ = pageCache;
        hashOrder_ = pageCache_.pageManager().hashOrder();
        pageLength_ = pageCache_.pageManager().pageLength();
        // Only pageLength_ - 24 bytes per page hold prefix data. Example with page 4096 and hash
        // order 1024: capacity is 4072 and the total is 24 + 1024*8 = 8216 bytes, so 3 pages. The
        // first page takes (4072 - 24) / 8 = 506 entries, the later pages 509 each, and the last
        // one gets 1024 - 506 - 509 = 9.
        pageCapacity_ = pageLength_ - DbPage.FIXED_LENGTH;

        // The number of pages needed for the prefix data, rounded up.

        numPrefixPages_ = (serializedLength() + (pageCapacity_ - 1)) / pageCapacity_;

        // The capacity left on the first prefix page after loading HPT.

        numEntriesOnFirstPage_ = (pageCapacity_ - hpt_.serializedLength())
                / DbHashPrefixEntry.SERIALIZED_LENGTH;

        // The first page never holds more entries than the hash order.
        if (numEntriesOnFirstPage_ > hashOrder_) {
            // With this clamp a small table fits entirely on page 0 and numPrefixPages_ is 1.
            // PrefixPageData never trims the page 0 count, so it depends on this.
            numEntriesOnFirstPage_ = hashOrder_;
        }

        // Each entry takes 8 bytes on disk, matching the stride in serializeEntries and
        // deserializeEntries.
        numEntriesOnPage_ = pageCapacity_ / DbHashPrefixEntry.SERIALIZED_LENGTH;
    }

    /**
     * Detach from page cache. This is necessary before attaching to another
     * page cache.
     */
    void detach() {
        pageCache_ = null;
        hashOrder_ = 0;
        pageLength_ = 0;
        pageCapacity_ = 0;
        numPrefixPages_ = 0;
        numEntriesOnFirstPage_ = 0;
        numEntriesOnPage_ = 0;
        hpt_.reset();
        // Cached entries are dropped, so the next init or load rebuilds them for the newly
        // attached hash order.
        hpt_entries_.clear();
    }

    int serializedLength() {
        // Full prefix size is the 24-byte HPT plus 8 bytes per hash value, e.g. 24 + 1024*8 =
        // 8216.
        return DbHashPrefixTableInfo.FIXED_LENGTH + hashOrder_
                * DbHashPrefixEntry.SERIALIZED_LENGTH;
    }

    /**
     * Return the total number of entries minus the total number
     * of deleted entries.
     */
    int entries() {
        // Clamped at 0 so that more deleted than total entries never yields a negative count.
        return  (hpt_.getHpt_entries() > hpt_.getHpt_deleted_entries()) 
                ? (hpt_.getHpt_entries() - hpt_.getHpt_deleted_entries()) : 0;
    }

    /**
     * Return the total number of (in use) entries.
     */
    int totalEntries() {
        return hpt_.getHpt_entries();
    }

    /**
     * Serialize Hash Prefix Entries (HPEs) to a destination byte array.
     *
     * @param buf - The destination byte array.
     * @param offset An offset inside the buffer.
     * @param entryNo The first entry number to serialize
     * @param noEntries The number of entries to serialize.
     * @return Returns the new offset in the buffer.
     */
    private int serializeEntries(ByteBuffer buf, int offset, int entryNo, int noEntries)
    {
      for (int j=0; j<noEntries; j++) {
        // The caller must keep entryNo + noEntries within the hash order and within the page.
        DbHashPrefixEntry e = hpt_entries_.get(entryNo+j);
        e.toBuffer(buf, offset);

        offset += DbHashPrefixEntry.SERIALIZED_LENGTH;
      }

      return offset;
    }

    /**
     * Inflate Hash Prefix Entries (HPEs) from a target byte array. Each
     * deserialized entry will be placed in the hpt_entries_ cache.
     * 
     * @param buf - The destination byte array.
     * @param offset An offset inside the buffer.
     * @param entryNo The first entry number to deserialize
     * @param noEntries The number of entries to deserialize.
     * @param buflen - The length of data avaliable in the buffer.
     */
    private void deserializeEntries(ByteBuffer buf, int offset, int entryNo, int noEntries, int buflen) {
        for (int j=0; j<noEntries; j++) {
            DbHashPrefixEntry e = hpt_entries_.get(entryNo+j);
            // The hash comes from the position in the table, not from the page.
            e.setHpte_hash(entryNo+j);
            e.fromBuffer(buf, offset, buflen);
            offset += DbHashPrefixEntry.SERIALIZED_LENGTH;
            // buflen shrinks as offset grows, so fromBuffer sees only the bytes still left.
            buflen -= DbHashPrefixEntry.SERIALIZED_LENGTH;
        }
    }

    /**
     * Serialize the HPT prefix information to a destination byte array.
     * 
     * @param buf destination buffer. Bytes are written at the given offset.
     * @return Returns the new offset in the buffer.
     */
    private int serializeHpt(ByteBuffer buf, int offset) {
    	hpt_.toBuffer(buf, offset);
        offset += hpt_.serializedLength();
        return offset;
    }

    /**
     * Inflate the HPT prefix information from a target piece of memory.
     * 
     * @param buf the destination byte array.
     * @param offset An offset inside the buffer.
     * @param buflen the length of data avaliable in the buffer.
     * @return The new offset and the remaining data length in the buffer.
     */
    private Pair<Integer,Integer> deserializeHpt(ByteBuffer buf, int offset, int buflen) {
      hpt_.fromBuffer(buf, offset, buflen);
      offset += hpt_.serializedLength();
      buflen -= hpt_.serializedLength();
      
      return new Pair<Integer,Integer>(Integer.valueOf(offset), Integer.valueOf(buflen));
    }

    /**
     * Prepare the HPT and HPEs.
     * 
     * @param defaultPageNo
     */
    private void reset(int defaultPageNo) {
      hpt_.reset();

      // Prepare the cache:
      int prevHashOrder = hpt_entries_.size();
      // The list never shrinks. Entries beyond a smaller hash order stay in it but are never
      // indexed.
      if (hashOrder_ > prevHashOrder) {
        hpt_entries_.ensureCapacity(hashOrder_);
      }

      // Initialize all HPTEs.
      int i = 0;
      
      for (DbHashPrefixEntry e : hpt_entries_)
      {
          e.reset();
          e.setHpte_hash(i);
          i++;
      }

      // Add needed HPTEs.
      for (; i<hashOrder_; i++) 
      {
          DbHashPrefixEntry entry = new DbHashPrefixEntry();
          // Only newly added entries get defaultPageNo.
          entry.setHpte_page_no(defaultPageNo);
          entry.setHpte_hash(i);
          hpt_entries_.add(entry);
      }
    }

    private static int cnt = 0;

    /**
     * Marks an entry not yet read from disk. It is distinct from 0, which is an empty chain.
     */
    private static final int BAD_PAGE_NO = -1;

    /**
     * Per-page entry count and expected byte length, used to walk the prefix pages in order.
     */
    private static final class PrefixPageData {
        public int numEntriesOnFirstPage;
        public int numEntriesOnPage;
        public int noEntries;
        public int dataLength;
        public int remainingEntries;

        public PrefixPageData(int numEntriesOnFirstPage, int numEntriesOnPage, int hashOrder) {
            this.numEntriesOnFirstPage = numEntriesOnFirstPage;
            this.numEntriesOnPage = numEntriesOnPage;
            this.noEntries = 0;
            this.dataLength = 0;
            this.remainingEntries = hashOrder;
        }
        
        /**
         * Page 0 length is always the HPT plus its full entry count. Other pages hold 8 bytes per
         * entry, e.g. 9 entries give 72.
         */
        void update(int pageNo) {
            // The number of entries on this page.
            noEntries = (0 == pageNo) ? numEntriesOnFirstPage : numEntriesOnPage;

            // The last may contain fewer entries than fit the page.
            if (pageNo > 0 && remainingEntries < numEntriesOnPage) {
                // Only pages after page 0 are trimmed. The last page takes what remains, e.g. 9 in
                // the attach example.
                noEntries = remainingEntries;
            }
            // Number of valid bytes on this page.          
            dataLength = (0 == pageNo) ? 
                         (DbHashPrefixTableInfo.FIXED_LENGTH
                          + (numEntriesOnFirstPage * DbHashPrefixEntry.SERIALIZED_LENGTH)) : 
                         (noEntries * DbHashPrefixEntry.SERIALIZED_LENGTH);

            // The non-reduntant number of entries.
            if (remainingEntries > noEntries) {
                // Counts down to 0 and never goes negative.
                remainingEntries -= noEntries;
            } else {
                remainingEntries = 0;
            }
        }
    }

}
