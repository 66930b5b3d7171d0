// Stand-in for the host framework's access rule: an additional rule a session holds among its access
// rules (Application.getAccessRules()), which may grant a user more access to a document than the
// document's rights give.
package com.infodesire.v20.access;

import com.infodesire.v20.document.Document;

public interface AccessRule {

  /** The access level (0..5) the rule grants the user to the document; 0 grants nothing. */
  byte getAccess( Document document, User user );

}
