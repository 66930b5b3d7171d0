// Stand-in helper of the host framework's access manager: reads and writes the AccessRights
// property of a document.
package com.infodesire.v20.access;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.document.Document;

class DocumentRights {

  static IndividualAccessRights read( Document document, boolean create ) {
    return create ? new IndividualAccessRights() : null;
  }

  static User userOf( Document document ) {
    return null;
  }

}
