/*
 * Checks the FilePath rules for separators, relative sub-paths and path suffixes under different
 * platform codes, and the legacy .metadata file names that MetadataRecord builds from a folder and
 * a file name.
 */
package com.fenmemex.dmfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.fenmemex.dmfile.metadata.MetadataRecord;

import org.junit.Test;

/** The path rules that the storages (J3, J4) and the relative-path update (J7) rest on. */
public class FilePathTest {

    @Test
    public void separatorsAndRelativePaths() {
        assertEquals('\\', FilePath.getDirSep(6));
        assertEquals('/', FilePath.getDirSep(10));
        // Under code 6 toString turns each backslash into a forward slash; under code 1 a
        // backslash is kept as an ordinary character.
        assertEquals("C:/ws/src/a.c", new FilePath("C:\\ws\\src\\a.c", 6).toString());
        assertEquals("a\\b", new FilePath("a\\b", 1).toString());

        // subPath gives what follows the base and ignores a trailing slash on the base, gives ""
        // for an equal path, and gives null when the base is only a string prefix, as /ws is of
        // /ws2.
        assertEquals("src/a.c", FilePath.subPath(new FilePath("/ws/", 1), new FilePath("/ws/src/a.c", 1)));
        assertEquals("", FilePath.subPath(new FilePath("/ws", 1), new FilePath("/ws", 1)));
        assertNull(FilePath.subPath(new FilePath("/ws", 1), new FilePath("/ws2/a.c", 1)));
        // Under code 1 the case must match; under code 6 the base C:\WS still matches c:\ws, and
        // the rest comes back with forward slashes.
        assertNull(FilePath.subPath(new FilePath("/ws", 1), new FilePath("/WS/a.c", 1)));
        assertEquals("src/a.c", FilePath.subPath(new FilePath("C:\\WS", 6), new FilePath("c:\\ws\\src\\a.c", 6)));

        assertTrue(new FilePath("C:\\ws\\.DM", 6).pathEndsWith("\\.dm"));
        assertFalse(new FilePath("/ws/x.dm", 1).pathEndsWith("/.dm"));
    }

    @Test
    public void legacyMetadataFileNames() {
        // The test is skipped unless the running platform is 1; the expected names use forward
        // slashes.
        assumeTrue(FilePlatforms.getPlatform() == 1);
        assertEquals("/w/.metadata/a.txt.metadata-item", MetadataRecord.makeItemMetadataFilename("/w", "a.txt"));
        assertEquals("/w/.metadata/sub.metadata-dir", MetadataRecord.makeDirMetadataFilename("/w", "sub"));
        assertEquals("/w/a.txt", MetadataRecord.makeLocalFilenameFromMetadataFilename("/w/.metadata/a.txt.metadata-item"));
    }
}
