package com.fenmemex.dmfile;

/**
 * A set of file name patterns.
 */
public interface PatternSet
{
   /**
    * @param filename the name to test
    * @return true when the name matches the set
    */
   boolean matches( String filename );
}
