// Stand-in for the host framework's FigureAgeDefinition: the maximum age of figures a caller
// accepts.
package com.infodesire.v20.figures;

import com.infodesire.v20.figures.constants.FigureAgeMode;

public class FigureAgeDefinition {

  private final FigureAgeMode mode;

  public FigureAgeDefinition( FigureAgeMode mode ) {
    this.mode = mode;
  }

  public FigureAgeMode getMode() {
    return mode;
  }

}
