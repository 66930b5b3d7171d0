/*
 * Asks for a date range, projects, employees and a display option in a simple input dialog, then
 * opens a TrackAssessableTimeView for that choice. The range defaults to the whole previous month.
 * On confirm, the listener wraps the selected project and employee links in collection documents
 * and passes a type of 1 for "Summen" or 2 otherwise.
 */
package de.norvovex.util;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Zeigt abrechenbare Zeiten für ausgewählte Projekte und Mitarbeiter an.
 */
public class TrackAssessableTimeViewStarter
    extends GeneralAction
{
  public void perform( Object source )
  {
    Document data = new DocumentImpl( application );

    // letzter Tag des Vormonats
    DateTime end = new DateTime();
    // Example: on 15 March the day is set to
    // 1 March, and one day back gives the last day of February.
    end.set( Calendar.DATE, 1 );
    end.add( Calendar.DATE, -1 );

    // erster Tag des Vormonats
    DateTime start = new DateTime();
    // Example: on 15 March the day is set to 1 March, and one month back gives 1 February.
    start.set( Calendar.DATE, 1 );
    start.add( Calendar.MONTH, -1 );

    try
    //==
    {
      data.addValue( "Start", new Value( start, (byte) 4 ), false );
      data.addValue( "Ende", new Value( end, (byte) 4 ), false );

      data.addValue( "Projekte", new Value( new Collection( application ) ), false );
      data.setProperty( "Projekte", "Query", new Value( "UnboundProjects" ) );
      data.setProperty( "Projekte", "DefaultType", new Value( "DOCUMENT_LINK" ) );
      // Both selection fields start as empty collections of DOCUMENT_LINK entries and are filled
      // from the named queries UnboundProjects and Employees.
      data.setProperty( "Projekte", "IsSelectBox", new Value( "1" ) );

      data.addValue( "Employees", new Value( new Collection( application ) ), false );
      data.setProperty( "Employees", "Query", new Value( "Employees" ) );
      data.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
      data.setProperty( "Employees", "IsSelectBox", new Value( "1" ) );

      data.addValue( "AnzeigeOption", new Value( "Summen" ), false );
      data.setProperty( "AnzeigeOption", "Collection", new Value( "AnzeigeOption" ) );

    }
    catch ( DuplicateValueException ex )
    //==================================
    {
    }

    // The option list is a shared named collection that is cleared and refilled on every run, so
    // each of the two options appears only once, and the default "Summen" is one of them.
    Collection actions = application.getCollectionManager().getCollection( "AnzeigeOption" );
    actions.clear();

    actions.add( new Value( "Summen" ) );
    actions.add( new Value( "Zeitschnipsel" ) );

    SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>Fakturierbare Zeiten eingeben</STRONG><BR>Bitte geben Sie Start- und Endedatum sowie Projekte ein.", data,
        new ExtendedActionListener()
        {
          public void actionPerformed( ActionEvent e )
              throws Exception
          {
            View view = (View) e.getSource();
            Document data = view.getDocument();

            CollectionDocument projects = new CollectionDocumentImpl( application, "", data.collectionValue( "Projekte" ) );
            CollectionDocument employees = new CollectionDocumentImpl( application, "", data.collectionValue( "Employees" ) );

            // Type 2 applies to "Zeitschnipsel" and to an unset option; only the exact string
            // "Summen" selects type 1.
            int type = 2;

            if ( data.stringValue( "AnzeigeOption" ) != null && data.stringValue( "AnzeigeOption" ).equals( "Summen" ) )
                //==================================
            {
              type = 1;
            }

            // Start and Ende are passed as dates read from the dialog's document, not the defaults
            // computed above, so edits the user made take effect.
            application.showView( new TrackAssessableTimeView( application, data.dateValue( "Start" ), data.dateValue( "Ende" ), projects, employees,
                type, 20, "" ) );
          }
        } );

    try
    //==
    {
      application.show( dialog );
    }
    catch ( ApplicationException ex )
    //===============================
    {
      // A failure to open the dialog is passed to the application's exception handling instead of
      // being ignored.
      application.handleException( ex );
    }
  }
}
