/*
 * Opens an input dialog prefilled with the previous month as Start and Ende, plus an Employee
 * field and an AnzeigeOption choice. On confirmation it opens TrackNormalizedAssessableTimeView
 * for the entered values. perform builds the dialog document, refills the shared AnzeigeOption
 * collection that the choice field points at, and shows the dialog. The anonymous listener
 * validates the input and maps the option to a number before creating the view.
 */
package de.norvovex.modules.consulting;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Öffnet neues View zur Auswertung der normierten fakturierbaren Zeiten pro Mitarbeiter.
 */
public class TrackNormalizedAssessableTimeViewStarter extends GeneralAction
{

    public TrackNormalizedAssessableTimeViewStarter ()
    {
    }

    

    /**
     * The passed object is not used; every call builds a new document and dialog.
     */
    public void perform (Object object)
    {
        Document d = new DocumentImpl (application);
        // end: last day of the previous month
        DateTime end = new DateTime ();
        end.set (Calendar.DATE, 1);
        // Stepping back one day from the first of the current month yields the previous month's
        // last day, whether that month has 28, 30 or 31 days.
        end.add (Calendar.DATE, -1);
        // start: first day of the previous month
        DateTime start = new DateTime ();
        start.set (Calendar.DATE, 1);
        // The day is set to 1 before the month is stepped back, so the result is the first of the
        // previous month whatever today's day is.
        start.add (Calendar.MONTH, -1);
        // If a name already exists, the DuplicateValueException ends the block and the remaining
        // fields and properties are not added.
        try
        {
            d.addValue ("Start", new Value (start, (byte) 4), false);
            d.addValue ("Ende", new Value (end, (byte) 4), false);
            d.addValue ("Employee", new Value ((byte) 8), false);
            d.setProperty ("Employee", "Query", new Value ("Employees"));
            d.addValue ("AnzeigeOption", new Value ("Zeitschnipsel"), false);
            // The choice field is tied to the application collection named AnzeigeOption, which is
            // filled below.
            d.setProperty ("AnzeigeOption", "Collection", new Value ("AnzeigeOption"));
        }
        catch (DuplicateValueException ex)
        {
        }
        // The shared collection is cleared before refilling, so repeated calls leave exactly the
        // two options Summen and Zeitschnipsel.
        Collection col = application.getCollectionManager ().getCollection ("AnzeigeOption");
        col.clear ();
        col.add (new Value ("Summen"));
        col.add (new Value ("Zeitschnipsel"));
        SimpleInputDialog dlg =
            new SimpleInputDialog ("<STRONG>Normierte Zeiten eingeben</STRONG><BR>Bitte geben Sie Start- und Endedatum " +
                "sowie Projekte ein.", d, new ExtendedActionListener ()
                {
                    public void actionPerformed (ActionEvent e) throws Exception
                    {
                        View view = (View)e.getSource ();
                        Document d = view.getDocument ();
                        // Only Employee and Start are checked, in that order; each failure shows
                        // an error dialog and opens no view.
                        if (d.getValue ("Employee").isNull ())
                        {
                            String msg = "One employee must be selected";
                            view.showDialog (new ViewDialog ((byte) 2, 
                                application.getCaption ("Error", msg), null));
                        }
                        else if (d.getValue ("Start").isNull ())
                        {
                            String msg = "Begin date of interval must be selected";
                            view.showDialog (new ViewDialog ((byte) 2, 
                                application.getCaption ("Error", msg), null));
                        }
                        else
                        {
                            DocumentLink employee = d.documentLinkValue ("Employee");
                            // 2: single entries, 1: sums
                            int option = 2;
                            // Summen selects option 1; any other value, including null or the
                            // default Zeitschnipsel, keeps 2.
                            if ((d.stringValue ("AnzeigeOption") != null) &&
                                (d.stringValue ("AnzeigeOption").equals ("Summen")))
                            {
                                option = 1;
                            }
                            // Start, Ende, the employee link and the option go to the new view,
                            // along with the fixed value 20.
                            application.showView (new TrackNormalizedAssessableTimeView (application, 
                                d.dateValue ("Start"), d.dateValue ("Ende"), employee, 
                                option, 20));                        
                        }
                    }
                });
        try
        {
            // An ApplicationException while showing the dialog is passed to the application's
            // handler.
            application.show (dlg);
        }
        catch (ApplicationException ex)
        {
            application.handleException (ex);
        }
    }



}
