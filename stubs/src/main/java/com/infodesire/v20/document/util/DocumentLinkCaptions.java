// Stand-in for the host framework's DocumentLinkCaptions: renews the captions of a document's links
// from the linked documents (links whose document is gone keep theirs).
package com.infodesire.v20.document.util;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

public class DocumentLinkCaptions {

  private DocumentLinkCaptions() {
  }

  public static void fix( Document document ) {
    int n = document instanceof DocumentImpl ? ( (DocumentImpl)document ).fieldCount() : document.size();
    for( int i = 0; i < n; i++ ) {
      Value v = document.getValue( i );
      if( v == null || v.isNull() ) {
        continue;
      }
      if( v.getType() == Value.DOCUMENTLINK ) {
        fix( document.documentLinkValue( i ) );
      }
      else if( v.getType() == Value.COLLECTION ) {
        for( Value x : v.collectionValue() ) {
          if( x != null && !x.isNull() && x.getType() == Value.DOCUMENTLINK ) {
            fix( x.documentLinkValue() );
          }
        }
      }
    }
  }

  private static void fix( DocumentLink link ) {
    try {
      link.setCaption( null );
      link.setCaption( link.checkDocument().getDisplayName() );
    }
    catch( RuntimeException ex ) {
      // the linked document is gone: the link keeps its keys as caption
    }
  }

}
