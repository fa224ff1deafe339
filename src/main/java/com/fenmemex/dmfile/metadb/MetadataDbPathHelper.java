/*
 * Derives, for a path and a metadata type, the metadata directory name, the metadata database file
 * name and the item basename. makePath clears and refills the three result fields: it splits the
 * path into parent and basename, then builds the directory name from the parent and appends the
 * type's database name. The accessors only return what the last makePath call stored, so read them
 * after that call.
 */
package com.fenmemex.dmfile.metadb;

import com.fenmemex.dmfile.FilePath;
import com.fenmemex.dmfile.FilePlatforms;

class MetadataDbPathHelper
{
    /**
     * Separator for the running platform, shared by all instances and used both to split paths and
     * to build the metadata names.
     */
    private static char sep_ = FilePath.getThisDirSep();
    private String metaDirname_;
    private String metadbFilename_;
    private String basename_;
    private String pathname_;

    /**
     * Builds prefix + sep + metadata dir name + sep. A null or empty prefix yields dir name + sep,
     * with a leading separator only when isRoot, so an empty prefix with isRoot gives sep + name +
     * sep.
     */
    private static String DmMakeMetadataDirName(String prefix, boolean isRoot)
    {
        StringBuilder metaDirnameSb = null;
        if (null == prefix || 0 == prefix.length() ) {
            metaDirnameSb = new StringBuilder();
            // For the root directory on Unix keep the separator and add the metadata dir name after it
            if( isRoot )
            {
                metaDirnameSb.append(sep_);
            }
            metaDirnameSb.append(MetadataStorageDMDB.getDMDB_METADATA_DIRNAME());
            metaDirnameSb.append(sep_);
        }
        else {
            metaDirnameSb = new StringBuilder(prefix);
            metaDirnameSb.append(sep_);
            metaDirnameSb.append(MetadataStorageDMDB.getDMDB_METADATA_DIRNAME());
            metaDirnameSb.append(sep_);
        }
        return metaDirnameSb.toString();
    }

    private static String DmMakeMetadataDbFileName(String metaDirname, String metaDbname)
    {
        StringBuilder metadbFilename = new StringBuilder(metaDirname);
        metadbFilename.append(metaDbname);
        return metadbFilename.toString();
    }

    /**
     * Picks the database name for each metadata type and appends it to metaDirname, which already
     * ends in a separator; any other type, including null, yields an empty string.
     */
    static String DmMakeMetadataDbFileName(String metaDirname, IMetadataStorage.MetadataTypes mt)
    {
        String metadbfile = null;
        if(IMetadataStorage.MetadataTypes.MT_ITEM == mt) {
            metadbfile = DmMakeMetadataDbFileName(metaDirname, MetadataStorageDMDB.getDMDB_ITEM_METADATA_DB());
        }
        else if (IMetadataStorage.MetadataTypes.MT_DIR == mt) {
            metadbfile = DmMakeMetadataDbFileName(metaDirname, MetadataStorageDMDB.getDMDB_DIR_METADATA_DB());
        }
        else if (IMetadataStorage.MetadataTypes.MT_ITEMPROPS == mt) {
            metadbfile = DmMakeMetadataDbFileName(metaDirname, MetadataStorageDMDB.getDMDB_ITEMPROPS_METADATA_DB());
        }
        else if (IMetadataStorage.MetadataTypes.MT_DIRPROPS == mt) {
            metadbfile = DmMakeMetadataDbFileName(metaDirname, MetadataStorageDMDB.getDMDB_DIRPROPS_METADATA_DB());
        }
        else if (IMetadataStorage.MetadataTypes.MT_ITEMIMPORT == mt) {
            metadbfile = DmMakeMetadataDbFileName(metaDirname, MetadataStorageDMDB.getDMDB_ITEMIMPORTS_METADATA_DB());
        }
        else if (IMetadataStorage.MetadataTypes.MT_WORKAREACONFIG == mt) {
            metadbfile = DmMakeMetadataDbFileName(metaDirname, MetadataStorageDMDB.getDMDB_WORKAREA_METADATA_DB());
        }
        else {
            metadbfile = "";
        }
        return metadbfile;
    }

    int makePath(IMetadataStorage.MetadataTypes mt, String pathname )
    {
        return this.makePath(mt, pathname, false);
    }

    /**
     * Returns MD_SUCCESS or MD_INVALID_FILENAME. The result fields are cleared first, so a failed
     * call leaves them empty rather than holding the previous path's names; pathname must not be
     * null, since its length is read before any check.
     */
    int makePath(IMetadataStorage.MetadataTypes mt, String pathname, boolean noBasename)
    {
        metaDirname_ = "";
        metadbFilename_ = "";
        basename_ = "";
        int mdResult = IMetadataStorage.MD_SUCCESS;
        pathname_ = pathname;

        boolean isUnix = (1 == FilePlatforms.getPlatform());
        // isRoot starts true only when the platform code is 1 and the path is exactly one
        // separator.
        boolean isRoot = isUnix && ((1 == pathname_.length()) && -1 != pathname_.lastIndexOf(sep_));
        // Drops one trailing separator, so "a/b/" is split as "a/b" into parent "a" and basename
        // "b".
        if (pathname_.length() > 0 && pathname_.lastIndexOf(sep_) == pathname_.length()-1) {
            pathname_ = pathname_.substring(0, pathname_.length()-1);
        }

        // With noBasename the whole stripped path becomes the prefix; for "/" with isRoot this
        // prefix is empty and the directory becomes sep + name + sep.
        if (!noBasename) {
            if (IMetadataStorage.MetadataTypes.MT_WORKAREACONFIG == mt) {
                if( null == pathname_ || 0 == pathname.length() ) {
                    mdResult = IMetadataStorage.MD_INVALID_FILENAME;
                }
                basename_ = workareaMetadataKey_;
            }
            else {
                // Look for the separator in from the end to find the last separator.
                int pos = pathname_.lastIndexOf( FilePath.getThisDirSep());

                // On Unix a separator only at the beginning means the path is the root
                if( isUnix && 0 == pos )
                {
                    isRoot = true;
                }

                // Falls back to the separator returned for argument 10 when the platform separator
                // does not occur.
                if (-1 == pos) {
                    pos = pathname_.lastIndexOf( FilePath.getDirSep(10));
                }

                if (-1 == pos) {
                    // Pathname has no path separators so it's just a simple basename.
                    basename_ = pathname_;
                    pathname_ = "";
                }
                else {
                    // With sep '/', "/a/b" gives pos 2, basename "b" and parent "/a", so the
                    // metadata directory becomes "/a/" + dir name + "/".
                    int len = pathname_.length() - pos -1;
                    if (len > 0) {
                        basename_ = pathname_.substring( pos+1 );
                    }
                    // The prefix is cut from the argument rather than the stripped copy; both
                    // agree up to pos because only a trailing character was removed.
                    pathname_ = pathname.substring( 0, pos );
                }
                // An empty basename fails with MD_INVALID_FILENAME. On Unix "/" ends here unless
                // noBasename is set.
                if (null == basename_ || 0 == basename_.length()) {
                    isRoot = false;
                    mdResult = IMetadataStorage.MD_INVALID_FILENAME;
                }
            }
        }
        // Names are built only on success, so after a failed call the fields stay empty.
        if (IMetadataStorage.MD_SUCCESS == mdResult) {
            metaDirname_ = DmMakeMetadataDirName(pathname_, isRoot);
            metadbFilename_ =  DmMakeMetadataDbFileName( metaDirname_, mt);
        }
        return mdResult;
    }

    /**
     * Empty until a successful makePath, and also empty for an unrecognized metadata type.
     */
    String metadbFilename()
    {
        return metadbFilename_;
    }

    String metaDirname()
    {
        return metaDirname_;
    }

    String basename()
    {
        return basename_;
    }

    // Key used as the basename for workarea metadata records
    private static String workareaMetadataKey_ = "\\/.workareaconfig.dmdb";
}
