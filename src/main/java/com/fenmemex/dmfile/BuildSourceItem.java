/*
 * Holds one build source: its file and relative path, given at construction, plus item fields and
 * parallel attribute arrays set one by one through setters. toString renders all of them as a
 * single comma-separated line.
 */
package com.fenmemex.dmfile;

import java.util.Arrays;

/**
 * One item of a BuildSourcesResult: its file, relative path, fields and attributes.
 */
public class BuildSourceItem {

	private String file;
	private String relPath;
	private String buildType;
	private String itemId;
	private String itemVariant;
	private String itemType;
	private String itemRevision;
	/**
	 * An unset uid or flag stays 0, and toString prints it as 0.
	 */
	private int itemUid;
	private int itemFlag;
	/**
	 * Parallel to attributeValues: the values of attributeNames[i] are in attributeValues[i], and
	 * toString looks them up by that same index.
	 */
	private String[] attributeNames;
	private String[][] attributeValues;

	public BuildSourceItem(String file, String relPath) {
		this.file = file;
		this.relPath = relPath;
	}

	public void setBuildType(String buildType) {
		this.buildType = buildType;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setItemVariant(String itemVariant) {
		this.itemVariant = itemVariant;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public void setItemRevision(String itemRevision) {
		this.itemRevision = itemRevision;
	}

	public void setItemUid(int itemUid) {
		this.itemUid = itemUid;
	}

	public void setItemFlag(int itemFlag) {
		this.itemFlag = itemFlag;
	}

	/**
	 * @param attributeNames the attribute names, parallel to the values
	 */
	public void setAttributeNames(String[] attributeNames) {
		this.attributeNames = attributeNames;
	}

	/**
	 * @param attributeValues the values of each attribute
	 */
	public void setAttributeValues(String[][] attributeValues) {
		this.attributeValues = attributeValues;
	}

	/**
	 * Lists the file, the relative path, the fields and each attribute as name=[values].
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("file=").append(file);
		sb.append(", relPath=").append(relPath);
		sb.append(", buildType=").append(buildType);
		sb.append(", itemId=").append(itemId);
		sb.append(", itemVariant=").append(itemVariant);
		sb.append(", itemType=").append(itemType);
		sb.append(", itemRevision=").append(itemRevision);
		sb.append(", itemUid=").append(itemUid);
		sb.append(", itemFlag=").append(itemFlag);
		sb.append(", attributes={");
		// The loop runs over the names only, so a null names array prints empty braces. A missing
		// or short values array prints [] for each name it lacks, e.g. names {a, b} with values
		// {{x}} give "a=[x], b=[]".
		for (int i = 0; attributeNames != null && i < attributeNames.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(attributeNames[i]).append("=");
			sb.append(attributeValues != null && i < attributeValues.length
					? Arrays.toString(attributeValues[i]) : "[]");
		}
		sb.append("}");
		return sb.toString();
	}
}
