// Stand-in for the host framework's FiguresManager: computes figures with the registered figure
// factories. This host keeps no figure cache; a figure is computed when asked for.
package com.infodesire.v20.figures;

import com.infodesire.v20.application.ApplicationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FiguresManager {

  private final Map<FigureId, FigureFactory> factories = new LinkedHashMap<FigureId, FigureFactory>();

  public synchronized void register( FigureFactory factory ) {
    factories.put( factory.getFigureId(), factory );
  }

  /** The registered factories, in the order of registration. */
  public synchronized List<FigureFactory> getFactories() {
    return new ArrayList<FigureFactory>( factories.values() );
  }

  public synchronized FigureFactory getFactory( FigureId figureId ) {
    return factories.get( figureId );
  }

  /** The figure for the parameter; recalculate has no effect as nothing is cached. */
  public Result getFigure( String clientId, FigureId figureId, FigureParam param, FigureAgeDefinition maxAge, boolean recalculate ) {
    FigureFactory factory = getFactory( figureId );
    if( factory == null ) {
      throw new ApplicationException( "No figure factory for " + figureId );
    }
    return factory.create( clientId, param, this, maxAge );
  }

}
