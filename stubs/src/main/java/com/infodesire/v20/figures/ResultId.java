// Stand-in for the host framework's ResultId: the figure and the parameter a result belongs to.
package com.infodesire.v20.figures;

public interface ResultId {

  FigureId getFigureId();

  String getParamId();

}
