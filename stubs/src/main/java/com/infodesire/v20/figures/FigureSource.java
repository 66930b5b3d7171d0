// Stand-in for the host framework's FigureSource: where a figure comes from (e.g. planned, tracked).
package com.infodesire.v20.figures;

public interface FigureSource {

  String getName();

}
