/*
 * Runs the chart base handling for every command, and for PerformChart first moves the document's
 * End value to 23:59:59 of its day so the chart covers the whole end day.
 */
package de.norvovex.views;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_ContactChart extends ActionListener_ChartBase {

    public void actionPerformed(ActionEvent e) throws Exception {

        super.actionPerformed (e);

        View view = (View)e.getSource();
        view.getApplication();

        if (e.getActionCommand().equals ("PerformChart")) {

            Document document = view.getDocument();

            // End-Datum auf Tagesende stellen
            if ((document.getValue("End") != null) && (!document.getValue("End").isNull())) {
                DateTime end = document.dateTimeValue ("End");
                // Milliseconds are left unchanged.
                end.set (Calendar.HOUR_OF_DAY, 23);
                end.set (Calendar.MINUTE, 59);
                end.set (Calendar.SECOND, 59);
                // Written back before doChart so the chart reads the adjusted end.
                document.setValue("End", new Value(end));
            }

            doChart ("ContactChart", e);
        }

    }
}
