/*
 * Represents one stored value, or one piece of a longer value, laid out in a page as a 20-byte
 * header of five ints followed by a data area of length minus 20 bytes. fromPage parses an entry
 * already in a page. toPage writes a new one: it takes the data area as a slice of the page data,
 * copies the value in and writes the header. Pieces of one value are linked in memory through
 * vde_next_piece and on the page through the next piece number and offset. getData joins the
 * pieces in link order.
 */
package com.fenmemex.dmfile.metadb;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class DbValueDataEntry {
	
	/**
	 * Value data entry has been marked as deleted.
	 */
	static final int VDE_DELETED = 0x01;
	
	/**
	 * Length of the serialized entry header (five int fields),
	 * including the serialized VDE length declaration.
	 */
	static final int FIXED_LENGTH = 20;

	private static final byte VALUE_FILL_CHAR = ' ';
	
	/**
	 * The page where the entry resides.
	 */
	private DbPage vde_page;				//	in memory
	
	private int vde_page_offset;			// on disk
	
	/**
	 * The value data entry continuation.
	 * The field is set only in memory
	 * and is never written to the page buffer.
	 */
	private DbValueDataEntry vde_next_piece;
	
	//	The structure (serialization order) of the fields declared
	//	below corresponds to the stored field layout.
	
	private int vde_length;
	/**
	 * Bit flags such as VDE_DELETED.
	 */
	private int vde_flags;
	private int vde_value_length;
	private int vde_next_piece_page_no;
	private int vde_next_piece_page_offset;
	/**
	 * Value bytes followed by space padding; its capacity is vde_length minus FIXED_LENGTH.
	 */
	private ByteBuffer vde_value_data;
	

	DbPage getVde_page() {
		return vde_page;
	}

	int getVde_page_offset() {
		return vde_page_offset;
	}

	void setVde_page_offset(int vde_page_offset) {
		this.vde_page_offset = vde_page_offset;
	}

	DbValueDataEntry getVde_next_piece() {
		return vde_next_piece;
	}

	void setVde_next_piece(DbValueDataEntry vde_next_piece) {
		this.vde_next_piece = vde_next_piece;
	}

	void setVde_flags(int vde_flags) {
		this.vde_flags = vde_flags;
	}

	int getVde_value_length() {
		return vde_value_length;
	}

	void setVde_value_length(int vde_value_length) {
		this.vde_value_length = vde_value_length;
	}

	int getVde_next_piece_page_no() {
		return vde_next_piece_page_no;
	}

	void setVde_next_piece_page_no(int vde_next_piece_page_no) {
		this.vde_next_piece_page_no = vde_next_piece_page_no;
	}

	int getVde_next_piece_page_offset() {
		return vde_next_piece_page_offset;
	}

	void setVde_next_piece_page_offset(int vde_next_piece_page_offset) {
		this.vde_next_piece_page_offset = vde_next_piece_page_offset;
	}

	public DbValueDataEntry()
	{
	}
	
	/**
	 * Zero when the declared length leaves no room after the header.
	 */
	int dataCapacity()
	{
		return (vde_length > FIXED_LENGTH) ?
				(vde_length - FIXED_LENGTH) : 0;
	}
	
	int serializedLength()
	{
		return vde_length;
	}
	
	/**
	 * Copies len bytes from data at offset and pads the rest with spaces; it fails without change
	 * when there is no data area or len exceeds the capacity. A length of 64 gives a capacity of
	 * 44, so len 10 leaves 34 spaces, and a len of zero or below stores an empty value.
	 */
	boolean setData(byte[] data, int offset, int len)
	{
		if (vde_value_data == null || len > (vde_length - FIXED_LENGTH))
			return false;
		if (len > 0)
		{
			Bytes.copy(vde_value_data, 0, data, offset, len);
			vde_value_length = len;
		}
		else
			vde_value_length = 0;
		//	Fill the remaining space with spaces.
		int free_space = (vde_length - FIXED_LENGTH) - vde_value_length;
		if (free_space > 0)
			Bytes.fill(vde_value_data, vde_value_length, VALUE_FILL_CHAR, free_space);
		return true;
	}
	
	/**
	 * A single piece returns its own value bytes; otherwise the bytes of each piece in the
	 * in-memory chain are joined into one array of their summed length.
	 */
	byte[] getData()
	{
		byte[] b;
		if (vde_next_piece == null)
			b = Bytes.getBytes(vde_value_data, 0, vde_value_length);
		else
		{
			ArrayList<byte[]> v = new ArrayList<byte[]>();
			int total = 0;
			DbValueDataEntry pVde = this;
			while (pVde != null)
			{
				byte[] vde_bytes = Bytes.getBytes(pVde.vde_value_data, 0, pVde.vde_value_length);
				v.add(vde_bytes);
				total += vde_bytes.length;
				
				pVde = pVde.vde_next_piece;
			}
			b = Bytes.flatten(v, total);
		}
		return b;
	}
	
	/**
	 * Only the bytes from pageOffset up to the page's used length count as available, so an entry
	 * declaring more is rejected and stays unbound to the page.
	 */
	boolean fromPage(DbPage page, int pageOffset)
	{
		if (!fromBuffer(page.getPcb_data(), pageOffset, page.getPcb_used() - pageOffset))
			return false;
		vde_page = page;
		vde_page_offset = pageOffset;
		return true;
	}
	
	void toPage(DbPage page,
			int pageOffset,
			int length,
			int flags,
			int next_piece_page_no,
			int next_piece_page_offset,
			byte[] val,
			int valOffset,
			int valLen)
	{
		vde_page = page;
		vde_page_offset = pageOffset;
		vde_length                  = length;
		vde_flags                   = flags;
		vde_next_piece_page_no      = next_piece_page_no;
		vde_next_piece_page_offset  = next_piece_page_offset;
		
		// The data area starts right after the 20-byte header at pageOffset.
		vde_value_data = Bytes.slice(vde_page.getPcb_data(), vde_page_offset + FIXED_LENGTH);
		setData(val, valOffset, valLen);
		// The header is written after setData, so the stored value length is the one just set.
		updateHeader();
	}
	
	/**
	 * Writes the five header ints at absolute indexes, leaving the page buffer position unchanged.
	 */
	void updateHeader()
	{
		ByteBuffer bb = vde_page.getPcb_data();
		bb.putInt(vde_page_offset,      vde_length);
		bb.putInt(vde_page_offset + 4,  vde_flags);
		bb.putInt(vde_page_offset + 8,  vde_value_length);
		bb.putInt(vde_page_offset + 12, vde_next_piece_page_no);
		bb.putInt(vde_page_offset + 16, vde_next_piece_page_offset);		
	}
	
	/**
	 * Changes only the fields in memory; updateHeader must be called to store them in the page.
	 */
	void markAsLastPiece()
	{
		vde_next_piece = null;
		vde_next_piece_page_no = 0;
		vde_next_piece_page_offset = 0;
	}
	
	/**
	 * Checks for a full header first and then that the declared length fits in from_data_len,
	 * before any field is set.
	 */
	private boolean fromBuffer(ByteBuffer bb, int offset, int from_data_len)
	{
		if (from_data_len < FIXED_LENGTH)
			return false;
		int length = bb.getInt(offset);
		if (from_data_len < length)
			return false;
		vde_length                 = length;
		vde_flags                  = bb.getInt(offset + 4);
		vde_value_length           = bb.getInt(offset + 8);
		vde_next_piece_page_no     = bb.getInt(offset + 12);
		vde_next_piece_page_offset = bb.getInt(offset + 16);
		vde_value_data             = Bytes.slice(bb, offset + FIXED_LENGTH, vde_length - FIXED_LENGTH);
		return true;
	}

}
