/*
 * Walks a work area through a store, scan and update cycle. When the provider's metadata folder is
 * absent, store() writes folder metadata and checksummed item metadata for everything under the
 * root. A DirectoryScanner with FileMetadataResults then reports each entry into parallel lists,
 * which are printed as a table. A second scan with FileMetadataUpdater rewrites the metadata, and
 * the first file found to have item metadata is printed. One provider, shared by both scans
 * through a holder, is closed in a finally block, and collected messages go to standard error
 * afterwards.
 */
package com.fenmemex.dmfile.example;

import com.fenmemex.dmfile.AntPatternSet;
import com.fenmemex.dmfile.DirectoryMetadata;
import com.fenmemex.dmfile.DirectoryScanner;
import com.fenmemex.dmfile.FileMetadataResults;
import com.fenmemex.dmfile.FileMetadataUpdater;
import com.fenmemex.dmfile.ItemMetadata;
import com.fenmemex.dmfile.MSGErrHandlerImpl;
import com.fenmemex.dmfile.MetadataUtils;
import com.fenmemex.dmfile.metadb.MetadataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Example program: stores metadata for a work area on its first run, then scans the area for
 * changes and updates the relative paths in its metadata.
 * <p>
 * Usage: {@code WorkAreaExample <folder> [exclusion pattern]}
 */
public class WorkAreaExample {
    /**
     * Runs the example on the folder given as the first argument.
     *
     * @param args the work-area folder, then optionally an Ant pattern of entries to leave out
     * @throws Exception when a file cannot be read or metadata cannot be written
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: WorkAreaExample <folder> [exclusion pattern]");
            System.exit(2);
        }
        // The canonical path string is given to the provider, the results and both scanners, and
        // relative() strips it from each reported name.
        File root = new File(args[0]).getCanonicalFile();
        if (!root.isDirectory()) {
            System.err.println(root + " is not a folder");
            System.exit(2);
        }
        MSGErrHandlerImpl errors = new MSGErrHandlerImpl();
        MetadataProvider mdp = MetadataProvider.providerFor(root.getPath(), Boolean.FALSE);
        try {
            // An absent metadata folder is taken as a first run, so store() writes metadata for
            // every entry; on later runs the stored metadata is scanned as it is.
            if (!new File(root, mdp.metadataDirname()).isDirectory()) {
                store(mdp, root, root);
                System.out.println("Stored metadata for the files and folders under " + root);
            }

            // The lists grow in step, one element per reported entry, so index i of names,
            // results, sizes and states describes the same entry; the list passed second is not
            // kept.
            List results = new ArrayList();
            List names = new ArrayList();
            List sizes = new ArrayList();
            List states = new ArrayList();
            FileMetadataResults fmr = new FileMetadataResults(true, results, new ArrayList(), names, sizes,
                    states, errors);
            fmr.setAreaRoot(root.getPath());
            if (args.length > 1) {
                AntPatternSet exclusions = new AntPatternSet(false);
                exclusions.addPattern(args[1]);
                fmr.setExclusions(exclusions);
            }
            // A single holder around the provider goes to both scanners, so both work through the
            // same open provider.
            MetadataProvider.MetadataProviderHolder holder = new MetadataProvider.MetadataProviderHolder(mdp);
            scan(new DirectoryScanner(root.getPath(), null, null, fmr, errors, holder), true);
            System.out.printf("%-40s %6s %6s %10s%n", "path", "result", "state", "size");
            for (int i = 0; i < names.size(); i++) {
                System.out.printf("%-40s %6d %6s %10d%n", relative(root, (String) names.get(i)), results.get(i),
                        "0x" + Integer.toHexString((Integer) states.get(i)), sizes.get(i));
            }

            // This scan passes false for deleted entries and hands each entry to the updater; the
            // printout below reads back the relative path it wrote.
            FileMetadataUpdater updater = new FileMetadataUpdater(root.getPath(), errors);
            scan(new DirectoryScanner(root.getPath(), null, null, updater, errors, holder), false);
            for (int i = 0; i < names.size(); i++) {
                // Negative sizes mark rows that are not existing files (the scanner test expects
                // -1 for an entry only in metadata and -2 for a folder). A file without metadata
                // gives null, so the first file that has metadata is printed.
                ItemMetadata im = ((Long) sizes.get(i)) >= 0 ? mdp.getItemMetadata((String) names.get(i)) : null;
                if (im != null) {
                    System.out.println("Metadata of " + relative(root, (String) names.get(i)) + ", relpath "
                            + im.getRelPath() + ":");
                    System.out.println(im);
                    break;
                }
            }
        } finally {
            mdp.close();
        }
        // Reached only when the block above did not throw, and only after the provider is closed.
        String messages = errors.get();
        if (messages.length() > 0) {
            System.err.print(messages);
        }
    }

    /** Writes item metadata for each file and folder metadata for each subfolder under dir. */
    private static void store(MetadataProvider mdp, File root, File dir) throws Exception {
        // listFiles gives null for a non-folder or an unreadable folder, which is then skipped.
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File f : entries) {
            // The metadata folder itself is left out, so its own files get no metadata.
            if (mdp.isMetadataDir(f.getName())) {
                continue;
            }
            if (f.isDirectory()) {
                DirectoryMetadata dm = new DirectoryMetadata();
                dm.setVersion("8.5");
                mdp.write(f.getPath(), dm);
                store(mdp, root, f);
            } else {
                ItemMetadata im = new ItemMetadata();
                im.setVersion("8.5");
                // The item spec is the '/' relative path with revision 1, e.g. sub/c.txt;1,
                // matching the file version set next.
                im.setItemSpec(relative(root, f.getPath()) + ";1");
                im.setFileVersion(1);
                im.setFetchSize(f.length());
                // Truncates to whole seconds, e.g. 98765 ms becomes 98000.
                im.setModTime(new Date(f.lastModified() / 1000 * 1000));
                InputStream is = new FileInputStream(f);
                try {
                    // Reads the stream to its end for the MD5 digest; a read failure stores a null
                    // checksum, and the stream is closed either way.
                    im.setChecksum(MetadataUtils.computeChecksum(is, 8192));
                } finally {
                    is.close();
                }
                mdp.write(f.getPath(), im);
            }
        }
    }

    private static void scan(DirectoryScanner ds, boolean includeDeleted) {
        ds.setRecursive(true);
        ds.setIncludeFiles(true);
        ds.setIncludeDirs(true);
        ds.setIncludeDeleted(includeDeleted);
        // A false result is reported, but the program carries on.
        if (!ds.scan()) {
            System.err.println("The scan stopped early.");
        }
    }

    private static String relative(File root, String path) {
        // The path must start with root's path followed by a separator. With root /w, /w/sub/c.txt
        // gives sub/c.txt, with '/' separators on any platform.
        return path.substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
    }
}
