// Stand-in for the host framework's FigureAgeMode: how old a cached figure may be.
package com.infodesire.v20.figures.constants;

public final class FigureAgeMode {

  /** Figures as fresh as a view displaying them needs. */
  public static final FigureAgeMode VIEW_DISPLAY = new FigureAgeMode( "VIEW_DISPLAY" );

  private final String name;

  private FigureAgeMode( String name ) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

}
