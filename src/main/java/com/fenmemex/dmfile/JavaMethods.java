/*
 * Pure-Java fallbacks for file mode and modification-time calls, built on java.io.File. Modes are
 * Unix-style octal bits. Each static flag is cleared the first time its File method throws
 * NoSuchMethodError, and from then on the matching setter returns false without calling File
 * again.
 */
package com.fenmemex.dmfile;

import java.io.File;

/**
 * Implements DMFile file system emulation in Java, all methods are package-private.
 * <p>
 * These methods are used when the native methods are not loaded.
 */
abstract class JavaMethods
{
    private static boolean useSetReadOnly = true;
    private static boolean useSetLastModified = true;
    
    static final int getFileAttributes(String path) {
        int ret = 0;
        return ret;
    }
    
    static final int getFileMode(String path) {
        int ret = 0;
        File file = new File (path);
        if (file.canRead()) {
            // Readable sets read for owner, group and other, and writable adds only owner write,
            // so a readable and writable file yields 0444 | 0200 = 0644.
            ret |= 0444;
        }
        if (file.canWrite()) {
            ret |= 0200;
        }
        return ret;
    }
    
    static final boolean setFileAttributes(String path, int mask, int attrs) {
        boolean ret = false;
        return ret;
    }
    
    static final boolean setFileLastModified(String path, long time) {
        boolean ret = false;
        if (useSetLastModified) {
            File file = new File(path);
            try {
                ret = file.setLastModified(time);
            }
            catch (NoSuchMethodError nsme) {
                useSetLastModified = false;
            }
        }
        return ret;
    }
    
    static final boolean setFileMode(String path, int mask, int mode) {
        boolean ret = false;
        // only removing the owner write permission is supported
        if (useSetReadOnly && (mode & 0200) == 0) {
            File file = new File(path);
            try {
                ret = file.setReadOnly();
            }
            catch (NoSuchMethodError nsme) {
                useSetReadOnly = false;
            }
        }
        return ret;
    }

}
