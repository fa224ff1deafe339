package com.fenmemex.dmfile;

import java.util.Date;

/**
 * Metadata information for a file.
 */
public class ItemMetadata extends BaseMetadata
{
    /**
     * Fields mirror the keys MetadataFiles reads and writes. When read from a file, missing
     * item-uid, file-version and fetch-size default to -1, which the writer treats as absent.
     */
    private long itemUid;
    private String itemSpec;
    private int fileVersion;
    private byte[] checksum;
    private long fetchSize;
    private Date modTime;
    private boolean extracted;
    private boolean headerSubst;
    private String movedFrom;
    private String itemStatus;

    /**
     * diffType and modified are never read from or written to metadata files. diffType is also
     * left out of equals and hashCode, while modified takes part in both.
     */
    private int diffType;
    private boolean modified;

    /**
     * @return the itemUid (item-uid)
     */
    public long getItemUid() {
        return itemUid;
    }

    /**
     * @param itemUid the itemUid to set
     */
    public void setItemUid(long itemUid) {
        checkImmutable();
        this.itemUid = itemUid;
    }

    /**
     * @return the itemSpec (item-spec)
     */
    public String getItemSpec() {
        return itemSpec;
    }

    /**
     * @param itemSpec the itemSpec to set
     */
    public void setItemSpec(String itemSpec) {
        checkImmutable();
        this.itemSpec = itemSpec;
    }

    /**
     * @return the fileVersion (file-version)
     */
    public int getFileVersion() {
        return fileVersion;
    }

    /**
     * @param fileVersion the fileVersion to set
     */
    public void setFileVersion(int fileVersion) {
        checkImmutable();
        this.fileVersion = fileVersion;
    }

    /**
     * @return the checksum (checksum); a copy when the object is immutable
     */
    public byte[] getChecksum() {
        // checkImmutable signals an immutable object by throwing UnsupportedOperationException. A
        // mutable object returns its own array, and an immutable one returns a clone so callers
        // cannot change its checksum.
        byte[] ret = null;
        try {
            checkImmutable();
            ret = checksum;
        }
        catch (UnsupportedOperationException uoe) {
            ret = checksum == null ? null : (byte[]) checksum.clone();
        }
        return ret;
    }

    /**
     * @param checksum the checksum to set
     */
    public void setChecksum(byte[] checksum) {
        checkImmutable();
        // The array is stored as given, so later changes made by the caller show through.
        this.checksum = checksum;
    }

    /**
     * Set the checksum from the string format.
     * 
     * @param checksum the checksum to set as a hex string.
     */
    public void setChecksumStr(String checksum) {
        setChecksum(MetadataHelper.parseHexBytes(checksum));
    }

    /**
     * @return the fetchSize (fetch-size)
     */
    public long getFetchSize() {
        return fetchSize;
    }

    /**
     * @param fetchSize the fetchSize to set
     */
    public void setFetchSize(long fetchSize) {
        checkImmutable();
        this.fetchSize = fetchSize;
    }

    /**
     * @return the modTime (mtime)
     */
    public Date getModTime() {
        return modTime;
    }

    /**
     * @param modTime the modTime to set
     */
    public void setModTime(Date modTime) {
        checkImmutable();
        this.modTime = modTime;
    }

    /**
     * Compare the modTime for getModTime() and modTime in seconds.  The
     * result is clamped to the limits of an int.
     * 
     * @param other The other modTime to compare
     */
    public int compareToModTime(Date other) {
        // Both times are cut to whole seconds before subtracting, so sub-second differences
        // vanish: 1999 ms against 1000 ms gives 1 - 1 = 0. A null modTime or other throws
        // NullPointerException.
        long modTimeSec = modTime.getTime() / 1000;
        long otherSec = other.getTime() / 1000;
        long retVal = modTimeSec - otherSec;
        // For example, a difference of 3,000,000,000 seconds returns Integer.MAX_VALUE rather than
        // a wrapped negative value.
        if (retVal < Integer.MIN_VALUE) {
            retVal = Integer.MIN_VALUE;
        }
        else if (retVal > Integer.MAX_VALUE) {
            retVal = Integer.MAX_VALUE;
        }
        return (int) retVal;
    }

    /**
     * @return the extracted (is-extracted)
     */
    public boolean isExtracted() {
        return extracted;
    }

    /**
     * @param extracted the extracted to set
     */
    public void setExtracted(boolean extracted) {
        checkImmutable();
        this.extracted = extracted;
    }

    /**
     * @return the headerSubst (is-headersubst)
     */
    public boolean isHeaderSubst() {
        return headerSubst;
    }

    /**
     * @param headerSubst the headerSubst to set
     */
    public void setHeaderSubst(boolean headerSubst) {
        checkImmutable();
        this.headerSubst = headerSubst;
    }

    /**
     * @return the movedFrom (moved-from)
     */
    public String getMovedFrom() {
        return movedFrom;
    }

    /**
     * @param movedFrom the movedFrom to set
     */
    public void setMovedFrom(String movedFrom) {
        checkImmutable();
        this.movedFrom = movedFrom;
    }

    /**
     * @return the itemStatus (item-status)
     */
    public String getItemStatus() {
        return itemStatus;
    }

    /**
     * @param itemStatus the itemStatus to set
     */
    public void setItemStatus(String itemStatus) {
        checkImmutable();
        this.itemStatus = itemStatus;
    }

    /**
     * @return the diffType
     */
    public int getDiffType() {
        return diffType;
    }

    /**
     * @param diffType the diffType to set
     */
    public void setDiffType(int diffType) {
        checkImmutable();
        this.diffType = diffType;
    }

    /**
     * Mark the object as modified.
     * 
     * @param modified
     */
    public void setModified(boolean modified) {
        // There is no checkImmutable here, so this flag can change even on an immutable object.
        this.modified = modified;
    }

    /**
     * Determine if the object has been modified.
     * 
     * @return true or false
     */
    public boolean isModified() {
        return modified;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ItemMetadata) {
            ItemMetadata other = (ItemMetadata) o;
            // This must stay in step with hashCode: every field compared here feeds the hash, and
            // diffType is left out of both.
            return
                MetadataHelper.equals(getVersion(), other.getVersion()) &&
                itemUid == other.itemUid &&
                MetadataHelper.equals(itemSpec, other.itemSpec) &&
                fileVersion == other.fileVersion &&
                MetadataHelper.equals(checksum, other.checksum) &&
                fetchSize == other.fetchSize &&
                MetadataHelper.equals(modTime, other.modTime, 0L) &&
                extracted == other.extracted &&
                headerSubst == other.headerSubst &&
                MetadataHelper.equals(movedFrom, other.movedFrom) &&
                MetadataHelper.equals(itemStatus, other.itemStatus) &&
                modified == other.modified;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        hashCode = 17 * hashCode + MetadataHelper.hashCode(getVersion());
        // The casts keep only the low 32 bits of itemUid and fetchSize; equal objects still get
        // equal hashes.
        hashCode = 17 * hashCode + (int) itemUid;
        hashCode = 17 * hashCode + MetadataHelper.hashCode(itemSpec);
        hashCode = 17 * hashCode + fileVersion;
        hashCode = 17 * hashCode + MetadataHelper.hashCode(checksum);
        hashCode = 17 * hashCode + (int) fetchSize;
        hashCode = 17 * hashCode +
            MetadataHelper.hashCode(modTime);
        hashCode = 17 * hashCode + (extracted ? 1 : 0);
        hashCode = 17 * hashCode + (headerSubst ? 1 : 0);
        hashCode = 17 * hashCode + MetadataHelper.hashCode(movedFrom);
        hashCode = 17 * hashCode + MetadataHelper.hashCode(itemStatus);
        hashCode = 17 * hashCode + (modified ? 1 : 0);
        return hashCode;
    }

    /**
     * Returns a string of the class name and the field values.
     */
    @Override
    public String toString() {
        // diffType is printed here even though equals ignores it.
        StringBuffer sb = new StringBuffer("ItemMetadata")
            .append("[version=").append(getVersion())
            .append(",itemUid=").append(itemUid)
            .append(",itemSpec=").append(itemSpec)
            .append(",fileVersion=").append(fileVersion)
            .append(",checksum=").append(MetadataHelper.makeHexBytes(checksum, false))
            .append(",fetchSize=").append(fetchSize)
            .append(",modTime=").append(modTime)
            .append(",extracted=").append(
                MetadataHelper.makeFileBoolean(extracted))
            .append(",headerSubst=").append(
                MetadataHelper.makeFileBoolean(headerSubst))
            .append(",movedFrom=").append(movedFrom)
            .append(",itemStatus=").append(itemStatus)
            .append(",diffType=").append(diffType)
            .append(",modified=").append(
                MetadataHelper.makeFileBoolean(modified))
            .append("]");
        return sb.toString();
    }
}
