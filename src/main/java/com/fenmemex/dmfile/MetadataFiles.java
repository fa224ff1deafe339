/*
 * Converts metadata files of key=value lines to and from metadata objects. Reading loads a stream
 * with Properties into a Dictionary. Type-specific readers then remove the keys they know, pass
 * them to setters, and copy the keys that remain as extra keys. Readers change the map they are
 * given. Writing dispatches on the object's runtime type and builds newline-separated key=value
 * text with no trailing newline. That text is encoded with MetadataHelper.encoding().
 */
package com.fenmemex.dmfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Utilities for working with metadata files.
 *
 */
public class MetadataFiles
{
    // metadata file keys
    private static final String FILE_VERSION = "version";
    /**
     * The item keys, together with version and moved-from, make up isSystemKey, so none of them is
     * ever stored or written as an extra key of item or directory metadata.
     */
    private static final String FILE_ITEMUID = "item-uid";
    private static final String FILE_ITEMSPEC = "item-spec";
    private static final String FILE_FILEVERSION = "file-version";
    private static final String FILE_CHECKSUM = "checksum";
    private static final String FILE_FETCHSIZE = "fetch-size";
    private static final String FILE_MODTIME = "mtime";
    private static final String FILE_EXTRACTED = "is-extracted";
    private static final String FILE_HEADERSUBST = "is-headersubst";
    private static final String FILE_MOVEDFROM = "moved-from";
    private static final String FILE_ITEMSTATUS = "item-status";

    // work area metadata file keys
    private static final String WA_PROJECT = "project";
    /**
     * Work-area keys are not in isSystemKey. They stay out of the extras only because
     * readWorkAreaMetadata removes them before readPropsMetadata copies what is left.
     */
    private static final String WA_BASELINE = "baseline";
    private static final String WA_PROJECTHOME = "project-home";
    private static final String WA_PROJECTPARENT = "project-parent";
    private static final String WA_PERMSAFTERDOWNLOAD = "perms-after-download";
    private static final String WA_PERMSAFTERUPLOAD = "perms-after-upload";
    private static final String WA_RELPATH = "relpath";

    /**
     * Trivial tests
     */
    public static void main(String[] args) {
        // Round-trip check: the keys appear in the order writeItemMetadata emits them. The doubled
        // backslashes are Properties escapes, so the parsed moved-from holds single backslashes,
        // and output equals input only if makeSafeString escapes them again.
        String meta1 =
            FILE_VERSION + "=8.5\n" + FILE_ITEMUID + "=4186672\n" +
            FILE_ITEMSPEC + "=504159524F4C4C3A414C474F524954484D532E412D5352433B31\n" +
            FILE_FILEVERSION + "=1\n" + FILE_CHECKSUM + "=b5c6d16cbaead42a43f06aceac060650\n" +
            FILE_FETCHSIZE + "=1023\n" + FILE_MODTIME + "=884636320\n" +
            FILE_EXTRACTED + "=0\n" + FILE_HEADERSUBST + "=0\n" +
            FILE_MOVEDFROM + "=C:\\\\temp\\\\moved.c\n" + FILE_ITEMSTATUS + "=554E495420544553544544";
        ItemMetadata im = (ItemMetadata) read(meta1);
        String ret = write(im);
        System.out.println(meta1);
        System.out.println(im);
        System.out.println(ret);
        if (!ret.equals(meta1)) {
            System.out.println("!*** ItemMetadata file input != output");
        }
        
        // No item-spec key is present, so read builds a DirectoryMetadata and the cast holds.
        meta1 =
            FILE_VERSION + "=8.5\n" + FILE_MOVEDFROM + "=test";
        DirectoryMetadata dm = (DirectoryMetadata) read(meta1);
        ret = write(dm);
        System.out.println(meta1);
        System.out.println(dm);
        System.out.println(ret);
        if (!ret.equals(meta1)) {
            System.out.println("!*** DirectoryMetadata file input != output");
        }
    }
    
    /**
     * @return A shared instance of NullOutputStream.
     */
    public static NullOutputStream getNullOutputStream() {
        return NullOutputStream.getInstance();
    }
    
    /**
     * Read a metadata file into DirectoryMetadata or ItemMetadata
     * depending on the item-spec tag.
     * 
     * @param s The contents of the metadata file.
     * @return The BaseMetadata from the file or null on failure.
     */
    public static BaseMetadata read(String s) {
        // An unsupported encoding is an IOException, so it is reported as null rather than thrown,
        // just like a load failure.
        try {
            ByteArrayInputStream is =
                new ByteArrayInputStream(s.getBytes(MetadataHelper.encoding()));
            return read(is);
        }
        catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Read a metadata file from an input stream.
     * This uses Properties.load().
     * 
     * @param is An InputStream of a metadata file.
     */
    public static BaseMetadata read(InputStream is) throws IOException {
        // Properties extends Hashtable, so the loaded keys can be used through the Dictionary API.
        Dictionary map = parseKeyVals(is);
        return readBaseMetadata(map);
    }
    
    static BaseMetadata readBaseMetadata(Dictionary map) {
        BaseMetadata ret;
        // Only the presence of item-spec decides the type: an empty item-spec value still produces
        // ItemMetadata.
        String val = (String) map.get(FILE_ITEMSPEC);
        if (val == null) {
            ret = readDirectoryMetadata(map);
        }
        else {
            ret = readItemMetadata(map);
        }
        return ret;
    }

    static ItemMetadata readItemMetadata(Dictionary map) {
        ItemMetadata im = new ItemMetadata();
        String val;
        
        // Each known key is removed after it is read, so the loop at the end sees only unknown
        // keys. The -1 defaults are the same sentinels that writeItemMetadata uses to leave a key
        // out, so a missing key stays missing after a round trip.
        val = (String) map.get(FILE_VERSION);
        im.setVersion(val);
        map.remove(FILE_VERSION);

        val = (String) map.get(FILE_ITEMUID);
        im.setItemUid(MetadataHelper.parseLong(val, -1L));
        map.remove(FILE_ITEMUID);

        val = (String) map.get(FILE_ITEMSPEC);
        im.setItemSpec(MetadataHelper.parseHexString(val));
        map.remove(FILE_ITEMSPEC);

        val = (String) map.get(FILE_FILEVERSION);
        im.setFileVersion(MetadataHelper.parseInt(val, -1));
        map.remove(FILE_FILEVERSION);

        val = (String) map.get(FILE_CHECKSUM);
        im.setChecksum(MetadataHelper.parseHexBytes(val));
        map.remove(FILE_CHECKSUM);

        val = (String) map.get(FILE_FETCHSIZE);
        im.setFetchSize(MetadataHelper.parseLong(val, -1L));
        map.remove(FILE_FETCHSIZE);

        val = (String) map.get(FILE_MODTIME);
        im.setModTime(MetadataHelper.parseTime(val));
        map.remove(FILE_MODTIME);

        val = (String) map.get(FILE_EXTRACTED);
        im.setExtracted(MetadataHelper.parseFileBoolean(val));
        map.remove(FILE_EXTRACTED);

        val = (String) map.get(FILE_HEADERSUBST);
        im.setHeaderSubst(MetadataHelper.parseFileBoolean(val));
        map.remove(FILE_HEADERSUBST);

        val = (String) map.get(FILE_MOVEDFROM);
        im.setMovedFrom(val);
        map.remove(FILE_MOVEDFROM);

        val = (String) map.get(FILE_ITEMSTATUS);
        im.setItemStatus(MetadataHelper.parseHexString(val));
        map.remove(FILE_ITEMSTATUS);

        // Leftover keys become extras unless MetadataStrings or this class treats them as system
        // keys.
        Enumeration e = map.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            val = (String) map.get(key);
            if (!MetadataStrings.isSystemKey(key) && !isSystemKey(key)) {
                im.put(key, val);
            }
        }
        return im;
    }

    /**
     * Only version and moved-from are read. Other item keys found here, for example checksum, stay
     * in the map, fail the isSystemKey test, and are dropped rather than kept as extras.
     */
    static DirectoryMetadata readDirectoryMetadata(Dictionary map) {
        DirectoryMetadata dm = new DirectoryMetadata();
        String val;
        
        val = (String) map.get(FILE_VERSION);
        dm.setVersion(val);
        map.remove(FILE_VERSION);
        
        val = (String) map.get(FILE_MOVEDFROM);
        dm.setMovedFrom(val);
        map.remove(FILE_MOVEDFROM);
        
        Enumeration e = map.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            val = (String) map.get(key);
            if (!MetadataStrings.isSystemKey(key) && !isSystemKey(key)) {
                dm.put(key, val);
            }
        }
        return dm;
    }
    
    /**
     * Read item metadata from a stream.
     *
     * @param is An InputStream of an item metadata file.
     */
    public static ItemMetadata readItemMetadata(InputStream is) throws IOException {
        return readItemMetadata(parseKeyVals(is));
    }

    /**
     * Read folder metadata from a stream.
     *
     * @param is An InputStream of a folder metadata file.
     */
    public static DirectoryMetadata readDirectoryMetadata(InputStream is) throws IOException {
        return readDirectoryMetadata(parseKeyVals(is));
    }

    /**
     * Read item properties metadata from a stream.
     *
     * @param is An InputStream of an item properties metadata file.
     */
    public static ItemPropsMetadata readItemPropsMetadata(InputStream is) throws IOException {
        // Properties metadata keeps every key except version as an extra key, with no system-key
        // filtering.
        ItemPropsMetadata ipm = new ItemPropsMetadata();
        readPropsMetadata(parseKeyVals(is), ipm);
        return ipm;
    }

    /**
     * Read folder properties metadata from a stream.
     *
     * @param is An InputStream of a folder properties metadata file.
     */
    public static DirectoryPropsMetadata readDirectoryPropsMetadata(InputStream is) throws IOException {
        DirectoryPropsMetadata dpm = new DirectoryPropsMetadata();
        readPropsMetadata(parseKeyVals(is), dpm);
        return dpm;
    }

    /**
     * Read work area metadata from a stream.
     *
     * @param is An InputStream of a work area metadata file.
     */
    public static WorkAreaMetadata readWorkAreaMetadata(InputStream is) throws IOException {
        Dictionary map = parseKeyVals(is);
        WorkAreaMetadata wa = new WorkAreaMetadata();
        // Dictionary.remove returns the removed value, so each call both reads and consumes its
        // key. An absent key sets null.
        wa.setProject((String) map.remove(WA_PROJECT));
        wa.setBaseline((String) map.remove(WA_BASELINE));
        wa.setProjectHome((String) map.remove(WA_PROJECTHOME));
        wa.setProjectParent((String) map.remove(WA_PROJECTPARENT));
        wa.setPermsAfterDownload((String) map.remove(WA_PERMSAFTERDOWNLOAD));
        wa.setPermsAfterUpload((String) map.remove(WA_PERMSAFTERUPLOAD));
        wa.setRelPath((String) map.remove(WA_RELPATH));
        readPropsMetadata(map, wa);
        return wa;
    }

    /**
     * Reads the version, and every other key of the map as an extra key.
     */
    private static void readPropsMetadata(Dictionary map, BaseMetadata bm) {
        // Version is removed before the loop so it is not also stored as an extra key.
        bm.setVersion((String) map.remove(FILE_VERSION));
        Enumeration e = map.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            bm.put(key, (String) map.get(key));
        }
    }

    /**
     * Write a metadata object to a string.
     * 
     * @param bm The metadata to write.
     * @return The metadata file contents or null on failure.
     */
    public static String write(BaseMetadata bm) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            write(bm, os);
            // Decodes with the same encoding that write(bm, os) used to encode, so the text comes
            // back unchanged.
            return new String(os.toByteArray(), MetadataHelper.encoding());
        }
        catch (IOException ioe) {
            return null;
        }
    }
    
    /**
     * Write a metadata object to an output stream.
     *
     * @param bm The metadata to write.
     * @param os The OutputStream to write to.
     */
    public static void write(BaseMetadata bm, OutputStream os)
        throws IOException
    {
        String s = writeBaseMetadata(bm);
        byte[] rby = s.getBytes(MetadataHelper.encoding());
        os.write(rby);
    }

    /**
     * An unknown subtype throws UnsupportedOperationException. The string form of write catches
     * only IOException, so that exception reaches the caller.
     */
    static String writeBaseMetadata(BaseMetadata bm) {
        String s;
        if (bm instanceof ItemMetadata) {
            s = writeItemMetadata((ItemMetadata) bm);
        }
        else if (bm instanceof DirectoryMetadata) {
            s = writeDirectoryMetadata((DirectoryMetadata) bm);
        }
        else if (bm instanceof WorkAreaMetadata) {
            s = writeWorkAreaMetadata((WorkAreaMetadata) bm);
        }
        else if (bm instanceof ItemPropsMetadata || bm instanceof DirectoryPropsMetadata) {
            s = writePropsMetadata(bm);
        }
        else {
            throw new UnsupportedOperationException();
        }
        return s;
    }
    
    static String writeItemMetadata(ItemMetadata im) {
        StringBuffer sb = new StringBuffer();

        // Fields are written in a fixed order. Null and -1 values are left out so that reading the
        // file back restores the same sentinels.
        if (im.getVersion() != null) {
            appendKeyVal(sb, FILE_VERSION, im.getVersion());
        }

        if (im.getItemUid() != -1) {
            appendKeyVal(sb, FILE_ITEMUID, MetadataHelper.makeLong(im.getItemUid()));
        }

        if (im.getItemSpec() != null) {
            appendKeyVal(sb, FILE_ITEMSPEC, MetadataHelper.makeHexString(im.getItemSpec(), true));
        }

        if (im.getFileVersion() != -1) {
            appendKeyVal(sb, FILE_FILEVERSION, MetadataHelper.makeInt(im.getFileVersion()));
        }

        if (im.getChecksum() != null) {
            appendKeyVal(sb, FILE_CHECKSUM, MetadataHelper.makeHexBytes(im.getChecksum(), false));
        }

        if (im.getFetchSize() != -1) {
            appendKeyVal(sb, FILE_FETCHSIZE, MetadataHelper.makeLong(im.getFetchSize()));
        }

        if (im.getModTime() != null) {
            appendKeyVal(sb, FILE_MODTIME, MetadataHelper.makeTime(im.getModTime()));
        }

        // Both booleans are always written, even when false, because they have no sentinel meaning
        // "absent".
        appendKeyVal(sb, FILE_EXTRACTED, MetadataHelper.makeFileBoolean(im.isExtracted()));

        appendKeyVal(sb, FILE_HEADERSUBST, MetadataHelper.makeFileBoolean(im.isHeaderSubst()));

        if (im.getMovedFrom() != null) {
            appendKeyVal(sb, FILE_MOVEDFROM, MetadataHelper.makeSafeString(im.getMovedFrom()));
        }

        if (im.getItemStatus() != null) {
            appendKeyVal(sb, FILE_ITEMSTATUS, MetadataHelper.makeHexString(im.getItemStatus(), true));
        }

        // Extras are written after all fields, and system keys are skipped so an extra can never
        // duplicate a field key.
        Enumeration e = im.extraKeys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (!isSystemKey(key)) {
                String val = im.get(key);
                appendKeyVal(sb, key, MetadataHelper.makeSafeString(val));
            }
        }
        return sb.toString();
    }
    
    static String writeDirectoryMetadata(DirectoryMetadata dm) {
        StringBuffer sb = new StringBuffer();

        if (dm.getVersion() != null) {
            appendKeyVal(sb, FILE_VERSION, dm.getVersion());
        }
        
        if (dm.getMovedFrom() != null) {
            appendKeyVal(sb, FILE_MOVEDFROM, MetadataHelper.makeSafeString(dm.getMovedFrom()));
        }

        Enumeration e = dm.extraKeys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (!isSystemKey(key)) {
                String val = dm.get(key);
                appendKeyVal(sb, key, MetadataHelper.makeSafeString(val));
            }
        }
        return sb.toString();
    }

    /**
     * Each field is written only when non-null. Extras follow through appendExtraKeys, which
     * unlike the item and directory writers does not filter system keys.
     */
    static String writeWorkAreaMetadata(WorkAreaMetadata wa) {
        StringBuffer sb = new StringBuffer();
        appendNonNull(sb, FILE_VERSION, wa.getVersion());
        appendNonNull(sb, WA_PROJECT, wa.getProject());
        appendNonNull(sb, WA_BASELINE, wa.getBaseline());
        appendNonNull(sb, WA_PROJECTHOME, wa.getProjectHome());
        appendNonNull(sb, WA_PROJECTPARENT, wa.getProjectParent());
        appendNonNull(sb, WA_PERMSAFTERDOWNLOAD, wa.getPermsAfterDownload());
        appendNonNull(sb, WA_PERMSAFTERUPLOAD, wa.getPermsAfterUpload());
        appendNonNull(sb, WA_RELPATH, wa.getRelPath());
        return appendExtraKeys(sb, wa);
    }

    /**
     * Writes the version and every extra key.
     */
    static String writePropsMetadata(BaseMetadata bm) {
        StringBuffer sb = new StringBuffer();
        appendNonNull(sb, FILE_VERSION, bm.getVersion());
        return appendExtraKeys(sb, bm);
    }

    private static String appendExtraKeys(StringBuffer sb, BaseMetadata bm) {
        Enumeration e = bm.extraKeys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            appendNonNull(sb, key, bm.get(key));
        }
        return sb.toString();
    }

    private static void appendNonNull(StringBuffer sb, String key, String val) {
        if (val != null) {
            appendKeyVal(sb, key, MetadataHelper.makeSafeString(val));
        }
    }

    /**
     * The separator goes before every entry except the first, so two entries give "a=1\nb=2" with
     * no trailing newline.
     */
    private static StringBuffer appendKeyVal(StringBuffer sb, String key, String val) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        return sb.append(key).append('=').append(val);
    }

    private static Dictionary parseKeyVals(InputStream is)
        throws IOException
    {
        // Properties.load handles escapes, comments and continuation lines. When a key repeats,
        // the last value wins.
        Properties pr = new Properties();
        pr.load(is);
        return pr;
    }
    
    /**
     * Matching is exact and case-sensitive: "Version" is not a system key.
     */
    static boolean isSystemKey(String key) {
        return key.equals(FILE_VERSION) ||
        key.equals(FILE_ITEMUID) ||
        key.equals(FILE_ITEMSPEC) ||
        key.equals(FILE_FILEVERSION) ||
        key.equals(FILE_CHECKSUM) ||
        key.equals(FILE_FETCHSIZE) ||
        key.equals(FILE_MODTIME) ||
        key.equals(FILE_EXTRACTED) ||
        key.equals(FILE_HEADERSUBST) ||
        key.equals(FILE_MOVEDFROM) ||
        key.equals(FILE_ITEMSTATUS);
    }

}
