package com.fenmemex.dmfile.metadb;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Hash Prefix Entry (HPE): the head of the hash index chain of one hash value, stored as 8 bytes
 * on a prefix page:
 *
 * Attribute                  Offset
 * -----------------------------------
 * hpte_page_no               0
 * hpte_page_offset           4
 *
 * Page number 0 marks an empty chain. The chain entries read so far are kept in hpte_hice_list.
 */
class DbHashPrefixEntry {

    static final int SERIALIZED_LENGTH = 8;

    private int hpte_hash;
    private int hpte_page_no;
    private int hpte_page_offset;
    private ArrayList<DbHashIndexChainEntry> hpte_hice_list = new ArrayList<DbHashIndexChainEntry>();

    int getHpte_hash() {
        return hpte_hash;
    }
    void setHpte_hash(int hpte_hash) {
        this.hpte_hash = hpte_hash;
    }

    int getHpte_page_no() {
        return hpte_page_no;
    }
    void setHpte_page_no(int hpte_page_no) {
        this.hpte_page_no = hpte_page_no;
    }

    int getHpte_page_offset() {
        return hpte_page_offset;
    }
    void setHpte_page_offset(int hpte_page_offset) {
        this.hpte_page_offset = hpte_page_offset;
    }

    ArrayList<DbHashIndexChainEntry> getHpte_hice_list() {
        return hpte_hice_list;
    }

    /**
     * Empties the chain: page and offset 0, no cached chain entries. The hash is kept.
     */
    void reset() {
        hpte_page_no = 0;
        hpte_page_offset = 0;
        hpte_hice_list.clear();
    }

    /**
     * Inflate page number and offset from the given buffer.
     */
    boolean fromBuffer(ByteBuffer bb, int offset, int from_data_len) {
        if (from_data_len < SERIALIZED_LENGTH)
            return false;
        ByteBuffer hpe = Bytes.slice(bb, offset, SERIALIZED_LENGTH);
        hpte_page_no = hpe.getInt(0);
        hpte_page_offset = hpe.getInt(4);
        return true;
    }

    /**
     * Serialize page number and offset (to a ByteBuffer).
     */
    void toBuffer(ByteBuffer bb, int offset) {
        ByteBuffer hpe = Bytes.slice(bb, offset, SERIALIZED_LENGTH);
        hpe.putInt(0, hpte_page_no);
        hpe.putInt(4, hpte_page_offset);
    }
}
