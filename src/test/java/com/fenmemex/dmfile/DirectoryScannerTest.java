/*
 * Builds one small work area per metadata format and checks what a DirectoryScanner reports.
 * makeArea writes the fixture through a format-specific provider and closes it. scan() runs
 * FileMetadataResults over the area and flattens the parallel result lists into a sorted map of
 * result/state/size strings, so the expected rows compare as one string. The first test varies
 * recursion, the changes-only flag, exclusions and inclusions. The second runs FileMetadataUpdater
 * and reads the rewritten metadata back. Each test shares one error handler across all formats.
 */
package com.fenmemex.dmfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataFormatType;
import com.fenmemex.dmfile.metadb.MetadataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J6: work-area scans with FileMetadataResults; J7: relative paths with FileMetadataUpdater. */
public class DirectoryScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MSGErrHandlerImpl errors = new MSGErrHandlerImpl();

    /**
     * a.txt unchanged, b.java modified, new.txt without metadata, gone.txt only in metadata,
     * sub with folder metadata holding the unchanged c.txt.
     */
    private File makeArea(MetadataFormatType format) throws Exception {
        // One folder per format name keeps each format's area apart within the loop.
        File root = tmp.newFolder(format.name());
        MetadataProvider mdp = MetadataProvider.providerFor(format);
        // The metadata folder named by the provider is created before any metadata is written.
        new File(root, mdp.metadataDirname()).mkdir();
        try {
            File a = MetadataReaderTest.writeFile(root, "a.txt", "alpha");
            mdp.write(a.getPath(), MetadataReaderTest.metadataOf(a));
            File b = MetadataReaderTest.writeFile(root, "b.java", "class B {}");
            ItemMetadata bm = MetadataReaderTest.metadataOf(b);
            // A stored fetch size of 1 against the 10-byte file is what makes b.java show as
            // modified, state 2.
            bm.setFetchSize(1);
            mdp.write(b.getPath(), bm);
            MetadataReaderTest.writeFile(root, "new.txt", "new");
            File gone = MetadataReaderTest.writeFile(root, "gone.txt", "gone");
            mdp.write(gone.getPath(), MetadataReaderTest.metadataOf(gone));
            // Deleting the file after its metadata is written leaves an entry that exists only in
            // metadata; the scan reports it with size -1 and state 4.
            gone.delete();
            File sub = new File(root, "sub");
            sub.mkdir();
            DirectoryMetadata dm = new DirectoryMetadata();
            dm.setVersion("8.5");
            mdp.write(sub.getPath(), dm);
            File c = MetadataReaderTest.writeFile(sub, "c.txt", "gamma");
            mdp.write(c.getPath(), MetadataReaderTest.metadataOf(c));
        } finally {
            mdp.close();
        }
        return root;
    }

    /** Scans and returns "relative path" -> "result/state/size" for each row. */
    private Map<String, String> scan(File root, boolean recursive, boolean changesOnly,
            PatternSet exclusions, PatternSet inclusions) {
        List results = new ArrayList();
        List blobs = new ArrayList();
        List names = new ArrayList();
        List sizes = new ArrayList();
        List states = new ArrayList();
        FileMetadataResults fmr = new FileMetadataResults(true, results, blobs, names, sizes, states, errors);
        fmr.setAreaRoot(root.getPath());
        fmr.setInclusions(inclusions);
        fmr.setExclusions(exclusions);
        fmr.includeChangesOnly(changesOnly);
        // No provider holder is given here, unlike the updater test.
        DirectoryScanner ds = new DirectoryScanner(root.getPath(), null, null, fmr, errors, null);
        ds.setRecursive(recursive);
        ds.setIncludeFiles(true);
        ds.setIncludeDirs(true);
        ds.setIncludeDeleted(true);
        // A false result would mean the scan stopped early.
        assertTrue(ds.scan());
        Map<String, String> rows = new TreeMap<String, String>();
        for (int i = 0; i < names.size(); i++) {
            // Strips the root and one separator, then uses '/', so the keys match on any platform;
            // the TreeMap orders them by name, which makes toString stable.
            String rel = ((String) names.get(i)).substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
            // E.g. new.txt, which has no metadata, becomes 2/8/3: result 2, state 0x8 and the 3
            // bytes of "new".
            rows.put(rel, results.get(i) + "/" + Integer.toHexString((Integer) states.get(i)) + "/" + sizes.get(i));
        }
        return rows;
    }

    @Test
    public void scansFilesFoldersAndDeletedEntriesInBothFormats() throws Exception {
        for (MetadataFormatType format : MetadataFormatType.values()) {
            File root = makeArea(format);
            // In a full recursive scan every entry appears. The folder sub has size -2, and each
            // file has its byte length, e.g. 5 for "alpha".
            assertEquals(format.name(), "{a.txt=0/1/5, b.java=0/2/10, gone.txt=0/4/-1, new.txt=2/8/3, "
                    + "sub=0/1/-2, sub/c.txt=0/1/5}", scan(root, true, false, null, null).toString());
            // Changes-only drops the rows with state 1: a.txt, sub and sub/c.txt.
            assertEquals(format.name(), "{b.java=0/2/10, gone.txt=0/4/-1, new.txt=2/8/3}",
                    scan(root, true, true, null, null).toString());
            // Without recursion, sub is listed but c.txt inside it is not.
            assertEquals(format.name(), "{a.txt=0/1/5, b.java=0/2/10, gone.txt=0/4/-1, new.txt=2/8/3, sub=0/1/-2}",
                    scan(root, false, false, null, null).toString());

            AntPatternSet javaFiles = new AntPatternSet(false);
            javaFiles.addPattern("**/*.java");
            AntPatternSet underSub = new AntPatternSet(true);
            underSub.addPattern("sub/*");
            assertEquals(format.name(), "{a.txt=0/1/5, gone.txt=0/4/-1, new.txt=2/8/3, sub=0/1/-2, sub/c.txt=0/1/5}",
                    scan(root, true, false, javaFiles, null).toString());
            assertEquals(format.name(), "{sub/c.txt=0/1/5}", scan(root, true, false, javaFiles, underSub).toString());
            // None of the scans of this format may report a message.
            assertEquals("", errors.get());
        }
    }

    @Test
    public void updaterStoresRelativePathsAndLeavesMovedEntries() throws Exception {
        for (MetadataFormatType format : MetadataFormatType.values()) {
            File root = makeArea(format);
            MetadataProvider mdp = MetadataProvider.providerFor(format);
            try {
                File moved = new File(root, "b.java");
                ItemMetadata bm = mdp.getItemMetadata(moved.getPath());
                // A moved-from value marks b.java as moved; the check below expects the updater to
                // leave its relpath unset.
                bm.setMovedFrom("old/b.java");
                mdp.write(moved.getPath(), bm);
                // Legacy metadata that cannot be read: its error must reach the caller's handler.
                new File(root, ".metadata/new.txt.metadata-item").mkdir();

                // The updater uses the test's error handler and scans through the provider opened
                // here.
                FileMetadataUpdater updater = new FileMetadataUpdater(root.getPath(), errors);
                DirectoryScanner ds = new DirectoryScanner(root.getPath(), null, null, updater, errors,
                        new MetadataProvider.MetadataProviderHolder(mdp));
                ds.setRecursive(true);
                ds.setIncludeFiles(true);
                ds.setIncludeDirs(true);
                assertTrue(ds.scan());

                // Relative paths are taken from the root and use '/', e.g. sub/c.txt below.
                assertEquals(format.name(), "a.txt", mdp.getItemMetadata(new File(root, "a.txt").getPath()).getRelPath());
                assertEquals(format.name(), "sub", mdp.getDirectoryMetadata(new File(root, "sub").getPath()).getRelPath());
                ItemMetadata c = mdp.getItemMetadata(new File(root, "sub/c.txt").getPath());
                assertEquals(format.name(), "sub/c.txt", c.getRelPath());
                // The rewrite must keep the other fields: the item uid still reads 42.
                assertEquals(format.name(), 42, c.getItemUid());
                assertEquals(format.name(), null, mdp.getItemMetadata(moved.getPath()).getRelPath());
                // Only with MFT_LEGACY must the handler's text contain the read-failure message;
                // with the other formats it must not.
                assertEquals(format.name(), format == MetadataFormatType.MFT_LEGACY,
                        errors.get().contains("DMN4510034E Error: Failed to read metadata for " + root));
            } finally {
                // The provider is closed even when an assertion fails.
                mdp.close();
            }
        }
    }
}
