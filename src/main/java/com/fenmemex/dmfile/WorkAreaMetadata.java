package com.fenmemex.dmfile;

import java.io.Serializable;

/**
 * This class is responsible for storing Metadata about a WorkArea.
 * 
 * Define an Object specifically for the storage of
 * WorkArea meta-data.
 */
public class WorkAreaMetadata extends BaseMetadata implements Serializable
{
	/**
	 * Kept fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1779800934923149546L;
	
	private String project;
	private String baseline;

	private String projectHome;
	private String projectParent;
	
	private String permsAfterDownload;
	private String permsAfterUpload;
	
	private String relPath;
	
	
	
	/**
	 * Constructor
	 */
	public WorkAreaMetadata() 
	{
		
		super();
		
		// All fields start null, and the setters accept null as well.
		this.project			= null;
		this.baseline			= null;
		this.projectHome		= null;
		this.projectParent		= null;
		this.permsAfterDownload	= null;
		this.permsAfterUpload	= null;
		this.relPath 			= null;
		
	}


	/**
	 * @return the project
	 */
	public String getProject() {
		return project;
	}

	/**
	 * @param project the project to set
	 */
	public void setProject(String project) {
		this.project = project;
	}



	/**
	 * @return the projectHome
	 */
	public String getProjectHome() {
		return projectHome;
	}


	/**
	 * @param projectHome the projectHome to set
	 */
	public void setProjectHome(String projectHome) {
		this.projectHome = projectHome;
	}


	/**
	 * @return the permsAfterDownload
	 */
	public String getPermsAfterDownload() {
		return permsAfterDownload;
	}


	/**
	 * @param permsAfterDownload the permsAfterDownload to set
	 */
	public void setPermsAfterDownload(String permsAfterDownload) {
		this.permsAfterDownload = permsAfterDownload;
	}


	/**
	 * @return the permsAfterUpload
	 */
	public String getPermsAfterUpload() {
		return permsAfterUpload;
	}


	/**
	 * @param permsAfterUpload the permsAfterUpload to set
	 */
	public void setPermsAfterUpload(String permsAfterUpload) {
		this.permsAfterUpload = permsAfterUpload;
	}



	/**
	 * Compares version plus every field declared in this class; version is the only value taken
	 * from the base class. Because the check uses instanceof, a subclass instance can compare
	 * equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean equal = false;
		
		if(null != obj && obj instanceof WorkAreaMetadata)
		{
			final WorkAreaMetadata wa = (WorkAreaMetadata)obj;

			equal = MetadataHelper.equals(getVersion(), wa.getVersion()) &&
			  MetadataHelper.equals(getBaseline(), wa.getBaseline()) &&
			  MetadataHelper.equals(getProject(), wa.getProject()) &&
			  MetadataHelper.equals(getProjectHome(), wa.getProjectHome()) &&
			  MetadataHelper.equals(getProjectParent(), wa.getProjectParent()) &&
			  MetadataHelper.equals(getPermsAfterDownload(), wa.getPermsAfterDownload())&&
			  MetadataHelper.equals(getRelPath(), wa.getRelPath()) &&
			  MetadataHelper.equals(getPermsAfterUpload(), wa.getPermsAfterUpload());

		}
	    return equal;
	}
	
	/**
	 * Hashes the version alone. This stays consistent with equals, since equal objects always
	 * share a version, but work areas that differ only in other fields share a hash.
	 */
	@Override
    public int hashCode()
    {
        
		int hashcode = 1;
        
		hashcode = 17 * hashcode + MetadataHelper.hashCode(this.getVersion());
        return hashcode;
    }

    @Override
    public String toString()
    {
    	
    	// Lists the fields in a fixed order for logging. A null field prints as "null".
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(WorkAreaMetadata.class.getSimpleName()).append("[");
    	sb.append("version=").append(this.getVersion());
    	
    	sb.append(",").
    	append("relPath=").append(this.relPath).append(",").
    	append("baseline=").append(this.baseline).append(",").
    	append("projectParent=").append(this.projectParent).append(",").
    	append("project=").append(this.project).append(",").
    	append("projectHome=").append(this.projectHome).append(",").
    	append("permsAfterDownLoad=").append(this.permsAfterDownload).append(",").
    	append("permsAfterUpload=").append(this.permsAfterUpload);
    	
    	sb.append("]");
    
    	return sb.toString();
    }


	/**
	 * @return the projectParent
	 */
	public String getProjectParent() {
		return projectParent;
	}


	/**
	 * @param projectParent the projectParent to set
	 */
	public void setProjectParent(String projectParent) {
		this.projectParent = projectParent;
	}


	/**
	 * @return the relPath
	 */
	public String getRelPath() {
		return relPath;
	}


	/**
	 * @param relPath the relPath to set
	 */
	public void setRelPath(String relPath) {
		this.relPath = relPath;
	}


	/**
	 * @return the baseline
	 */
	public String getBaseline() {
		return baseline;
	}


	/**
	 * @param baseline the baseline to set
	 */
	public void setBaseline(String baseline) {
		this.baseline = baseline;
	}

	
	

}
