/*
 * Caches the pages of one DbPageManager in two maps keyed by page number, one for clean pages and
 * one for modified pages, and touch and flush move a page between them. open must run before any
 * other call, since both maps are null until then. load looks in the dirty map, then the clean
 * map, then reads through the page manager. flush writes each dirty page and returns it to the
 * clean map, and preload reads every page below the first free page number.
 */
package com.fenmemex.dmfile.metadb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class DbPageCache {

	DbPageManager pm_;
	/**
	 * Once set, later preload calls return at once; only close clears it.
	 */
	boolean preloaded_;
	HashMap<Integer, DbPage> cachedPages_;
	HashMap<Integer, DbPage> dirtyPages_;
	
	void open(DbPageManager pm) throws DbException {
		// Closing first drops any dirty pages from a previous open without writing them.
		close();
		pm_ = pm;
		cachedPages_ = new HashMap<Integer, DbPage>();
		dirtyPages_ = new HashMap<Integer, DbPage>();
	}
	
	void close() {
		discard();
		if(cachedPages_ != null) cachedPages_.clear();
		pm_ = null;
		cachedPages_ = null;
		dirtyPages_ = null;
		preloaded_ = false;
	}
	
	DbPageManager pageManager() {
		return pm_;
	}
	
	DbPage allocate() throws DbException {
		DbPage page = pm_.newPage();
		return page;
	}
	
	DbPage load(int pageNo) throws DbException {
		return load_internal(pageNo, false, false);
	}
	
	private DbPage load_internal(int pageNo, boolean skipDirtyPageCheck, boolean skipCachedPageCheck) throws DbException {		
		// Dirty instances take priority, so a touched page is returned with its pending changes.
		if(!skipDirtyPageCheck && dirtyPages_.containsKey(pageNo)) {
			DbPage page = dirtyPages_.get(pageNo);
			if(page != null && pageNo != page.getPcb_page_no()) {
				throw new DbException("MDHDMN450262E", "Error: Dirty page set is inconsistent (" + pageNo + ", " + page.getPcb_page_no() + ").");
			}
			return page;
		}
		if(!skipCachedPageCheck && cachedPages_.containsKey(pageNo)) {
			DbPage page = cachedPages_.get(pageNo);
			if(page != null && pageNo != page.getPcb_page_no()) {
				throw new DbException("MDHDMN450263E", "Error: Cached page set is inconsistent (" + pageNo + ", " + page.getPcb_page_no() + ").");
			}
			return page;
		}
		// On a miss the page is read and kept as clean; if the read throws, nothing is cached.
		DbPage page = new DbPage();
		pm_.readPage(pageNo, page);
		cachedPages_.put(pageNo, page);
		return page;
	}
	
	void touch(DbPage page) {
		int pageNo = page.getPcb_page_no();
		dirtyPages_.put(pageNo, page);
		// Removing the clean entry makes the dirty map the only holder of this page number.
		cachedPages_.remove(pageNo);
	}
	
	void flush() throws DbException {
		for(Map.Entry<Integer, DbPage> e : dirtyPages_.entrySet()) {
			int pageNo = e.getKey();
			DbPage page = e.getValue();
			// A mismatch or a write failure removes the page from the clean map and discards every
			// dirty page, including ones not yet written, before throwing.
			if(pageNo != page.getPcb_page_no()) {
				cachedPages_.remove(pageNo);
				discard();
				throw new DbException("MDHDMN450264E", "Error: Failed to flush the data page " + pageNo + ", (data inconsistency).");
			}
			try {
				pm_.writePage(page);
			}
			catch(DbException dbe) {
				cachedPages_.remove(pageNo);
				discard();
				throw new DbException("MDHDMN450264E", "Error: Failed to flush the data page " + pageNo + ".");
			}
			cachedPages_.put(pageNo, page);
		}
		// Clearing happens after the loop because changing the map during iteration would throw
		// ConcurrentModificationException.
		discard();
	}
	
	void discard() {
		if(dirtyPages_ != null) dirtyPages_.clear();
	}
		
	void preload() throws DbException {
		if(preloaded_) {
			return;
		}
		boolean skipDirtyPageCheck = dirtyPages_.isEmpty(), skipCachedPagesCheck = cachedPages_.isEmpty();
		DbControlBlock dcb = pm_.dcb();
		
		if(skipDirtyPageCheck && skipCachedPagesCheck) {
			// nothing cached yet: read the pages in batches of roughly one memory pool block (120000 bytes)
			int count = MemoryPool.BLOCK_SIZE / pm_.pageLength();
			// Pages too large to fit 8 per pool block are still read 8 per batch.
			if(count < 8) count = 8;
			ArrayList<DbPage> pages = new ArrayList<DbPage>();
			for(int pageNo = 1; pageNo < dcb.getDcb_first_free_page_no(); pageNo += count) {
				// The last batch is clipped: with count 8 and first free page 20, batches are 1-8,
				// 9-16 and 17-19.
				int lastPageNo = pageNo + count - 1;
				if(lastPageNo >= dcb.getDcb_first_free_page_no()) {
					lastPageNo = dcb.getDcb_first_free_page_no() - 1;
				}
				pm_.readPages(pageNo, lastPageNo, pages);		
			}
			for(int k = 0; k < pages.size(); ++k) {
				DbPage page = pages.get(k);
				cachedPages_.put(page.getPcb_page_no(), page);
			}
		}
		else {
			// With something already cached, pages are loaded one by one so that existing dirty or
			// clean instances are kept instead of being replaced by fresh reads.
			for(int pageNo = 1; pageNo < dcb.getDcb_first_free_page_no(); ++pageNo) {
				load_internal(pageNo, skipDirtyPageCheck, skipCachedPagesCheck);
			}
		}
		preloaded_ = true;
	}
};
