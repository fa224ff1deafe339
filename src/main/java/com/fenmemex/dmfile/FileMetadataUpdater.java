package com.fenmemex.dmfile;

import com.fenmemex.dmfile.metadb.MetadataException;
import com.fenmemex.dmfile.metadb.MetadataProvider;

import java.io.File;

/**
 * Utility class to update the relative path, measured from the area root, in the metadata of entries under an area.
 */
public class FileMetadataUpdater implements DirectoryScanner.DirectoryEntryCallback
{
	private String areaRoot_;
	private boolean  newFormat_ = true;
	private MSGErrHandler errH_; 

	public FileMetadataUpdater(String areaRoot, MSGErrHandler err)
	{
		areaRoot_ = areaRoot;
		errH_ = err;
		
	}
		
	/**
	 * Returns false only when the entry is not on disk or the provider write throws. Entries with
	 * no metadata, with a read error, or with a moved-from path are left untouched and still count
	 * as success.
	 */
	boolean updateMetadata(String entryPath, MetadataProvider.MetadataProviderHolder mph){
		boolean retStatus = true;
		File file = new File(entryPath);
		if (!file.exists())
			return false;
		MetadataReader reader = new MetadataReader(entryPath, newFormat_, new MetadataReader.ReaderErrorHandler() {
		
			@Override
			public void add(String error) {
				errH_.add(error);			
			}
			
			@Override
			public void add(String code, String error) {
				errH_.add(code, error);			
			}
			
			@Override
			public void add(String code, String error, Exception e) {
				errH_.add(code, error, e);			
			}
		}, mph, null);
		int mdResult = reader.getResult();
		String meta = reader.getMetadataStr();

		if (mdResult == BaseMetadata.MD_NO_METADATA || mdResult != BaseMetadata.MD_SUCCESS) {
			// There is no metadata for this entry or there was an error reading the metadata (other than no metadata found)
			return retStatus;
		}

		// The casts below rely on the disk check: a directory must parse to DirectoryMetadata and
		// a file to ItemMetadata.
		BaseMetadata bm = MetadataStrings.read(meta);
		String movedFrom;
		if (file.isDirectory()){
			movedFrom = ((DirectoryMetadata) bm).getMovedFrom();
		} else {
			movedFrom = ((ItemMetadata) bm).getMovedFrom();
		}

		if (movedFrom == null || movedFrom.length() == 0) {
			// Only entries without a moved-from path get their relative path recalculated and stored.

			// Obtain the AreaRoot and calculate relative path. 
			FilePath fp1 = new FilePath(areaRoot_, FilePlatforms.getPlatform());
			FilePath fp2 = new FilePath(entryPath, FilePlatforms.getPlatform());
			String relPath = fp1.subPath(fp1, fp2);
			boolean isDir = file.isDirectory();

			// When subPath yields null, nothing is written and the call still succeeds.
			if (relPath != null){
				if (isDir)
					((DirectoryMetadata) bm).setRelPath(relPath);
				else
					((ItemMetadata) bm).setRelPath(relPath);
				MetadataProvider mdp = null;
				try {
					// A provider taken from the holder is shared and stays open for the caller.
					// One opened here is closed in the finally block.
					mdp = (mph != null) ? mph.getProvider() : MetadataProvider.providerFor(entryPath, !isDir);
					mdp.write(entryPath, bm);
				} catch (MetadataException mde) {
					return false;
				} 
				finally {
					if (mph == null && mdp != null)
						mdp.close();
				}		
			}
		}
		return retStatus;

	}

	/**
	 * Scanner callback. Only entryPath and mph are used, and the result is that of updateMetadata.
	 */
	public boolean invoke(String entryPath, String parentPath,
			String entryName, File entry,
			DirectoryScanner.HasParentDirMetadataObj hasParentDirMetadata, MetadataProvider.MetadataProviderHolder mph){

		boolean retStatus = updateMetadata(entryPath, mph);
		
		return retStatus;
	}


	public boolean hasParentDirMetadata(String dirPath){
		return true;
	}
	
}
