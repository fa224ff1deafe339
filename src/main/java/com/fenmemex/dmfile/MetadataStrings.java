package com.fenmemex.dmfile;

import java.io.IOException;
import java.io.StringReader;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The metadata string handed to callers of MetadataReader: every key that MetadataFiles writes
 * for the object, plus the keys of this class. The new format holds length-prefixed records
 * "&lt;length&gt; &lt;key&gt;=&lt;value&gt;" separated by one space; the old format is the text
 * of a metadata file.
 */
public class MetadataStrings
{
    /** -1 unknown, 0 not modified, 1 modified, 2 not tracked */
    private static final String KEY_MODIFIED = "is-modified";
    /** present, as 1, on a folder marked as having no metadata */
    private static final String KEY_NOMETA = "no-meta";

    private MetadataStrings() {
    }

    /**
     * @param bm the metadata
     * @param isModified -1 unknown, 0 not modified, 1 modified, 2 not tracked
     * @param newFormat true for length-prefixed records, false for metadata file text
     * @return the metadata string
     */
    public static String write(BaseMetadata bm, int isModified, boolean newFormat) {
        StringBuffer sb = new StringBuffer(MetadataFiles.writeBaseMetadata(bm));
        appendLine(sb, KEY_MODIFIED, MetadataHelper.makeInt(isModified));
        if (bm instanceof DirectoryMetadata && ((DirectoryMetadata) bm).isNoMeta()) {
            appendLine(sb, KEY_NOMETA, MetadataHelper.makeFileBoolean(true));
        }
        if (!newFormat) {
            return sb.toString();
        }
        StringBuffer ret = new StringBuffer();
        Iterator it = new TreeMap(parseLines(sb.toString())).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String record = e.getKey() + "=" + e.getValue();
            if (ret.length() > 0) {
                ret.append(' ');
            }
            ret.append(record.length()).append(' ').append(record);
        }
        return ret.toString();
    }

    /**
     * @param s a metadata string in either format
     * @return the metadata it holds, or null when it cannot be read
     */
    public static BaseMetadata read(String s) {
        Dictionary map;
        if (s.length() > 0 && Character.isDigit(s.charAt(0))) {
            map = new Hashtable();
            int pos = 0;
            while (pos < s.length()) {
                int space = s.indexOf(' ', pos);
                int len = Integer.parseInt(s.substring(pos, space));
                String record = s.substring(space + 1, space + 1 + len);
                int eq = record.indexOf('=');
                map.put(record.substring(0, eq), record.substring(eq + 1));
                pos = space + 1 + len + 1;
            }
        }
        else {
            map = parseLines(s);
            if (map == null) {
                return null;
            }
        }
        return MetadataFiles.readBaseMetadata(map);
    }

    /**
     * @param key a key
     * @return true for the keys that this class adds
     */
    public static boolean isSystemKey(String key) {
        return key.equals(KEY_MODIFIED) || key.equals(KEY_NOMETA);
    }

    private static void appendLine(StringBuffer sb, String key, String val) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(key).append('=').append(val);
    }

    private static Properties parseLines(String s) {
        Properties pr = new Properties();
        try {
            pr.load(new StringReader(s));
        }
        catch (IOException ioe) {
            return null;
        }
        return pr;
    }
}
