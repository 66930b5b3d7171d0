/*
 * Prepares and runs the contact history chart: after the base chart handling, "PerformChart"
 * stretches the End value to the day's last second and then draws "ContactChart".
 */
package de.norvovex.views;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Erzeugt eine Verlaufsgrafik für einen Kontakt
 */
public class ActionListener_ContactChart extends ActionListener_ChartBase {

	/**
	 * @see com.infodesire.v20.application.ExtendedActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {

		// The base class processes every event before the command check here.
		super.actionPerformed( e );
		View view = (View)e.getSource();
		view.getApplication();

		if ( e.getActionCommand().equals( "PerformChart" ) ) {
			Document doc = view.getDocument();

			if ( doc.getValue( "End" ) != null && !doc.getValue( "End" ).isNull() ) {
				DateTime date = doc.dateTimeValue( "End" );
				// Ende auf 23:59:59 setzen
				date.set( Calendar.HOUR_OF_DAY, 23);
				date.set( Calendar.MINUTE, 59);
				date.set( Calendar.SECOND, 59);
				
				// Writing the adjusted date back into the document makes doChart read the extended
				// end, so entries from the whole end day fall inside the range.
				doc.setValue( "End", new Value( date ) );
			}
			
			doChart( "ContactChart", e );
		}

	}

}
