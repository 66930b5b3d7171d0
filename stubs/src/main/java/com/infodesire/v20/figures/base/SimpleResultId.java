// Stand-in for the host framework's SimpleResultId: a result id given by figure id and parameter id.
package com.infodesire.v20.figures.base;

import com.infodesire.v20.figures.FigureId;
import com.infodesire.v20.figures.ResultId;

public class SimpleResultId implements ResultId {

  private final FigureId figureId;
  private final String paramId;

  public SimpleResultId( FigureId figureId, String paramId ) {
    this.figureId = figureId;
    this.paramId = paramId;
  }

  public FigureId getFigureId() {
    return figureId;
  }

  public String getParamId() {
    return paramId;
  }

  public boolean equals( Object other ) {
    return other instanceof ResultId && toString().equals( other.toString() );
  }

  public int hashCode() {
    return toString().hashCode();
  }

  public String toString() {
    return figureId + ":" + paramId;
  }

}
