/*
 * Shows a form where the user picks an employee and a date range, checks the input, and opens a
 * TrackEmployeePresencesView on that same form document. perform builds a ParameterView and hands
 * it to the application. The view's constructor fills its document with an Employee link, which
 * defaults to the Projectile user, and with Begin and End dates, which default to the current
 * month. It then lays out labels and fields in a grid and registers a listener. On "Start" the
 * listener collects error captions; if there are any, it shows them in a dialog and stops,
 * otherwise it opens the next view.
 */
package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;

public class TrackSingleEmployeePresencesViewStarter extends GeneralAction
{

	public TrackSingleEmployeePresencesViewStarter()
	{
	}

	public void perform( Object source )
	{
		try
		{
			// Exceptions thrown while building the view, including those raised in
			// installParameters, go to handleException instead of propagating.
			application.showView( new ParameterView( this, application ) );
		}
		catch( Exception ex )
		{
			application.handleException( ex );
		}
	}

	public static class ParameterView extends BasicView
	{

		private final TrackSingleEmployeePresencesViewStarter starter;

		public ParameterView( TrackSingleEmployeePresencesViewStarter starter, Application application )
		{
			super( application );
			this.starter = starter;
			this.installParameters();
		}

		protected void installParameters()
		{
			this.setDocument( new DocumentImpl( super.application ) );
			this.setProperty( "Name", new Value( this.application.getCaption( "TrackEmployeePresencesView", "TrackEmployeePresencesView Parameter" ) ) );
			this.setProperty( "Caption", new Value( this.application.getCaption( "TrackEmployeePresencesView", "TrackEmployeePresencesView Parameter" ) ) );
			this.redisplay();
			this.clear();
			// default range: first to last day of the current month
			final DateTime defaultBegin = new DateTime();
			defaultBegin.setMidnight( false );
			// Example: on 17 March the begin date becomes 1 March; the end date becomes 1 April
			// minus one day, which is 31 March. In a leap year, February gives 1 Feb to 29 Feb.
			defaultBegin.set( Calendar.DAY_OF_MONTH, 1 );
			final DateTime defaultEnd = new DateTime( defaultBegin );
			defaultEnd.add( Calendar.MONTH, 1 );
			defaultEnd.add( Calendar.DAY_OF_MONTH, -1 );
			try
			{
				// The user document held by the Projectile data object becomes the default
				// Employee link.
				Document user = ( ( Projectile )this.application.getData( "Projectile" ) ).getUser();
				this.document.addValue( "Employee", new Value( ( byte )8 ), false );
				this.document.setProperty( "Employee", "Enabled", new Value( "0" ) );
				// These field properties point the employee lookup at the "Employees" query and at
				// documents of type "Employee", with ShowNew turned off.
				this.document.setProperty( "Employee", "Query", new Value( "Employees" ) );
				this.document.setProperty( "Employee", "ShowNew", new Value( false ) );
				this.document.setProperty( "Employee", "AllowedDocumentType", new Value( "Employee" ) );
				this.document.setValue( "Employee", new Value( new DocumentLink( user ) ) );
				this.document.addValue( "Begin", new Value( defaultBegin, ( byte )4 ), false );
				this.document.addValue( "End", new Value( defaultEnd, ( byte )4 ), false );
			}
			catch( DuplicateValueException ex )
			{
			}
			final Color shaded2 = super.application.getSystemProperty( "Shaded2" ).colorValue();

			// The fourth argument of createViewComponent is the row. details is incremented twice
			// before the first field, so the rows are: header 0, Employee 2, Begin 3, End 4, Start
			// button 5. Row 1 stays empty.
			final int header = 0;
			int details = header;
			details++;

			ViewComponent c;

			c = this.createViewComponent( ( byte )1, "HeaderLabel", 0, header, 3, 1 );
			c.setCaption( super.application.getCaption( "TrackEmployeePresencesView", "<b>TrackSingleEmployeePresencesView header text</b>" ) );
			c.setBackgroundColor( shaded2 );

			details++;
			c = this.createViewComponent( ( byte )1, "Employee_Label",  0, details, 1, 1 );
			c.setCaption( super.application.getCaption(  "TrackEmployeePresencesView", "Employee" ) );
			c = this.createViewComponent( ( byte )3, "Employee",  2, details, 1, 1 );
			details++;
			c = this.createViewComponent( ( byte )1, "Begin_Label",  0, details, 1, 1 );
			c.setCaption( super.application.getCaption(  "TrackEmployeePresencesView", "Begin" ) );
			c = this.createViewComponent( ( byte )3, "Begin", 2, details, 1, 1);
			details++;
			c = this.createViewComponent( ( byte )1, "End_Label",  0, details, 1, 1 );
			c.setCaption( super.application.getCaption(  "TrackEmployeePresencesView", "End" ) );
			c = this.createViewComponent( ( byte )3, "End", 2, details, 1, 1);
			details++;

			c = this.createViewComponent( ( byte )2, "Button_Start",  0, details, 1, 3 );
			c.setCaption( super.application.getCaption(  "TrackEmployeePresencesView", "Start" ) );
			c.setOnAction( "actionEvent:Start" );
			this.setActionListener( new ExtendedActionListener()
			{
				public void actionPerformed( ActionEvent e )throws Exception
				{
					// Action commands other than "Start" are ignored.
					if( e.getActionCommand().equals( "Start" ) )
					{
						final ItemString message = new ItemString( "\n" );
						if( ParameterView.this.document.dateTimeValue( "Begin" ) == null )
						{
							message.add( ParameterView.this.application.getCaption( "TrackEmployeePresencesView", "Begin must be set" ) );
						}
						if( ParameterView.this.document.dateTimeValue( "End" ) == null )
						{
							message.add( ParameterView.this.application.getCaption( "TrackEmployeePresencesView", "End must be set" ) );
						}
						// The comparison runs only when both dates are set, which avoids calling
						// compare on null. Because it tests for a result below zero, an End equal
						// to Begin is accepted.
						if( ( ( ParameterView.this.document.dateTimeValue( "End" ) != null ) && ( ParameterView.this.document.dateTimeValue( "Begin" ) != null ) && ( ParameterView.this.document.dateTimeValue( "End" ).compare( ParameterView.this.document.dateTimeValue( "Begin" ) ) < 0 ) ) )
						{
							message.add( ParameterView.this.application.getCaption( "TrackEmployeePresencesView", "End must be after Begin" ) );
						}
						
						// The ItemString joins its items with newlines, so an empty string means
						// no check failed.
						if( message.toString().length() > 0 )
						{
							ParameterView.this.showDialog( new ViewDialog( ( byte )2, message.toString(), null  ) );
							return;
						}
						// The new view gets this same document, so it reads the chosen employee
						// and range from the fields filled in above.
						ParameterView.this.application.showView( new TrackEmployeePresencesView( ParameterView.this.getDocument() ) );
						ParameterView.this.redisplay();
					}
				}
			} );
		}
	}
}
