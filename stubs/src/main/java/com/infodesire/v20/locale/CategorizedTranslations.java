// Stand-in for the host framework's CategorizedTranslations: value translations between an outside
// system and the application, per category ("type"). The table maps a type to two tables: "in"
// (outside value -> own value) and "out" (own value -> outside value). A configuration document
// lists them in its collection "Translations", one "Type;outside;inside" a line.
package com.infodesire.v20.locale;

import java.util.Hashtable;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

@SuppressWarnings( { "rawtypes", "unchecked" } )
public class CategorizedTranslations {

  /** The translations listed in the document's "Translations" collection ("Type;outside;inside"). */
  public static Hashtable createTranslations( Document config ) {
    Hashtable translations = new Hashtable();
    if( config == null || !config.hasValue( "Translations" ) ) {
      return translations;
    }
    for( Value line : config.collectionValue( "Translations" ) ) {
      String s = line == null ? null : line.stringValue();
      String[] parts = s == null ? new String[ 0 ] : s.split( ";", -1 );
      if( parts.length >= 3 ) {
        put( translations, parts[ 0 ].trim(), parts[ 1 ], parts[ 2 ] );
      }
    }
    return translations;
  }

  /** Adds one translation: value outside in the type's category is value inside. */
  public static void put( Hashtable translations, String type, String outside, String inside ) {
    Hashtable byDirection = (Hashtable) translations.get( type );
    if( byDirection == null ) {
      byDirection = new Hashtable();
      byDirection.put( "in", new Hashtable() );
      byDirection.put( "out", new Hashtable() );
      translations.put( type, byDirection );
    }
    ( (Hashtable) byDirection.get( "in" ) ).put( outside, inside );
    ( (Hashtable) byDirection.get( "out" ) ).put( inside, outside );
  }

  /** True if the value has a translation in the type's category and direction (in: from outside). */
  public static boolean hasTranslation( Hashtable translations, String type, String value, boolean in ) {
    return lookup( translations, type, value, in ) != null;
  }

  /** The translation of the value, or the value itself if there is none. */
  public static String translate( Hashtable translations, String type, String value, boolean in ) {
    String t = lookup( translations, type, value, in );
    return t != null ? t : value;
  }

  private static String lookup( Hashtable translations, String type, String value, boolean in ) {
    if( translations == null || type == null || value == null ) {
      return null;
    }
    Hashtable byDirection = (Hashtable) translations.get( type );
    Hashtable table = byDirection == null ? null : (Hashtable) byDirection.get( in ? "in" : "out" );
    return table == null ? null : (String) table.get( value );
  }

}
