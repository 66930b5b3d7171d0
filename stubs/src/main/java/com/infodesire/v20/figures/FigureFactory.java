// Stand-in for the host framework's FigureFactory: computes one kind of figure.
package com.infodesire.v20.figures;

public interface FigureFactory {

  FigureId getFigureId();

  Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge );

  /** Whether the figure can also be computed flat (without sub entities). */
  boolean supportsFlatFigure();

}
