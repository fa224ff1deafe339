/*
 * Exercises metadata storage through MetadataProvider inside a JUnit temporary folder. The first
 * test uses the legacy format. It writes item and folder metadata and checks where item metadata
 * lands on disk, how names are classified, and what the item iterator lists. It then moves and
 * removes item metadata while a listener records change events, and finally drops the whole
 * .metadata folder through a storage built by the factory. The second test repeats one
 * write-and-read-back sequence for every format type, covering item, item props, folder, folder
 * props and work area metadata.
 */
package com.fenmemex.dmfile.metadb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmemex.dmfile.BaseMetadata;
import com.fenmemex.dmfile.DirectoryMetadata;
import com.fenmemex.dmfile.DirectoryPropsMetadata;
import com.fenmemex.dmfile.ItemMetadata;
import com.fenmemex.dmfile.ItemPropsMetadata;
import com.fenmemex.dmfile.WorkAreaMetadata;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataFormatType;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J3: legacy storage in .metadata folders; J2 and J3: every metadata type in both formats. */
public class LegacyStorageTest {
    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so files written by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storesIteratesClassifiesAndDropsLegacyMetadata() throws Exception {
        MetadataProvider mdp = MetadataProvider.providerFor(MetadataFormatType.MFT_LEGACY);
        // Final so the anonymous listener can add to it.
        final List<String> heard = new ArrayList<String>();
        IMetadataChangeListener listener = new IMetadataChangeListener() {
            public void metadataChanged(IMetadataChange[] changes) {
                // Only the first change of each batch is recorded, as the change name plus the
                // file's base name, for example "MC_WRITTEN a.txt".
                heard.add(changes[0].getChange() + " " + new File(changes[0].getFilename()).getName());
            }
        };
        mdp.addMetadataChangeListener(listener);
        // The finally block takes the listener off the provider even when an assertion fails.
        try {
            String dir = tmp.getRoot().getPath();
            String a = dir + File.separator + "a.txt";
            mdp.write(a, DmdbStorageTest.item(1, 10));
            mdp.write(dir + File.separator + "b.txt", DmdbStorageTest.item(2, 20));
            DirectoryMetadata dm = new DirectoryMetadata();
            dm.setVersion("8.5");
            // The sub folder is never created on disk; folder metadata is written by path alone.
            mdp.write(dir + File.separator + "sub", dm);

            String mdFile = mdp.metadataFilename(MetadataTypes.MT_ITEM, a);
            // In the legacy layout, item metadata sits in a .metadata folder beside the file,
            // named after the file plus ".metadata-item".
            assertEquals(dir + File.separator + ".metadata" + File.separator + "a.txt.metadata-item", mdFile);
            assertTrue(new File(mdFile).isFile());
            assertEquals(DmdbStorageTest.item(1, 10), mdp.getItemMetadata(a));
            assertTrue(mdp.metadataExists(MetadataTypes.MT_DIR, dir + File.separator + "sub"));
            // Existence is checked per type: sub has folder metadata but no item metadata.
            assertFalse(mdp.metadataExists(MetadataTypes.MT_ITEM, dir + File.separator + "sub"));

            assertEquals(MetadataTypes.MT_ITEM, mdp.classify(mdFile));
            // classify goes by the name's suffix alone, so a bare name works, and a.txt, which has
            // no metadata suffix, gives null.
            assertEquals(MetadataTypes.MT_DIR, mdp.classify("sub.metadata-dir"));
            assertNull(mdp.classify("a.txt"));
            assertTrue(mdp.isMetadataDir(dir + File.separator + ".metadata"));
            assertTrue(mdp.isMetadataDir(".metadata"));
            // Only a folder named exactly .metadata counts, so x.metadata does not.
            assertFalse(mdp.isMetadataDir(dir + File.separator + "x.metadata"));

            // itemNames returns a TreeSet, so the expected string does not depend on iteration
            // order.
            assertEquals("[a.txt=1, b.txt=2]", itemNames(mdp, dir).toString());

            // The move returns 0 here, and afterwards uid 2 is listed under c.txt instead of
            // b.txt.
            assertEquals(0, mdp.moveMetadata(dir + File.separator + "b.txt", dir + File.separator + "c.txt"));
            assertEquals("[a.txt=1, c.txt=2]", itemNames(mdp, dir).toString());

            mdp.removeMetadata(MetadataTypes.MT_ITEM, a);
            assertFalse(new File(mdFile).exists());
            assertTrue(heard.contains("MC_WRITTEN a.txt"));
            assertTrue(heard.contains("MC_REMOVED a.txt"));

            // dropMetadata goes through a storage from the factory rather than the provider, and
            // it deletes the .metadata folder itself.
            assertEquals(0, LegacyStorage().dropMetadata(dir));
            assertFalse(new File(dir, ".metadata").exists());
        } finally {
            mdp.removeMetadataChangeListener(listener);
        }
    }

    private static IMetadataStorage LegacyStorage() {
        return MetadataStorageFactory.newStorage(MetadataFormatType.MFT_LEGACY);
    }

    /**
     * Builds a sorted set of "baseName=itemUid" entries. The cast to ItemMetadata relies on the
     * iterator being asked for MT_ITEM.
     */
    static Set<String> itemNames(MetadataProvider mdp, String dir) {
        Set<String> names = new TreeSet<String>();
        MetadataProvider.ProviderMetadataIterator it = mdp.getIterator(MetadataTypes.MT_ITEM, dir);
        while (it.hasNext()) {
            MetadataProvider.MetadataHolder h = it.next();
            names.add(h.getBaseName() + "=" + ((ItemMetadata) h.getMetaData()).getItemUid());
        }
        it.close();
        return names;
    }

    @Test
    public void everyMetadataTypeRoundTripsInBothFormats() throws Exception {
        // Each format gets its own subfolder, named after the format, so two formats never share
        // files.
        for (MetadataFormatType format : MetadataFormatType.values()) {
            MetadataProvider mdp = MetadataProvider.providerFor(format);
            File root = tmp.newFolder(format.name());
            String file = root.getPath() + File.separator + "a.txt";
            String folder = root.getPath() + File.separator + "sub";
            try {
                ItemMetadata im = DmdbStorageTest.item(7, 70);
                im.setRelPath("a.txt");
                // The relpath and this extra key check that values beyond uid and version survive
                // the round trip.
                im.put("userfile-mtime", "12");
                mdp.write(file, im);
                ItemMetadata readIm = mdp.getItemMetadata(file);
                assertEquals(format + " item", im, readIm);
                assertEquals(format + " item relpath", "a.txt", readIm.getRelPath());
                assertEquals(format + " item extra key", "12", readIm.get("userfile-mtime"));

                DirectoryMetadata dm = new DirectoryMetadata();
                dm.setVersion("8.5");
                dm.setMovedFrom("old/sub");
                dm.setProject("PRJ:MAIN");
                mdp.write(folder, dm);
                DirectoryMetadata readDm = mdp.getDirectoryMetadata(folder);
                assertEquals(format + " folder", "old/sub", readDm.getMovedFrom());
                assertEquals(format + " folder project", "PRJ:MAIN", readDm.getProject());

                ItemPropsMetadata ipm = new ItemPropsMetadata();
                ipm.setVersion("1");
                ipm.put("colour", "blue");
                // Item props go to the same file path as the item metadata; the final assertion
                // checks that this write left the item metadata unchanged.
                mdp.write(file, ipm);
                BaseMetadata readIpm = mdp.getItemPropsMetadata(file);
                assertEquals(format + " item props", "blue", readIpm.get("colour"));
                MetadataProvider.ProviderMetadataIterator it = mdp.getIterator(MetadataTypes.MT_ITEMPROPS, root.getPath());
                assertTrue(format + " item props listed", it.hasNext());
                assertEquals(format + " item props listed", "a.txt", it.next().getBaseName());
                // The iterator lists a.txt once for item props, even though a.txt also has item
                // metadata.
                assertFalse(format + " item props listed once", it.hasNext());
                it.close();

                DirectoryPropsMetadata dpm = new DirectoryPropsMetadata();
                dpm.setVersion("1");
                dpm.put("owner", "dev team");
                mdp.write(folder, dpm);
                assertEquals(format + " folder props", "dev team",
                        mdp.getDirectoryPropsMetadata(folder).get("owner"));

                WorkAreaMetadata wa = new WorkAreaMetadata();
                wa.setVersion("1");
                wa.setProject("PRJ:MAIN");
                wa.setProjectHome(root.getPath());
                wa.setPermsAfterDownload("0644");
                // Work area metadata is keyed by the root folder itself.
                mdp.write(root.getPath(), wa);
                assertEquals(format + " work area", wa, mdp.getWorkAreaMetadata(root.getPath()));
                // each type is kept apart from the others
                assertEquals(format + " item kept", readIm, mdp.getItemMetadata(file));
            } finally {
                // Closing in finally releases each format's provider even when an assertion fails,
                // before the loop moves to the next format.
                mdp.close();
            }
        }
    }
}
