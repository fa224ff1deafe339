/*
 * Carries the outcome of a remote build-sources request: the result code, reason, RPC message and
 * an array of BuildSourceItem objects. The fields are filled either through the setters or in one
 * pass by parseServerData, which rebuilds the items from the server's parallel arrays. toString
 * renders the code and the items for logging.
 */
package com.fenmemex.dmfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildSourcesResult {

	private String rpcMessage;
	private int resultCode;
	private int remoteStatus;
	private int remoteReason;
	private BuildSourceItem[] items;
	
	public String getRpcMessage() {
		return rpcMessage;
	}
	
	public void setRpcMessage(String message) {
		rpcMessage = message;
	}
	
	public int getResultCode() {
		return resultCode;
	}

	public int getRemoteStatus() {
		return remoteStatus;
	}
	
	public int getRemoteReason() {
		return remoteReason;
	}
	
	public BuildSourceItem[] getItems() {
		return items;
	}
	
	public void setResultCode(int result) {
		resultCode = result;
	}
		
	public void setRemoteStatus(int remoteStatus) {
		this.remoteStatus = remoteStatus;
	}
	
	public void setRemoteReason(int remoteReason) {
		this.remoteReason = remoteReason;
	}
	
	public void setItems(BuildSourceItem[] items) {
		this.items = items;
	}


	/**
	 * Most arrays are indexed by item position, but the attribute data is flattened:
	 * outputAttributeCounts[i] gives how many consecutive entries of outputAttributeIndexes and
	 * outputAttributeValueCounts belong to item i, and each value count gives how many consecutive
	 * entries of outputAttributeValues belong to that attribute. remoteCode is stored as the
	 * reason, and remoteStatus is not touched.
	 */
	public void parseServerData(int resultCode, int remoteCode, int count,
			int[] allRelPathsUids, String[] relpathsVals,
			int[] outputRelPathsUids, int[] outputItemUids,
			int[] outputItemFlags, String[] outputItemFiles,
			String[] outputItemBuildTypes, String[] outputItemIds,
			String[] outputItemVariants, String[] outputItemTypes,
			String[] outputItemRevisions, int[] outputAttributeCounts,
			int[] outputAttributeIndexes,
			int[] outputAttributeValueCounts, String[] outputAttributeValues, List attributeNames,
			String rpcMessage)
	{
		this.rpcMessage = rpcMessage;
		this.resultCode = resultCode;
		this.remoteReason = remoteCode;
		// Maps each relative-path uid to its path; if the two arrays differ in length, the extra
		// entries are ignored.
		Map relPaths = new HashMap(allRelPathsUids.length);
		for(int i=0; i<allRelPathsUids.length && i<relpathsVals.length; i++)
		{
			relPaths.put(allRelPathsUids[i], relpathsVals[i]);
		}
		// The array is sized by count even when a source array is shorter, so trailing slots stay
		// null.
		items = new BuildSourceItem[count];
		// These running offsets into the flattened attribute arrays carry over from one item to
		// the next.
		int attrIndex = 0;
		int attrValueIndex = 0;
		for(int i=0; i<count && i<outputItemFiles.length && i<outputRelPathsUids.length;i++)
		{
			// A uid missing from the map gives a null relative path.
			String relPath = (String) relPaths.get(outputRelPathsUids[i]);
			items[i] = new BuildSourceItem(outputItemFiles[i], relPath);
			if (i < outputItemBuildTypes.length) items[i].setBuildType(outputItemBuildTypes[i]);
			if (i < outputItemIds.length) items[i].setItemId(outputItemIds[i]);
			if (i < outputItemVariants.length) items[i].setItemVariant(outputItemVariants[i]);
			if (i < outputItemTypes.length) items[i].setItemType(outputItemTypes[i]);
			if (i < outputItemRevisions.length) items[i].setItemRevision(outputItemRevisions[i]);
			if (i < outputItemUids.length) items[i].setItemUid(outputItemUids[i]);
			if (i < outputItemFlags.length) items[i].setItemFlag(outputItemFlags[i]);
			if (i < outputAttributeCounts.length)
			{
				int attrCount = outputAttributeCounts[i];
				// A count of zero or less leaves the item without attribute arrays and does not
				// advance attrIndex.
				if(attrCount > 0 )
				{
					String[][] attrValues = new String[attrCount][];
					String[] attrNames = new String[attrCount];
					for(int j=0; j<attrValues.length; j++)
					{
						// Example: item 0 has count 2 with value counts 1 and 3, and item 1 has
						// count 1 with value count 2. Item 0 reads attribute slots 0-1 and values
						// 0-3, and item 1 reads slot 2 and values 4-5.
						int attrPos = j+attrIndex;
						// If the value-count array is too short, attrValues[j] stays null and
						// attrValueIndex does not advance.
						if(attrPos < outputAttributeValueCounts.length)
						{
							int valCount = outputAttributeValueCounts[attrPos];
							attrValues[j] = new String[valCount];
							for(int valuePos=0;valuePos<attrValues[j].length;valuePos++)
							{
								int valueAt = valuePos+attrValueIndex;
								if(valueAt<outputAttributeValues.length)
								{
									attrValues[j][valuePos] = outputAttributeValues[valueAt];
								}
							}
							attrValueIndex +=valCount;
						}
						if(attrPos < outputAttributeIndexes.length)
						{
							int index = outputAttributeIndexes[j+attrIndex];
							// A name index outside attributeNames leaves that attribute's name
							// null.
							if(index>=0 && index<attributeNames.size())
							{
								attrNames[j] = (String)attributeNames.get(index);
							}
						}
					}
					items[i].setAttributeNames(attrNames);
					items[i].setAttributeValues(attrValues);
					attrIndex +=attrCount;
				} 
			}
		}
	}
	
	/**
	 * Items are written one per line through their own toString; when items is null, only the
	 * result code is written.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ResultCode=");
		sb.append(this.resultCode);
		if(items!=null)
		{
			sb.append("Items returned:\n");
			for(int i=0; i<items.length;i++)
			{
				sb.append(items[i]);
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
