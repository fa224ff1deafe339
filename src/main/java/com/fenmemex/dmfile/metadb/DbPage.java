/*
 * Models one fixed-length page: a 24-byte header (magic, page number, flags, used byte count, next
 * page number, reserved) followed by a data area. Storage is a ByteBuffer that is either taken
 * from a MemoryPool by allocate or supplied by the caller through attach, and pcb_data is a view
 * of it starting at FIXED_LENGTH. Header values live in the Java fields and move to and from the
 * buffer only through fromBuffer and toBuffer, so the buffer must be filled before fromBuffer and
 * toBuffer must run before the buffer is written out. assignData, appendData and replaceData write
 * into the data view and keep pcb_used as the count of bytes in use.
 */
package com.fenmemex.dmfile.metadb;

import java.nio.ByteBuffer;
import java.util.Arrays;

class DbPage {
	private static final byte[] PCB_MAGIC = { 'D', 'M', 'P', 'G' };
	private static final byte PAGE_FILL_CHAR = (byte)0x20;
	
	/**
	 * Six 4-byte header fields give 6 * 4 = 24 bytes, and the data view starts at this offset.
	 */
	public static final int FIXED_LENGTH = 24;
	private byte[] pcb_magic = new byte[4];		// 4 bytes "DMPG"
	private int pcb_page_no;				// 4 bytes
	private int pcb_flags;					// 4 bytes
	private int pcb_used;					// 4 bytes
	private int pcb_next_page_no;			// 4 bytes
	private int pcb_reserved1;				// 4 bytes
	/**
	 * Zero means no length has been set yet, and dataCapacity and freeSpace then report 0.
	 */
	private int pcb_page_length;			// not in AGDB file, derived at runtime only
	
	private ByteBuffer   pcb_data;
	private ByteBuffer   pcb_buffer;
	
	
	int getPcb_page_length() {
		return pcb_page_length;
	}

	int getPcb_page_no() {
		return pcb_page_no;
	}

	void setPcb_page_no(int aPcb_page_no) {
		pcb_page_no = aPcb_page_no;
	}

	int getPcb_used() {
		return pcb_used;
	}

	void setPcb_used(int aPcb_used) {
		pcb_used = aPcb_used;
	}

	int getPcb_reserved1() {
		return pcb_reserved1;
	}

	void setPcb_reserved1(int aPcb_reserved1) {
		pcb_reserved1 = aPcb_reserved1;
	}

	ByteBuffer getPcb_data() {
		return pcb_data;
	}

	void setPcb_data(ByteBuffer aPcb_data) {
		pcb_data = aPcb_data;
	}

	ByteBuffer getPcb_buffer() {
		return pcb_buffer;
	}

	void setPcb_buffer(ByteBuffer aPcb_buffer) {
		pcb_buffer = aPcb_buffer;
	}

	DbPage() {
		System.arraycopy(PCB_MAGIC, 0, pcb_magic, 0, 4);
	}
	
	void reset() {
		pcb_page_length = 0;
		if(pcb_magic == null) {
			pcb_magic = new byte[4];
		}
		System.arraycopy(PCB_MAGIC, 0, pcb_magic, 0, 4);
	    pcb_page_no = 0;
		pcb_flags = 0;
		pcb_used = 0;
		pcb_next_page_no = 0;
		pcb_reserved1 = 0;
	}
	
	int dataCapacity() {
		// Example: a 512-byte page gives 512 - 24 = 488 data bytes.
		return (pcb_page_length > 0) ? (pcb_page_length - DbPage.FIXED_LENGTH) : 0;
	}
	
	int freeSpace() {
		// Example: with pcb_used 100 on a 512-byte page, 512 - 24 - 100 = 388 bytes remain.
		return (pcb_page_length > 0) ? (pcb_page_length - DbPage.FIXED_LENGTH - pcb_used) : 0;
	}
	
	int serializedLength() {
		return pcb_page_length;
	}
	
	void allocate(MemoryPool memoryPool, int pageLength) {
		allocate(memoryPool, pageLength, false);
	}

	void allocate(MemoryPool memoryPool, int pageLength, boolean empty) {
		// A new buffer is taken from the pool only when the requested length exceeds the current
		// one, so an equal or smaller length reuses the old, possibly larger, buffer; the first
		// call with a positive length always allocates because the length starts at 0.
		if(pcb_page_length < pageLength) {
			pcb_buffer = memoryPool.allocate(pageLength);
			pcb_data = Bytes.slice(pcb_buffer, DbPage.FIXED_LENGTH);
		}
		pcb_page_length = pageLength;
		// Only the used count is reset here; page number, flags, next page and reserved keep their
		// previous values.
		pcb_used = 0;
		if(empty) {
			Bytes.fill(pcb_data, PAGE_FILL_CHAR, pcb_page_length - DbPage.FIXED_LENGTH);
		}
	}
	
	void attach(int pageLength, ByteBuffer pageData) {
		attach(pageLength, pageData, false);
	}
	
	void rewind() {
		Bytes.rewind(pcb_buffer);
		Bytes.rewind(pcb_data);
	}
	
	void attach(int pageLength, ByteBuffer pageData, boolean empty) {
		// The caller's buffer is used directly as page storage, and the page length is taken from
		// the argument rather than from the buffer.
		pcb_buffer = pageData;
		Bytes.rewind(pcb_buffer);
		pcb_data = Bytes.slice(pcb_buffer, DbPage.FIXED_LENGTH);
		pcb_page_length = pageLength;
		pcb_used = 0;
		if(empty) {
			Bytes.fill(pcb_data, PAGE_FILL_CHAR, pcb_page_length - DbPage.FIXED_LENGTH);
		}
	}
	
	boolean assignData(byte[] data, int len) {
		// assignData always writes from offset 0, and a len above the data capacity is rejected
		// with nothing changed; a len of zero or less just empties the page.
		if(pcb_data == null || len > (pcb_page_length - DbPage.FIXED_LENGTH)) {
			return false;
		}
		if(len > 0) {
			Bytes.copy(pcb_data, 0, data, len);
			pcb_used = len;
		}
		else {
			pcb_used = 0;
		}
		return true;
	}
	
	boolean appendData(byte[] data, int len) {
		// Appending needs len within the free space: with used 480 on a 512-byte page, 8 bytes
		// remain, so a len of 9 fails.
		if(pcb_data == null || len > (pcb_page_length - DbPage.FIXED_LENGTH - pcb_used)) {
			return false;
		}
		if(len > 0) {
			Bytes.copy(pcb_data, pcb_used, data, len);
			pcb_used += len;
		}
		return true;
	}
	
	boolean replaceData(byte[] data, int offset, int len) {
		// Only bytes already in use can be overwritten, because offset + len must not pass
		// pcb_used; pcb_used itself stays unchanged.
		if(pcb_data == null || (offset + len) > pcb_used) {
			return false;
		}
		if(len > 0) {
			Bytes.copy(pcb_data, offset, data, len);
		}
		return true;
	}
	
	void fromBuffer() {
		if(pcb_magic == null) {
			pcb_magic = new byte[4];
		}
		ByteBuffer hdr = Bytes.slice(pcb_buffer, 0, DbPage.FIXED_LENGTH);
		// The magic is read relative to the slice start and the ints at absolute offsets; nothing
		// is validated here, so callers check verifyMagic afterwards.
		hdr.get(pcb_magic, 0, 4);					// 0 - 3
		pcb_page_no = hdr.getInt(4);				// 4 - 7
		pcb_flags = hdr.getInt(8);					// 8 - 11
		pcb_used = hdr.getInt(12);  				// 12 - 15
		pcb_next_page_no = hdr.getInt(16);			// 16 - 19
		pcb_reserved1 = hdr.getInt(20);				// 20 - 23
	}
	
	void toBuffer() {
		ByteBuffer hdr = Bytes.slice(pcb_buffer, 0, DbPage.FIXED_LENGTH);
		// pcb_used is written as stored, so it must already reflect the data before the page is
		// written out.
		hdr.put(pcb_magic);							// 0 - 3
		hdr.putInt(4, pcb_page_no);					// 4 - 7
		hdr.putInt(8, pcb_flags);					// 8 - 11
		hdr.putInt(12, pcb_used);					// 12 - 15
		hdr.putInt(16, pcb_next_page_no);			// 16 - 19
		hdr.putInt(20, pcb_reserved1);				// 20 - 23
	}
	
	boolean verifyMagic() {
		return(Arrays.equals(pcb_magic, PCB_MAGIC));
	}
	
	static void debugbb(String mess, ByteBuffer bb) {
		System.out.println(String.format("BBB %s cap = %d, limit = %d, pos = %d, aoff = %d, rem = %d", mess,
				bb.capacity(), bb.limit(), bb.position(), bb.arrayOffset(), bb.remaining()));
	}
}
