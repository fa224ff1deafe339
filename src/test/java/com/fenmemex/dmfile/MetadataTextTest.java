/*
 * Round-trips item and folder metadata through three text forms: metadata file text through
 * MetadataFiles, XML elements through MetadataXmlHelper, and the length-prefixed strings that
 * MetadataStrings reads and writes. Each test builds a record, writes it, reads it back and
 * compares with equals, and checks exact strings where the format itself matters.
 */
package com.fenmemex.dmfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** J1: metadata file text; J9: XML mapping; the metadata strings of MetadataReader. */
public class MetadataTextTest {

    /**
     * Builds an item with every common field set, for use by the three tests below; the time
     * 884636320000 ms is a whole second.
     */
    static ItemMetadata fullItem() {
        ItemMetadata im = new ItemMetadata();
        im.setVersion("8.5");
        im.setItemUid(4186672);
        im.setItemSpec("PAYROLL:ALGORITHMS.A-SRC;1");
        im.setFileVersion(3);
        im.setChecksumStr("b5c6d16cbaead42a43f06aceac060650");
        im.setFetchSize(1023);
        im.setModTime(new Date(884636320000L));
        im.setExtracted(true);
        im.setMovedFrom("C:\\temp\\moved.c");
        im.setItemStatus("UNIT TESTED");
        return im;
    }

    @Test
    public void itemAndFolderTextRoundTrips() throws Exception {
        ItemMetadata im = fullItem();
        im.setRelPath("src/a.c");
        // A value that holds a newline must survive the text form, as must the relative path.
        im.put("note", "two\nlines");
        String text = MetadataFiles.write(im);
        ItemMetadata back = (ItemMetadata) MetadataFiles.read(text);
        assertEquals(im, back);
        assertEquals("src/a.c", back.getRelPath());
        assertEquals("two\nlines", back.get("note"));

        // Text without item keys reads as DirectoryMetadata and writes back unchanged, with its
        // keys in the same order.
        DirectoryMetadata dm = (DirectoryMetadata) MetadataFiles.read("version=8.5\nmoved-from=old\nproject=P");
        assertEquals("old", dm.getMovedFrom());
        assertEquals("P", dm.getProject());
        assertEquals("version=8.5\nmoved-from=old\nproject=P", MetadataFiles.write(dm));
    }

    @Test
    public void mainPrintsNoMismatch() {
        // The output of main is captured by swapping System.out and restoring it in finally, so a
        // failure inside main cannot leave the stream redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos));
        try {
            MetadataFiles.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The output must show the folder record and must not contain the !*** marker.
        assertTrue(bos.toString().contains("DirectoryMetadata[version=8.5,movedFrom=test"));
        assertFalse(bos.toString().contains("!***"));
    }

    @Test
    public void xmlWrittenItemAndFolderReadBack() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element item = doc.createElement("file");
        ItemMetadata im = fullItem();
        im.setProject("PAYROLL:MAIN");
        MetadataXmlHelper.write(im, doc, item, true);
        ItemMetadata back = MetadataXmlHelper.read(item);
        // XML gives moved-from back with forward slashes, so the expected record is changed to
        // C:/temp/moved.c before the compare; the project value also survives.
        im.setMovedFrom("C:/temp/moved.c");
        assertEquals(im, back);
        assertEquals("PAYROLL:MAIN", back.getProject());

        Element folder = doc.createElement("folder");
        DirectoryMetadata dm = new DirectoryMetadata();
        dm.setVersion("8.5");
        dm.setRelPath("src");
        // A folder written as XML reads back through the item reader with its version, relPath and
        // moved-from, the backslash again turned into a slash.
        dm.setMovedFrom("old\\src");
        MetadataXmlHelper.write(dm, doc, folder);
        ItemMetadata folderBack = MetadataXmlHelper.read(folder);
        assertEquals("8.5", folderBack.getVersion());
        assertEquals("src", folderBack.getRelPath());
        assertEquals("old/src", folderBack.getMovedFrom());
    }

    @Test
    public void metadataStringsKeepEveryKeyInBothForms() {
        ItemMetadata im = fullItem();
        im.put("userfile-mtime", "12");
        for (boolean newFormat : new boolean[] { true, false }) {
            // In the new form the first record is the checksum: "checksum=" is 9 characters plus
            // 32 hex digits, so the string starts with 41; the old form does not start that way.
            String s = MetadataStrings.write(im, 1, newFormat);
            assertEquals(newFormat, s.startsWith("41 checksum=b5c6"));
            ItemMetadata back = (ItemMetadata) MetadataStrings.read(s);
            assertEquals(im, back);
            // A key such as userfile-mtime survives both forms, and is-modified is not read back
            // as a key.
            assertEquals("12", back.get("userfile-mtime"));
            assertEquals(null, back.get("is-modified"));
        }
        DirectoryMetadata dm = new DirectoryMetadata();
        dm.setNoMeta(true);
        // Each record is its length and then key=value: is-modified=0 has 13 characters and
        // no-meta=1 has 9; such a string reads back as DirectoryMetadata.
        assertEquals("13 is-modified=0 9 no-meta=1", MetadataStrings.write(dm, 0, true));
        assertTrue(MetadataStrings.read("13 is-modified=0 9 no-meta=1") instanceof DirectoryMetadata);
    }
}
