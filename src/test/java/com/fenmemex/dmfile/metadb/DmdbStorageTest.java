/*
 * Tests the DMDB storage, where the item metadata of each folder lives in the database file
 * .dm/.items.dmdb, both through a MetadataProvider and through a bare IMetadataStorage. It covers
 * writes, reads, listing, values larger than a page, moves, removal down to deletion of the
 * database file, change events, a reader thread blocked by an open iterator, a truncated database
 * and a lock held by another process. Each test ends with closeProvider, which detaches the
 * listener and closes the shared provider.
 */
package com.fenmemex.dmfile.metadb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenmemex.dmfile.ItemMetadata;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataFormatType;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataMode;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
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

    /**
     * JUnit makes a new instance for each test, so each test gets a provider of its own.
     */
    private final MetadataProvider mdp = MetadataProvider.providerFor(MetadataFormatType.MFT_DMDB);
    private final List<String> heard = new ArrayList<String>();
    /**
     * Records each change as "change type name", as in MC_WRITTEN MT_ITEM f0.txt, keeping only the
     * file name so that the strings do not depend on the temporary folder.
     */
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

    /**
     * Builds a minimal item whose spec and uid differ with the uid, so records for different files
     * compare unequal.
     */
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

        // The listing comes back in name order, with the uid of each item.
        assertEquals("[f0.txt=100, f1.txt=101, f2.txt=102, f3.txt=103, f4.txt=104]",
                LegacyStorageTest.itemNames(mdp, dir).toString());

        // a value longer than a page replaces the stored one
        ItemMetadata big = item(200, 7);
        // The text cycles through a to z, so its reverse differs from it and a rewrite can be
        // seen.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 9000; i++) {
            sb.append((char) ('a' + i % 26));
        }
        big.put("note", sb.toString());
        mdp.write(dir + File.separator + "f1.txt", big);
        assertEquals(sb.toString(), mdp.getItemMetadata(dir + File.separator + "f1.txt").get("note"));
        // rewriting the split value in place stores every piece, as a reopened database shows
        big.put("note", sb.reverse().toString());
        mdp.write(dir + File.separator + "f1.txt", big);
        mdp.close();
        // sb now holds the reversed text, which is what the reread must return.
        assertEquals(sb.toString(), mdp.getItemMetadata(dir + File.separator + "f1.txt").get("note"));

        // moveMetadata returns 0 on success; afterwards the old name has no entry and the new name
        // holds the record of f2 unchanged.
        assertEquals(0, mdp.moveMetadata(dir + File.separator + "f2.txt", dir + File.separator + "g2.txt"));
        assertFalse(mdp.metadataExists(MetadataTypes.MT_ITEM, dir + File.separator + "f2.txt"));
        assertEquals(item(102, 2), mdp.getItemMetadata(dir + File.separator + "g2.txt"));

        // The database file exists while items remain, and removing the last of the five deletes
        // it.
        File db = new File(dir, ".dm" + File.separator + ".items.dmdb");
        assertTrue(db.exists());
        for (String name : new String[] { "f0.txt", "f1.txt", "g2.txt", "f3.txt", "f4.txt" }) {
            mdp.removeMetadata(MetadataTypes.MT_ITEM, dir + File.separator + name);
        }
        assertFalse(mdp.metadataExists(MetadataTypes.MT_ITEM, dir + File.separator + "f3.txt"));
        assertFalse(db.exists());
        // Events arrive both for writes and for removals.
        assertTrue(heard.contains("MC_WRITTEN MT_ITEM f0.txt"));
        assertTrue(heard.contains("MC_REMOVED MT_ITEM f4.txt"));
    }

    @Test
    public void storageWithoutProviderWaitsForABusyTypeThenReadsWritesAndRemoves() throws Exception {
        // The storage comes straight from the factory, with no provider, and is opened read-write;
        // write returns 0 on success.
        final IMetadataStorage stor = MetadataStorageFactory.newStorage(MetadataFormatType.MFT_DMDB);
        stor.open(MetadataMode.MM_READWRITE);
        final String file = tmp.getRoot().getPath() + File.separator + "a.txt";
        final byte[] md = "version=8.5\n".getBytes("UTF-8");
        assertEquals(0, stor.write(MetadataTypes.MT_ITEM, file, md));
        // an open iterator holds the type, so a read from another thread waits for its close
        IMetadataIterator it = stor.read(MetadataTypes.MT_ITEM, tmp.getRoot().getPath(), null).getSecond();
        // The reader thread stores either the bytes or the RuntimeException it hit, so the main
        // thread can check the result after join.
        final Object[] read = new Object[1];
        Thread reader = new Thread() {
            public void run() {
                try {
                    read[0] = stor.read(MetadataTypes.MT_ITEM, file).getSecond();
                } catch (RuntimeException e) {
                    read[0] = e;
                }
            }
        };
        reader.start();
        // Polls until the reader is blocked (WAITING) or has ended, so that the iterator is closed
        // only once the read is waiting; if the read never waits, the loop still ends.
        while (reader.isAlive() && reader.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        it.close();
        reader.join();
        assertArrayEquals(md, (byte[]) read[0]);
        // For a stored entry, exists returns 0, and remove returns 0 on success.
        assertEquals(0, stor.exists(MetadataTypes.MT_ITEM, file));
        assertEquals(0, stor.remove(MetadataTypes.MT_ITEM, file));
        stor.close();
    }

    @Test
    public void aDamagedDatabaseGivesAReadErrorAndOtherFoldersStayReadable() throws Exception {
        // Each folder has its own database; cutting 4096 bytes off the end of the file for a makes
        // reading a throw MetadataException, while b still reads normally.
        final String a = tmp.newFolder("a").getPath() + File.separator + "x.txt";
        String b = tmp.newFolder("b").getPath() + File.separator + "y.txt";
        mdp.write(a, item(1, 1));
        mdp.write(b, item(2, 2));
        mdp.close();
        RandomAccessFile db = new RandomAccessFile(tmp.getRoot() + File.separator + "a" + File.separator + ".dm"
                + File.separator + ".items.dmdb", "rw");
        db.setLength(db.length() - 4096);
        db.close();
        assertThrows(MetadataException.class, () -> mdp.getItemMetadata(a));
        assertEquals(item(2, 2), mdp.getItemMetadata(b));
    }

    @Test(timeout = 60000)
    public void aDatabaseLockedByAnotherProcessFailsAfterTheRetries() throws Exception {
        // a storage of its own, so that a hang here holds up no other test
        IMetadataStorage stor = MetadataStorageFactory.newStorage(MetadataFormatType.MFT_DMDB);
        // Writes one record, then reopens read-only before another process takes the lock.
        stor.open(MetadataMode.MM_READWRITE);
        String file = tmp.getRoot().getPath() + File.separator + "a.txt";
        byte[] md = "version=8.5\n".getBytes("UTF-8");
        assertEquals(0, stor.write(MetadataTypes.MT_ITEM, file, md));
        stor.close();
        stor.open(MetadataMode.MM_READONLY);
        // Starts a child JVM with the same class path, which runs the main of this class on the
        // database file.
        Process holder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), DmdbStorageTest.class.getName(),
                tmp.getRoot().getPath() + File.separator + ".dm" + File.separator + ".items.dmdb").start();
        try {
            // Reading the "locked" line first ensures the lock is held before the read, which then
            // gives MD_READ_ERROR in the first slot of the pair within the 60 s timeout.
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            assertEquals(IMetadataStorage.MD_READ_ERROR, stor.read(MetadataTypes.MT_ITEM, file).getFirst().intValue());
        } finally {
            // destroy runs even if an assertion fails, so no child process is left holding the
            // lock.
            holder.destroy();
        }
        // Once the child has ended its lock is gone, and the same read returns the stored bytes.
        holder.waitFor();
        assertArrayEquals(md, stor.read(MetadataTypes.MT_ITEM, file).getSecond());
        stor.close();
    }

    /** The other process of the test above: locks the file args[0] until its input closes. */
    public static void main(String[] args) throws Exception {
        // FileChannel.lock blocks until an exclusive lock on the whole file is held, and the lock
        // stays until the process ends.
        RandomAccessFile f = new RandomAccessFile(args[0], "rw");
        f.getChannel().lock();
        System.out.println("locked");
        // Blocks on standard input, keeping the lock until a byte arrives, the input closes or the
        // process is destroyed.
        System.in.read();
    }
}
