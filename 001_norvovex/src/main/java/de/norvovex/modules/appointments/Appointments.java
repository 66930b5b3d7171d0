/*
 * Opens the appointment chart for one employee over a date range. start creates a new
 * AppointmentChart document, fills in the range, the employee, that employee's units and four
 * entry types, and then evaluates it with the chart definition from the configuration XML.
 * actionPerformed handles "select:" commands: it parses the start date, computes the end of the
 * range and charts the current user.
 */
package de.norvovex.modules.appointments;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AppointmentChart;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;


public class Appointments extends SimpleModule implements ExtendedActionListener {

    public Appointments( Application application, DocumentBasedAppointmentsConfig config ) {
        super( application, config );
    }
    /**
     * The chart document and AppointmentChart are built fresh on each call, so nothing from an
     * earlier chart carries over.
     */
    public static void start(Application application, DateTime from, DateTime to, Document employee) {

        Document chartDoc= application.createDocument("AppointmentChart" );
        String xmlChart = application.fullname("config/charts/AppointmentChart.xml");
        AppointmentChart appChart= new AppointmentChart( application, xmlChart );

        chartDoc.setValue("ChartBegin", new Value( from ) );
        chartDoc.setValue("ChartEnd", new Value(to) );

        // state 0: chart document is new
        if (chartDoc.getState() == 0) {
            DocumentLink linkTo = new DocumentLink(employee);
            Value V = new Value(linkTo);
            // 1: value type of a document link
            chartDoc.collectionValue("Employees").add(V, (byte) 1);

            Collection units = null;
            // The employee's Unit entries are copied one Value at a time into the chart's Units,
            // so the chart covers the employee's units as well.
            if(employee.hasValue("Unit") &&
               employee.getValue("Unit") != null &&
               !employee.getValue("Unit").isNull()) { 
                units = employee.collectionValue("Unit");
                for(int i = 0; i < units.size(); i++) {
                    Value l = (Value)units.get(i);
                    chartDoc.collectionValue("Units").add(l);
                }
            }


            // The entry types are added only when the chart document defines the EntryTypes field.
            if(chartDoc.hasValue("EntryTypes")) {
                chartDoc.collectionValue("EntryTypes").add(new Value("Holiday"));
                chartDoc.collectionValue("EntryTypes").add(new Value("Absence"));
                chartDoc.collectionValue("EntryTypes").add(new Value("TimeEntry"));
                chartDoc.collectionValue("EntryTypes").add(new Value("Action"));
            }
        }

        application.getCaption("Chart","Start and End must be set");
        // Evaluation runs on the filled document and writes into a result created for it.
        appChart.evaluate(chartDoc, ChartResult.create(chartDoc));

    }

    public void actionPerformed( ActionEvent event ) throws Exception {
        String actionCommand = event.getActionCommand();
        // Only commands beginning with "select:" are handled; the text after the prefix must parse
        // as a DateTime.
        if( actionCommand.startsWith("select:" ) ) {
            actionCommand	= StringUtils.after( actionCommand, "select:" );
            DateTime begin = new DateTime(actionCommand);
            // The end is the last day of the month after begin: begin on the 15th of month 3 moves
            // to the 15th of month 5, then the 1st of month 5, then the last day of month 4.
            DateTime end=new DateTime(begin);
            end.add(Calendar.MONTH, 2);
            end.set(Calendar.DAY_OF_MONTH, 1);
            end.add(Calendar.DAY_OF_MONTH, -1);

            Projectile projectile= (Projectile)application.getData("Projectile");
            Document employee= projectile.getUser();

            start(application, begin, end, employee);
        }

    }
}
