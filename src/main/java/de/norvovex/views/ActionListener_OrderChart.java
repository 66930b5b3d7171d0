/*
 * Exposes ten report entry points, each taking the event and the view. Every one of them calls the
 * inherited doChart with the same chart name "OrderChart". Since doChart gets only that name and
 * the event, any difference between the reports has to come from the event passed in.
 */
package de.norvovex.views;

import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.BaseException;

import java.awt.event.ActionEvent;

public class ActionListener_OrderChart
      extends ActionListener_ChartBase
{

    /**
     * Like each method below, this one ignores the view argument and has no logic of its own
     * beyond the delegation.
     */
    public void openOffersChart(ActionEvent e, View v)
        throws BaseException
    {

        doChart("OrderChart", e);
    }

    public void customerRevenueChart(ActionEvent e, View v)
        throws BaseException
    {
        doChart("OrderChart", e);
    }

    public void categoryChart(ActionEvent e, View v)
        throws BaseException
    {
      doChart("OrderChart", e);
    }

    public void report_CustomerOverview_Projects(ActionEvent e, View v)
        throws BaseException
    {
        doChart("OrderChart", e);
    }

        public void report_TeamCustomers(ActionEvent e, View v)
        throws BaseException
    {
        doChart("OrderChart", e);
    }

    public void report_EmployeeMonthlyChart(ActionEvent e, View v)
        throws BaseException
    {
        doChart("OrderChart", e);
    }

    public void report_EffortJobs(ActionEvent e, View v)
        throws BaseException
    {
        doChart("OrderChart", e);
    }

    public void report_EffortEmployees(ActionEvent e, View v)
        throws BaseException
    {
        doChart("OrderChart", e);
    }

    public void performAssumedOffers_Overview(ActionEvent e, View v)
        throws BaseException
    {
        doChart("OrderChart", e);
    }

    public void performAssumedOffers_Reduced(ActionEvent e, View v)
        throws BaseException
    {
        doChart("OrderChart", e);
    }

}
