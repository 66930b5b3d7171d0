// Stand-in for the host framework's ShowSums: which sums a report shows.
package com.infodesire.v20.report.base;

public final class ShowSums {

  public static final ShowSums NONE = new ShowSums( "None" );

  private final String name;

  private ShowSums( String name ) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

}
