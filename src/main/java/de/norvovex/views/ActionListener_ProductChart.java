/*
 * Routes product chart actions: the base chart listener sees the event first, then each of three
 * recognised commands renders the "ProductChart" chart and any other command does nothing more.
 */
package de.norvovex.views;

import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_ProductChart extends ActionListener_ChartBase {

	public void actionPerformed( ActionEvent e ) throws Exception {
		
		super.actionPerformed( e );
		
		// The event source must be a View, or this cast throws before any command is checked.
		View view = (View)e.getSource();				
		view.getApplication();
		
		if ( e.getActionCommand().equals( "PerformChart" ) ) {
			
			doChart( "ProductChart", e );			
		}
		else if ( e.getActionCommand().equals( "Report_ProductChart" ) ) {
			
			doChart( "ProductChart", e );						
		}		
		else if ( e.getActionCommand().equals( "Report_TicketChart" ) ) {
			
			doChart( "ProductChart", e );						
		}
	}

}
