/*
 * Maps one hash-index chain entry onto a DbPage's data buffer: a 32-byte header of eight ints at
 * offsets 0 through 28, followed by a key area padded with spaces up to the entry's total length.
 * toPage lays out a new entry and writes its header, while fromPage decodes an existing one after
 * checking that its stored length fits in the page's used bytes. The key area is a slice sharing
 * the page's storage, so setData writes into the page directly, whereas the setters change only
 * in-memory fields until updateHeader writes them back.
 */
package com.fenmemex.dmfile.metadb;

import java.nio.ByteBuffer;

class DbHashIndexChainEntry {

    static final int HICE_DELETED = 1;

    /**
     * Eight 4-byte ints; hice_length counts this header plus the key area.
     */
    static final int FIXED_LENGTH = 32;

    private static final byte KEY_FILL_CHAR = 0x20;


    /**
     * Set only by toPage or a successful fromPage; updateHeader needs both.
     */
    private DbPage hice_page;
    private int    hice_page_offset;

    private int hice_length;
    private int hice_flags;
    private int hice_next_key_page_no;
    private int hice_next_key_page_offset;
    private int hice_value_page_no;
    private int hice_value_page_offset;
    private int hice_value_max_length;
    private int hice_key_length;
    private ByteBuffer hice_key_data; // key area following the fixed header

    DbPage getHice_page() {
        return hice_page;
    }

    int getHice_page_offset() {
        return hice_page_offset;
    }

    int getHice_flags() {
        return hice_flags;
    }

    void setHice_flags(int hice_flags) {
        this.hice_flags = hice_flags;
    }


    int getHice_next_key_page_no() {
        return hice_next_key_page_no;
    }

    void setHice_next_key_page_no(int hice_next_key_page_no) {
        this.hice_next_key_page_no = hice_next_key_page_no;
    }

    int getHice_next_key_page_offset() {
        return hice_next_key_page_offset;
    }

    void setHice_next_key_page_offset(int hice_next_key_page_offset) {
        this.hice_next_key_page_offset = hice_next_key_page_offset;
    }

    int getHice_value_page_no() {
        return hice_value_page_no;
    }

    void setHice_value_page_no(int hice_value_page_no) {
        this.hice_value_page_no = hice_value_page_no;
    }

    int getHice_value_page_offset() {
        return hice_value_page_offset;
    }

    void setHice_value_page_offset(int hice_value_page_offset) {
        this.hice_value_page_offset = hice_value_page_offset;
    }

    int getHice_value_max_length() {
        return hice_value_max_length;
    }

    void setHice_value_max_length(int hice_value_max_length) {
        this.hice_value_max_length = hice_value_max_length;
    }

    int getHice_key_length() {
        return hice_key_length;
    }

    ByteBuffer getHice_key_data() {
        return hice_key_data;
    }

    int dataCapacity() {
        // An entry of length 48 leaves 16 key bytes; lengths of 32 or less give 0.
        return hice_length>FIXED_LENGTH ? hice_length - FIXED_LENGTH : 0;
    }

    int serializedLength() {
        return hice_length;
    }

    boolean setData(byte[] data,int len) {
        // Fails without writing when no key area is mapped or the key exceeds the space after the
        // header.
        if (hice_key_data==null || len > hice_length - FIXED_LENGTH)
            return false;
        if (len>0) {
            Bytes.copy(hice_key_data,0,data,len);
            hice_key_length = len; 
        }
        else
            hice_key_length=0;
        // Length 48 with a 10-byte key leaves 16 - 10 = 6 bytes padded with KEY_FILL_CHAR.
        int free_space = hice_length - FIXED_LENGTH - hice_key_length;
        if (free_space>0)
            Bytes.fill(hice_key_data,hice_key_length,KEY_FILL_CHAR,free_space);
	    return true;
    }

    /* allocates the chain entry in given page.
    */
    void toPage(
        DbPage page,
        int page_offset,
        int hice_length,
        int hice_flags,
        int hice_value_page_no, int hice_value_page_offset, byte[] hice_key_data, int hice_key_length,int hice_value_max_length){

        this.hice_page = page;
        this.hice_page_offset = page_offset;
        this.hice_length = hice_length;
        this.hice_flags = hice_flags;
        this.hice_next_key_page_no = 0;
        this.hice_next_key_page_offset =0;
        this.hice_value_page_no = hice_value_page_no;
        this.hice_value_page_offset = hice_value_page_offset;
        this.hice_value_max_length =  hice_value_max_length;
        // This slice starts relative to the page buffer's current position and reaches to its
        // limit; setData still writes only hice_length - 32 bytes of it.
        this.hice_key_data = Bytes.slice(hice_page.getPcb_data(), page_offset + FIXED_LENGTH);
        // Here hice_key_data is the byte[] parameter, not the field, so the key is copied into the
        // slice just assigned to the field.
        setData(hice_key_data,hice_key_length);
	    updateHeader();
	}
    
	boolean fromPage(DbPage page,int pageOffset) {
        // An entry whose stored length runs past the page's used bytes is rejected, leaving this
        // object unchanged.
        if (!fromBuffer(page.getPcb_data(),pageOffset,page.getPcb_used()-pageOffset))
            return false;
        this.hice_page = page;
        this.hice_page_offset = pageOffset;
        return true;
    }

	void updateHeader() {
        ByteBuffer bb = hice_page.getPcb_data();
        // Absolute puts leave the page buffer's position untouched; these offsets must stay in
        // step with fromBuffer.
        bb.putInt(hice_page_offset+0,hice_length);
        bb.putInt(hice_page_offset+4,hice_flags);
        bb.putInt(hice_page_offset+8,hice_next_key_page_no);
        bb.putInt(hice_page_offset+12,hice_next_key_page_offset);
        bb.putInt(hice_page_offset+16,hice_value_page_no);
        bb.putInt(hice_page_offset+20,hice_value_page_offset);
        bb.putInt(hice_page_offset+24,hice_value_max_length);
        bb.putInt(hice_page_offset+28,hice_key_length);
    }
    
    // Helper methods

    private boolean fromBuffer(ByteBuffer bb,int offset,int from_data_len) {
        // Only the length is checked before any field is assigned; the key slice spans the whole
        // key area, not just hice_key_length bytes.
        int length = bb.getInt(offset+0);
        if (from_data_len < length)
            return false;
        hice_length = length;
        hice_flags = bb.getInt(offset + 4);
        hice_next_key_page_no = bb.getInt(offset + 8);
        hice_next_key_page_offset = bb.getInt(offset + 12);
        hice_value_page_no = bb.getInt(offset + 16);
        hice_value_page_offset = bb.getInt(offset + 20);
        hice_value_max_length = bb.getInt(offset + 24);
        hice_key_length = bb.getInt(offset +28);
        hice_key_data = Bytes.slice(bb,offset+FIXED_LENGTH,hice_length-FIXED_LENGTH);
        return true;
    }
}
