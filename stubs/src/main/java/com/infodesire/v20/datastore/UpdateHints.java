// Stand-in for the host framework's UpdateHints: what an update of an entity touches.
package com.infodesire.v20.datastore;

public final class UpdateHints implements java.io.Serializable {

  public static final UpdateHints ALL = new UpdateHints( "ALL" );
  public static final UpdateHints RIGHTS_ONLY = new UpdateHints( "RIGHTS_ONLY" );

  private final String name;

  private UpdateHints( String name ) {
    this.name = name;
  }

  public boolean isRightsOnly() {
    return this == RIGHTS_ONLY;
  }

  public String toString() {
    return name;
  }

}
