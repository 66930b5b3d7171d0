// Stand-in for the host framework's UserAndGroupId: the id of a workflow user or group.
package com.infodesire.v20.workflow;

public class UserAndGroupId {

  private final String id;

  public UserAndGroupId( String id ) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public boolean equals( Object o ) {
    return o instanceof UserAndGroupId && String.valueOf( id ).equals( String.valueOf( ( (UserAndGroupId) o ).id ) );
  }

  public int hashCode() {
    return String.valueOf( id ).hashCode();
  }

  public String toString() {
    return id;
  }

}
