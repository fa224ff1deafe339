package com.fenmemex.dmfile;

/**
 * Access to the file modes of a file system.
 */
public abstract class FileSystem
{
    private static final FileSystem localFileSystem = new LocalFileSystem();

    /**
     * @return the file system of this machine
     */
    public static FileSystem getLocalFileSystem() {
        return localFileSystem;
    }

    /**
     * @param path the file
     * @return its mode bits, such as 0644
     */
    public abstract int getFileMode(String path);

    /**
     * @param path the file
     * @param mode the mode bits to set
     * @return true when the mode was set
     */
    public abstract boolean setFileMode(String path, int mode);
}
