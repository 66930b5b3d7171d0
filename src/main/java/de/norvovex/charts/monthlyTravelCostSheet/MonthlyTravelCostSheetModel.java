/*
 * Declares a model with a start and end date, an employee document, indexed result documents (get,
 * size) and a calculate step that takes a filter flag.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;

public interface MonthlyTravelCostSheetModel {

  DateTime getStartDate();

  void setStartDate( DateTime startDate );

  DateTime getEndDate();

  void setEndDate( DateTime endDate );

  Document getEmployee();

  void setEmployee( Document employee );

  Document get( int i );

  int size();

  void calculate( boolean filter );

}
