/*
 * Contract for the sheet the chart reads: set employee and date range, call calculate, then
 * get(index) for 0 to size()-1 returns each line document.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;

public interface MonthlyTravelCostSheetModel {
	
	public DateTime getStartDate();
	
	public void setStartDate( DateTime value );
	
	public DateTime getEndDate();
	
	public void setEndDate( DateTime value );
	
	public Document getEmployee();
	
	public void setEmployee( Document value );
	
	public Document get( int index );
	
	public int size();
	
	public void calculate();
	
}
