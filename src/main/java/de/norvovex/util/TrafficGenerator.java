/*
 * Generates load against the datastore. A control form takes a login and three counts, and Start
 * spawns that many background threads, each with its own ShellApplication logged in as that login
 * with an empty password. All threads are kept in the static runningThreads Vector, which every
 * ControlView shares. Stopall calls kill on each thread and replaces the list. Each thread repeats
 * perform and a random sleep of up to ten seconds until it is killed: Task1 runs random queries,
 * Task2 creates projects or subprojects, and Task3 creates employees. After any button the form is
 * rebuilt, so the Stopall caption shows the current thread count.
 */
package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.application.ShellApplication;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Vector;

public class TrafficGenerator extends GeneralAction
{

	/**
	 * Holds MyThread instances started by any ControlView. It is created lazily in initControlView
	 * and replaced with an empty Vector by cleanup.
	 */
	static Vector runningThreads;
	
	public TrafficGenerator()
	{
	}

	public void perform( Object source )
	{
		try
		{
			application.showView( new ControlView( this, application ) );
		}
		catch( Exception ex )
		{
			application.handleException( ex );
		}
	}
	
	public static class ControlView extends BasicView
	{

		private final TrafficGenerator starter;
		
		/**
		 * Creates the list only when it is missing, so a newly opened view still sees and can stop
		 * threads started from earlier views.
		 */
		private synchronized void initControlView()
		{
			if ( runningThreads == null )
			{
				runningThreads = new Vector();				
			}
		}
		
		final synchronized void cleanup()
		{
			for ( int i = 0; i < runningThreads.size(); i++ )
			{
				MyThread thread = ( MyThread ) runningThreads.elementAt( i );
				// kill only clears the loop flag. A thread exits after it finishes its current
				// perform and sleep, so it can keep working for a few seconds after Stopall.
				thread.kill();
			}
			runningThreads = new Vector();
		}
		
		public ControlView( TrafficGenerator starter, Application application )
		{
			super( application );
			this.starter = starter;
			initControlView();
			install();
		}

		final void install()
		{
			ViewComponent component = null;
			// install runs again after every button press, so the document is cleared before its
			// fields are added again.
			getDocument( true ).clear();
			
			component = createViewComponent ( ( byte ) 1, "header", 0, 0, 1, 1 );
			component.setCaption ( "trafficgenerator" );
			String generator = "";
			try
			{
				// The login field is filled from the current user's "Login" value. If that lookup
				// throws, the exception is ignored and the field is not added.
				getDocument( true ).addValue(
					"login",
					( ( Projectile ) application.getData(
						"Projectile" ) ).getUser().getValue(
							"Login" ), false );
			}
			catch ( Exception ex )
			{
			}
			component = createViewComponent( ( byte ) 1, "lbl_login", 0, 0, 1, 1 );
			component.setCaption("Login");
			component = createViewComponent( ( byte ) 3, "login", 2, 0, 1, 1 );
			// The three count fields sit on rows 3, 4 and 5. Their label names come from the row
			// number, not from the generator name.
			int row = 3;
			generator = "Query";
			component = createViewComponent( ( byte ) 1, "lbl_"+row, 0, row, 1, 1 );
			component.setCaption( generator );
			component = createViewComponent( ( byte ) 3, generator, 2, row, 1, 1 );
			component.setTextColumns(3);
			row++;
			generator = "ProjectCreation";
			component = createViewComponent( ( byte ) 1, "lbl_"+row, 0, row, 1, 1 );
			component.setCaption( generator );
			component = createViewComponent( ( byte ) 3, generator, 2, row, 1, 1 );
			component.setTextColumns(3);
			row++;
			generator = "EmployeeCreation";
			component = createViewComponent( ( byte ) 1, "lbl_"+row, 0, row, 1, 1 );
			component.setCaption( generator );
			component = createViewComponent( ( byte ) 3, generator, 2, row, 1, 1 );
			component.setTextColumns(3);
			
			row++;
			component = createViewComponent( ( byte ) 2, "start", 0, row, 1, 1 );
			component.setCaption( "Start" );
			component.setOnAction( "actionEvent:start" );
			
			component = createViewComponent( ( byte ) 2, "stop", 2, row, 1, 1 );
			component.setCaption( "Stopall (" + runningThreads.size() + ")" );
			component.setOnAction( "actionEvent:stop" );
			
			
			this.setActionListener( new ExtendedActionListener()
			{
				public synchronized void actionPerformed( ActionEvent e )throws Exception
				{
					if ( e.getActionCommand().equals( "stop" ) )
					{
						cleanup();
					}
					else if ( e.getActionCommand().equals( "start" ) )
					{
						final View view = (View) e.getSource();
						final Document document = view.getDocument();
						// Values are read by position. Index 0 is the login, and the later entries
						// are the counts in the order install added them, so the loop starts at 1.
						String login = document.stringValue( 0 );
						for ( int i = 1; i < document.size(); i++ )
						{
							// A count of zero or less starts no threads for that field.
							if ( document.getValue(i).intValue() > 0 )
							{
								if ( document.getName(i).equals( "Query" ) )
								{
									for ( int j = 0; j < document.getValue(i).intValue(); j++ )
									{
										Application application = new ShellApplication();
										application.login( login, "", false );
										// The label is the list size before the thread is added,
										// so labels keep counting across all task kinds until the
										// next Stopall. Example: with 2 threads running, a Query
										// count of 3 gives labels "2", "3" and "4".
										Thread thread = new Task1( application, "" + runningThreads.size() );
										runningThreads.addElement( thread );
										thread.start();
									}
								}
								else if ( document.getName(i).equals( "ProjectCreation" ) )
								{
									for ( int j = 0; j < document.getValue(i).intValue(); j++ )
									{
										Application application = new ShellApplication();
										application.login( login, "", false );
										Thread thread = new Task2( application, "" + runningThreads.size() );
										runningThreads.addElement( thread );
										thread.start();
									}
								}
								else if ( document.getName(i).equals( "EmployeeCreation" ) )
								{
									for ( int j = 0; j < document.getValue(i).intValue(); j++ )
									{
										Application application = new ShellApplication();
										application.login( login, "", false );
										Thread thread = new Task3( application, "" + runningThreads.size() );
										runningThreads.addElement( thread );
										thread.start();
									}
								}
							}							
						}
					}
					// The form is rebuilt after both commands, which empties the entered counts
					// and refreshes the Stopall count.
					install();
				}
			} );
			this.redisplay();			
		}
	}

	
	abstract static class MyThread extends Thread
	{
		Application application;
		String label;
		int counter;
		/**
		 * volatile, so a kill call made from the UI thread is seen by the run loop.
		 */
		volatile boolean allowRunning;

		public MyThread( Application application, String label )
		{
			this.application = application;
			this.label = label;
			counter = 0;
			allowRunning = true;
		}

		public void run()
		{
			while ( allowRunning )
			{
				// The counter includes iterations whose perform failed, and it is the number the
				// tasks print.
				counter++;
				try
				{
					perform();
				}
				catch ( Exception ex )
				{
					// Failures are passed to the thread's own application and the loop continues,
					// so a single error does not stop a thread.
					application.handleException( ex );
				}
				try
				{
					// The pause is a random value from 0 to just under 10000 ms. An exception
					// during the sleep is ignored.
					sleep( ( int ) ( 10000.0 * Math.random() ) );
				}
				catch ( Exception ex )
				{
				}
			}
		}
		
		public void kill()
		{
			allowRunning = false;
		}

		public abstract void perform() throws Exception;
	}

	static class Task1 extends MyThread
	{
		/**
		 * Carries state from one iteration to the next: a random value from the previous result
		 * becomes the next free-text search. It is null on the first run and after any empty
		 * result.
		 */
		private String freeText;

		public Task1( Application application, String label )
		{
			super( application, label );
		}

		public void perform() throws Exception
		{
			System.out.println( "Task1: " + label + ": "
					+ counter );
			Query q = new Query();
			q.setFreetext( freeText );
			CollectionDocument allTemplates = application
					.getCurrentDatastore()
					.getTemplateDatastore().allTemplates();
			// Math.random() is below 1, so the index always lies in the range 0 to count minus 1.
			// This gives a random template whose type limits the query.
			Document template = allTemplates.getDocument( ( int ) ( allTemplates
					.getDocumentCount() * Math.random() ) );
			q
					.setDocumentType( template.getType() );
			CollectionDocument allDocuments = application
					.performQuery( q );
			if ( allDocuments.getDocumentCount() == 0 )
			{
				freeText = null;
			}
			else
			{
				Document document = allDocuments
						.getDocument( ( int ) ( allDocuments
								.getDocumentCount() * Math
								.random() ) );
				freeText = document.stringValue( ( int ) ( document
						.size() * Math.random() ) );
			}
		}
	}

	static class Task2 extends MyThread
	{
		public Task2( Application application, String label )
		{
			super( application, label );
		}

		public void perform() throws Exception
		{
			System.out.println( "Task2: " + label + ": "
					+ counter );
			Query q = new Query();
			q.setDocumentType( "Project" );
			q
					.add( new QueryExpression( false, Query.exp(
							"Active", "=",
							new Value( "Active" ) ), Query.exp(
							"Active", "=",
							new Value( "Passive" ) ) ) );
			CollectionDocument allProjects = application.performQuery( q );
			// Creates a top-level project with probability 1/N, where N is the number of projects
			// matching the two Active expressions. Example: N=4 gives 25%. For N=0, 1.0/0 is
			// Infinity, so a project is always created.
			if ( Math.random() < 1.0 / allProjects.getDocumentCount() )
			{
				Document project = application.createDocument( "Project" );
				project.setValue( "ProjectBeginDatePlanning", new Value( application.now(), (byte) 4 ) );
				DateTime begin = project
						.dateTimeValue( "ProjectBeginDatePlanning" );
				// (int)(random*358)+7 gives 7 to 364 days. The begin date is moved back and the
				// end date forward by separately drawn offsets.
				begin.add( Calendar.DAY_OF_MONTH, -1
						* ( ( int ) ( Math.random() * 358 ) + 7 ) );
				DateTime end = new DateTime( project
						.dateTimeValue( "ProjectBeginDatePlanning" ) );
				end.add( Calendar.DAY_OF_MONTH, ( int ) ( Math
						.random() * 358 ) + 7 );
				project.setValue( "ProjectEndDatePlanning", end );
				Query q2 = new Query();
				q2.setDocumentType( "Employee" );
				q2.setAccessControl( false );
				q2.add( Query.exp( "Usergroup", "=", new Value(
						"Projectmanager" ) ) );
				CollectionDocument employees = application
						.performQuery( q2 );
				// A project manager is assigned only when an Employee with usergroup
				// "Projectmanager" exists, and then one is chosen at random.
				if ( employees.size() > 0 )
				{
					Collection managers = project
							.collectionValue( "ProjectManagers" );
					managers.clear();
					managers
							.add( new Value(
									employees
											.documentLinkValue( ( int ) ( Math
													.random() * employees
													.getDocumentCount() ) ) ) );
				}
				// Roughly 90% of new top-level projects are marked External and get a random
				// customer from the "ProjectCustomers" query result.
				if ( Math.random() < .9 )
				{
					project.setValue( "External",
							true );
					CollectionDocument customers = application
							.getQueryManager()
							.getQueryResult(
									application,
									"ProjectCustomers",
									true );
					DocumentLink customer = customers
							.getDocumentLink( ( int ) ( customers
									.getDocumentCount() * Math
									.random() ) );
					project.setValue( "Customer",
							customer );
				}
				else
				{
					project.setValue( "External",
							false );
				}
				project.save( false );
			}
			else
			{
				Document parentProject = allProjects
						.getDocument( ( int ) ( allProjects
								.size() * Math.random() ) );
				// When the randomly chosen parent already has more than 10 subprojects, this
				// iteration creates nothing.
				if ( parentProject.collectionValue(
						"Subprojects" ).size() > 10 )
				{
					return;
				}
				Document project = application
						.createDocument( "Project" );
				project.setValue( "ParentProject",
						new Value(
								new DocumentLink(
										parentProject ) ) );
				long daysTill = project
						.dateTimeValue(
								"ProjectBeginDatePlanning" )
						.daysTill(
								project
										.dateTimeValue( "ProjectEndDatePlanning" ) );
				// Spans longer than 7 days are cut to a random length between 7 days and the
				// original span. Example: a span of 30 gives random*23+7, which is 7 to 29 after
				// truncation. Spans of 7 days or less are kept as they are.
				if ( daysTill > 7L )
				{
					daysTill = ( int ) ( Math.random() * ( daysTill - 7L ) + 7 );
				}
				DateTime end = new DateTime( project
						.dateTimeValue( "ProjectBeginDatePlanning" ) );
				end.add( Calendar.DAY_OF_MONTH, ( int ) daysTill );
				project.setValue( "ProjectEndDatePlanning", end );
				Query q2 = new Query();
				q2.setDocumentType( "Employee" );
				q2.setAccessControl( false );
				q2.add( Query.exp( "Usergroup", "=", new Value(
						"Projectmanager" ) ) );
				CollectionDocument employees = application
						.performQuery( q2 );
				if ( employees.size() > 0 )
				{
					Collection managers = project
							.collectionValue( "ProjectManagers" );
					managers.clear();
					managers.add( new Value(
							employees
									.documentLinkValue( ( int ) ( Math
											.random() * employees
											.size() ) ) ) );
				}
				project.save( false );
			}
		}
	}

	static class Task3 extends MyThread
	{
		public Task3( Application application, String label )
		{
			super( application, label );
		}

		public void perform()
		{
			System.out.println( "Task3: " + label + ": "
					+ counter );
			final Document employee = application.createDocument( "Employee" );

			final Collection usergroups = application
					.getCollectionManager()
					.getCollection( "Usergroups" );
			// A random usergroup is picked from the "Usergroups" collection. An empty collection
			// would make get(0) the lookup.
			final String group = usergroups.get(
					( int ) ( usergroups.size() * Math
							.random() ) )
					.stringValue();
			employee.setValue( "Usergroup", group );
			employee.setValue( "Title", "Firm" );
			final Query occ = new Query();
			occ.setDocumentType( "Occupation" );
			final CollectionDocument allOcc = application
					.performQuery( occ );
			for ( int i = 0; i < allOcc
					.getDocumentCount(); i++ )
			{
				// Each occupation is added as a skill independently, with a 20% chance.
				if ( Math.random() < .2 )
				{
					employee.collectionValue( "Skills" )
							.add(
									new Value(
											allOcc
													.getDocumentLink( i ) ) );
				}
			}
			employee.setValue( "Email",
					"generated.employee@sample.example" );
			final Query q = new Query();
			q.setDocumentType( "Employee" );
			// The id is the current number of Employee documents and is used for Employee, Login
			// and Name. Example: with 120 employees it is 120.
			final int id = application.performQuery( q )
					.getDocumentCount();
			employee.setValue( "Employee", id );
			employee.setValue( "Login", id );
			employee.setValue( "Name", id );
			try
			{
				// Save failures are ignored, so an iteration can end without creating an employee
				// and without reporting it.
				employee.save( true );
			}
			catch ( Exception ex )
			{
			}
		}
	}
}
