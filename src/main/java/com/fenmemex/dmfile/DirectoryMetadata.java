package com.fenmemex.dmfile;

/**
 * Metadata information for a folder.
 */
public class DirectoryMetadata extends BaseMetadata
{
    private String movedFrom;

    /**
     * Marks a folder that has no metadata; never stored in metadata files.
     */
    private boolean noMeta;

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
     * @return true when the folder is marked as having no metadata
     */
    public boolean isNoMeta() {
        return noMeta;
    }

    /**
     * @param noMeta true to mark the folder as having no metadata
     */
    public void setNoMeta(boolean noMeta) {
        this.noMeta = noMeta;
    }

    /**
     * Returns a string of the class name and the field values.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("DirectoryMetadata")
            .append("[version=").append(getVersion())
            .append(",movedFrom=").append(movedFrom)
            .append(",noMeta=").append(MetadataHelper.makeFileBoolean(noMeta))
            .append("]");
        return sb.toString();
    }
}
