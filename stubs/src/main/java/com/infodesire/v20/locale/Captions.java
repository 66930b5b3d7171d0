// Stand-in for the host framework's Captions: the captions of keys by language and category. A
// key without a caption in a language shows as itself.
package com.infodesire.v20.locale;

import java.util.HashMap;
import java.util.Map;

public class Captions {

  /** language -> category -> key -> caption */
  private final Map<String, Map<String, Map<String, String>>> captions = new HashMap<String, Map<String, Map<String, String>>>();

  public void put( String language, String category, String key, String caption ) {
    captions.computeIfAbsent( language, l -> new HashMap<String, Map<String, String>>() )
      .computeIfAbsent( category, c -> new HashMap<String, String>() ).put( key, caption );
  }

  /** True if captions are given for the language. */
  public boolean hasLanguage( String language ) {
    return captions.containsKey( language );
  }

  /** The caption of the key, or the key itself if none is given. */
  public String getCaption( String language, String category, String key ) {
    Map<String, Map<String, String>> l = captions.get( language );
    Map<String, String> c = l == null ? null : l.get( category );
    String caption = c == null ? null : c.get( key );
    return caption == null ? key : caption;
  }

  /** The key whose caption in the category and language is the given text (the text itself if none). */
  public String getBack( String category, String caption, String language ) {
    Map<String, Map<String, String>> l = captions.get( language );
    Map<String, String> c = l == null ? null : l.get( category );
    if( c != null ) {
      for( Map.Entry<String, String> e : c.entrySet() ) {
        if( e.getValue().equals( caption ) ) {
          return e.getKey();
        }
      }
    }
    return caption;
  }

}
