package com.fenmemex.dmfile.metadb;

import com.fenmemex.dmfile.BaseMetadata;
import com.fenmemex.dmfile.FilePath;
import com.fenmemex.dmfile.FilePlatforms;
import com.fenmemex.dmfile.MetadataFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is legacy implementation of metadata (".metadata" directory, etc) storage.
 * It acts as an interface to MetadataFiles class which handles the details of metadata read-write operations
 * 
 *
 */

public class MetadataStorageLegacy implements IMetadataStorage
{

    /**
     * Every metadata file sits in a ".metadata" subdirectory, either beside the file it describes
     * or inside the folder it configures.
     */
    private static final String METADATA_DIRNAME = ".metadata";

    private static final String WORKAREA_METADATA = ".WorkArea.metadata-config";
    private static final String ITEM_METADATA = ".metadata-item";
    private static final String DIR_METADATA = ".metadata-dir";
    private static final String ITEMPROPS_METADATA = ".metadata-item-properties";
    private static final String DIRPROPS_METADATA = ".metadata-dir-properties";
    private static final String ITEMIMPORTS_METADATA = ".metadata-item-imports";

    private ArrayList<IMetadataChangeListener> listeners = new ArrayList<IMetadataChangeListener>();

    /**
     * Package-private constructor; instances are created by MetadataStorageFactory.
     */    
    MetadataStorageLegacy() {
        
    }

    /**
     * Nothing is held open; each read, write and remove works on the files directly, so open,
     * reopen and close have nothing to do.
     */
    @Override
    public void open(MetadataMode mm) {

    }

    @Override
    public void reopen(MetadataMode mm) {

    }

    @Override
    public void close() {

    }

    /**
     * There is no open state, so this always reports true.
     */
    public boolean isOpen() {
	return true;
    }

    /**
     * No mode is tracked, so this is always null.
     */
    public MetadataMode mode() {
	return null;
    }

    /**
     * Classify the filename passed
     * @param pathname file path to classify
     * @return metadata type of the file
     */
    @Override
    public MetadataTypes classify(String pathname) {
	// Stays null when the name ends with none of the known suffixes. The suffixes do not shadow
	// each other, so the test order does not change the result.
	MetadataTypes mt = null;
	
    	if (endsWith(pathname, ITEM_METADATA)) 
    	    mt = MetadataTypes.MT_ITEM;
    	else if (endsWith(pathname, DIR_METADATA)) 
    	    mt = MetadataTypes.MT_DIR;
    	else if (endsWith(pathname, WORKAREA_METADATA)) 
    	    mt = MetadataTypes.MT_WORKAREACONFIG;
    	else if (endsWith(pathname, ITEMPROPS_METADATA)) 
    	    mt = MetadataTypes.MT_ITEMPROPS;
    	else if (endsWith(pathname, DIRPROPS_METADATA)) 
    	    mt = MetadataTypes.MT_DIRPROPS;
    	else if (endsWith(pathname, ITEMIMPORTS_METADATA)) 
    	    mt = MetadataTypes.MT_ITEMIMPORT;
    	
	return mt;
    }

    /**
     * Accepts only a bare ".metadata" or a path ending in separator + ".metadata". For example,
     * "/a/.metadata" is accepted and "/a/x.metadata" is rejected.
     */
    @Override
    public boolean isMetadataDir(String dirName) {
        // first check minimum length.
        if (dirName.length() < METADATA_DIRNAME.length())
            return false;
        // next check maximum length and presence of directory separator using the FilePath class.
        FilePath dfp = new FilePath(dirName);
        if (dirName.length() == METADATA_DIRNAME.length())
            return (dfp.pathEndsWith(METADATA_DIRNAME));
        else
            return (dfp.pathEndsWith((FilePath.getDirSep(FilePlatforms.getPlatform())) + METADATA_DIRNAME));
    }
    
    
    /**
     * a util class to filter metadata files.
     */
    private class MetadataFileNameFilter implements FilenameFilter {

        String metadataSuffix;
        
        public MetadataFileNameFilter(String metadataSuffix) {
            this.metadataSuffix = metadataSuffix;
        }
        
        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(metadataSuffix));
        }
        
    }

    /**
     * Lists the ".metadata" folder under directory and collects each entry that reads with result
     * 0. Entries that fail are skipped without notice. The Boolean is false, with an empty
     * iterator, when the folder is missing or cannot be listed.
     */
    @Override
    public Pair<Boolean, IMetadataIterator> read(MetadataTypes mt, String directory, IBasenameFilter ibf) {
        Map<String, byte[]> metadataMap = new HashMap<String, byte[]>();
        Pair<Integer, byte[]> metadataPair = null;
        String filePath = null;
	    switch (mt) {
		case MT_ITEM:
		case MT_ITEMPROPS:
		case MT_DIR:
		case MT_DIRPROPS:
		case MT_WORKAREACONFIG:
		    String fileNameSuffix = MetadataTypes.MT_ITEM == mt ? ITEM_METADATA : MetadataTypes.MT_DIR == mt ? DIR_METADATA
		            : MetadataTypes.MT_ITEMPROPS == mt ? ITEMPROPS_METADATA : MetadataTypes.MT_DIRPROPS == mt ? DIRPROPS_METADATA
		            : WORKAREA_METADATA;
		    File pathObj = new File(directory + File.separatorChar + metadataDirname());
		    if (pathObj.exists() && pathObj.isDirectory()) {
		        FilenameFilter metadataNameFilter = new MetadataFileNameFilter(fileNameSuffix);
		        File[] files = pathObj.listFiles(metadataNameFilter);
		        if (files != null) {
	                	for (int i = 0; i < files.length; i ++) {
	                	    String name = files[i].getName();
	                	    // The listed name is a metadata file name, but read(mt, path) derives the
	                	    // metadata path itself, so the suffix is cut off to give the path it
	                	    // describes.
	                	    filePath = new File(directory, name.substring(0, name.length() - fileNameSuffix.length())).getPath();
	                	    metadataPair = read(mt, filePath); 
	                	    if (metadataPair.getFirst() == MD_SUCCESS) {
	                		metadataMap.put(filePath, metadataPair.getSecond());
	                	    }
	                	}
	                // True even when no entry matched or every read failed.
	                return new Pair<Boolean, IMetadataIterator>(true, new MetadataIteratorLegacyImpl(metadataMap));
		        }
		        else {
		            return new Pair<Boolean, IMetadataIterator>(false, new MetadataIteratorLegacyImpl(Collections.EMPTY_MAP));
		        }
		    }
		    else
			return new Pair<Boolean, IMetadataIterator>(false, new MetadataIteratorLegacyImpl(Collections.EMPTY_MAP));
		default:
		    // unsupported type
	    }
        return new Pair<Boolean, IMetadataIterator>(false, new MetadataIteratorLegacyImpl(Collections.EMPTY_MAP));
    }

    /**
     * An iterator on Legacy metadata entries
     */
    private class MetadataIteratorLegacyImpl implements IMetadataIterator
    {
        private Iterator<Map.Entry<String, byte[]>> iterator;
        private Map<String, byte[]> metadataMap;
        private Set<Map.Entry<String, byte[]>> metadataEntrySet;
        private Map.Entry<String, byte[]> metadataEntry;
        private int ret;
        private String basename;
        private byte[] metadata;
        
        /**
         * Entries come back in HashMap order, which is unspecified.
         */
        MetadataIteratorLegacyImpl(Map<String, byte[]> metadataMap) {
            this.metadataMap = metadataMap;
            this.metadataEntrySet = this.metadataMap.entrySet();
            this.iterator = this.metadataEntrySet.iterator();
        }
        
        @Override
        public int findNext() {
           if (iterator.hasNext()) {
               metadataEntry = iterator.next();
               // Map keys are full paths, but callers receive only the last name component.
               basename = new File(metadataEntry.getKey()).getName();
               metadata = metadataEntry.getValue();
               ret = 1;
           } else {
               ret = 0;
           }
           return ret;
        }

        @Override
        public String basename() {
            return (ret == 1) ? basename : null;
        }

        @Override
        public byte[] metadata() {
            return (ret == 1) ? metadata : null;
        }

        @Override
        public int mdResult() {
            // MD_SUCCESS while positioned on an entry, MD_READ_ERROR once iteration has run out or
            // has not started.
            return (1 == ret) ? MD_SUCCESS : MD_READ_ERROR;
        }

        @Override
        public void reset() {
            this.iterator = this.metadataEntrySet.iterator();
            this.ret = 0;
        }

        @Override
        public void close() {
            
        }
        
    }
    
    /*
     * Utility method to get the metadata path based on metadata and path.
    */
    private String getMetadataPath(String path, MetadataTypes mt) {
	// Returns null for MT_ITEMIMPORT and any other type not listed.
	String metadataPath = null;
        if (MetadataTypes.MT_ITEM == mt)
            metadataPath = makeItemMetadataFilename(path);
        else if (MetadataTypes.MT_DIR == mt)
            metadataPath = makeDirMetadataFilename(path);
        else if (MetadataTypes.MT_ITEMPROPS == mt)
            metadataPath = makeItempropsMetadataFilename(path);
        else if (MetadataTypes.MT_DIRPROPS == mt)
            metadataPath = makeDirpropsMetadataFilename(path);
        else if (MetadataTypes.MT_WORKAREACONFIG == mt)
            metadataPath = makeWorkAreaMetadataFilename(path);
	return metadataPath;
    }

    /**
     * MD_NO_METADATA means the metadata file does not exist, and MD_READ_ERROR covers any other
     * failure, including a null metadata path. On failure the bytes are null.
     */
    @Override
    public Pair<Integer, byte[]> read(MetadataTypes mt, String pathname) {
	FileInputStream fis = null;
        Pair<Integer, byte[]> pair = null;
	String metadataPath = null;
    	try {
    		metadataPath = getMetadataPath(pathname, mt);
    		fis = new FileInputStream(metadataPath);
    		pair = readFromInputStream (mt, fis);    
    	} catch (FileNotFoundException e) {
    	    pair = new Pair<Integer, byte[]>(MD_NO_METADATA, null);
    	} catch (Exception e) {
    	    pair = new Pair<Integer, byte[]>(MD_READ_ERROR, null);
        } finally {
    	    if (null != fis) {
    		try {
    		    fis.close();
    		} catch (IOException e) { 
    		}
    	    }
        }
    	return pair;
    }

    /**
     * The given stream is closed before this returns.
     */
    public Pair<Integer, byte[]> read(MetadataTypes mt, InputStream is) {
	return readFromInputStream(mt, is);
    }

    /**
     * Reads metadata of the given type from the stream and returns it re-serialized as bytes.
     */    
    private Pair<Integer, byte[]> readFromInputStream(MetadataTypes mt, InputStream is) {
	// Stays MD_SUCCESS with null bytes when the type has no reader or the reader returns nothing.
	Integer result = MD_SUCCESS;
    	BaseMetadata baseMetadata = null;
	byte[] metadataArray = null;
	if (null == is) {
	    return new Pair<Integer, byte[]>(MD_NO_METADATA, null);
	}
	try {
	    if (MetadataTypes.MT_ITEM == mt)
	        baseMetadata = MetadataFiles.readItemMetadata(is);
	    else if (MetadataTypes.MT_DIR== mt)
	        baseMetadata = MetadataFiles.readDirectoryMetadata(is);
        else if (MetadataTypes.MT_WORKAREACONFIG== mt)
            baseMetadata = MetadataFiles.readWorkAreaMetadata(is);
	    else if (MetadataTypes.MT_ITEMPROPS == mt)
	        baseMetadata = MetadataFiles.readItemPropsMetadata(is);
	    else if (MetadataTypes.MT_DIRPROPS == mt)
	        baseMetadata = MetadataFiles.readDirectoryPropsMetadata(is);
	    // Parsed and then re-serialized, so callers get the bytes MetadataFiles.write produces,
	    // not the raw file content.
	    if (null != baseMetadata) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MetadataFiles.write(baseMetadata, baos);
		metadataArray = baos.toByteArray();
	    }
	    // Closed here and again in finally. The second close of a closed stream is harmless.
	    is.close();
	} catch (IOException e) {
	    result = MD_READ_ERROR;
	} finally {
	    if (null != is) {
		try {
		    is.close();
		} catch (IOException e) { 
		}
	    }
        }
	return new Pair<Integer, byte[]>(result, metadataArray);
    }

    /**
     * MD_SUCCESS when the metadata file exists, MD_NO_METADATA otherwise; the content is not
     * checked.
     */
    @Override
    public int exists(MetadataTypes mt, String path) {
	path = getMetadataPath(path, mt);
	if (path == null)
	    return MD_NO_METADATA;
	File file = new File(path);
	if (file.exists()) 
	    return MD_SUCCESS;
	else
	    return MD_NO_METADATA;
    }

    /**
     * write the metadata, replace existing metadata if any.
     */    
    @Override
    public int write(MetadataTypes mt, String pathname, byte[] metadata) {
    	return writeInternal (mt, metadata, pathname);
    }

    /**
     * Internal function to write the metadata, replaces existing metadata if any.
     * @param mt - Metadata type
     * @param md - Metadata in byte array form
     * @param path - filename
     * @return result code
     */
    private int writeInternal (MetadataTypes mt, byte[] md, String path) {
	FileOutputStream fos = null;
	String origPath = path;
	try {
            switch (mt) {
            case MT_ITEM:
            case MT_ITEMPROPS:
            case MT_DIR:
            case MT_DIRPROPS:
            case MT_WORKAREACONFIG:					
	    		path = getMetadataPath(path, mt);
	    		// getMetadataPath always inserts a separator before the file name, so lastIndexOf
	    		// cannot be -1 here.
	    		String metadataFolderPath = path.substring(0, path.lastIndexOf(File.separatorChar));
	    		File metadataFolder = new File(metadataFolderPath);
	    		if (!metadataFolder.exists()) {
	    		    // The mkdirs result is ignored. If the folder still cannot be created, the
	    		    // open below fails and MD_NO_METADATA is returned.
	    		    metadataFolder.mkdirs();
	    		}
	    		// FileOutputStream truncates an existing file, which is how existing metadata gets
	    		// replaced.
	    		fos = new FileOutputStream(path);	
	    		fos.write(md);
	    		fos.close();
		    break;
            default:
                // Not caught below, so it reaches the caller instead of producing a result code.
                throw new UnsupportedOperationException("Metadata of this type is not supported.");
            }
	} catch (FileNotFoundException e) {
	    // MD_NO_METADATA when the file cannot be opened or created, MD_WRITE_ERROR when the
	    // write itself fails.
	    return MD_NO_METADATA;
	} catch (IOException e) {
	    return MD_WRITE_ERROR;
	} finally {

	    if (null != fos) {
		try {
		    fos.close();
		} catch (IOException e) { 
		}
	    }
        }
        // Listeners hear only about successful writes. They receive the caller's path, not the
        // metadata file path.
        MetadataChange mc = new MetadataChange(IMetadataChange.MetadataChangeType.MC_WRITTEN, mt, origPath, System.currentTimeMillis());
        notifyListeners(mc);
	return MD_SUCCESS;
    }

    @Override
    public int remove(MetadataTypes mt, String path) {
	// A null or blank path returns MD_NO_METADATA without touching the disk.
	if (path == null || path.trim().length() == 0) {
	    return MD_NO_METADATA;
	}
    String origPath = path;
	path = getMetadataPath(path, mt);
	File file = new File(path);
	// delete() also returns false when the file is absent, so missing metadata gives
	// MD_DELETE_ERROR, not MD_NO_METADATA.
	if (file.delete()){ 
        MetadataChange mc = new MetadataChange(IMetadataChange.MetadataChangeType.MC_REMOVED, mt, origPath, System.currentTimeMillis());
        notifyListeners(mc);
	    return MD_SUCCESS;
    }
	else
	    return MD_DELETE_ERROR;
    }

    /**
     * delete the metadata objects. 
     * in case of legacy deletes recursively metadata directories
     */    
   @Override
    public int dropMetadata(String directory) {
    // Removes the whole ".metadata" folder, including metadata for every entry in directory.
    // Returns MD_SUCCESS if the folder does not exist.
    String metadataFolder = directory + File.separatorChar + METADATA_DIRNAME + File.separatorChar;
        File dir = new File(metadataFolder);
        boolean ret = true;
	if (dir.exists())
	    ret = MetadataHelpers.removeRecursive(dir);
	return (ret == true) ? MD_SUCCESS : MD_WRITE_ERROR;
   }

   

    @Override
    public String metadataDirname() {
        return METADATA_DIRNAME;
    }
    
    
    public String getMetadataAsString(BaseMetadata baseMetadata){
	return MetadataFiles.write(baseMetadata);
    }
    
    /**
     * Generate metadata file path for workarea
     * WorkArea path: 
     * 	/aaa/bbb/.metadata/.WorkArea.metadata-config
     */
    public String makeWorkAreaMetadataFilename(String localFilePath){
    	String retpath;    	
	    // Avoids a doubled separator. For example, "/aaa/bbb/" and "/aaa/bbb" both give
	    // "/aaa/bbb/.metadata/.WorkArea.metadata-config".
	    if (localFilePath.endsWith(File.separator)) {		
	            retpath = localFilePath + METADATA_DIRNAME + File.separator + WORKAREA_METADATA;
	    } else {
	            retpath = localFilePath + File.separator + METADATA_DIRNAME + File.separator + WORKAREA_METADATA;		
	    }
    	    return retpath;    	
    }
    
    
    /**
     * Generate metadata file path
     * ITEM path: 
     * /aaa/bbb/.metadata/aaa.txt.metadata-item
     */
    public String makeItemMetadataFilename(String localFilePath)
    {
        String retpath;    	
    	    int seperatorIndex = localFilePath.lastIndexOf(File.separatorChar);
    	    if (seperatorIndex != -1) {
                    // fileName keeps its leading separator, which joins it to ".metadata". For
                    // example, "/aaa/bbb/aaa.txt" gives
                    // "/aaa/bbb/.metadata/aaa.txt.metadata-item".
                    String fileName = localFilePath.substring(seperatorIndex);
                    retpath = localFilePath.substring(0, seperatorIndex) + File.separatorChar + METADATA_DIRNAME + fileName + ITEM_METADATA;
    	    } else {
                    // A bare name with no separator maps to a relative ".metadata" path.
                    retpath = METADATA_DIRNAME + File.separatorChar + localFilePath + ITEM_METADATA;
    	    }
    	    return retpath;    	
    }
    
    /**
     * Generate metadata file path
     * DIRPROPS path for folder /aaa/bbb: 
     * /aaa/.metadata/bbb.metadata-dir-properties
     */
    public String makeDirpropsMetadataFilename(String localFolderPath)
    {
        String retpath;    	
    	    // Folder metadata lives in the parent's ".metadata". For example, "/aaa/bbb" gives
    	    // "/aaa/.metadata/bbb.metadata-dir-properties". With a trailing separator, "/aaa/bbb/"
    	    // gives "/aaa/bbb/.metadata/.metadata-dir-properties".
    	    int seperatorIndex = localFolderPath.lastIndexOf(File.separatorChar);
    	    if (seperatorIndex != -1) {
                    String folderName = localFolderPath.substring(seperatorIndex);
                    retpath = localFolderPath.substring(0, seperatorIndex) + File.separatorChar + METADATA_DIRNAME + folderName + DIRPROPS_METADATA;
    	    } else {
                    retpath = METADATA_DIRNAME + File.separatorChar + localFolderPath + DIRPROPS_METADATA;
    	    }
    	    return retpath;    	
    }
    
    /**
     * Generate metadata file path
     * ITEMPROPS path: 
     * /aaa/bbb/.metadata/aaa.txt.metadata-item-properties
     */
    public String makeItempropsMetadataFilename(String localFilePath)
    {
        String retpath;    	
    	    int seperatorIndex = localFilePath.lastIndexOf(File.separatorChar);
    	    if (seperatorIndex != -1) {
                    String fileName = localFilePath.substring(seperatorIndex);
                    retpath = localFilePath.substring(0, seperatorIndex) + File.separatorChar + METADATA_DIRNAME + fileName + ITEMPROPS_METADATA;
    	    } else {
                    retpath = METADATA_DIRNAME + File.separatorChar + localFilePath + ITEMPROPS_METADATA;
    	    }
    	    return retpath;    	
    }
    
    /**
     * Generate metadata file path
     * DIR path for folder /aaa/bbb: 
     * /aaa/.metadata/bbb.metadata-dir
     */
    public String makeDirMetadataFilename(String localFolderPath)
    {
        String retpath;    	
    	    // Same layout as the dir-properties path. For example, "/aaa/bbb" gives
    	    // "/aaa/.metadata/bbb.metadata-dir".
    	    int seperatorIndex = localFolderPath.lastIndexOf(File.separatorChar);
    	    if (seperatorIndex != -1) {
                    String folderName = localFolderPath.substring(seperatorIndex);
                    retpath = localFolderPath.substring(0, seperatorIndex) + File.separatorChar + METADATA_DIRNAME + folderName + DIR_METADATA;
    	    } else {
                    retpath = METADATA_DIRNAME + File.separatorChar + localFolderPath + DIR_METADATA;
    	    }
    	    return retpath;    	
    }

	/**
	 * A static getter method for the METADATA DIRNAME value
	 * 
	 * @return Returns a string value for the Metadata Dirname
	 */
	public static String metadataDirName() {
		return METADATA_DIRNAME;
	}
	
	/**
	 * Returns a string value for the path of the file's metadata
	 * 
	 * @param mt - metadata type
	 * @param pathname - path of the file or folder
	 * @return Returns a string value for the path of the file's metadata
	 */
	public String metadataFilename(MetadataTypes mt, String pathname) {
		return getMetadataPath(pathname, mt);
	}

	public static String getItemMetadataSufix() {
		return ITEM_METADATA;
	}

	public static String getDirectoryMetadataSufix() {
		return DIR_METADATA;
	}

	public static String getWorkAreaMetadataFileName() {
		return WORKAREA_METADATA;
	}
	
	/**
	 * Case sensitive suffix check, except on platform 6 where case is ignored
	 */
	private boolean endsWith (String s, String p) {
	    if (s.endsWith(p)) {
		return true;
	    }
	    else if (FilePlatforms.getPlatform() != 6) {
		return false;    
	    }
	    // compare in upper case
	    String su = s.toUpperCase();
	    String pu = p.toUpperCase();
	    return su.endsWith(pu);
	    
	}
	
    /**
     * Listeners are registered with DmMetadataListener.getInstance(), the same place
     * notifyListeners reads them from.
     */
    public void addMetadataChangeListener(IMetadataChangeListener listener) {
    DmMetadataListener.getInstance().addMetadataChangeListener(listener); 
    }
    
    public void removeMetadataChangeListener(IMetadataChangeListener listener) {
    DmMetadataListener.getInstance().removeMetadataChangeListener(listener); 
    }
    
    private IMetadataChangeListener[] getListeners() {
        

           IMetadataChangeListener[] myListeners = DmMetadataListener.getInstance().getListeners();
        
        return myListeners;
    }
    
    /**
     * Each listener receives a one-element array. A listener's exception is swallowed, so it
     * cannot stop the other listeners or fail the write or remove that triggered it.
     */
    private void notifyListeners(IMetadataChange change) { 
        IMetadataChangeListener[] myListeners = getListeners();
        if (myListeners.length > 0)
        {
            IMetadataChange [] changes = new IMetadataChange[1];
            changes[0] = change;
            for (int l = 0 ; l < myListeners.length ; l++) 
            { 
                try {
                    myListeners[l].metadataChanged(changes);
                }
                catch (Exception e) { 
                } 
            }
        }
    }
    
    
    /**
     * Immutable record of one change, with its timestamp taken when the change was reported.
     */
    private static class MetadataChange implements IMetadataChange
    {
        private MetadataChangeType theChange;
        private MetadataTypes theType;
        private String theFilename;
        private long theTimestamp;
        
        public MetadataTypes getType() {
            return theType;
        }
        public String getFilename() {
            return theFilename;
        }
        public long getTimestamp() {
            return theTimestamp;
        }
        public MetadataChangeType getChange() {
            return theChange;
        }
        
        MetadataChange(MetadataChangeType theChange,
                MetadataTypes theType,
                String theFilename,
                long theTimestamp) {
            
            this.theChange = theChange;
            this.theType = theType;
            this.theFilename = theFilename;
            this.theTimestamp = theTimestamp;
        }
        
    }
}
