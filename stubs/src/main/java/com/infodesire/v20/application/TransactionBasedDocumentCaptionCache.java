// Stand-in for the host framework's TransactionBasedDocumentCaptionCache: captions of documents by
// link, kept for one transaction (Application.getTransactionBasedDocumentCaptionCache).
package com.infodesire.v20.application;

import com.infodesire.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.Map;

public class TransactionBasedDocumentCaptionCache {

  private final Map<DocumentLink, String> captions = new HashMap<DocumentLink, String>();

  public synchronized void addCaption( DocumentLink link, String caption ) {
    captions.put( link, caption );
  }

  /** The cached caption of the linked document, or null. */
  public synchronized String getCaption( DocumentLink link ) {
    return captions.get( link );
  }

}
