// Stand-in for the host framework's FigureId: a figure's type, source and entity type.
package com.infodesire.v20.figures;

public interface FigureId {

  FigureType getType();

  FigureSource getSource();

  String getEntityType();

}
