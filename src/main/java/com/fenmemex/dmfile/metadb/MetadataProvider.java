/*
 * MetadataProvider wraps one IMetadataStorage and turns its raw bytes into typed metadata objects
 * through MetadataFiles, and turns typed objects back into bytes. The storage is picked either by
 * format type or by walking up a path's parent folders to find a metadata folder. Both storages
 * are static singletons created once, so many providers can share one storage object, and reads,
 * writes, removes, moves and close lock on it. The storage is opened lazily: reads open it
 * read-only, while writes, removes and moves open or reopen it read-write. Iteration wraps an
 * IMetadataIterator, and each entry becomes a MetadataHolder.
 */
package com.fenmemex.dmfile.metadb;

import com.fenmemex.dmfile.BaseMetadata;
import com.fenmemex.dmfile.DirectoryMetadata;
import com.fenmemex.dmfile.DirectoryPropsMetadata;
import com.fenmemex.dmfile.FilePath;
import com.fenmemex.dmfile.ItemMetadata;
import com.fenmemex.dmfile.ItemPropsMetadata;
import com.fenmemex.dmfile.MetadataFiles;
import com.fenmemex.dmfile.WorkAreaMetadata;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataFormatType;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataMode;
import com.fenmemex.dmfile.metadb.IMetadataStorage.MetadataTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class MetadataProvider {
  public static class MetadataProviderHolder {
    private MetadataProvider provider;

    public MetadataProvider getProvider() {
      return provider;
    }

    public MetadataProviderHolder(final MetadataProvider provider) {
      this.provider = provider;
    }
  }

  /**
   * One iteration result: the parsed metadata, the entry's base name and the result code that the
   * underlying iterator reported for it.
   */
  public static class MetadataHolder {
    private BaseMetadata metaData;
    private String baseName;
    private int result;

    public BaseMetadata getMetaData() {
      return metaData;
    }

    public String getBaseName() {
      return baseName;
    }

    public int getResult() {
      return result;
    }

    /**
     * The type decides which MetadataFiles reader parses the bytes. Null or empty data, an
     * unhandled type or an IOException all leave metaData null, but baseName and result are stored
     * in every case.
     */
    MetadataHolder(final MetadataTypes mt, final byte[] data, final String baseName, final int result) {
      BaseMetadata bm = null;
      ByteArrayInputStream bis = MetadataProvider.getInputStream(data);
      try {
        if (bis != null) {
          switch (mt) {
          case MT_ITEM:
            bm = MetadataFiles.readItemMetadata(bis);
            break;
          case MT_ITEMPROPS:
            bm = MetadataFiles.readItemPropsMetadata(bis);
            break;
          case MT_DIR:
            bm = MetadataFiles.readDirectoryMetadata(bis);
            break;
          case MT_DIRPROPS:
            bm = MetadataFiles.readDirectoryPropsMetadata(bis);
            break;
          case MT_WORKAREACONFIG:
            bm = MetadataFiles.readWorkAreaMetadata(bis);
            break;
          default:
            break;
          }
        }
      } catch (final IOException e) {
      }
      metaData = bm;
      this.baseName = baseName;
      this.result = result;
    }
  }

  /**
   * Adapts an IMetadataIterator to java.util.Iterator for one metadata type, which is fixed at
   * construction and used to parse every entry.
   */
  public static class ProviderMetadataIterator implements Iterator<MetadataHolder> {
    private IMetadataIterator underlying_;
    private MetadataTypes mt_;

    ProviderMetadataIterator(final MetadataTypes mt, final IMetadataIterator underlying) {
      mt_ = mt;
      underlying_ = underlying;
    }

    @Override
    public boolean hasNext() {
      // Each call to hasNext calls findNext, and next never does, so callers must call hasNext
      // before every next. Only a findNext result of 1 counts as another entry.
      if (underlying_ != null) {
        if (underlying_.findNext() == 1) {
          return true;
        }
      }
      return false;
    }

    @Override
    public MetadataHolder next() {
      if (underlying_ != null) {
        if (doDebug) {
          System.out.println("itnext " + mt_ + " " + underlying_.basename());
        }
        // Reads the current entry's bytes, base name and result code. With no underlying iterator,
        // next returns null instead of throwing.
        return new MetadataHolder(mt_, underlying_.metadata(), underlying_.basename(), underlying_.mdResult());
      }
      return null;
    }

    @Override
    public void remove() {
    }

    /**
     * Nothing here closes the underlying iterator automatically, so whoever gets the iterator from
     * getIterator must call close.
     */
    public void close() {
      if (underlying_ != null) {
        underlying_.close();
      }
    }
  }

  /**
   * Often one of the static storages shared by other providers, which is why the methods below
   * synchronize on it rather than on this.
   */
  private IMetadataStorage storage_;

  // state loaded when the class is prepared for use.
  private static IMetadataStorage DMDBStorage;

  private static IMetadataStorage LegacyStorage;
  
  /**
   * When true, each operation prints the thread name, a short tag and its arguments to standard
   * output.
   */
  private static boolean doDebug = false;
  /**
   * A subfolder with this name inside a legacy metadata folder makes checkDirectory reject that
   * folder.
   */
  private static String ECLIPSE_PLUGINS = ".plugins";

  static {
    // Each format gets exactly one storage for the whole class. Every provider built by
    // providerFor wraps one of these two instances.
    DMDBStorage = MetadataStorageFactory.newStorage(MetadataFormatType.MFT_DMDB);
    LegacyStorage = MetadataStorageFactory.newStorage(MetadataFormatType.MFT_LEGACY);
  }

  private MetadataProvider(final IMetadataStorage storage) {
    storage_ = storage;
  }

  /**
   * Returns a new provider over the shared storage for DMDB or legacy, and null for any other
   * format type.
   */
  public static MetadataProvider providerFor(final MetadataFormatType mft) {
    IMetadataStorage storage = null;
    switch (mft) {
    case MFT_DMDB:
      storage = DMDBStorage;
      break;
    case MFT_LEGACY:
      storage = LegacyStorage;
      break;
    default:
      break;
    }
    if (storage != null) {
      return new MetadataProvider(storage);
    }
    return null;
  }

  // Checks a single directory for a metadata folder to discover the storage format.
  // providerFor uses it while walking up the parent chain of a path.
  private static class MetadataFormatChecker {
    private IMetadataStorage impl_ = null;

    MetadataFormatChecker() {
    }

    IMetadataStorage impl() {
      return impl_;
    }

    /**
     * Returns MD_SUCCESS when a metadata folder is found, with impl() set to its storage. Returns
     * MD_NO_METADATA when none is found, leaving impl() null.
     */
    int checkDirectory(String startDir) {
      // Reset first, so a result left over from an earlier folder in the parent walk is never
      // reported.
      impl_ = null;
      // first, check the dmdb directory
      if (startDir.lastIndexOf(FilePath.getThisDirSep()) != startDir.length() - 1) {
        startDir += FilePath.getThisDirSep();
      }
      String testDir = startDir;
      // DMDB is tested before legacy, so a folder that has both kinds of metadata folder resolves
      // to DMDB.
      testDir += DMDBStorage.metadataDirname();
      File td = new File(testDir);
      if (td.exists() && td.isDirectory()) {
        impl_ = DMDBStorage;
        return IMetadataStorage.MD_SUCCESS;
      }
      testDir = startDir;
      testDir += LegacyStorage.metadataDirname();
      td = new File(testDir);
      if (td.exists() && td.isDirectory()) {
        // A legacy folder holding a .plugins subfolder is not counted as metadata. Returning
        // MD_NO_METADATA with impl_ still null lets providerFor keep climbing to the parent.
        testDir += FilePath.getThisDirSep();
      	testDir += ECLIPSE_PLUGINS;
      	File dotPlugins = new File(testDir);
      	if (dotPlugins.exists() && dotPlugins.isDirectory()) {
      		return IMetadataStorage.MD_NO_METADATA;
      	}
        impl_ = LegacyStorage;
        return IMetadataStorage.MD_SUCCESS;
      }
      // not found, return an error code
      return IMetadataStorage.MD_NO_METADATA;
    }

    /**
     * The fallback when no folder up the chain has metadata.
     */
    void useDefault() {
      impl_ = DMDBStorage;
    }
  }

  public static MetadataProvider providerFor(final String pathName, final Boolean isFile) {
    if (doDebug) {
      System.out.println(Thread.currentThread().getName() + " mppf " + pathName + " " + isFile);
    }
    File folderToCheck = new File(pathName);
    // When the path names a file, the search starts at its parent folder. A false or null isFile
    // starts at the path itself.
    if (isFile == Boolean.TRUE) {
      final File fp = new File(pathName);
      folderToCheck = fp.getParentFile();
    }
    final MetadataFormatChecker ctx = new MetadataFormatChecker();
    // check all the folders and parents until you either get an error
    // or a result
    int result = IMetadataStorage.MD_NO_METADATA; // error unless found
    // check for use cases where the folder to check is the plugins folder.
    // if it is, then it's not considered a legacy workarea.
    while (folderToCheck != null) {
      result = ctx.checkDirectory(folderToCheck.getAbsolutePath());
      if (IMetadataStorage.MD_NO_METADATA != result) {
        // error or result found. stop looking
        break;
      }
      folderToCheck = folderToCheck.getParentFile();
    }
    // we haven't found any metadata folders up the parent chain.
    // return the default provider
    if (IMetadataStorage.MD_NO_METADATA == result) {
      // Without this fallback, impl() would be null and the provider would fail on its first
      // synchronized call.
      ctx.useDefault();
    }
    return new MetadataProvider(ctx.impl());
  }

  /**
   * Opens the storage read-only only if it is closed, so an already read-write storage stays that
   * way. Returns the storage's status code paired with the raw bytes.
   */
  private Pair<Integer, byte[]> getMetadata(final MetadataTypes mt, final String pathName) {
    Pair<Integer, byte[]> md = null;
    synchronized (storage_) {
      if (!storage_.isOpen()) {
        storage_.open(MetadataMode.MM_READONLY);
      }
      md = storage_.read(mt, pathName);
    }
    return md;
  }

  // read error can be of two types
  // not found
  // other

  private BaseMetadata processMetadata(final MetadataTypes mt, final Pair<Integer, byte[]> md, final String pathName)
      throws MetadataException {
    final int mdCode = md.getFirst();
    BaseMetadata retval = null;
    String comment = "";
    if (IMetadataStorage.MD_SUCCESS == mdCode) {
      final byte[] input = md.getSecond();
      if (input != null && input.length > 0) {
        try {
          switch (mt) {
          case MT_ITEM:
            retval = MetadataFiles.readItemMetadata(getInputStream(input));
            comment = "item metadata";
            break;
          case MT_ITEMPROPS:
            retval = MetadataFiles.readItemPropsMetadata(getInputStream(input));
            comment = "item props metadata";
            break;
          case MT_DIR:
            retval = MetadataFiles.readDirectoryMetadata(getInputStream(input));
            comment = "folder metadata";
            break;
          case MT_DIRPROPS:
            retval = MetadataFiles.readDirectoryPropsMetadata(getInputStream(input));
            comment = "folder props metadata";
            break;
          case MT_WORKAREACONFIG:
            retval = MetadataFiles.readWorkAreaMetadata(getInputStream(input));
            comment = "work area metadata";
            break;
          default:
            break;
          }
        } catch (final IOException e) {
        }
      }
    } else if (IMetadataStorage.MD_NO_METADATA == mdCode) { // not found
      retval = null;
    } else {
      if (IMetadataStorage.MD_SUCCESS != mdCode) {
        throw new MetadataException("", "Error while reading " + comment + " for " + pathName + ".", mdCode);
      }
    }
    return retval;
  }

  /**
   * Each typed getter passes the same type to the read step and the parse step, then casts the
   * result. A null return means the metadata is absent, empty or could not be parsed.
   */
  public ItemMetadata getItemMetadata(final String pathName) throws MetadataException {
    if (doDebug) {
      System.out.println(Thread.currentThread().getName() + " gim " + pathName);
    }
    final Pair<Integer, byte[]> md = getMetadata(MetadataTypes.MT_ITEM, pathName);
    return (ItemMetadata) processMetadata(MetadataTypes.MT_ITEM, md, pathName);
  }

  public ItemPropsMetadata getItemPropsMetadata(final String pathName) throws MetadataException {
    if (doDebug) {
      System.out.println(Thread.currentThread().getName() + " gipm " + pathName);
    }
    final Pair<Integer, byte[]> md = getMetadata(MetadataTypes.MT_ITEMPROPS, pathName);
    return (ItemPropsMetadata) processMetadata(MetadataTypes.MT_ITEMPROPS, md, pathName);
  }

  public DirectoryMetadata getDirectoryMetadata(final String pathName) throws MetadataException {
    if (doDebug) {
      System.out.println(Thread.currentThread().getName() + " gdm " + pathName);
    }
    final Pair<Integer, byte[]> md = getMetadata(MetadataTypes.MT_DIR, pathName);
    return (DirectoryMetadata) processMetadata(MetadataTypes.MT_DIR, md, pathName);
  }

  public DirectoryPropsMetadata getDirectoryPropsMetadata(final String pathName) throws MetadataException {
    if (doDebug) {
      System.out.println(Thread.currentThread().getName() + " gdpm " + pathName);
    }
    final Pair<Integer, byte[]> md = getMetadata(MetadataTypes.MT_DIRPROPS, pathName);
    return (DirectoryPropsMetadata) processMetadata(MetadataTypes.MT_DIRPROPS, md, pathName);
  }

  public WorkAreaMetadata getWorkAreaMetadata(final String pathName) throws MetadataException {
    if (doDebug) {
      System.out.println(Thread.currentThread().getName() + " gwam " + pathName);
    }
    final Pair<Integer, byte[]> md = getMetadata(MetadataTypes.MT_WORKAREACONFIG, pathName);
    return (WorkAreaMetadata) processMetadata(MetadataTypes.MT_WORKAREACONFIG, md, pathName);
  }

  /**
   * Only the call that creates the iterator runs under the lock. Iterating happens outside it.
   * Null is returned when the storage reports false in the pair's first element, and otherwise the
   * caller owns the iterator and must close it.
   */
  public ProviderMetadataIterator getIterator(final MetadataTypes mt, final String pathName) {
    if (doDebug) {
      System.out.println(Thread.currentThread().getName() + " git " + pathName + " mt " + mt);
    }
    Pair<Boolean, IMetadataIterator> mit = null;
    synchronized (storage_) {
      if (doDebug) {
        System.out.println(Thread.currentThread().getName() + " git " + pathName + " mt " + mt);
      }
      if (!storage_.isOpen()) {
        storage_.open(MetadataMode.MM_READONLY);
      }
      mit = storage_.read(mt, pathName, null);
    }
    if (mit.getFirst()) {
      return new ProviderMetadataIterator(mt, mit.getSecond());
    }
    return null;
  }

  public int write(final String pathname, final BaseMetadata metadata) throws MetadataException {
    // The storage type comes from the runtime class of the metadata. A type that matches nothing
    // reaches storage as MT_UNKNOWN.
    final MetadataTypes mt = typeFromMetadata(metadata);
    if (doDebug) {
      System.out.println(Thread.currentThread().getName() + " write " + pathname + " mt = " + mt);
    }
    int status = IMetadataStorage.MD_SUCCESS;
    synchronized (storage_) {
      if (!storage_.isOpen()) {
        storage_.open(MetadataMode.MM_READWRITE);
      } else {
        // A storage that some earlier read opened read-only is reopened read-write before writing.
        if (storage_.mode() == MetadataMode.MM_READONLY) {
          storage_.reopen(MetadataMode.MM_READWRITE);
        }
      }
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        MetadataFiles.write(metadata, bos);
      } catch (final IOException e) {
      }
      // Serialization and the storage write both happen while the lock is held, so no other
      // provider on this storage can act between them.
      status = storage_.write(mt, pathname, bos.toByteArray());
      // A nonzero status throws, so a normal return always yields MD_SUCCESS.
      if (status != IMetadataStorage.MD_SUCCESS) {
        throw new MetadataException("", "Error while writing metadata for " + pathname + ".", status);
      }
    }
    return status;
  }

  /**
   * Returns the storage's raw status code. metadataExists reduces this to a boolean.
   */
  public int metadataExistsEx(final MetadataTypes mt, final String pathName) {
    if (doDebug) {
      System.out.println(Thread.currentThread().getName() + " exists " + pathName + " mt = " + mt);
    }
    int exists;
    synchronized (storage_) {
      if (!storage_.isOpen()) {
        storage_.open(MetadataMode.MM_READONLY);
      }
      exists = storage_.exists(mt, pathName);
    }
    return exists;
  }

  /**
   * True only when the storage reports MD_SUCCESS.
   */
  public boolean metadataExists(final MetadataTypes mt, final String pathName) {
    final boolean retval = (IMetadataStorage.MD_SUCCESS == metadataExistsEx(mt, pathName));
    return retval;
  }

  /**
   * Same read-write upgrade as write. The status is checked after the lock is released, and any
   * code other than MD_SUCCESS throws MetadataException.
   */
  public void removeMetadata(final MetadataTypes mt, final String pathName) throws MetadataException {
    int status;
    synchronized (storage_) {
      if (doDebug) {
        System.out.println(Thread.currentThread().getName() + " remove " + pathName + " mt = " + mt);
      }
      if (!storage_.isOpen()) {
        storage_.open(MetadataMode.MM_READWRITE);
      } else {
        if (storage_.mode() == MetadataMode.MM_READONLY) {
          storage_.reopen(MetadataMode.MM_READWRITE);
        }
      }
      status = storage_.remove(mt, pathName);
    }
    if (status != IMetadataStorage.MD_SUCCESS) {
      throw new MetadataException("", "Error while deleting metadata file for " + pathName + ".", status);
    }
  }

  // interface
  public MetadataMode mode() {
    return storage_.mode();
  }
  
  public MetadataTypes classify(final String pathname) {
    return storage_.classify(pathname);
  }

  public String metadataDirname() {
    return storage_.metadataDirname();
  }

  public String metadataFilename(final MetadataTypes mt, final String pathname) {
    return storage_.metadataFilename(mt, pathname);
  }

  public boolean isMetadataDir(final String dirName) {
    return storage_.isMetadataDir(dirName);
  }

  /**
   * Moves the item, folder and props metadata stored for source to dest, removing it from source.
   * Returns MD_SUCCESS on success, else the MD_* code of the step that failed.
   */
  public int moveMetadata(final String source, final String dest) {
    // MT_WORKAREACONFIG is not in this list, so work area metadata stays at the source.
    final MetadataTypes[] types = { MetadataTypes.MT_ITEM, MetadataTypes.MT_DIR, MetadataTypes.MT_ITEMPROPS,
        MetadataTypes.MT_DIRPROPS };
    synchronized (storage_) {
      if (!storage_.isOpen()) {
        storage_.open(MetadataMode.MM_READWRITE);
      } else if (storage_.mode() == MetadataMode.MM_READONLY) {
        storage_.reopen(MetadataMode.MM_READWRITE);
      }
      // Types missing at the source are skipped. Within a type, the write comes before the remove,
      // so a failed write never deletes the source copy. The first failure returns at once: if the
      // MT_DIR write fails, MT_ITEM has already moved to dest, while MT_DIR and the props types
      // remain at source.
      for (final MetadataTypes mt : types) {
        if (IMetadataStorage.MD_SUCCESS != storage_.exists(mt, source)) {
          continue;
        }
        final Pair<Integer, byte[]> md = storage_.read(mt, source);
        int status = md.getFirst();
        if (status == IMetadataStorage.MD_SUCCESS) {
          status = storage_.write(mt, dest, md.getSecond());
        }
        if (status == IMetadataStorage.MD_SUCCESS) {
          status = storage_.remove(mt, source);
        }
        if (status != IMetadataStorage.MD_SUCCESS) {
          return status;
        }
      }
    }
    return IMetadataStorage.MD_SUCCESS;
  }

  /**
   * Closes the shared storage, which affects every provider that wraps it. Later calls on any of
   * them reopen it through their isOpen checks.
   */
  public void close() {
    synchronized (storage_) {
      if (storage_ != null) {
        storage_.close();
      }
    }
  }

  //metadata change listener 
  
  public void addMetadataChangeListener(IMetadataChangeListener listener) {
    // Listeners are registered on the storage itself, so they also see changes made through other
    // providers that share it.
    storage_.addMetadataChangeListener(listener);
  }

  public void removeMetadataChangeListener(IMetadataChangeListener listener) {
    storage_.removeMetadataChangeListener(listener);
  }
 
  
  /**
   * Null or empty input gives null rather than an empty stream. The MetadataHolder constructor
   * relies on this to skip parsing.
   */
  private static ByteArrayInputStream getInputStream(final byte[] in) {
    ByteArrayInputStream ret = null;
    if (in != null && in.length > 0) {
      ret = new ByteArrayInputStream(in);
    }
    return ret;
  }

  /**
   * The instanceof tests run in this order and the first match wins. Null or any other class gives
   * MT_UNKNOWN.
   */
  public static MetadataTypes typeFromMetadata(final BaseMetadata metadata) {
    MetadataTypes mt = MetadataTypes.MT_UNKNOWN;
    if (metadata instanceof ItemMetadata) {
      mt = MetadataTypes.MT_ITEM;
    } else if (metadata instanceof ItemPropsMetadata) {
      mt = MetadataTypes.MT_ITEMPROPS;
    } else if (metadata instanceof DirectoryMetadata) {
      mt = MetadataTypes.MT_DIR;
    } else if (metadata instanceof DirectoryPropsMetadata) {
      mt = MetadataTypes.MT_DIRPROPS;
    } else if (metadata instanceof WorkAreaMetadata) {
      mt = MetadataTypes.MT_WORKAREACONFIG;
    }
    return mt;
  }
}
