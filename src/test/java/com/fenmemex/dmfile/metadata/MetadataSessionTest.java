package com.fenmemex.dmfile.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J10: server metadata plus a file give a .metadata-item file. */
public class MetadataSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
        file.setLastModified(1234567000L);
        String server = record("UID", "1234") + " " + record("FILE_VERSION", "3") + " "
                + record("ITEM_STATUS", "A=B") + " " + record("ITEM_SPEC", "PRJ:A.TXT;1") + " "
                + record("IS_EXTRACTED", "true");

        ItemMetadata im = new ItemMetadata(server, file);
        MetadataSession session = new MetadataSession();
        String path = MetadataRecord.makeItemMetadataFilename(tmp.getRoot().getPath(), "a.txt");
        session.write(im, path);

        String text = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        assertTrue(text, text.contains("item-uid=1234\n"));
        assertTrue(text, text.contains("item-status=A=B\n"));
        assertTrue(text, text.contains("checksum=5d41402abc4b2a76b9719d911017c592\n"));
        assertTrue(text, text.contains("fetch-size=5\n"));
        assertTrue(text, text.contains("mtime=1234567\n"));
        assertTrue(text, text.contains("is-extracted=1\n"));

        MetadataRecord back = session.read(path);
        assertEquals("PRJ:A.TXT;1", back.m_props.get("item-spec"));
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), session.serialize(back));
        assertEquals(null, session.read(path + ".none"));
    }
}
