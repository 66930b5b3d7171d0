// Stand-in for the host framework's EntryPriority: how prominently an entry of the consolidated
// overview is shown.
package com.infodesire.v20.intro.consolidate;

public final class EntryPriority {

  public static final EntryPriority PRIORITY_DEFAULT = new EntryPriority( "Default" );

  private final String name;

  private EntryPriority( String name ) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

}
