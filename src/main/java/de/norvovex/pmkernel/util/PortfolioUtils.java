package de.norvovex.pmkernel.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

import de.norvovex.pmkernel.ProjectCriteria;

/**
 * Selections of the portfolio charts.
 */
public class PortfolioUtils {

  /**
   * Fills the collection "ProjectCriteria" with the names of all project criteria a portfolio
   * chart can put on an axis, unless it holds some already.
   */
  public static void setupCollections( Application application ) {
    ValueList collection = application.getCollectionManager().getCollection( "ProjectCriteria" );
    if ( collection.size() == 0 ) {
      ProjectCriteria[] criteria = ProjectCriteria.values();
      for ( int i = 0; i < criteria.length; i++ ) {
        collection.add( new Value( criteria[ i ].getName() ) );
      }
    }
  }

}
