package com.fenmemex.dmfile.metadb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmemex.dmfile.ItemMetadata;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataFormatType;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J2: DMDB storage in a .dm folder, through MetadataProvider of format MFT_DMDB. */
public class DmdbStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MetadataProvider mdp = MetadataProvider.providerFor(MetadataFormatType.MFT_DMDB);
    private final List<String> heard = new ArrayList<String>();
    private final IMetadataChangeListener listener = new IMetadataChangeListener() {
        public void metadataChanged(IMetadataChange[] changes) {
            for (IMetadataChange c : changes) {
                heard.add(c.getChange() + " " + c.getType() + " " + new File(c.getFilename()).getName());
            }
        }
    };

    @After
    public void closeProvider() {
        mdp.removeMetadataChangeListener(listener);
        mdp.close();
    }

    static ItemMetadata item(long uid, long size) {
        ItemMetadata im = new ItemMetadata();
        im.setVersion("8.5");
        im.setItemUid(uid);
        im.setItemSpec("PRJ:A.TXT-" + uid + ";1");
        im.setFileVersion(1);
        im.setFetchSize(size);
        return im;
    }

    @Test
    public void storesReadsIteratesMovesAndRemovesItemMetadata() throws Exception {
        mdp.addMetadataChangeListener(listener);
        String dir = tmp.getRoot().getPath();
        for (int i = 0; i < 5; i++) {
            mdp.write(dir + File.separator + "f" + i + ".txt", item(100 + i, i));
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(item(100 + i, i), mdp.getItemMetadata(dir + File.separator + "f" + i + ".txt"));
        }
        assertTrue(mdp.metadataExists(MetadataTypes.MT_ITEM, dir + File.separator + "f0.txt"));
        assertFalse(mdp.metadataExists(MetadataTypes.MT_ITEM, dir + File.separator + "none.txt"));
        assertNull(mdp.getItemMetadata(dir + File.separator + "none.txt"));

        assertEquals("[f0.txt=100, f1.txt=101, f2.txt=102, f3.txt=103, f4.txt=104]",
                LegacyStorageTest.itemNames(mdp, dir).toString());

        // a value longer than a page replaces the stored one
        ItemMetadata big = item(200, 7);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 9000; i++) {
            sb.append((char) ('a' + i % 26));
        }
        big.put("note", sb.toString());
        mdp.write(dir + File.separator + "f1.txt", big);
        assertEquals(sb.toString(), mdp.getItemMetadata(dir + File.separator + "f1.txt").get("note"));

        assertEquals(0, mdp.moveMetadata(dir + File.separator + "f2.txt", dir + File.separator + "g2.txt"));
        assertFalse(mdp.metadataExists(MetadataTypes.MT_ITEM, dir + File.separator + "f2.txt"));
        assertEquals(item(102, 2), mdp.getItemMetadata(dir + File.separator + "g2.txt"));

        File db = new File(dir, ".dm" + File.separator + ".items.dmdb");
        assertTrue(db.exists());
        for (String name : new String[] { "f0.txt", "f1.txt", "g2.txt", "f3.txt", "f4.txt" }) {
            mdp.removeMetadata(MetadataTypes.MT_ITEM, dir + File.separator + name);
        }
        assertFalse(mdp.metadataExists(MetadataTypes.MT_ITEM, dir + File.separator + "f3.txt"));
        assertFalse(db.exists());
        assertTrue(heard.contains("MC_WRITTEN MT_ITEM f0.txt"));
        assertTrue(heard.contains("MC_REMOVED MT_ITEM f4.txt"));
    }
}
