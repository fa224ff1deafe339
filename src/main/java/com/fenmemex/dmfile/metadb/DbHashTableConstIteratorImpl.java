package com.fenmemex.dmfile.metadb;

/**
 * Implementation of the hash table iterator functionality. Mainly responsible
 * of filtering the entire hash table entries. That means that when there are
 * multiple hash index chain entries (HICE) for a single index key, only the one
 * matching the key filter (and is not deleted) shall be returned.
 */
class DbHashTableConstIteratorImpl implements IDbHashTableConstIterator {

    /**
     * Page cache for HPT, Hash index chain entries, VDEs and VKEs.
     */
    private DbPageCache pageCache_;

    private DbHashTable impl_;
    private IDbKeyFilter kf_; // Only entries with (hash-) key matching this key
                                // filter shall be returned.
    private int hashOrder_;

    // Current hash entry:
    private byte[] key_;
    private byte[] value_;

    private int keyLen_;                // Number of bytes in the buffer matching key_.
    private int valLen_;                // Number of bytes in the buffer matching value_.

    private int keyHash_;               // The hash value for key_.

    /**
     * HICEs read from disk are appended to this HPE's own list, so a later pass over the same hash
     * value reuses them.
     */
    private DbHashPrefixEntry hpe_;       // Current hash entry being iterated over.
    private int hice_list_index_;

    /**
     * States run RESET, NEW_KEY, KEY, KEY_DONE, then NEW_KEY for the next hash value until DONE.
     * ERROR is left only through reset().
     */
    private static final int IS_RESET = 0;
    private static final int IS_NEW_KEY = 1;
    private static final int IS_KEY = 2;
    private static final int IS_KEY_DONE = 3;
    private static final int IS_DONE = 4;
    private static final int IS_ERROR = 5;
    private int is_; // Internal state.

    private DbHashIndexChainEntry hice_;

    private DbPage page_;
    private int pageNo_;
    /**
     * Page last loaded for the current chain. A HICE on the same page reuses page_ without another
     * load.
     */
    private int prevPageNo_;
    private int pageOffset_;

    private DbValueDataEntry vde_;

    DbHashTableConstIteratorImpl(DbPageCache pageCache,
            DbHashTable impl, IDbKeyFilter kf) {
        this.pageCache_ = pageCache;
        this.impl_ = impl;
        this.kf_ = kf;

        this.hashOrder_ = impl_.hashOrder();

        keyLen_ = 0;
        valLen_ = 0;

        keyHash_ = 0;

        hpe_ = null;
        is_ = IS_RESET;

        vde_ = new DbValueDataEntry();
        reset();
    }

    @Override
    public boolean findNext() throws DbException {
        boolean ret;
        try {
            ret = findNext_impl();
        } catch (DbException dbe) {
            // Any failure leaves the iterator in IS_ERROR, so every later call throws until
            // reset().
            is_ = IS_ERROR;
            throw dbe;
        }
        return ret;
    }

    @Override
    public byte[] key() {
        return key_;
    }

    @Override
    public int keyLen() {
        return keyLen_;
    }

    @Override
    public byte[] value() {
        return value_;
    }

    @Override
    public int valLen() {
        return valLen_;
    }

    @Override
    public void reset() {
        keyLen_ = 0;
        valLen_ = 0;

        keyHash_ = 0;
        hpe_ = null;
        is_ = IS_RESET;

        hice_ = null;
        hice_list_index_ = 0;

        page_ = null;
        pageNo_ = 0;
        prevPageNo_ = 0;
        pageOffset_ = 0;
    }

    // Find key/value pair.
    // value_ is retrieved as well.
    // Each item can be found only once in each iteration.
    // Returns true when an entry is found, false when done; throws on error.
    //
    private boolean findNext_impl() throws DbException {
        // Cleared first, so after a false result key() and value() return null and both lengths
        // are 0.
        key_ = null;
        value_ = null;

        keyLen_ = 0;
        valLen_ = 0;

        if (is_ == IS_ERROR) {
            throw new DbException("MDHDMN4502803E", "Error: Invalid iterator state.");
        }

        if (is_ == IS_DONE) {
            return false; // Done.
        }

        if (is_ == IS_RESET) {
            keyHash_ = 0;
            is_ = IS_NEW_KEY;
        }

        // Walk all entries for this hash value
        // and return the matching key.
        //
        while (true) {
            // Prepare hash chain for processing.
            // Init 'pageNo_' and 'pageOffset_'.
            if (is_ == IS_NEW_KEY) {
                onNewKey();
                if (is_ == IS_ERROR) {
                    break;
                }
            }

            // Walk the current key chain.
            if (is_ == IS_KEY) {
                onKey();
                // Leaving the loop in IS_KEY means a key was found. The next call resumes the same
                // chain at hice_list_index_.
                if (is_ != IS_KEY_DONE) {
                    break;
                }
            }

            // Move to next hash value possibly.
            if (is_ == IS_KEY_DONE) {
                onDoneKey();
                if (is_ == IS_DONE) {
                    break;
                }
            }
        }

        if (is_ == IS_ERROR) {
            throw new DbException("MDHDMN4502804E", "Error: Invalid iterator state.");
        }

        return (is_ != IS_DONE);
    }

    // Prepare current hash value for processing.
    // Set the 'pageNo_' and 'pageOffset_' (hash disk chain data).
    // Set 'is_' for next iteration, IS_ERROR on failure.
    //
    private void onNewKey() throws DbException {

        hpe_ = null;
        // Find first available Hash Prefix Table Entry (HPE) at this time.
        try {
            hpe_ = impl_.loadEntry(keyHash_);
        } catch (DbException dbe) {
            is_ = IS_ERROR;
            throw dbe;
        }

        // Just continue to iterate even if hash table chain entry is missing.
        // This state can be gracefully handled by the next phase.
        //
        is_ = IS_KEY;
        // Page number 0 means this hash value has no chain.
        if (0 == hpe_.getHpte_page_no()) {
            is_ = IS_KEY_DONE;
        } else {
            hice_ = null;
            hice_list_index_ = 0;

            pageNo_ = hpe_.getHpte_page_no();
            pageOffset_ = hpe_.getHpte_page_offset();
            // Zero forces the chain's first HICE page to be loaded.
            prevPageNo_ = 0;
        }
    }

    // Process current HPE's disk chain data for matching key (if any).
    // Will set 'value_' as well.
    // Set 'is_' to IS_KEY_DONE when key loop is done (did find/not found),
    // to IS_ERROR on failure.
    //
    private void onKey() throws DbException {
        boolean done = false;

        // Walk all disk hash index chain entries (HICEs).
        // Loop until 'key_' is matched and we have advanced to the 'next' HICE
        // for the next pass, or we are done with this key.
        //
        while (!done) {
            // Process any currently loaded HICEs.
            //
            if (hpe_.getHpte_hice_list().isEmpty()
                    || hice_list_index_ >= hpe_.getHpte_hice_list().size())
            {
                // No currently loaded HICEs,
                // Get the next HICE page number and offset.

                pageNo_ = (hice_ != null) ? hice_.getHice_next_key_page_no()
                        : hpe_.getHpte_page_no();

                pageOffset_ = (hice_ != null) ? hice_.getHice_next_key_page_offset()
                        : hpe_.getHpte_page_offset();

                // The next position comes from the last HICE seen, or from the HPE head when there
                // is none. Page 0 ends the chain.
                if (0 == pageNo_) {
                    // Done with this key's HICEs.
                    is_ = IS_KEY_DONE;
                    done = true;
                    continue;
                } else {
                    // Load next HICE for this pass.

                    if (this.prevPageNo_ != pageNo_) {
                        // Load into memory.
                        try {
                            page_ = pageCache_.load(pageNo_);
                        } catch (DbException dbe) {
                            is_ = IS_ERROR;
                            throw new DbException("MDHDMN4502801E",
                                    "Error: Failed to load hash table chain entry.", dbe);
                        }
                    }

                    // Deserialize the HICE object into memory.
                    DbHashIndexChainEntry pHice = new DbHashIndexChainEntry();
                    if (!pHice.fromPage(page_, pageOffset_)) {
                        is_ = IS_ERROR;
                        throw new DbException("MDHDMN4502802E",
                                "Error: Failed to load hash table chain entry.");
                    }

                    // Add as a last list item.
                    hpe_.getHpte_hice_list().add(pHice);
                    prevPageNo_ = pageNo_;
                }
            }

            // Process one detached HICE from the currently loaded list.
            //
            hice_ = hpe_.getHpte_hice_list().get(hice_list_index_);

            // Process this HICE if not deleted.
            //
            if ((hice_.getHice_flags() & DbHashIndexChainEntry.HICE_DELETED) == 0) {

                // The key is copied to exactly its stored length.
                key_ = Bytes.getBytes(hice_.getHice_key_data(),0, hice_.getHice_key_length());
                keyLen_ = hice_.getHice_key_length();

                // Is key filtered?
                boolean skipKey = kf_ != null && !kf_.matches(key_, keyLen_);

                // hice_list_index_ advances even on a match, so the next call starts after the
                // returned entry. Deleted and filtered HICEs are skipped.
                if (!skipKey) {
                    // Fetch the VDE.
                    try {
                        impl_.findVdeForHice(hice_, vde_);
                    } catch (DbException dbe) {
                        is_ = IS_ERROR;
                        throw dbe;
                    }

                    value_ = vde_.getData();
                    valLen_ = value_.length;

                    // Done with this key.
                    //
                    done = true;
                }
            }

            // Move to next HICE for this key.
            //
            this.hice_list_index_++;
        }
    }

    // Advance to the next key (if any).
    // Set 'is_' to IS_DONE when all keys are processed,
    // to IS_NEW_KEY to continue on next key.
    //
    private void onDoneKey() {
        // Hash values are visited in order from 0 to hashOrder_ - 1.
        keyHash_++;

        // Done?
        if (keyHash_ >= this.hashOrder_) {
            is_ = IS_DONE;
        } else {
            // Continue on next key.
            is_ = IS_NEW_KEY;
        }
    }

}
