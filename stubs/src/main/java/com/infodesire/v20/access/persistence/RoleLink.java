// Stand-in for the host framework's RoleLink: the link to a role, i.e. to a rights group by its
// id (the key of a Group document in the Rights datastore).
package com.infodesire.v20.access.persistence;

import com.infodesire.v20.access.Group;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

public class RoleLink {

  /** The datastore of the rights users and groups. */
  public static final String DATASTORE = "Rights";

  private final Integer groupId;

  public RoleLink( Group group ) {
    groupId = group == null ? null : group.getId();
  }

  /** The role of a link to a Group document (its key is the group id); an empty link is no role. */
  public RoleLink( DocumentLink link ) {
    groupId = link == null || link.isNullLink() || link.getKeyCount() == 0 ? null : Integer.valueOf( Value.toInt( link.getKey( 0 ) ) );
  }

  public Integer getGroupId() {
    return groupId;
  }

  /** The link to the role's Group document in the Rights datastore. */
  public DocumentLink getDocumentLink() {
    return groupId == null ? new DocumentLink( DocumentLink.NULL_LINK ) : new DocumentLink( DATASTORE, "Group", Value.create( groupId.intValue() ) );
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
