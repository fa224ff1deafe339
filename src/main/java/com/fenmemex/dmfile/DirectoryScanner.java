package com.fenmemex.dmfile;

import com.fenmemex.dmfile.metadb.IMetadataStorage;
import com.fenmemex.dmfile.metadb.MetadataProvider;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/** Class responsible for finding all the files in a directory tree.
 *
 */
public class DirectoryScanner
{
   private String pathName_;
   private boolean recursive_;
   private boolean includeFiles_;
   private boolean includeDirs_;
   private boolean includeDeleted_;
   private boolean hasMetadataDir_;
   /* class used for a callback to process the entry */
   public static interface DirectoryEntryCallback
   {
      /**
       * Returning false stops the scan. file is null for entries that exist only in metadata.
       * hasParentDirMetadata(dirPath) feeds the flag that a subdirectory scan starts with.
       */
      boolean invoke( String entryPath, String parentPath, String name, File file,
            HasParentDirMetadataObj hasParentDirMetadata,
            MetadataProvider.MetadataProviderHolder mph );
      boolean hasParentDirMetadata( String dirPath );
   };

   /**
    * Mutable so the callback can change it. Each scanner owns one, and a change affects later
    * entries of the same directory and the value passed to its subdirectories.
    */
   public static class HasParentDirMetadataObj
   {
      private boolean hasParentDirMetadata_ = true;

      public boolean getBooleanValue() { return hasParentDirMetadata_; }
      public void setBooleanValue( boolean val ) { hasParentDirMetadata_ = val; }
   };

   private HasParentDirMetadataObj hasParentDirMetadata_ = null;
   private MetadataProvider.MetadataProviderHolder mph_ = null;

   /** ctor */
   public DirectoryScanner( String pathName, PatternSet inclusions,
         PatternSet exclusions, DirectoryEntryCallback userCallback,
         MSGErrHandler errH,
         MetadataProvider.MetadataProviderHolder mph )
   {
      this( pathName, inclusions, exclusions, userCallback, errH, mph, true );
   }
   /**
    * The path is normalized so entry paths can be built by plain concatenation: null or empty
    * becomes ".", and a separator is appended. Example: "src" becomes "src/", and file "a.c" is
    * reported as "src/a.c".
    */
   public DirectoryScanner( String pathName, PatternSet inclusions,
         PatternSet exclusions, DirectoryEntryCallback userCallback,
         MSGErrHandler errH,
         MetadataProvider.MetadataProviderHolder mph,
         boolean hasParentDirMetadata )
   {
      // must have something
      if ( pathName == null || pathName.length() == 0 )
      {
         pathName = ".";
      }
      // must end with separator
      if ( !pathName.endsWith( File.separator ) )
      {
         pathName += File.separator;
      }
      pathName_ = pathName;
      inclusions_ = inclusions;
      exclusions_ = exclusions;
      userCallback_ = userCallback;
      // Nothing is reported until files or directories are included.
      recursive_ = false;
      includeFiles_ = false;
      includeDirs_ = false;
      includeDeleted_ = false;
      hasMetadataDir_ = false;
      hasParentDirMetadata_ = new HasParentDirMetadataObj();
      hasParentDirMetadata_.setBooleanValue( hasParentDirMetadata );
      mph_ = mph;
      errH_ = errH;
   }

   MSGErrHandler errH() { return errH_; }

   String directory()
   {
      return pathName_;
   }

   boolean isRecursive()
   {
      return recursive_;
   }

   boolean isIncludeFiles()
   {
      return includeFiles_;
   }

   boolean isIncludeDirs()
   {
      return includeDirs_;
   }

   boolean isIncludeDeleted()
   {
      return includeDeleted_;
   }

   public void setRecursive( boolean flag )
   {
      recursive_ = flag;
   }

   public void setIncludeFiles( boolean flag )
   {
      includeFiles_ = flag;
   }

   public void setIncludeDirs( boolean flag )
   {
      includeDirs_ = flag;
   }

   public void setIncludeDeleted( boolean flag )
   {
      includeDeleted_ = flag;
   }

   /**
    * The bare name is recorded whether or not it is reported, so the deleted-entry pass can tell
    * on-disk items from missing ones.
    */
   private boolean visitFile( File file, String filePath )
   {
      String fileName = file.getName();
      boolean retStatus = true;
      // add file to collection
      getFiles().add( fileName );
      // if including files process it
      if ( isIncludeFiles() )
      {
         StringBuffer sb = new StringBuffer( filePath );
         sb.append( fileName );
         String fullPath = sb.toString();
         // check the patterns
         if ( pathMatches( fullPath ) )
         {
            // if we have a match process it
            retStatus = processDirEntry( file, fullPath, filePath, fileName );
         }
      }
      return retStatus;
   }

   /**
    * The metadata directory, matched ignoring case, is neither recorded nor descended into. Seeing
    * it enables the deleted-entry pass. Other directories are recorded by full path.
    */
   private boolean visitDirectory( File file, String dirPath, MetadataProvider mdp )
   {
      String dirName = file.getName();
      boolean retStatus = true;
      // skip metadata dir. it is a special case
      if ( dirName.equalsIgnoreCase( mdp.metadataDirname() ) )
      {
         // have a metadata directory
         hasMetadataDir_ = true;
      }
      else
      {
         StringBuffer sb = new StringBuffer( dirPath );
         sb.append( dirName );
         String fullPath = sb.toString();
         // add directory to collection
         getDirectories().add( fullPath );
         if ( isIncludeDirs() )
         {
            // check the patterns
            if ( pathMatches( fullPath ) )
            {
               // process it
               retStatus = processDirEntry( file, fullPath, dirPath, dirName );
            }
         }
      }
      return retStatus;
   }

   /**
    * Reports item and directory metadata with no matching disk entry, passing a null File to the
    * callback. Items are compared by bare name, directories by full path.
    */
   private boolean visitMetadataFile( String fileName, String entryPath,
         IMetadataStorage.MetadataTypes metadataType )
   {
      boolean retStatus = true;
      // only item and directory metadata are of interest
      if ( metadataType != IMetadataStorage.MetadataTypes.MT_ITEM &&
            metadataType != IMetadataStorage.MetadataTypes.MT_DIR )
      {
         return true;
      }
      // create the full path to the metadata file
      // check for a file that is missing from disk
      boolean includeAsFile = false;
      boolean includeAsDir = false;
      StringBuffer sb = new StringBuffer( entryPath );
      sb.append( fileName );
      String fullPath = sb.toString();
      // this isn't in the files list or the directory list or pattern set so it
      // may have been deleted from disk.
      if ( IMetadataStorage.MetadataTypes.MT_ITEM == metadataType )
      {
         // if already in the collection then done
         includeAsFile = !getFiles().contains(
                           fileName ) && isIncludeFiles();
      }
      else
      {
         // if already in the collection then done
         includeAsDir = !getDirectories().contains(
                           fullPath ) && isIncludeDirs();
      }
      if ( includeAsFile || includeAsDir )
      {
         // not on disk
         if ( pathMatches( fullPath ) )
         {
            // no file object, the entry exists only in metadata
            retStatus = processDirEntry( null, fullPath, entryPath, fileName );
         }
      }
      return retStatus;
   }

   /**
    * Order matters: the disk pass fills the file and directory sets before the metadata pass reads
    * them, and recursion comes last. A false callback result is passed to SimpleDirectoryScanner
    * as -1.
    */
   public boolean scan()
   {
      // scan this dir using file system
      SimpleDirectoryScanner ds = new SimpleDirectoryScanner(
               directory(), errH() );

      MetadataProvider tmpMdp = null;
      boolean ownProvider = ( mph_ == null );
      if ( !ownProvider )
      {
         tmpMdp = mph_.getProvider();
      }
      else
      {
         // A provider opened here is closed in the finally block. One taken from the holder stays
         // open for its owner. The callbacks and subdirectory scans get it through the holder,
         // so they do not close the shared storage under an open metadata iterator.
         tmpMdp = MetadataProvider.providerFor( directory(), Boolean.valueOf( false ) );
         mph_ = new MetadataProvider.MetadataProviderHolder( tmpMdp );
      }
      final MetadataProvider mdp = tmpMdp;
      try
      {
         boolean retStatus = ds.scan( new SimpleDirectoryScanner.FileCallback()
         {
            public int invoke( String parentPath, File file )
            {
               boolean retStatus = true;
               if ( !file.isDirectory() )
               {
                  retStatus = visitFile( file, parentPath );
               }
               else
               {
                  retStatus = visitDirectory( file, parentPath, mdp );
               }
               int result = retStatus ? 0 : -1;
               return result;
            }
         } );
         // check for metadata files that don't appear on disk
         if ( retStatus && hasMetadataDir_ && isIncludeDeleted() )
         {
            MetadataProvider.ProviderMetadataIterator itemMetadataIterator =
               mdp.getIterator( IMetadataStorage.MetadataTypes.MT_ITEM, directory() );
            MetadataProvider.ProviderMetadataIterator directoryMetadataIterator =
               mdp.getIterator( IMetadataStorage.MetadataTypes.MT_DIR, directory() );
            MetadataProvider.MetadataHolder mdh = null;
            try {
                // Items are visited before directories. A false result ends both loops.
                while( itemMetadataIterator != null && itemMetadataIterator.hasNext() && retStatus )
                {
                    mdh = itemMetadataIterator.next();
                    retStatus = visitMetadataFile(
                               mdh.getBaseName(), directory(),
                               IMetadataStorage.MetadataTypes.MT_ITEM );
                }
                while( directoryMetadataIterator != null && directoryMetadataIterator.hasNext() && retStatus )
                {
                    mdh = directoryMetadataIterator.next();
                    retStatus = visitMetadataFile(
                               mdh.getBaseName(), directory(),
                               IMetadataStorage.MetadataTypes.MT_DIR );
                }
            }
            finally {
               // Both iterators are closed even if a visit throws.
               if (itemMetadataIterator != null ) {
                  itemMetadataIterator.close();
               }
               if (directoryMetadataIterator != null ) {
                  directoryMetadataIterator.close();
               }
            }
         }
         // see if descend the tree
         if ( retStatus && isRecursive() && !getDirectories().isEmpty() )
         {
            retStatus = scanDirs();
         }
         return retStatus;
      }
      finally {
         // if we opened the provider close it.
         if ( ownProvider )
         {
            mph_ = null;
            mdp.close();
         }
      }
   }

   // exclude files not matching exclusion patterns
   private boolean pathExcluded( String fileName )
   {
      return (exclusions_ != null ? exclusions_.matches( fileName ) : false);
   }

   // exclude files not matching inclusion patterns
   private boolean pathIncluded( String fileName )
   {
      return (inclusions_ != null ? inclusions_.matches( fileName ) : true);
   }

   // check path to see if it matches patterns
   private boolean pathMatches( String fileName )
   {
      // Exclusion wins over inclusion. A null exclusion set excludes nothing, and a null inclusion
      // set includes everything.
      boolean match = !pathExcluded( fileName ) && pathIncluded( fileName );
      return match;
   }

   private boolean processDirEntry( File file, String entryPath,
                String parentPath,
                String entryName )
   {
      boolean retStatus = userCallback_.invoke( entryPath, parentPath, entryName,
            file,
            hasParentDirMetadata_, mph_ );
      return retStatus;
   }

   /**
    * Subdirectories are scanned in sorted order with this scanner's settings. A failing
    * subdirectory does not stop its siblings but makes the result false. A child gets parent
    * metadata only if this directory has it and the callback, when present, agrees.
    */
   private boolean scanDirs()
   {
      boolean retStatus = true;
      // iterate the dirs saved so far
      boolean anyFailed = false;
      for ( Iterator it = getDirectories().iterator(); retStatus && it.hasNext(); )
      {
         String dirPath = (String)it.next();
         boolean hasParentDirMetadata = hasParentDirMetadata_.getBooleanValue() &&
                  (userCallback_ == null || userCallback_.hasParentDirMetadata(
                        dirPath ));

         DirectoryScanner dsc = new DirectoryScanner( dirPath,
               inclusions_, exclusions_, userCallback_, errH(), mph_,
               hasParentDirMetadata );
         dsc.setRecursive( isRecursive() );
         dsc.setIncludeFiles( isIncludeFiles() );
         dsc.setIncludeDirs( isIncludeDirs() );
         dsc.setIncludeDeleted( isIncludeDeleted() );
         boolean dirStatus = dsc.scan();
         if ( !dirStatus )
         {
            anyFailed = true;
         }
      }
      return retStatus && !anyFailed;
   }

   /**
    * TreeSet keeps the recursion order sorted.
    */
   private Set getDirectories()
   {
      if ( dirs_ == null )
      {
         dirs_ = new TreeSet();
      }
      return dirs_;
   }

   private Set getFiles()
   {
      if ( files_ == null )
      {
         files_ = new HashSet();
      }
      return files_;
   }

   // support case-insensitive filesystems
   private boolean startsWith( String s, String p )
   {
      if ( s.startsWith( p ) )
      {
         return true;
      }
      // only platform 6 compares case-insensitively
      if ( FilePlatforms.getPlatform() != 6 )
      {
         return false;
      }
      // fallback on unicase
      String su = s.toUpperCase();
      String pu = p.toUpperCase();
      return su.startsWith( pu );
   }

   // support for case-insensitive filesystems
   private boolean endsWith( String s, String p )
   {
      if ( s.endsWith( p ) )
      {
         return true;
      }
      // only platform 6 compares case-insensitively
      if ( FilePlatforms.getPlatform() != 6 )
      {
         return false;
      }
      // fallback on unicase
      String su = s.toUpperCase();
      String pu = p.toUpperCase();
      return su.endsWith( pu );
   }

   // members
   private PatternSet inclusions_;
   private PatternSet exclusions_;
   private DirectoryEntryCallback userCallback_;
   private final boolean traceDS = false;
   private Set dirs_;
   private Set files_;
   private MSGErrHandler errH_;
} // class DirectoryScanner
