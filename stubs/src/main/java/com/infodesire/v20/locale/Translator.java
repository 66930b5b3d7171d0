// Stand-in for the host framework's Translator: gives the caption of a key in a category.
package com.infodesire.v20.locale;

public interface Translator {

  /** The caption of key in category; a caption is its key unless a translation is given. */
  String getCaption( String category, String key );

}
