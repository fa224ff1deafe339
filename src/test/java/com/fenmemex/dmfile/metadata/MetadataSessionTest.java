/*
 * Builds an ItemMetadata from a server string of length-prefixed records plus a local file, writes
 * it with MetadataSession to the legacy .metadata-item path, and checks the text, a read-back and
 * an exact re-serialization. The second test covers null or empty server data and the IOExceptions
 * from a missing file, a bad target path and a failing stream.
 */
package com.fenmemex.dmfile.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J10: server metadata plus a file give a .metadata-item file. */
public class MetadataSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One server record: the length of key=value, a space, then key=value, as in "8 UID=1234".
     */
    private static String record(String key, String value) {
        String kv = key + "=" + value;
        return kv.length() + " " + kv;
    }

    @Test
    public void serverMetadataAndFileGiveAnItemMetadataFile() throws Exception {
        File file = new File(tmp.getRoot(), "a.txt");
        FileOutputStream os = new FileOutputStream(file);
        os.write("hello".getBytes("UTF-8"));
        os.close();
        // The time of 1234567000 ms is written as mtime=1234567, in whole seconds.
        file.setLastModified(1234567000L);
        String server = record("UID", "1234") + " " + record("FILE_VERSION", "3") + " "
                + record("ITEM_STATUS", "A=B") + " " + record("ITEM_SPEC", "PRJ:A.TXT;1") + " "
                + record("IS_EXTRACTED", "true");

        // Server keys become file keys: UID becomes item-uid, IS_EXTRACTED true becomes
        // is-extracted=1, and the ITEM_STATUS value A=B is kept whole.
        ItemMetadata im = new ItemMetadata(server, file);
        MetadataSession session = new MetadataSession();
        String path = MetadataRecord.makeItemMetadataFilename(tmp.getRoot().getPath(), "a.txt");
        session.write(im, path);

        String text = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        assertTrue(text, text.contains("item-uid=1234\n"));
        assertTrue(text, text.contains("item-status=A=B\n"));
        // checksum and fetch-size come from the five bytes of the file, not from the server
        // string.
        assertTrue(text, text.contains("checksum=5d41402abc4b2a76b9719d911017c592\n"));
        assertTrue(text, text.contains("fetch-size=5\n"));
        assertTrue(text, text.contains("mtime=1234567\n"));
        assertTrue(text, text.contains("is-extracted=1\n"));

        MetadataRecord back = session.read(path);
        assertEquals("PRJ:A.TXT;1", back.m_props.get("item-spec"));
        // serialize of the read-back record gives exactly the bytes on disk, and reading a path
        // with no file gives null.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), session.serialize(back));
        assertEquals(null, session.read(path + ".none"));
    }

    @Test
    public void missingServerKeysAreKeptAndFileErrorsReachTheCaller() throws Exception {
        final File file = new File(tmp.getRoot(), "a.txt");
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        // With null or empty server data the server keys are still written, as the literal text
        // null, while the size comes from the file.
        final ItemMetadata im = new ItemMetadata(null, file);
        String text = new String(new MetadataSession().serialize(new ItemMetadata("", file)), "UTF-8");
        assertTrue(text, text.contains("item-uid=null\nitem-spec=null\n"));
        assertTrue(text, text.contains("fetch-size=5\n"));

        // A missing file fails at construction; a target path under a regular file and a stream
        // that throws both fail in write.
        assertThrows(IOException.class, () -> new ItemMetadata("", new File(tmp.getRoot(), "none.txt")));
        assertThrows(IOException.class, () -> im.write(new File(file, "a.txt.metadata-item").getPath()));
        assertThrows(IOException.class, () -> im.write(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        }));
    }
}
