package com.fenmemex.dmfile;

import com.fenmemex.dmfile.metadb.IMetadataStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of all metadata: the format version and the extra key-value pairs kept beside the
 * fixed fields of a subclass. Relative path, project, baseline and revision list are kept among
 * the extra keys, so every writer stores them.
 */
public abstract class BaseMetadata
{
    /** Result codes, the same as the storage's. */
    public static final int MD_SUCCESS = IMetadataStorage.MD_SUCCESS;
    public static final int MD_NO_METADATA = IMetadataStorage.MD_NO_METADATA;
    public static final int MD_INVALID_FILENAME = IMetadataStorage.MD_INVALID_FILENAME;
    public static final int MD_READ_ERROR = IMetadataStorage.MD_READ_ERROR;

    private static final String KEY_RELPATH = "relpath";
    private static final String KEY_PROJECT = "project";
    private static final String KEY_PROJECTUID = "project-uid";
    private static final String KEY_BASELINE = "baseline";
    private static final String KEY_BASELINEUID = "baseline-uid";
    private static final String KEY_REVISIONLIST = "revision-list";

    private String version;
    private Map extras = new LinkedHashMap();
    private boolean immutable;

    /**
     * @throws UnsupportedOperationException when the object is immutable
     */
    protected void checkImmutable() {
        if (immutable) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * @return the version (version)
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        checkImmutable();
        this.version = version;
    }

    /**
     * @param key an extra key
     * @return its value, or null when absent
     */
    public String get(String key) {
        return (String) extras.get(key);
    }

    /**
     * Set an extra key; a null value removes it.
     *
     * @param key the key
     * @param value the value
     */
    public void put(String key, String value) {
        checkImmutable();
        if (value == null) {
            extras.remove(key);
        }
        else {
            extras.put(key, value);
        }
    }

    /**
     * @return the extra keys, in the order they were first put
     */
    public Enumeration extraKeys() {
        return Collections.enumeration(new ArrayList(extras.keySet()));
    }

    /**
     * @return the path relative to the area root (relpath)
     */
    public String getRelPath() {
        return get(KEY_RELPATH);
    }

    /**
     * @param relPath the relPath to set
     */
    public void setRelPath(String relPath) {
        put(KEY_RELPATH, relPath);
    }

    /**
     * @return the project (project)
     */
    public String getProject() {
        return get(KEY_PROJECT);
    }

    /**
     * @param project the project to set
     */
    public void setProject(String project) {
        put(KEY_PROJECT, project);
    }

    /**
     * @return the project uid (project-uid), -1 when absent
     */
    public long getProjectUid() {
        return MetadataHelper.parseLong(get(KEY_PROJECTUID), -1L);
    }

    /**
     * @param projectUid the project uid to set; -1 removes it
     */
    public void setProjectUid(long projectUid) {
        put(KEY_PROJECTUID, projectUid == -1L ? null : MetadataHelper.makeLong(projectUid));
    }

    /**
     * @return the baseline (baseline)
     */
    public String getBaseline() {
        return get(KEY_BASELINE);
    }

    /**
     * @return the baseline uid (baseline-uid), -1 when absent
     */
    public long getBaselineUid() {
        return MetadataHelper.parseLong(get(KEY_BASELINEUID), -1L);
    }

    /**
     * @return the revisions of the comma-separated revision-list, empty when absent
     */
    public List getRevisionList() {
        List ret = new ArrayList();
        String list = getRevisionListAsString();
        if (list != null && list.length() > 0) {
            String[] revisions = list.split(",");
            for (int i = 0; i < revisions.length; i++) {
                ret.add(revisions[i]);
            }
        }
        return ret;
    }

    /**
     * @return the revision list (revision-list) as stored
     */
    public String getRevisionListAsString() {
        return get(KEY_REVISIONLIST);
    }
}
