/*
 * Exercises several small helpers, one test each: AntPatternSet matching, BuildSourcesResult
 * turning parallel server arrays into items, the message forms of MSGErrHandlerImpl and
 * MetadataException, file modes through FileSystem, and the sample output and hash range of
 * DbKeyHashImpl. The tests that capture System.out restore it in a finally block.
 */
package com.fenmemex.dmfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenmemex.dmfile.metadb.DbKeyHashImpl;
import com.fenmemex.dmfile.metadb.MetadataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J8 Ant patterns, J11 build sources result, J12 error messages, J13 file modes, J14 key hash. */
public class SmallJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void antPatternsMatchAsAntDoes() {
        // The constructor flag decides what a set with no patterns does: true matches every path,
        // false matches none.
        AntPatternSet empty = new AntPatternSet(true);
        assertTrue(empty.matches("any/thing"));
        assertFalse(new AntPatternSet(false).matches("any/thing"));

        AntPatternSet ps = new AntPatternSet(false);
        ps.addPatterns(new String[] { "**/*.java", "doc/?.txt", "" });
        assertTrue(ps.matches("src/a/B.java"));
        assertTrue(ps.matches("B.java"));
        assertTrue(ps.matches("doc/a.txt"));
        assertFalse(ps.matches("doc/ab.txt"));
        assertFalse(ps.matches("/src/B.java"));

        AntPatternSet star = new AntPatternSet(false);
        // A single * stays within one folder level.
        star.addPattern("src/*");
        assertTrue(star.matches("src/a.c"));
        assertFalse(star.matches("src/sub/a.c"));

        AntPatternSet disk = new AntPatternSet(false);
        // A disk-based pattern written with a backslash matches a path built with the platform
        // separator.
        disk.setDiskBasedPattern(true);
        disk.addPattern("src\\*.c");
        assertTrue(disk.matches("src" + File.separator + "a.c"));
    }

    @Test
    public void buildSourcesResultListsTheParsedItems() {
        BuildSourcesResult r = new BuildSourcesResult();
        // The items come as parallel arrays: a.c is in folder id 10, which the folder list names
        // src/lib, while the id 99 of b.h is not listed and gives relPath=null. The expected
        // attributes fit a reading of the last int arrays as attribute counts per item {2,0}, name
        // indexes {1,0} into OWNER,TAGS and value counts per attribute {1,2}, so a.c gets TAGS=[x]
        // and then OWNER=[y, z].
        r.parseServerData(0, 7, 2, new int[] { 10 }, new String[] { "src/lib" },
                new int[] { 10, 99 }, new int[] { 501, 502 }, new int[] { 1, 0 },
                new String[] { "a.c", "b.h" }, new String[] { "C", "H" }, new String[] { "A.C", "B.H" },
                new String[] { "1", "2" }, new String[] { "SRC", "INC" }, new String[] { "3", "4" },
                new int[] { 2, 0 }, new int[] { 1, 0 }, new int[] { 1, 2 }, new String[] { "x", "y", "z" },
                Arrays.asList(new String[] { "OWNER", "TAGS" }), "done");
        String s = r.toString();
        assertEquals(7, r.getRemoteReason());
        assertTrue(s, s.contains("file=a.c, relPath=src/lib, buildType=C, itemId=A.C, itemVariant=1, "
                + "itemType=SRC, itemRevision=3, itemUid=501, itemFlag=1, attributes={TAGS=[x], OWNER=[y, z]}"));
        assertTrue(s, s.contains("file=b.h, relPath=null, buildType=H, itemId=B.H, itemVariant=2, "
                + "itemType=INC, itemRevision=4, itemUid=502, itemFlag=0, attributes={}"));
    }

    @Test
    public void errorMessagesLoseTheirPrefixAndDrain() {
        MSGErrHandlerImpl h = new MSGErrHandlerImpl();
        // A code loses a leading MDH and is written before the text, a cause adds its message in
        // parentheses, and a null cause adds nothing; get returns all lines and empties the
        // handler.
        h.add("plain");
        h.add("MDHDMN1E", "Error: one");
        h.add("X2E", "Error: two", new RuntimeException("why"));
        h.add("MDHX3E", "Error: three", null);
        assertEquals("plain\nDMN1E Error: one\nX2E Error: two (why)\nX3E Error: three\n", h.get());
        assertEquals("", h.get());

        // The message is the code without MDH, then the text and the number, ending in a newline.
        assertEquals("DMN9E Failed 7\n", new MetadataException("MDHDMN9E", "Failed", 7).getMessage());
        // getMessage strips the prefix once and leaves the code as given
        MetadataException me = new MetadataException("MDHMDHX", "Failed", 7);
        me.getMessage();
        assertEquals("MDHX Failed 7\n", me.getMessage());
        assertEquals("MDHMDHX", me.getCode());
        // A cause without a message shows its class name in parentheses before the number.
        assertEquals("DMN9E Failed (java.lang.IllegalStateException) 7\n",
                new MetadataException("MDHDMN9E", "Failed", 7, new IllegalStateException()).getMessage());
    }

    @Test
    public void fileModesThroughTheJavaFallback() throws Exception {
        // A newly created file reads as 0644; setFileMode returns false for 0666 and true for
        // 0444, and after 0444 the owner has no write permission.
        File f = tmp.newFile("a.txt");
        FileSystem fs = FileSystem.getLocalFileSystem();
        assertEquals(0644, fs.getFileMode(f.getPath()));
        assertFalse(fs.setFileMode(f.getPath(), 0666));
        assertTrue(fs.setFileMode(f.getPath(), 0444));
        assertFalse(Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void keyHashMainPrintsEachSample() throws Exception {
        // main prints five lines, each a key, the word hash and eight hex digits; the first line,
        // the end of the last line and one middle line are pinned to exact values.
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true, "UTF-8"));
        try {
            DbKeyHashImpl.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = bos.toString("UTF-8");
        assertTrue(printed, printed.startsWith("Foo bar yuk hash 564f9003\n"));
        assertTrue(printed, printed.contains("1111111111111111 hash 97a72a7a\n"));
        assertTrue(printed, printed.endsWith(" hash 25a06f84\n"));
        assertEquals(5, printed.split("\n").length);
        byte[] key = "abcd".getBytes("UTF-8");
        // The hash is the same for the same bytes on separate instances and fits in 32 unsigned
        // bits.
        assertEquals(new DbKeyHashImpl().hash(key, 4), new DbKeyHashImpl().hash(key, 4));
        assertTrue(new DbKeyHashImpl().hash(key, 4) <= 0xFFFFFFFFL);
    }
}
