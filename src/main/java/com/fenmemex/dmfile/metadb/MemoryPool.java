package com.fenmemex.dmfile.metadb;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Container-less memory pool to satisfy fixed allocate() semantics.
 * 
 * The MemoryPool is small or large object allocator depending on whether the allocation request is smaller or larger than the block size. A small metadata allocation becomes a slice() of a block, whereas a large metadata allocation becomes a separately returned byte array that is covered by the ByteBuffer.wrap().
 * @remark
 * Creation of the block and object storage is lazy, so if you never allocate, the installation cost is cheap.
 */
class MemoryPool
{

	//********************** Constructor Routines **************************

	/**
	 * Constructor
	 * @param blockSize size of the blocks used for small allocations
	 */
	MemoryPool(int blockSize) {
		// No lower bound is checked. Requests up to this size share blocks, and larger ones get
		// their own array.
		blockSize_=blockSize  ;		
	}
	

	//********************** Public Routines **************************

	/**
	 * Allocate a sequence of bytes
	 * @param amount The byte amount
	 * @return Buffer over the memory allocated
	 * @remark
	 * This routine returns a sliced ByteBuffer or else a ByteBuffer that
	 * wraps an array that is larger than the block size.
	 * 
	 * The returned ByteBuffer refers to the allocated space. The instance *IS* valid for the lifetime of the MemoryPool container.
	 */
	  
	ByteBuffer allocate(int amount)
	{
			ByteBuffer bb;
			// Oversized requests never touch the current block. With BLOCK_SIZE 120000, a
			// 120001-byte request gets a private array, while a 120000-byte request fits a fresh
			// block.
			if (amount > blockSize_) {
				byte[] b = new byte[amount];				
				if (largeList_ == null)
					largeList_ = new LinkedList<byte[]>();
				largeList_.add(b);
				bb = ByteBuffer.wrap(b);	
			} else {
				if (curbuf_ == null) addBlock();
				// If the remainder of the block is too small, a new block is started and the
				// remainder is abandoned. For example, with 100000 of 120000 used, a 30000-byte
				// request wastes 20000 bytes.
				if (amount > (curbuf_.length - numused_)) addBlock();		
				ByteBuffer bbin = ByteBuffer.wrap(curbuf_,numused_,amount);
				bb = Bytes.slice(bbin,0);	// creates independent ByteBuffer that is addressable from 0
				// The offset advances only after the slice is taken, so the slice begins at the
				// old offset.
				numused_ += amount;
			}
			return bb;		
	}

	/**
	 * Releases memory
	 * @remark
	 * This drops references to all the blocks in the two lists.  
	 */
	  
	void release()
	{
		if (smallList_ != null)
			smallList_.clear();
		if (largeList_ != null)
			largeList_.clear();
	}

	//********************** Private Routines **************************	

	/**
	 * Allocates a new block for small objects and makes it the current buffer.
	 * Any unused remainder of the previous block is abandoned.
	 */
  
	private void addBlock()
	{
		curbuf_ = new byte[blockSize_];
		numused_=0;
		if (smallList_ == null)
			smallList_ = new LinkedList<byte[]>();
		smallList_.add(curbuf_);
	}
	

	// Default block size for allocation.
	static final int BLOCK_SIZE=120000;
	
	// curbuf starts at 0th element of the block and crawls from there.
	int blockSize_;           ///< Block size for allocation
	byte[] curbuf_;   ///< Current buffer to grow from
	int numused_;     ///< Number of bytes used for next addition
		
	/// The small list stores all the blocks used.
	LinkedList<byte[]> smallList_;
	/// This is a list linking all the large pieces allocated.
	LinkedList<byte[]> largeList_;
}
