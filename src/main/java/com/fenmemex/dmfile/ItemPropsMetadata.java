package com.fenmemex.dmfile;

/**
 * The properties metadata of a file: the version and the properties as extra keys.
 */
public class ItemPropsMetadata extends BaseMetadata
{
}
