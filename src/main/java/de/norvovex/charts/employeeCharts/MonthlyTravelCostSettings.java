/*
 * Server component contract of switches for receipt and travel dates, date-frame cutting and
 * interval dates, plus a display string.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.components.ServerComponent;

public interface MonthlyTravelCostSettings extends ServerComponent
{

  public boolean getUseReceiptDate();

  public boolean getCutTravelsToDateFrame();

  public boolean getCutReceiptsToDateFrame();
  
  public boolean getShowAllDatesInInterval();

  public String getDisplay();
  
  public boolean getDateReceiptLikeTravelBegin();

}
