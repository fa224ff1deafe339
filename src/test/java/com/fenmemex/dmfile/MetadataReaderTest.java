/*
 * Writes item, props or folder metadata through a MetadataProvider rooted in a temporary folder,
 * then builds a MetadataReader on the path and checks its result code, change state, disk size and
 * metadata. Each test makes the file match what was stored, differ from it or disappear, to reach
 * one change state: 1 unchanged, 2 modified, 4 missing, 8 without item metadata, and values with
 * 0x10 set when a moved-from is present. Errors the reader reports go to one shared handler, which
 * a test can check is empty.
 */
package com.fenmemex.dmfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmemex.dmfile.metadb.MetadataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J5: change detection of files and folders against their stored metadata. */
public class MetadataReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private MetadataProvider mdp;
    private final MSGErrHandlerImpl errors = new MSGErrHandlerImpl();

    /**
     * Each test gets a fresh temporary root that holds a .dm folder, and a provider for that root;
     * closeProvider releases the provider after the test.
     */
    @Before
    public void makeArea() {
        root = tmp.getRoot();
        new File(root, ".dm").mkdir();
        mdp = MetadataProvider.providerFor(root.getPath(), Boolean.FALSE);
    }

    @After
    public void closeProvider() {
        mdp.close();
    }

    static File writeFile(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
        return f;
    }

    /** Item metadata that matches the file as it is now. */
    static ItemMetadata metadataOf(File f) throws Exception {
        ItemMetadata im = new ItemMetadata();
        im.setVersion("8.5");
        im.setItemUid(42);
        im.setItemSpec("PRJ:" + f.getName() + ";1");
        im.setFileVersion(1);
        im.setFetchSize(f.length());
        // The time is cut to whole seconds, so that 1234567890 ms becomes 1234567000 ms and the
        // stored time carries no milliseconds.
        im.setModTime(new Date(f.lastModified() / 1000 * 1000));
        InputStream is = new FileInputStream(f);
        // The checksum is taken over the current content, so size, time, checksum and spec all
        // match the file as it is now.
        im.setChecksum(MetadataUtils.computeChecksum(is, 4096));
        is.close();
        return im;
    }

    private MetadataReader read(File f) {
        // Every error the reader reports goes to the shared errors handler, which the first test
        // expects to stay empty.
        return new MetadataReader(f.getPath(), true, new MetadataReader.ReaderErrorHandler() {
            public void add(String error) {
                errors.add(error);
            }
            public void add(String code, String error) {
                errors.add(code, error);
            }
            public void add(String code, String error, Exception e) {
                errors.add(code, error, e);
            }
        }, null, null);
    }

    @Test
    public void unchangedFileGivesStateOneAndItsMetadataString() throws Exception {
        File f = writeFile(root, "a.txt", "hello");
        ItemMetadata stored = metadataOf(f);
        mdp.write(f.getPath(), stored);
        MetadataReader r = read(f);
        assertEquals(BaseMetadata.MD_SUCCESS, r.getResult());
        // Size, time and checksum all match, so the state is 1, the disk size is the 5 bytes of
        // "hello", and the metadata string parses back to the stored record.
        assertEquals(1, r.getChangeState());
        assertEquals(5, r.getDiskSize());
        assertEquals(stored, MetadataStrings.read(r.getMetadataStr()));
        assertEquals("", errors.get());
    }

    @Test
    public void sizeAndChecksumDecideModification() throws Exception {
        File f = writeFile(root, "a.txt", "hello");
        ItemMetadata stored = metadataOf(f);
        // A stored size of 4 against the 5 bytes on disk gives state 2.
        stored.setFetchSize(4);
        mdp.write(f.getPath(), stored);
        assertEquals(2, read(f).getChangeState());

        // same size, other time: the checksum decides
        stored = metadataOf(f);
        // A stored time that is 10 s off, with equal size and checksum, still gives 1, so a time
        // difference alone does not mark a change.
        stored.setModTime(new Date(f.lastModified() - 10000));
        mdp.write(f.getPath(), stored);
        assertEquals(1, read(f).getChangeState());
        // Same length, other bytes, and a time moved on by 20 s: the checksum now differs and the
        // state is 2.
        writeFile(root, "a.txt", "jello");
        f.setLastModified(f.lastModified() + 20000);
        assertEquals(2, read(f).getChangeState());
    }

    @Test
    public void missingFileUsesTheUserfileKeys() throws Exception {
        File f = writeFile(root, "a.txt", "hello");
        ItemMetadata stored = metadataOf(f);
        mdp.write(f.getPath(), stored);
        // With the file gone and no userfile keys, the state is 4 and the read still succeeds.
        f.delete();
        MetadataReader r = read(f);
        assertEquals(4, r.getChangeState());
        assertEquals(BaseMetadata.MD_SUCCESS, r.getResult());

        // With the file missing, the userfile-* keys are used instead: with the stored checksum in
        // hex they give state 1, and the disk size comes from userfile-disk-size, 6 here rather
        // than the fetch size of 5.
        stored.put("userfile-mtime", "1000");
        stored.put("userfile-fetch-size", "5");
        stored.put("userfile-disk-size", "6");
        stored.put("userfile-checksum", MetadataHelper.makeHexBytes(stored.getChecksum(), false));
        mdp.write(f.getPath(), stored);
        r = read(f);
        assertEquals(1, r.getChangeState());
        assertEquals(6, r.getDiskSize());

        // A checksum that no longer matches, together with userfile-moved-from, gives 0x12, the
        // modified state 2 with 0x10 set.
        stored.put("userfile-checksum", "00");
        stored.put("userfile-moved-from", "old/a.txt");
        mdp.write(f.getPath(), stored);
        assertEquals(0x12, read(f).getChangeState());
    }

    @Test
    public void movedFileAndFileWithoutMetadata() throws Exception {
        File f = writeFile(root, "a.txt", "hello");
        ItemMetadata stored = metadataOf(f);
        stored.setMovedFrom("old/a.txt");
        mdp.write(f.getPath(), stored);
        // A moved-from on an otherwise unchanged file gives 0x11, state 1 with 0x10 set.
        assertEquals(0x11, read(f).getChangeState());

        File g = writeFile(root, "b.txt", "new");
        // Only props metadata is stored for b.txt, so the result is MD_NO_METADATA and the state
        // is 8; getMetadata still returns the props, and the metadata string is empty.
        ItemPropsMetadata props = new ItemPropsMetadata();
        props.setVersion("1");
        props.put("colour", "red");
        mdp.write(g.getPath(), props);
        MetadataReader r = read(g);
        assertEquals(BaseMetadata.MD_NO_METADATA, r.getResult());
        assertEquals(8, r.getChangeState());
        assertEquals(3, r.getDiskSize());
        assertEquals("red", r.getMetadata().get("colour"));
        assertEquals("", r.getMetadataStr());
    }

    @Test
    public void foldersWithAndWithoutMetadata() throws Exception {
        // A folder with stored directory metadata reads as unchanged; a folder without any gives
        // MD_NO_METADATA and 8.
        File sub = tmp.newFolder("sub");
        DirectoryMetadata dm = new DirectoryMetadata();
        dm.setVersion("8.5");
        mdp.write(sub.getPath(), dm);
        MetadataReader r = read(sub);
        assertTrue(r.isDirectory());
        assertEquals(BaseMetadata.MD_SUCCESS, r.getResult());
        assertEquals(1, r.getChangeState());

        MetadataReader other = read(tmp.newFolder("other"));
        assertEquals(BaseMetadata.MD_NO_METADATA, other.getResult());
        assertEquals(8, other.getChangeState());

        // After the folder is deleted, the reader still reports it as a directory, with state 4.
        sub.delete();
        r = read(sub);
        assertTrue(r.isDirectory());
        assertEquals(4, r.getChangeState());
    }
}
