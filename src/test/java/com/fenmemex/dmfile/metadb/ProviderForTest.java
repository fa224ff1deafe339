package com.fenmemex.dmfile.metadb;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J4: format detection walks up to the nearest .dm or .metadata folder. */
public class ProviderForTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String format(String path, boolean isFile) {
        return MetadataProvider.providerFor(path, Boolean.valueOf(isFile)).metadataDirname();
    }

    @Test
    public void findsTheNearestMetadataFolder() throws Exception {
        File root = tmp.getRoot();
        File deep = new File(root, "a/b/c");
        assertEquals(true, deep.mkdirs());
        // none anywhere: DMDB
        assertEquals(".dm", format(deep.getPath(), false));

        new File(root, "a/.metadata").mkdirs();
        assertEquals(".metadata", format(deep.getPath() + File.separator + "f.txt", true));

        // a .dm two levels up of a file is nearer than the .metadata
        new File(root, "a/b/.dm").mkdirs();
        assertEquals(".dm", format(deep.getPath() + File.separator + "f.txt", true));

        // a .metadata holding .plugins is passed over
        File ws = new File(root, "ws");
        new File(ws, ".metadata/.plugins").mkdirs();
        new File(root, "ws/p").mkdirs();
        new File(root, ".dm").mkdirs();
        assertEquals(".dm", format(new File(ws, "p").getPath(), false));
        new File(ws, "p/.metadata").mkdirs();
        assertEquals(".metadata", format(new File(ws, "p").getPath(), false));
    }
}
