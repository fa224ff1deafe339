/*
 * Serializes a fixed 64-byte control block: an eight-byte magic tag followed by fourteen 32-bit
 * integer fields. fromBuffer and toBuffer use relative buffer operations in the same fixed field
 * order, so each call advances the buffer by 64 bytes and a written block reads back unchanged. A
 * new or cleared block carries the expected tag and zeroed fields; after a read, verifyMagic tells
 * whether the bytes began with that tag.
 */
package com.fenmemex.dmfile.metadb;

import java.nio.ByteBuffer;
import java.util.Arrays;

class DbControlBlock {

	/**
	 * Each instance keeps its own copy in dcb_magic, so reading a block never overwrites this
	 * constant.
	 */
	private static final byte[] DCB_MAGIC = {'D', 'M', 'M', 'E', 'T', 'A', 'D', 'B'};

	/**
	 * 8 magic bytes plus 14 ints of 4 bytes each: 8 + 56 = 64.
	 */
	static final int FIXED_LENGTH = 64;

	private byte[] dcb_magic;
	private int dcb_header_length;
	private int dcb_format_version;
	private int dcb_page_length;
	private int dcb_id;
	private int dcb_hash_order;
	private int dcb_flags;
	private int dcb_total_page_count;
	private int dcb_free_page_count;
	private int dcb_first_data_page_no;
	private int dcb_first_free_page_no;
	private int dcb_prealloc_count;
	private int dcb_reserved1;
	private int dcb_reserved2;
	private int dcb_reserved3;

	/// accessors

	void setDcb_header_length(int dcb_header_length){
		this.dcb_header_length = dcb_header_length;
	}

	void setDcb_format_version(int dcb_format_version){
		this.dcb_format_version = dcb_format_version;
	}

	int getDcb_page_length(){
		return dcb_page_length;
	}

	void setDcb_page_length(int dcb_page_length){
		this.dcb_page_length = dcb_page_length;
	}

	int getDcb_id(){
		return dcb_id;
	}

	void setDcb_id(int dcb_id){
		this.dcb_id = dcb_id;
	}

	int getDcb_hash_order(){
		return dcb_hash_order;
	}
	void setDcb_hash_order(int dcb_hash_order){
		this.dcb_hash_order = dcb_hash_order;
	}

	void setDcb_flags(int dcb_flags){
		this.dcb_flags = dcb_flags;
	}

	int getDcb_total_page_count(){
		return dcb_total_page_count;
	}
	void setDcb_total_page_count(int dcb_total_page_count){
		this.dcb_total_page_count = dcb_total_page_count;
	}

	int getDcb_free_page_count(){
		return dcb_free_page_count;
	}
	void setDcb_free_page_count(int dcb_free_page_count){
		this.dcb_free_page_count = dcb_free_page_count;
	}

	int getDcb_first_data_page_no(){
		return dcb_first_data_page_no;
	}
	void setDcb_first_data_page_no(int dcb_first_data_page_no){
		this.dcb_first_data_page_no = dcb_first_data_page_no;
	}

	int getDcb_first_free_page_no(){
		return dcb_first_free_page_no;
	}
	void setDcb_first_free_page_no(int dcb_first_free_page_no){
		this.dcb_first_free_page_no = dcb_first_free_page_no;
	}

	int getDcb_prealloc_count(){
		return dcb_prealloc_count;
	}
	void setDcb_prealloc_count(int dcb_prealloc_count){
		this.dcb_prealloc_count = dcb_prealloc_count;
	}

	int getDcb_reserved1() {
		return dcb_reserved1;
	}
	void setDcb_reserved1(int dcb_reserved1) {
		this.dcb_reserved1 = dcb_reserved1;
	}

	int getDcb_reserved2() {
		return dcb_reserved2;
	}
	void setDcb_reserved2(int dcb_reserved2) {
		this.dcb_reserved2 = dcb_reserved2;
	}

	int getDcb_reserved3() {
		return dcb_reserved3;
	}
	void setDcb_reserved3(int dcb_reserved3) {
		this.dcb_reserved3 = dcb_reserved3;
	}

	/// service
	
	static byte[] getDcbMagic() {
		// Returns the constant array itself rather than a copy; verifyMagic and clear depend on
		// its content staying the same.
		return DCB_MAGIC;
	}
	
	DbControlBlock(){
		// Copying the tag means a fresh block serializes with the expected magic and passes
		// verifyMagic before any read.
		dcb_magic = new byte[DCB_MAGIC.length];
		System.arraycopy(DCB_MAGIC, 0, dcb_magic,0, DCB_MAGIC.length);
	}

	void clear() {
		if(dcb_magic == null) {
			dcb_magic = new byte[DCB_MAGIC.length];
		}
		// The tag is restored before the fields are zeroed, so a cleared block matches a newly
		// constructed one.
		System.arraycopy(DCB_MAGIC, 0, dcb_magic, 0, DCB_MAGIC.length);

		dcb_header_length = 0;
		dcb_format_version = 0;
		dcb_page_length = 0;
		dcb_id = 0;
		dcb_hash_order = 0;
		dcb_flags = 0;
		dcb_total_page_count =0;
		dcb_free_page_count=0;
		dcb_first_data_page_no=0;
		dcb_first_free_page_no=0;
		dcb_prealloc_count=0;
		dcb_reserved1=0;
		dcb_reserved2=0;
		dcb_reserved3=0;
	}

	static int serializedLength(){
		return FIXED_LENGTH;
	}

	boolean fromBuffer(ByteBuffer buffer, int buffer_length){
		// Checks the caller-supplied length, not buffer.remaining(); if fewer than 64 bytes
		// remain, the relative gets throw BufferUnderflowException.
		if (buffer_length < serializedLength())
			return false;

		if(dcb_magic == null) {
			dcb_magic = new byte[DCB_MAGIC.length];
		}

		buffer.get(dcb_magic);
		// One four-byte scratch array is reused for every field; the order of gets must match
		// toBuffer exactly, since the format has no field tags.
		byte[] b = new byte[4];

		buffer.get(b); dcb_header_length = Bytes.readInt(b,0);
		buffer.get(b); dcb_format_version = Bytes.readInt(b,0);
		buffer.get(b); dcb_page_length = Bytes.readInt(b,0);
		buffer.get(b); dcb_id = Bytes.readInt(b,0);
		buffer.get(b); dcb_hash_order = Bytes.readInt(b,0);
		buffer.get(b); dcb_flags = Bytes.readInt(b,0);
		buffer.get(b); dcb_total_page_count = Bytes.readInt(b,0);
		buffer.get(b); dcb_free_page_count = Bytes.readInt(b,0);
		buffer.get(b); dcb_first_data_page_no = Bytes.readInt(b,0);
		buffer.get(b); dcb_first_free_page_no = Bytes.readInt(b,0);
		buffer.get(b); dcb_prealloc_count = Bytes.readInt(b,0);
		buffer.get(b); dcb_reserved1 = Bytes.readInt(b,0);
		buffer.get(b); dcb_reserved2 = Bytes.readInt(b,0);
		buffer.get(b); dcb_reserved3 = Bytes.readInt(b,0);
		return true;
	}

	void toBuffer(ByteBuffer buffer){
		// Writes at the current position and advances it by 64 bytes; with less room remaining the
		// puts throw BufferOverflowException.
		buffer.put(dcb_magic);
		byte[] b = new byte[4];

		Bytes.writeInt(dcb_header_length, b,0); buffer.put(b);
		Bytes.writeInt(dcb_format_version, b,0); buffer.put(b);
		Bytes.writeInt(dcb_page_length,b,0); buffer.put(b);
		Bytes.writeInt(dcb_id,b,0); buffer.put(b);
		Bytes.writeInt(dcb_hash_order, b,0); buffer.put(b);
		Bytes.writeInt(dcb_flags, b,0); buffer.put(b);
		Bytes.writeInt(dcb_total_page_count, b,0); buffer.put(b);
		Bytes.writeInt(dcb_free_page_count, b,0); buffer.put(b);
		Bytes.writeInt(dcb_first_data_page_no, b,0); buffer.put(b);
		Bytes.writeInt(dcb_first_free_page_no, b,0); buffer.put(b);
		Bytes.writeInt(dcb_prealloc_count, b,0); buffer.put(b);
		Bytes.writeInt(dcb_reserved1, b,0); buffer.put(b);
		Bytes.writeInt(dcb_reserved2, b,0); buffer.put(b);
		Bytes.writeInt(dcb_reserved3, b,0); buffer.put(b);

	}

	boolean verifyMagic() {
		// True only when all eight bytes equal DCB_MAGIC.
		return Arrays.equals(dcb_magic, DCB_MAGIC);
	}
	
}
