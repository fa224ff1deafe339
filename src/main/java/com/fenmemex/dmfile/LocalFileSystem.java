package com.fenmemex.dmfile;

/**
 * File system that uses the native methods when loaded and the Java
 * methods otherwise.
 */
class LocalFileSystem extends FileSystem
{

    /* (non-Javadoc)
     * @see com.fenmemex.dmfile.FileSystem#getFileMode(java.lang.String)
     */
    @Override
    public int getFileMode(String path) {
        int ret;
        // The choice is made on every call, so results follow whether the native library is loaded
        // at that moment.
        if (NativeMethods.isJNILoaded()) {
            ret = NativeMethods.getFileMode(path);
        }
        else {
            ret = JavaMethods.getFileMode(path);
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see com.fenmemex.dmfile.FileSystem#setFileMode(java.lang.String, int)
     */
    @Override
    public boolean setFileMode(String path, int mode) {
        boolean ret;
        if (NativeMethods.isJNILoaded()) {
            // Mask 0777 applies mode to all permission bits; the Java fallback ignores the mask.
            ret = NativeMethods.setFileMode(path, 0777, mode);
        }
        else {
            ret = JavaMethods.setFileMode(path, 0777, mode);
        }
        return ret; 
    }

}
