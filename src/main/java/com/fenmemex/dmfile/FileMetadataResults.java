/*
 * Acts as the DirectoryScanner callback that reads metadata for each visited entry and records one
 * result per entry in five caller-supplied lists kept in step by index. invoke hands each entry to
 * readMetadata. That method first applies the optional inclusion and exclusion patterns to the
 * path relative to the area root, then reads metadata through a MetadataReader and appends the
 * result code, metadata string, path, size and change state. The scanner asks hasParentDirMetadata
 * before descending into a subdirectory; the answer can only be false once that directory's own
 * entry has been recorded.
 */
package com.fenmemex.dmfile;

import com.fenmemex.dmfile.metadb.MetadataProvider;

import java.io.File;
import java.util.List;

/** callback implementation for storing results */
public class FileMetadataResults implements DirectoryScanner.DirectoryEntryCallback
{
   /**
    * Stays null until setAreaRoot receives a non-empty value; while it is null, readMetadata skips
    * pattern filtering.
    */
   private String areaRoot_;
   /**
    * Length of areaRoot_ including its trailing separator, used to cut the root off entry paths.
    */
   private int areaRootLen_ = 0;
   private boolean includeChangesOnly_ = false;
   private boolean newFormat_;
   private PatternSet inclusions_;
   private PatternSet exclusions_;
   /**
    * The caller owns these lists, and addEntry appends to all five together, so index i in each
    * describes the same entry.
    */
   private List mdResults_;
   private List metadataBlobs_;
   private List fileNames_;
   private List fileSizes_;
   private List diffTypes_;
   private MSGErrHandler errH_;

   private void addEntry( int mdResult, String metadataBlob, String filePath,
            long fileSize, int diffType )
   {
      mdResults_.add( new Integer( mdResult ) );
      metadataBlobs_.add( metadataBlob );
      fileNames_.add( filePath );
      fileSizes_.add( new Long( fileSize ) );
      diffTypes_.add( new Integer( diffType ) );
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
      boolean match = !pathExcluded( fileName ) && pathIncluded( fileName );
      return match;
   }

   public FileMetadataResults( boolean newFormat,
                               List mdResults,
                               List metadataBlobs,
                               List fileNames,
                               List fileSizes,
                               List diffTypes,
                               MSGErrHandler errH )
   {
      mdResults_ = mdResults;
      metadataBlobs_ = metadataBlobs;
      fileNames_ = fileNames;
      fileSizes_ = fileSizes;
      diffTypes_ = diffTypes;
      errH_ = errH;
      newFormat_ = newFormat;
   }

   public void setInclusions( PatternSet ps )
   {
      inclusions_ = ps;
   }

   public void setExclusions( PatternSet ps )
   {
      exclusions_ = ps;
   }

   String getAreaRoot()
   {
      return areaRoot_;
   }

   public void setAreaRoot( String value ) {
      // Null or empty values are ignored and keep any earlier root. Example: "/ws/area" becomes
      // "/ws/area/" with length 9.
      if (value != null && !value.equals(""))
      {
         if ( !value.endsWith( File.separator ) )
         {
            value += File.separator;
         }
         areaRoot_ = value;
         areaRootLen_ = areaRoot_.length();
      }
   }

   boolean includeChangesOnly()
   {
      return includeChangesOnly_;
   }

   public void includeChangesOnly( boolean flag )
   {
      includeChangesOnly_ = flag;
   }

   // read the metadata of an entry and record the result
   boolean readMetadata(
            String entryPath,
			DirectoryScanner.HasParentDirMetadataObj hasParentDirMetadata,
            MetadataProvider.MetadataProviderHolder mph )
   {
      boolean retStatus = true;

      // if we care about files or dirs within an include/exclude pattern
      // see if this entry matches
      boolean excludedByFilter = false;
      // Filtering runs only when a root and at least one pattern set both exist; paths outside the
      // root are never filtered out.
      if ( (getAreaRoot() != null) &&
            (inclusions_ != null || exclusions_ != null) )
      {
         // check path pattern
         if ( entryPath.startsWith( getAreaRoot() ) )
         {
            // see if visit path excluded by filter
            String entryRelPath = entryPath.substring( areaRootLen_ );
            // The relative path is normalised through FilePath for the current platform, and its
            // '/' characters are then turned into the local separator before the patterns are
            // matched.
            FilePath relPath = new FilePath( entryRelPath,
                  FilePlatforms.getPlatform() );
            String entryUniPath = relPath.toString().replace( '/',
                  File.separatorChar );
            if ( !pathMatches( entryUniPath ) )
            {
               excludedByFilter = true;
            }
         }
      }
      if ( excludedByFilter )
      {
         return true; // success but we're skipping this entry
      }
      // read meta-data
      MetadataReader reader = new MetadataReader( entryPath,
               newFormat_,
               new MetadataReader.ReaderErrorHandler() {
         public void add( String error )
         {
            errH_.add( error );
         }
         public void add( String code, String error )
         {
            errH_.add( code, error );
         }
         public void add( String code, String error, Exception e )
         {
            errH_.add( code, error, e );
         }
			},
			mph,
            null );
      int mdResult = reader.getResult();
      String meta = reader.getMetadataStr();
      long diskSize = reader.getDiskSize();
      int changeState = reader.getChangeState();
      if ( reader.isDirectory() )
      {
         // In the size list, -2 marks a directory, while -1 marks an error entry below.
         diskSize = -2;
      }

      if ( mdResult == BaseMetadata.MD_SUCCESS )
      {
         // verify that parent directory has metadata
         if (!hasParentDirMetadata.getBooleanValue())
         {
			// Bit 0x10 decides the outcome. Without it, the entry is reported as having no
			// metadata with state 8. With it, the shared flag is set back to true, so later
			// entries of this scan and the subdirectories it descends into see a parent with
			// metadata.
			if ( (changeState & 0x10) == 0)
			{
               // parent dir has no metadata, so the entry is treated as having none
               mdResult = BaseMetadata.MD_NO_METADATA;
               meta = "";
			   changeState = 8;
			} else {
			   hasParentDirMetadata.setBooleanValue(true);
			}
         }
         // Example of the filter below: states 2 and 4 are kept, while states 0 and 1 are dropped
         // when only changes are wanted.
         if ( !includeChangesOnly() )
         {
            addEntry( mdResult, meta, entryPath, diskSize, changeState );
         }
         else if ( (changeState & 8) != 0 ||
                   (changeState & 2) != 0 ||
                  (changeState & 0x10) != 0 ||
                   (changeState & 4) != 0 )
         {
            addEntry( mdResult, meta, entryPath, diskSize, changeState );
         }
      }
      else if ( mdResult != BaseMetadata.MD_NO_METADATA && changeState != 8 )
      {
         // add error
         addEntry( mdResult, "", entryPath, -1, changeState );
         // Failed reads are recorded with size -1. Only MD_READ_ERROR keeps invoke returning true;
         // any other failure code makes it return false.
         retStatus = (mdResult == BaseMetadata.MD_READ_ERROR);
      }
      else
      {
         // if directory create empty metadata to mark it as a directory
         if ( reader.isDirectory() && mdResult == BaseMetadata.MD_NO_METADATA )
         {
            // Files without metadata, and entries that reach this branch with state 8, keep the
            // reader's string, or an empty one if it is null.
            DirectoryMetadata dm = new DirectoryMetadata();
            dm.setNoMeta( true );
            meta = MetadataStrings.write( dm, 0, newFormat_ );
         }
         addEntry( BaseMetadata.MD_NO_METADATA, meta != null ? meta : "", entryPath, diskSize,
                   changeState );
      }
      return retStatus;
   }

   /**
    * parentPath, entryName and the File are not used, so entries that exist only in metadata,
    * which arrive with a null File, are handled by path like any other.
    */
   public boolean invoke( String entryPath, String parentPath,
         String entryName, File entry,
		 DirectoryScanner.HasParentDirMetadataObj hasParentDirMetadata,
         MetadataProvider.MetadataProviderHolder mph )
   {
      boolean retStatus = readMetadata( entryPath, hasParentDirMetadata,
    		  mph );
      return retStatus;
   }

   public boolean hasParentDirMetadata( String dirPath )
   {
	   // Defaults to true, so a null path, missing lists or a directory that was never recorded
	   // all count as having metadata.
	   boolean hasParentDirMetadata = true;
	   if (dirPath == null) {
		   return hasParentDirMetadata;
	   }
	   if ( fileNames_ == null || mdResults_ == null ) {
		   return hasParentDirMetadata;
	   }
	   
	   if ( fileNames_.contains(dirPath) )
	   {
		   // Uses the first recorded occurrence of the path. Because readMetadata may already have
		   // downgraded MD_SUCCESS to MD_NO_METADATA, a directory under a parent without metadata
		   // also reports false here.
		   int i = fileNames_.indexOf(dirPath);
		   if (i >= 0 && i < mdResults_.size()) {
			   Object obj = mdResults_.get(i);
			   if ( obj instanceof Integer ) {
				   hasParentDirMetadata = ((Integer)obj).intValue() == BaseMetadata.MD_SUCCESS;
			   }
		   }
	   }
	   return hasParentDirMetadata;
   }

} // class FileMetadataResults
