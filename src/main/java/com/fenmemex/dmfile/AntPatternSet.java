/*
 * Holds a list of Ant-style path patterns and reports whether a filename matches any of them, or
 * returns a fixed default when the list is empty. Patterns are added through addPattern or
 * addPatterns and checked in order by matches, which uses Ant's SelectorUtils. In disk-based mode
 * each pattern is rewritten to the local separator when it is added, and matching ignores case
 * where that separator is a backslash. Because the flag is read both when adding and when
 * matching, it should be set before any pattern is added.
 */
package com.fenmemex.dmfile;

import org.apache.tools.ant.types.selectors.SelectorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AntPatternSet implements PatternSet
{
   public AntPatternSet( boolean defaultMatch )
   {
      defaultMatch_ = defaultMatch;
      patternSet_ = new ArrayList();
      diskBasedPattern_ = false;
   }

   public boolean matches( String filename )
   {
      // With no patterns the answer is the constructor's default, so an empty set can mean either
      // match-all or match-none.
      if ( patternSet_.isEmpty() )
      {
         return defaultMatch_;
      }

      Iterator it = patternSet_.iterator();
      while ( it.hasNext() )
      {
         String pattern = (String)it.next();
         if ( matchPath( pattern, filename ) )
         {
            return true;
         }
      }

      return false;
   }

   public void addPatterns( String[] patterns )
   {
      if ( patterns != null )
      {
         for ( int i = 0; i < patterns.length; i++ )
         {
            addPattern( patterns[i] );
         }
      }
   }

   public void setDiskBasedPattern( boolean mode )
   {
      diskBasedPattern_ = mode;
   }


   public void addPattern( String pattern )
   {
      // Null and empty patterns are dropped, so matchPath never calls charAt(0) on an empty
      // pattern.
      if ( pattern == null || pattern.length() <= 0 )
      {
         return;
      }

      if ( !diskBasedPattern_ )
      {
         patternSet_.add( pattern );
      }
      else
      {
         String t = null;
         if ( File.separatorChar == '\\' )
         {
            t = pattern.replace( '/', '\\' );
         }
         else
         {
            t = pattern.replace( '\\', '/' );
         }
         patternSet_.add( t );
      }
   }

   private boolean matchPath( String pattern, String filename )
   {
      if ( pattern == null || filename == null )
      {
         return false;
      }

      // Absolute names must match.
      if ( ( pattern.charAt( 0 ) == kcSep ) != ( filename.charAt( 0 ) == kcSep ) )
      {
         return false;
      }

      boolean result;
      if ( !diskBasedPattern_ )
      {
         result = SelectorUtils.matchPath( pattern, filename );
      }
      else
      {
         boolean caseSensitive = true;
         // Patterns that are not disk-based use SelectorUtils' default case handling.
         if ( File.separatorChar == '\\' )
         {
            caseSensitive = false;
         }
         result = SelectorUtils.matchPath( pattern, filename, caseSensitive );
      }
      return result;
   }

   private boolean defaultMatch_;
   private ArrayList patternSet_;
   private static final char kcSep = '/';
   private boolean diskBasedPattern_;
}
