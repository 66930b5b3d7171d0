// Stand-in helper of the host framework's RoleLink: converts between a group id and the link to
// its Group document in the Rights datastore.
package com.infodesire.v20.access.persistence;

import com.infodesire.v20.document.DocumentLink;

class RoleLinks {

  static Integer groupId( DocumentLink link ) {
    return null;
  }

  static DocumentLink link( Integer groupId ) {
    return null;
  }

}
