/*
 * Selects time trackings for a date range and either exports them as summed entries with a booking
 * step, or cancels bookings. The constructor makes sure a TimesExportEntry template exists, sets
 * up the shared state and calls perform. perform gathers jobs from the chosen projects and
 * employees and loads the matching time trackings. For an export it builds one entry per tracking
 * and merges entries with equal keys in entries, asks for confirmation before marking processed
 * trackings as booked in Text10, and shows a report. For a cancel it overwrites Text10 on every
 * loaded tracking. getCostUnit resolves a job's cost unit through jobCostUnitMap.
 */
package de.norvovex.modules.timesExport;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.report.ReportMaker;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Creates an extract of time bookings
 * ( and a cost center report ).
 */
public class TimesExporter {
	
	
	/**
	 * Summed export entries, keyed by a DocumentLink built from each entry; filled in perform and
	 * read back for the report.
	 */
	protected Hashtable entries;
	/**
	 * Time trackings that produced an entry; their Entries value is what the confirmation dialog
	 * lists and marks as booked.
	 */
	protected CollectionDocument processedTimeTrackings;
	protected Application application;
	protected DateTime begin;
	protected DateTime end;
	protected CollectionDocument projects;
	protected CollectionDocument employees;
	protected String chartDocumentType = "TimesExportEntry";
	/**
	 * Job key to cost unit string, filled from the selected projects in perform and on demand by
	 * getCostUnit.
	 */
	protected Map jobCostUnitMap;
	
	
	public TimesExporter( Application application, DateTime begin, DateTime end,
		CollectionDocument projects, CollectionDocument employees, String action ) {
		
		// If no TimesExportEntry template exists, one is built with CostUnit, Employee, CostCenter
		// and Time fields and registered both in the Default template datastore and in the current
		// datastore's template map, so that createDocument in perform can use it.
		Document entryTemplate = application.getTemplate( "Default", chartDocumentType );
		if ( entryTemplate == null ) {
			entryTemplate = new DocumentImpl( application );
			entryTemplate.setType( chartDocumentType );
			entryTemplate.addValue( "CostUnit", new Value( "", ( byte ) 0 ), true );
			entryTemplate.addValue( "Employee", new Value( "", ( byte ) 0 ), true );
			entryTemplate.addValue( "CostCenter", new Value( "", ( byte ) 0 ), false );
			entryTemplate.addValue( "Time", new Value( "0", ( byte ) 2 ), true );
			entryTemplate.setDatastore( application.getDatastore( "Default" ).getTemplateDatastore().getDatastore() );
			application.getDatastore( "Default" ).getTemplateDatastore().allTemplates().addDocument( entryTemplate );
			application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType, entryTemplate );
		}
		
		entries = new Hashtable();
		processedTimeTrackings = new CollectionDocumentImpl( application );
		processedTimeTrackings.setTemplate( application.getTemplate( "Default", "Collection" ) );
		
		processedTimeTrackings.setValue( "Name", "Bearbeitete Zeiteintr\u00e4ge " + begin + " - " + end );
		
		this.application = application;
		this.begin = begin;
		this.end = end;
		this.projects = projects;
		this.employees = employees;
		
		jobCostUnitMap = new HashMap();
		
		// Runs last, after every field is set, because perform reads all of them.
		perform( action );
	}
	
	
	public void perform( String action ) {
		
		Projectile projectile = ( Projectile ) application.getData( "Projectile" );
		
		CollectionDocument jobs = null;
		
		Log currentLog = new Log();
		
		// jobs stays null when neither projects nor employees were chosen; that null later selects
		// the unfiltered query over all time trackings in the date range.
		if ( projects.getDocumentCount() > 0 ) {
			jobs = new CollectionDocumentImpl( application );
			
			for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
				Document projectDoc = projects.getDocument( projectIndex );
				
				// Projects without a cost unit are logged and add no jobs.
				if ( projectDoc.getValue( "CostUnit" ).isNull() ) {
					currentLog.log( ( byte ) 1, new LocalizedString( "TimesExporter", 
						"Project does not have cost unit: $0 ", projectDoc.getDisplayName() ) );
				}
				else {
					Project projectUtil = new Project( projectDoc );
					CollectionDocument projectJobs = projectUtil.getJobs( true, false );
					for ( int jobIndex = 0; jobIndex < projectJobs.getDocumentCount(); jobIndex++ ) {
						Document jobDoc = projectJobs.getDocument( jobIndex );
						// Prefills the cost unit for each job of the project, so getCostUnit does
						// not need to walk up to the top project for it.
						jobCostUnitMap.put( jobDoc.stringValue( "Job" ), projectDoc.stringValue( "CostUnit" ) );
					}
					jobs.add( projectJobs, false, ( byte ) 1 );
				}
			}
		}
		
		if ( employees.getDocumentCount() > 0 ) {
			if ( jobs == null ) {
				jobs = new CollectionDocumentImpl( application );
			}
			
			for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
				Document empDoc = employees.getDocument( employeeIndex );
				
				if ( empDoc.getValue( "CostCenter" ).isNull() ) {
					currentLog.log( ( byte ) 1, new LocalizedString( "TimesExporter", 
						"Employee does not have cost center: $0 ", empDoc.getDisplayName() ) );
				}
				else {
					// Each employee with a cost center adds every Job linked to them, found with
					// access control off; jobs from both loops go into the same collection.
					Query jobQuery = new Query();
					jobQuery.setDocumentType( "Job" );
					jobQuery.setAccessControl( false );
					jobQuery.add( Query.exp( "Employee", "=", new Value( new DocumentLink( empDoc ) ) ) );
					jobs.add( application.performQuery( jobQuery ), false, ( byte ) 1 );
				}
			}
		}
		
		Query query = new Query();
		query.setDocumentType( "TimeTracking" );
		if ( begin != null ) {
			query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
		}
		if ( end != null ) {
			query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		}
		query.setAccessControl( false );
		query.setSpecialProperty( "SQL_LoadAll", new Value( "true" ) );
		
		CollectionDocument timetrackings = new CollectionDocumentImpl( application );
		// Without a job selection, all time trackings in the range come from the Default
		// datastore. Otherwise the job keys go to Projectile, which builds the Job filter from
		// them and loads in bulk.
		if ( jobs == null ) {
			timetrackings = application.getDatastore( "Default" ).query( query );
		}
		else {
			Vector jobKeysVector = new Vector();
			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
				Document jobDoc = jobs.getDocument( i );
				jobKeysVector.add( jobDoc.stringValue( "Job" ) );
			}
			timetrackings = projectile.bulkLoad( query, 
				projectile.getQueryPackagesString( "Job", "=", jobKeysVector ) );
		}
		
		if ( action.equals( TimesExportStarter.EXPORT ) ) {
			String errmsg = "";
			
			for ( int i = 0; i < timetrackings.getDocumentCount(); i++ ) {
				Document timetracking = timetrackings.getDocument( i );
				
				application.log( 0, "" + i + "/" + timetrackings.getDocumentCount() + " " + timetracking );
				
				// entries already marked as booked are skipped
				Document additionalInformation = timetracking.getAdditionalInformation( false );
				// A tracking counts as booked when its additional information exists and Text10 is
				// set; the confirmation step below is what writes that value.
				if ( additionalInformation != null &&
					! additionalInformation.getValue( "Text10" ).isNull() ) {
					
					continue;
				}
				
				Document entry = application.createDocument( chartDocumentType );
				
				DocumentLink jobLink = new DocumentLink( ".", "Default", "Job", 
					timetracking.getValue( "Job" ) );
				jobLink.setAccessControl( false );
				Document job = null;
				try {
					job = application.getDocument( jobLink );
				}
				catch ( AccessException ex ) {
				}
				catch ( DatastoreException ex ) {
					application.log( ex );
				}
				
				// A tracking whose job cannot be loaded, or whose load fails, is dropped without a
				// log entry.
				boolean ok = job != null;
				
				if ( job != null ) {
					
					Document project = null;
					
					try {
						project = job.followLink( "Project", false, false );
					}
					catch ( AccessException ex ) {
					}
					catch ( DatastoreException ex ) {
						application.log( ex );
						ok = false;
					}
					
					// When no cost unit is found, it is logged under the project name if a project
					// was loaded, otherwise under the job name, and the tracking is dropped.
					String costUnit = getCostUnit( job, jobCostUnitMap );
					if ( costUnit != null ) {
						entry.setValue( "CostUnit", costUnit );
					}
					else {
						currentLog.log( ( byte ) 1, new LocalizedString( "TimesExporter", 
							"Project does not have cost unit: $0 ",
							project != null ? project.getDisplayName() : job.getDisplayName() ) );
							ok = false;
					}
					
					if ( ok ) {
					
						// Employee and cost center come from the job's linked Employee; on an
						// access error they stay empty but the entry is still kept.
						try {
							Value employeeName = 
								job.getLinkedValue( null, "Employee.Name", false );
							Value employeeCostCenter = 
								job.getLinkedValue( null, "Employee.CostCenter", false );
								entry.setValue( "Employee", employeeName );
								entry.setValue( "CostCenter", employeeCostCenter );
						}
						catch ( AccessException ex ) {
						}
						catch ( DatastoreException ex ) {
							errmsg += "Error loading employee of job " + job + "<BR>";
							ok = false;
						}
						// Time is set only on entries that will be kept.
						entry.setValue( "Time", timetracking.floatValue( "Time" ) );
					}
					
				}
				
				if ( ok ) {
					// entries with equal key values are summed up
					DocumentLink entryLink = new DocumentLink( entry );
					// The first entry for a key is stored as it is; later ones only add their Time
					// into it. Example: two trackings with Time 2.5 and 1.5 under the same key
					// leave the stored entry at 4.0.
					Document sumEntry = ( Document ) entries.get( entryLink );
					if ( sumEntry == null ) {
						entries.put( entryLink, entry );
					}
					else {
						sumEntry.setValue( "Time", sumEntry.doubleValue( "Time" ) + 
							entry.floatValue( "Time" ) );
					}
					
					// Every tracking that reached an entry is listed for booking, including those
					// whose time was merged into another entry.
					processedTimeTrackings.addDocument( timetracking );
				}
			}
			
			// With nothing new to book, the current view is closed and a message names the range.
			if ( processedTimeTrackings.getDocumentCount() == 0 ) {
				application.close( application.getCurrentView() );
				application.showMessage( "F\u00fcr den Zeitbereich " + begin + " - " + end +
					" wurden keine ungebuchten Zeiteintr\u00e4ge gefunden." );
			}
			else {
				Document confirmData = new DocumentImpl( application );
				confirmData.addValue( "Zeiten", processedTimeTrackings.getValue( "Entries" ), false );
				
				SimpleInputDialog dialog = new SimpleInputDialog( 
					"<STRONG>Jetzt buchen?</STRONG>" + 
					"<BR>Beim Buchen werden diese Eintr\u00e4ge so markiert," + 
					"<BR> da\u00df sie beim n\u00e4chsten Export nicht mehr herangezogen werden." +
					"<BR>Sie k\u00f6nnen die Buchung durch eine Stornierung jederzeit r\u00fcckg\u00e4ngig machen." +
					"<BR><BR>Die folgenden sind betroffen."
					, confirmData, new ExtendedActionListener() {
					public void actionPerformed( ActionEvent e )
						throws Exception {
						
						View view = ( View ) e.getSource();
						// Only OK books; any other command just closes the view. Each listed
						// tracking gets the same timestamp string in Text10, and its additional
						// information is created if needed, which makes the next export skip it.
						if ( e.getActionCommand().equals( "OK" ) ) {
							Document data = view.getDocument();
							
							Collection timetrackings = data.collectionValue( "Zeiten" );
								Value confirmDate = new Value( 
									application.now().getDateTimeString() );
								for ( int i = 0; i < timetrackings.size(); i++ ) {
									Document timetracking = timetrackings.get( i ).documentLinkValue().getDocument();
									
									application.log( 0, "Confirm times export of: " + i + "/" + timetrackings.size() + " " + timetracking );
									
									Document additionalInformation = timetracking.getAdditionalInformation( true );
									additionalInformation.setValue( "Text10", confirmDate );
									additionalInformation.save( true );
								}
								
								application.close( application.getCurrentView() );
								application.showMessage( timetrackings.size() + " Zeiteintr\u00e4ge wurden gebucht." );
						}
						else {
							application.close( application.getCurrentView() );
						}
					}
				} );
				
				// The report below is built from entries right after the dialog is shown; nothing
				// in it depends on whether the user confirms the booking.
				try {
					application.show( dialog );
				}
				catch ( ApplicationException ex ) {
					application.log( ex );
				}
				
				CollectionDocument allEntries = new CollectionDocumentImpl( application );
				allEntries.setValue( "Name", "Bearbeitete Zeiteintr\u00e4ge " + begin + " - " + end );
				
				Enumeration i = entries.keys();
				while ( i.hasMoreElements() ) {
					Document entry = ( Document ) entries.get( i.nextElement() );
					allEntries.addDocument( entry );
				}
				
				try {
					application.show( new ReportMaker( allEntries ) );
				}
				catch ( ApplicationException ex ) {
					application.log( ex );
				}
			}
		}
		else {
			// Cancel touches every tracking the query returned, with the same job and date
			// filters, and overwrites Text10 whether it was set or not; a failed save is logged
			// and the loop continues.
			for ( int i = 0; i < timetrackings.getDocumentCount(); i++ ) {
				Document timetracking = timetrackings.getDocument( i );
				
				application.log( 0, "Cancel SAP export of: " + i + "/" + timetrackings.getDocumentCount() + " " + timetracking );
				
				Document additionalInformation = timetracking.getAdditionalInformation( true );
				additionalInformation.setValue( "Text10", new Value( ( byte ) 0 ) );
				try {
					additionalInformation.save( true );
				}
				catch ( ApplicationException ex ) {
					application.log( ex );
				}
				catch ( DatastoreException ex ) {
					application.log( ex );
				}
			}
			
			application.close( application.getCurrentView() );
			application.showMessage( timetrackings.getDocumentCount() + " Zeiteintr\u00e4ge wurden storniert." );
		}
		
		// Missing cost units and cost centers are collected in both modes, but they are shown in a
		// log view only after an export.
		if ( action.equals( TimesExportStarter.EXPORT ) ) {
			if ( currentLog != null && currentLog.size() > 0 ) {
				application.getCurrentView().createLogView( currentLog );
			}
		}
	}
	
	
	/**
	 * Returns the cached value if present. Otherwise it goes from job to project to top project,
	 * and when the top project has a cost unit it caches that unit for all of the project's jobs.
	 * Returns null for a null job, a job without a project, or a top project without a cost unit;
	 * these misses are not cached, so they are looked up again on each call.
	 */
	protected String getCostUnit( Document job, Map jobCostUnitMap ) {
		
		String costUnit = null;
		
		if ( job == null ) {
			return null;
		}
		
		String jobKey = job.stringValue( "Job" );
		if ( jobCostUnitMap.containsKey( jobKey ) ) {
			return ( String ) jobCostUnitMap.get( jobKey );
		}
		
		Job jobUtil = new Job( job );
		Document project = jobUtil.getProject( false );
		if ( project != null ) {
			
			Project projectUtil = new Project( project );
			Document topProject = projectUtil.getTopProject( false );
			if ( topProject != null && 
				! topProject.getValue( "CostUnit" ).isNull() ) {
				
				costUnit = topProject.stringValue( "CostUnit" );
				// cache the cost unit for all jobs of the top project
				projectUtil = new Project( topProject );
				CollectionDocument allJobs = projectUtil.getJobs( true, false );
				
				for ( int i = 0; i < allJobs.getCollection().size(); i++ ) {
					DocumentLink jobLink = allJobs.getCollection().get( i ).documentLinkValue();
					// Keys stored here are the first key of each job link, while lookups read the
					// job's Job value.
					String key = jobLink.getKey( 0 );
					jobCostUnitMap.put( key, costUnit );
				}
			}
		}
		
		return costUnit;
	}
	
}
