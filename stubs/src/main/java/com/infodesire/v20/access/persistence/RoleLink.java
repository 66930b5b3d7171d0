// Stand-in for the host framework's RoleLink: the link to a role, i.e. to a rights group by its
// id (the key of a Group document in the Rights datastore).
package com.infodesire.v20.access.persistence;

import com.infodesire.v20.access.Group;
import com.infodesire.v20.document.DocumentLink;

public class RoleLink {

  private final Integer groupId;

  public RoleLink( Group group ) {
    groupId = group == null ? null : group.getId();
  }

  public RoleLink( DocumentLink link ) {
    groupId = RoleLinks.groupId( link );
  }

  public Integer getGroupId() {
    return groupId;
  }

  public DocumentLink getDocumentLink() {
    return RoleLinks.link( groupId );
  }

  public boolean equals( Object other ) {
    if( !( other instanceof RoleLink ) ) {
      return false;
    }
    Integer otherId = ( (RoleLink) other ).groupId;
    return groupId == null ? otherId == null : groupId.equals( otherId );
  }

  public int hashCode() {
    return groupId == null ? 0 : groupId.hashCode();
  }

}
