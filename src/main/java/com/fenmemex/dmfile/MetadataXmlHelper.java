/*
 * Converts item metadata between ItemMetadata or DirectoryMetadata objects and child elements of a
 * DOM parent node, using the tk constants as element names. read walks the children of one node,
 * parses each recognised element into a local variable, and then copies all of them into a new
 * ItemMetadata. The two write overloads append one text-bearing element for each field that is
 * set. The value -1 and the empty string mark an absent field on both sides: write omits such
 * fields, and read leaves them at those same defaults. MetadataHelper handles hex decoding,
 * checksum byte text and time text.
 */
package com.fenmemex.dmfile;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Every member is static, so callers use the constants and methods without an instance.
 */
public class MetadataXmlHelper
{
	/** "command" */
	public static final String tkCommand = "command";
	/** "is-extracted" */
	public static final String tkExtracted = "is-extracted";
	/** "is-headersubst" */
	public static final String tkHeadSubst = "is-headersubst";
	/** "mtime" */
	public static final String tkModTime = "mtime";
	/** "item-uid" */
	public static final String tkItemUid = "item-uid";

	/**
	 * Element name for the item status text; read compares against the same literal, and the
	 * element may carry a hex="true" attribute that read decodes.
	 */
	public static final String tkItemStatus	= "item-status";
	
	/** "item-spec" */
	public static final String tkItemSpec = "item-spec";
	/** "hex" */
	public static final String tkHex = "hex";
	/** "version" */
	public static final String tkVersion = "version";
	/** "file-version" */
	public static final String tkFileVersion = "file-version";
	/** "fetch-size" */
	public static final String tkFetchSize = "fetch-size";
	/** "disk-size" */
	public static final String tkDiskSize = "disk-size";
	/** "checksum" */
	public static final String tkCheckSum = "checksum";
	/** "difftype" */
	public static final String tkDiffType = "difftype";
	/** "state" */
	public static final String tkState = "state";
	/** "status" */
	public static final String tkCmdStatus = "status";
	/** "path" */
	public static final String tkPath = "path";
	/** "ws-path" */
	public static final String tkWsPath = "ws-path";
	/** "metadata" */
	public static final String tkMetaData = "metadata";
	/** "file-action" */
	public static final String tkFileAction = "file-action";
	/** "filelist" */
	public static final String tkFileList = "filelist";
	/** "file" */
	public static final String tkFile = "file";
	/** "folder" */
	public static final String tkFolder = "folder";
	/** "10.1" */
	public static final String tkDM10 = "10.1";
	/** "message" */
	public static final String tkMessage = "message";
	/** "moved-from" */
	public static final String tkMovedFrom = "moved-from";

	/** "moved-from-relroot" */
	public static final String tkMovedFromRelRoot = "moved-from-relroot";
	/** "tip-item-spec" */
	public static final String tkTipRev = "tip-item-spec";
	/** "leaf-item-spec" */
	public static final String tkLeafRev = "leaf-item-spec";
	/** "cause" */
	public static final String tkCause = "cause";
	/** "revision-list" */
	public static final String tkRevisionList = "revision-list";
	/** "relpath" */
	public static final String tkRelPath = "relpath";
	/** "project" */
	public static final String tkProject = "project";
	/** "project-uid" */
	public static final String tkProjectUid = "project-uid";
	/** "baseline" */
	public static final String tkBaseline = "baseline";
	/** "baseline-uid" */
	public static final String tkBaselineUid = "baseline-uid";
	
	/** "deletion-type" */
	public static final String tkDeletionType = "deletion-type";
	/** "removal" */
	public static final String tkRemoval = "removal";
	
	/** "binary" */
	public static final String tkBinary = "binary";
	
	/** "folder-action" */
	public static final String tkFolderAction = "folder-action";
	
	
	public static final String tkWorkArea 				= "workarea";
	public static final String tkProjectHome			= "project-home";
	public static final String tkProjectParent			= "project-parent";
	public static final String tkPermAfterDownload 	= "perms-after-download";
	public static final String tkPermAfterUpload		= "perms-after-upload";
	public static final String tkIsForeign				= "is-foreign";
	
	
	/**
	 * Reads metadata from XML node
	 * @param node node that contains metadata object
	 * @return ItemMetadata
	 */
	public static ItemMetadata read(final Node node)
	{
		int fileVersion;

		final ItemMetadata meta = new ItemMetadata();
		final NodeList children = node.getChildNodes();

		String version = "";
		String text;
		String itemSpec;
		String numberText;
		String diffType;
		String movedFrom;
		String movedFromRelRoot;
		
		byte[] checksum;
		long modTimeSec;
		String itemStatus;

		// Every local starts at its absent marker (-1, an empty string or an empty checksum), so a
		// child missing from the node leaves the matching field at that marker.
		movedFrom = "";
		movedFromRelRoot = "";
		checksum = new byte[0];
		int fetchSize = -1;
		modTimeSec = -1;
		fileVersion = -1;
		boolean extracted = false;
		boolean headerSubst = false;

		itemSpec = "";
		diffType = "";
		String project = "";
		long projectUid = -1;
		String relPath = "";
		
		
		int itemUid = -1;
		itemStatus = "";
		
		
		// Each child is matched by its exact node name. Whitespace text nodes and unknown names
		// fall through untouched, and a repeated element overwrites the value taken from an
		// earlier one.
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item (i);

			if (child.getNodeName().equals ("version") )
			{
				// Each branch reads the element's first child as its text. An element with no
				// content has no first child, so getFirstChild returns null and the call throws
				// NullPointerException.
				version = child.getFirstChild ().getNodeValue ();
			}
			else if (child.getNodeName().equals ("checksum") )
			{
				// write produces this text with MetadataHelper.makeHexBytes, and it is parsed here
				// back into bytes.
				checksum = MetadataHelper.parseHexBytes (child.getFirstChild ().getNodeValue ());
			}

			else if (child.getNodeName().equals ("difftype") )
			{
				diffType = child.getFirstChild ().getNodeValue ();
				// diffType is stored on meta as soon as it is seen, not in the copy step after the
				// loop. Text that is not a decimal integer throws NumberFormatException here, as
				// it does in the other numeric branches.
				meta.setDiffType(new Integer(diffType));
			}

			else if (child.getNodeName().equals ("fetch-size") )
			{
				numberText = child.getFirstChild ().getNodeValue ();
				// fetch-size, file-version and item-uid are parsed as int, so text outside the int
				// range throws NumberFormatException.
				fetchSize = new Integer (numberText).intValue ();
			}

			else if (child.getNodeName().equals ("file-version") )
			{

				numberText = child.getFirstChild ().getNodeValue ();
				fileVersion = new Integer (numberText).intValue ();
			}

			else if (child.getNodeName().equals ("item-spec") )
			{

				text = child.getFirstChild ().getNodeValue ();
				itemSpec = text;

				NamedNodeMap natt = child.getAttributes ();

				// Only a hex attribute whose value is exactly "true" makes the text go through
				// MetadataHelper.parseHexString. A missing attribute or any other value keeps the
				// raw text.
				Node nodeAtt = natt.getNamedItem (tkHex);

				if (nodeAtt != null)
				{
					if ("true".equals (nodeAtt.getNodeValue ()))
					{

						itemSpec = MetadataHelper.parseHexString (text);
					}
				}
			}

			else if (child.getNodeName().equals ("item-status") )
			{

				text = child.getFirstChild ().getNodeValue ();
				itemStatus = text;

				NamedNodeMap natt = child.getAttributes ();

				// Same hex rule as item-spec: only hex="true" triggers decoding of the status
				// text.
				Node nodeAtt = natt.getNamedItem (tkHex);

				if (nodeAtt != null)
				{
					if ("true".equals (nodeAtt.getNodeValue ()))
					{

						itemStatus = MetadataHelper.parseHexString (text);
					}
				}
			}

			else if (child.getNodeName().equals ("item-uid") )
			{
				numberText = child.getFirstChild ().getNodeValue ();
				itemUid = new Integer (numberText).intValue ();
			}

			else if (child.getNodeName().equals ("mtime") )
			{

				numberText = child.getFirstChild ().getNodeValue ();
				// The value is in epoch seconds, as write makes it with MetadataHelper.makeTime.
				modTimeSec = new Long (numberText).longValue ();
			}

			else if (child.getNodeName().equals ("is-extracted") )
			{
				text = child.getFirstChild ().getNodeValue ();

				// Only the exact strings "true" and "false" change the flag. Other text, such as
				// "TRUE" or "yes", leaves the earlier value, which is false unless an earlier
				// is-extracted child set it.
				if (text.equals ("true") )
				{
					extracted = true;
				}
				else if (text.equals ("false") )
				{
					extracted = false;
				}
			}

			else if (child.getNodeName().equals ("is-headersubst") )
			{
				text = child.getFirstChild ().getNodeValue ();

				// Same parsing as is-extracted: any text other than "true" or "false" leaves
				// headerSubst unchanged.
				if (text.equals ("true") )
				{
					headerSubst = true;
				}
				else if (text.equals ("false") )
				{
					headerSubst = false;
				}
			}


			else if (child.getNodeName().equals ("moved-from") )
			{
				movedFrom = child.getFirstChild ().getNodeValue ();
			}


			else if (child.getNodeName().equals ("moved-from-relroot") )
			{
				movedFromRelRoot = child.getFirstChild ().getNodeValue ();
			}
			
			
			else if (child.getNodeName().equals ("project") )
			{
				project = child.getFirstChild ().getNodeValue ();
			}
			else if (child.getNodeName().equals ("project-uid") )
			{
				text = child.getFirstChild ().getNodeValue ();
				// project-uid is parsed as a long, unlike item-uid, so it accepts values beyond
				// the int range; non-numeric text throws NumberFormatException.
				projectUid = Long.parseLong(text);
				
			}
			else if (child.getNodeName().equals ("relpath") )
			{
				relPath = child.getFirstChild ().getNodeValue ();
			}
			
			
		   // if adding anything here - make sure to add new code to write(  ItemMetadata, document, parent, replaceSeparator )
		}

		// All parsed values are copied into meta only after the loop, so the order of children in
		// the node does not matter, and absent fields receive the markers set above.
		meta.setVersion(version);
		meta.setItemUid(itemUid);
		meta.setItemSpec(itemSpec);
		meta.setFileVersion(fileVersion);
		meta.setChecksum(checksum);
		meta.setFetchSize(fetchSize);
		// -1 is the absent marker, so a stored mtime of exactly -1 s is also treated as absent
		// and modTime stays unset.
		if (modTimeSec != -1L)
		{
			// Seconds are scaled to milliseconds in long arithmetic; for example, a stored 1000
			// becomes Date(1000000).
			meta.setModTime(new Date (modTimeSec * 1000));
		}
		meta.setExtracted(extracted);
		meta.setHeaderSubst(headerSubst);
		meta.setItemStatus(itemStatus);
		meta.setMovedFrom(movedFrom);
		meta.setProject (project);
		meta.setProjectUid (projectUid);
		meta.setRelPath (relPath);
		// moved-from-relroot has no setter and is kept in the generic key store under the same key
		// that write later fetches with get. It is stored even when empty, so the key is always
		// present after read.
		meta.put ("moved-from-relroot", movedFromRelRoot);
		
		return meta;
	}

	/**
	 * Writes metadata to XML document
	 * @param metadata object to store as metadata
	 * @param document DOM document
	 * @param parent parent node for metadata object
	 * @param replaceFileSeparator this value will replace '\' separator with '/' separator
	 */
	public static void write(final ItemMetadata metadata, Document document, Element parent, boolean replaceFileSeparator )
	{
		Element elem;

		// Elements are appended in a fixed order, each optional one only when its value differs
		// from the absent marker that read uses as its default. read does not depend on this
		// order.
		if (metadata.getVersion ().length () > 0)
		{
			Element elemvers = document.createElement(MetadataXmlHelper.tkVersion);
			parent.appendChild(elemvers);

			Text text = document.createTextNode(metadata.getVersion ());
			elemvers.appendChild(text);

		}

		if (metadata.getItemUid () != -1)
		{
			// The uid is formatted through Long, so 42 is written as the text "42" with no
			// grouping, and read parses it back as an int.
			String str = new Long (metadata.getItemUid()).toString();

			Element itemUidElem = document.createElement(MetadataXmlHelper.tkItemUid);
			parent.appendChild(itemUidElem);

			Text text = document.createTextNode (str);
			itemUidElem.appendChild(text);
		}
		
		// item-spec is written as plain text with no hex attribute, so read takes it verbatim.
		if ( metadata.getItemSpec()!=null &&  metadata.getItemSpec ().length () > 0)
		{
			Element itemSpecElem = document.createElement(MetadataXmlHelper.tkItemSpec);
			parent.appendChild(itemSpecElem);

			Text text = document.createTextNode (metadata.getItemSpec ());
			itemSpecElem.appendChild(text);
		}

		if (metadata.getFileVersion () != -1)
		{
			elem = document.createElement(MetadataXmlHelper.tkFileVersion);
			parent.appendChild(elem);

			String str = new Integer (metadata.getFileVersion()).toString();
			Text text = document.createTextNode (str);
			elem.appendChild(text);
		}

		if (metadata.getChecksum () != null && metadata.getChecksum ().length > 0)
		{
			Element checkSum = document.createElement(MetadataXmlHelper.tkCheckSum);
			parent.appendChild(checkSum);

			// The checksum bytes become hex text through MetadataHelper.makeHexBytes, and read
			// parses that text with MetadataHelper.parseHexBytes.
			String str = MetadataHelper.makeHexBytes (metadata.getChecksum(), true);

			Text text = document.createTextNode (str);
			checkSum.appendChild(text);
		}

		// -1 is the same marker read uses when fetch-size is missing, so an unset fetch size makes
		// no element and reads back as -1.
		if (metadata.getFetchSize () != -1)
		{
			String str = new Long (metadata.getFetchSize ()).toString();
			Element fetchSize = document.createElement(MetadataXmlHelper.tkFetchSize);
			parent.appendChild(fetchSize);

			Text text = document.createTextNode(str);
			fetchSize.appendChild(text);
		}

		// A time of -1 ms is skipped as well, like the -1 (seconds) that read takes as absent.
		if (metadata.getModTime () != null && metadata.getModTime ().getTime() != -1)
		{
			Element mTime = document.createElement(MetadataXmlHelper.tkModTime);
			parent.appendChild(mTime);

			// read rebuilds the Date as this seconds value times 1000, so sub-second precision
			// does not come back after a write and read.
			String str = MetadataHelper.makeTime (metadata.getModTime ());

			Text text = document.createTextNode (str);
			mTime.appendChild(text);

		}

		{
			// is-extracted and is-headersubst are always written, as "true" or "false", so output
			// from this method always carries both flags.
			Element extracted = document.createElement(MetadataXmlHelper.tkExtracted);
			parent.appendChild(extracted);

			if (metadata.isExtracted ())
			{
				Text text = document.createTextNode ("true");
				extracted.appendChild(text);
			}
			else
			{
				Text text = document.createTextNode ("false");
				extracted.appendChild(text);
			}
		}

		{
			Element isHeader = document.createElement(MetadataXmlHelper.tkHeadSubst);
			parent.appendChild(isHeader);

			if (metadata.isHeaderSubst ())
			{
				Text text = document.createTextNode ("true");
				isHeader.appendChild(text);
			}
			else
			{
				Text text = document.createTextNode ("false");
				isHeader.appendChild(text);
			}
		}
		
		if (metadata.getItemStatus() !=null && metadata.getItemStatus ().length () > 0)
		{
			Element itemStatus = document.createElement(MetadataXmlHelper.tkItemStatus);
			parent.appendChild(itemStatus);

			Text text = document.createTextNode (metadata.getItemStatus ());
			itemStatus.appendChild(text);

		}
		
		if ( metadata.getRevisionList () != null && metadata.getRevisionList().size() > 0 )
		{
			
			Element revisionListElem = document.createElement(MetadataXmlHelper.tkRevisionList);
			
			parent.appendChild(revisionListElem);
			
			// The whole revision list goes into a single text node built by
			// getRevisionListAsString.
			Text txt = document.createTextNode ( metadata.getRevisionListAsString() );
			
			revisionListElem.appendChild ( txt );
		}
		// relpath
		if ( metadata.getRelPath() != null && metadata.getRelPath().length() > 0 )
		{
			Element relPathElem = document.createElement(MetadataXmlHelper.tkRelPath);
			
			parent.appendChild(relPathElem);
			
			Text txt = document.createTextNode ( metadata.getRelPath() );
			
			relPathElem.appendChild ( txt );
		}
		
		// project
		if ( metadata.getProject() != null && metadata.getProject().length() > 0 )
		{
			Element projectElem = document.createElement(MetadataXmlHelper.tkProject);
			
			parent.appendChild(projectElem);
			
			Text txt = document.createTextNode ( metadata.getProject() );
			
			projectElem.appendChild ( txt );
		}
		
		// project-uid
		if ( metadata.getProjectUid() != -1L  )
		{
			Element projUid = document.createElement(MetadataXmlHelper.tkProjectUid);
			
			parent.appendChild(projUid);
			
			Text txt = document.createTextNode ( String.valueOf(metadata.getProjectUid()) );
			
			projUid.appendChild ( txt );
		}
		
		
		// baseline
		if ( metadata.getBaseline() != null && metadata.getBaseline().length() > 0 )
		{
			Element baseline = document.createElement(MetadataXmlHelper.tkBaseline);
			
			parent.appendChild(baseline);
			
			Text txt = document.createTextNode ( metadata.getBaseline() );
			
			baseline.appendChild ( txt );
		}
		
		// baseline-uid
		if ( metadata.getBaselineUid() != -1L  )
		{
			Element baselineUid = document.createElement(MetadataXmlHelper.tkBaselineUid);
			
			parent.appendChild(baselineUid);
			
			Text txt = document.createTextNode ( String.valueOf(metadata.getBaselineUid()) );
			
			baselineUid.appendChild ( txt );
		}
		
		String movedFromVal = metadata.getMovedFrom();
		if ( movedFromVal != null && movedFromVal.length() > 0 )
		{
			Element movedFrom = document.createElement(MetadataXmlHelper.tkMovedFrom);

			// With replaceFileSeparator set, every backslash becomes a forward slash, so
			// "dir\sub\a.txt" is written as "dir/sub/a.txt". Otherwise the path is stored
			// unchanged.
			if ( replaceFileSeparator )
			{
				movedFromVal = movedFromVal.replace('\\', '/');
			}
			
			parent.appendChild(movedFrom);

			Text text = document.createTextNode(movedFromVal);
			movedFrom.appendChild(text);
		}
		
		
		// moved-from-relroot
		String movedFromRelRootStr = metadata.get("moved-from-relroot");
		// The value comes from the generic key store under the key that read fills, and it follows
		// the same separator rule as moved-from.
		if ( movedFromRelRootStr != null &&  movedFromRelRootStr.length() > 0 )
		{
			Element movedFromRelRoot = document.createElement(MetadataXmlHelper.tkMovedFromRelRoot);

			/*
			 * Fix the file separator string...
			 */
			if ( replaceFileSeparator )
			{
				movedFromRelRootStr = movedFromRelRootStr.replace('\\', '/');
			}
			
			parent.appendChild(movedFromRelRoot);

			Text text = document.createTextNode(movedFromRelRootStr);
			movedFromRelRoot.appendChild(text);
		}
				
	}


	/**
	 * Writes the directory subset (version, relpath, project, project-uid, baseline, baseline-uid
	 * and moved-from) with the same absent markers as the item overload. No is-extracted or
	 * is-headersubst elements are written.
	 */
	public static void write(DirectoryMetadata metadata, Document document, Element parent)
	{

		if (metadata.getVersion ().length () > 0)
		{
			Element elemvers = document.createElement(MetadataXmlHelper.tkVersion);
			parent.appendChild(elemvers);

			Text text = document.createTextNode (metadata.getVersion ());
			elemvers.appendChild(text);

		}

		// relpath
		if ( metadata.getRelPath() != null && metadata.getRelPath().length() > 0 )
		{
			Element relPathElem = document.createElement(MetadataXmlHelper.tkRelPath);
			
			parent.appendChild(relPathElem);
			
			Text txt = document.createTextNode ( metadata.getRelPath() );
			
			relPathElem.appendChild ( txt );
		}
		
		// project
		if ( metadata.getProject() != null && metadata.getProject().length() > 0 )
		{
			Element projectElem = document.createElement(MetadataXmlHelper.tkProject);
			
			parent.appendChild(projectElem);
			
			Text txt = document.createTextNode ( metadata.getProject() );
			
			projectElem.appendChild ( txt );
		}
		
		// project-uid
		if ( metadata.getProjectUid() != -1L  )
		{
			Element projUid = document.createElement(MetadataXmlHelper.tkProjectUid);
			
			parent.appendChild(projUid);
			
			Text txt = document.createTextNode ( String.valueOf(metadata.getProjectUid()) );
			
			projUid.appendChild ( txt );
		}
		
		
		// baseline
		if ( metadata.getBaseline() != null && metadata.getBaseline().length() > 0 )
		{
			Element baseline = document.createElement(MetadataXmlHelper.tkBaseline);
			
			parent.appendChild(baseline);
			
			Text txt = document.createTextNode ( metadata.getBaseline() );
			
			baseline.appendChild ( txt );
		}
		
		// baseline-uid
		if ( metadata.getBaselineUid() != -1L  )
		{
			Element baselineUid = document.createElement(MetadataXmlHelper.tkBaselineUid);
			
			parent.appendChild(baselineUid);
			
			Text txt = document.createTextNode ( String.valueOf(metadata.getBaselineUid()) );
			
			baselineUid.appendChild ( txt );
		}
		
		String movedFromVal = metadata.getMovedFrom();
		if ( movedFromVal != null && movedFromVal.length() > 0 )
		{
			Element movedFrom = document.createElement(MetadataXmlHelper.tkMovedFrom);

			{
				// There is no flag in this overload: backslashes in moved-from are always
				// replaced, so "a\b" is written as "a/b".
				movedFromVal = movedFromVal.replace('\\', '/');
			}
			
			parent.appendChild(movedFrom);

			Text text = document.createTextNode(movedFromVal);
			movedFrom.appendChild(text);
		}
		
	}
	
	
	
	
}
