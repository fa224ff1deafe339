package com.fenmemex.dmfile.metadb;

import java.nio.ByteBuffer;

/**
 * Hash Prefix Table Info holds the following information:
 *
 * Attribute                  Offset
 * -----------------------------------
 * hpt_entries                0
 * hpt_deleted_entries        4
 * hpt_wasted_space           8
 * hpt_reserved1              12 - unused
 * hpt_last_data_page_no      16
 * hpt_last_data_page_offset  20
 */
class DbHashPrefixTableInfo {
    
   // Hash prefix table fixed serialized Length.
    static final int FIXED_LENGTH = 24;

    /**
     * Total number of entries.
     */
    private int hpt_entries;					

    /**
     * Number of deleted (void) entries.
     */
    private int hpt_deleted_entries;            

    /**
     * Wasted space in data pages.
     */
    private int hpt_wasted_space;               

    /**
     * Reserved (unused).
     */
    private int hpt_reserved1;     		

    /**
     * The page number of the last data page.
     */
    private int hpt_last_data_page_no;          

    /**
     * The free space offset on the last data page.
     */
    private int hpt_last_data_page_offset;      

    int getHpt_entries() {
        return hpt_entries;
    }
    void setHpt_entries(int hpt_entries) {
        this.hpt_entries = hpt_entries;
    }

    int getHpt_deleted_entries() {
        return hpt_deleted_entries;
    }
    void setHpt_deleted_entries(int hpt_deleted_entries) {
        this.hpt_deleted_entries = hpt_deleted_entries;
    }

    int getHpt_wasted_space() {
        return hpt_wasted_space;
    }
    void setHpt_wasted_space(int hpt_wasted_space) {
        this.hpt_wasted_space = hpt_wasted_space;
    }

    int getHpt_reserved1() {
        return hpt_reserved1;
    }
    void setHpt_reserved1(int hpt_reserved1) {
        this.hpt_reserved1 = hpt_reserved1;
    }

    int getHpt_last_data_page_no() {
        return hpt_last_data_page_no;
    }
    void setHpt_last_data_page_no(int hpt_last_data_page_no) {
        this.hpt_last_data_page_no = hpt_last_data_page_no;
    }

    int getHpt_last_data_page_offset() {
        return hpt_last_data_page_offset;
    }
    void setHpt_last_data_page_offset(int hpt_last_data_page_offset) {
        this.hpt_last_data_page_offset = hpt_last_data_page_offset;
    }

    /**
     * (Re-)set to default values.
     */
    void reset() {
      // Page number 0 means no data page has been assigned, so findDataPage will allocate one.
      hpt_entries = 0;
      hpt_deleted_entries = 0;
      hpt_wasted_space = 0;
      hpt_reserved1 = 0;
      hpt_last_data_page_no = 0;
      hpt_last_data_page_offset = 0;
    }

    int serializedLength() {
        return FIXED_LENGTH;
    }

    /**
     * Inflate the object from the given buffer.
     */
    boolean fromBuffer(ByteBuffer bb, int offset, int from_data_len) {
        // A buffer shorter than 24 bytes returns false and leaves every field unchanged.
        if (from_data_len < serializedLength())
            return false;

        // The HPT data is placed first on the first prefix page.
        // The stored sequentially in the same order as declared
        // in this structure.

        ByteBuffer hpt = Bytes.slice(bb, offset, FIXED_LENGTH);

        // Six 4-byte ints at fixed offsets, 24 bytes in all, matching FIXED_LENGTH. The absolute
        // reads leave the slice's position unchanged.
        hpt_entries = hpt.getInt(0);
        hpt_deleted_entries = hpt.getInt(4);
        hpt_wasted_space = hpt.getInt(8);
        hpt_reserved1 = hpt.getInt(12);
        hpt_last_data_page_no = hpt.getInt(16);
        hpt_last_data_page_offset = hpt.getInt(20);

        return true;
    }

    /**
     * Serialize the object (to a ByteBuffer).
     */
    void toBuffer(ByteBuffer bb, int offset) {

        ByteBuffer hpt = Bytes.slice(bb, offset, FIXED_LENGTH);

        // Written at the same offsets fromBuffer reads. The reserved field is written back as
        // held, so it round-trips.
        hpt.putInt(0, hpt_entries);
        hpt.putInt(4, hpt_deleted_entries);
        hpt.putInt(8, hpt_wasted_space);
        hpt.putInt(12, hpt_reserved1);
        hpt.putInt(16, hpt_last_data_page_no);
        hpt.putInt(20, hpt_last_data_page_offset);

        return;
    }
}
