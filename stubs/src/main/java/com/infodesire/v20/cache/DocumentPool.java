// Stand-in for the host framework's cache.DocumentPool: captions of documents kept per client and
// language, filled by the consolidators (the application's DocumentPool builds on it).
package com.infodesire.v20.cache;

import java.util.HashMap;
import java.util.Map;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.SimpleCompoundKey;

public class DocumentPool {

  private final Map<SimpleCompoundKey, String> captions = new HashMap<SimpleCompoundKey, String>();

  public synchronized void putCaption( String clientId, String language, DocumentLink link, String caption ) {
    captions.put( new SimpleCompoundKey( clientId, language, link ), caption );
  }

  /** The caption kept for the document, or null. */
  public synchronized String getCaption( String clientId, String language, DocumentLink link ) {
    return captions.get( new SimpleCompoundKey( clientId, language, link ) );
  }

  public synchronized void clearCaptions() {
    captions.clear();
  }

}
