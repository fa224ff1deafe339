package com.fenmemex.dmfile;

/**
 * The properties metadata of a folder: the version and the properties as extra keys.
 */
public class DirectoryPropsMetadata extends BaseMetadata
{
}
