/*
 * Caches each employee document's display name as the caption for a link to that document in the
 * application's transaction-based caption cache; finish does nothing.
 */
package de.norvovex.pmkernel.consolidation.employeeCaptions;

import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.document.Document;

public class ResultEMPCAP extends AbstractResult {

  @Override
  public void iterate (Document document) {

    document.getApplication().getTransactionBasedDocumentCaptionCache()
        .addCaption(document.createDocumentLink(), document.getDisplayName(false));
  }

  @Override
  public void finish() {
    // Nothing
  }
}
