// Stand-in for the host framework's FigureType: what a figure measures (e.g. cost, time).
package com.infodesire.v20.figures;

public interface FigureType {

  String getName();

}
