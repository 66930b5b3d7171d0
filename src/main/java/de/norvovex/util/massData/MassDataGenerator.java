/*
 * Generates test data in bulk: trees of projects, each project with jobs, and each job with daily
 * time trackings, all driven by values read from a parameter document. generateData starts one
 * tree per requested top project. createProject builds and saves a project, fills it through
 * createJobs, and then recurses for sub projects until the configured depth is passed. createJobs
 * saves each job and calls createTimeTracking once per tracking while datastore actions are
 * switched off. Save failures are only logged, and generation carries on.
 */
package de.norvovex.util.massData;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.util.Calendar;

public class MassDataGenerator {
/**
 * Each pass starts a fresh tree at level 1 with no top or parent, so the root project links to
 * itself as its top project.
 */
public static void generateData(Document parameters, Application application){
	int numberTopProjects = parameters.intValue("NumberTopProjects");
	for(int tp = 0; tp < numberTopProjects; tp++){		
		createProject(parameters, application, 1, null, null);
	}
}
private static void createProject(Document parameters, Application application, int level, Document topProjectDoc, Document parentProjectDoc){
	int maxLevel = parameters.intValue("ProjectDepth");
	int numberSubProjects = parameters.intValue("NumberSubProjects");
	
	// The depth check comes first, so a ProjectDepth of 0 creates nothing; with depth 2 and 2 sub
	// projects each tree holds 1 + 2 = 3 projects.
	if(level > maxLevel){return;}
	
	Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
	DateTime begin =  parameters.dateValue("Begin");
	DateTime end =  parameters.dateValue("End");
	Document user = projectile.getUser();	
	DocumentLink userLink = new DocumentLink( user );
	
	Document projectDoc = application.createDocument( "Project" );
	if(parentProjectDoc != null) projectDoc.setValue( "ParentProject", new DocumentLink(parentProjectDoc) );
	projectDoc.setValue( "Description", "AUTO Project ");
	projectDoc.setValue( "ProjectBeginDatePlanning", begin);
	projectDoc.setValue( "ProjectEndDatePlanning", end);
	// The current user is added as project manager of every generated project.
	projectDoc.collectionValue( "ProjectManagers" ).add( new Value( userLink ) );
	if(topProjectDoc == null){
		projectDoc.setValue( "TopProject", new DocumentLink(projectDoc) );
	}else{
		projectDoc.setValue( "TopProject", new DocumentLink(topProjectDoc) );
	}
	// A failed save is only logged, so jobs are still created for this project and recursion still
	// continues.
	try{
		projectDoc.save( true );		
	}catch( ApplicationException ex ) {
		application.log( ex );
	}catch( DatastoreException ex ) {
		application.log( ex );
	}
	createJobs( projectDoc, application, parameters );
	// From here on this project is the parent passed to every child created below it.
	parentProjectDoc = projectDoc;
	// sub projects refer to the top project of this tree
	if(topProjectDoc == null) topProjectDoc = projectDoc;
	// Only top projects are opened in the user interface; deeper levels are created without being
	// shown.
	if(level==1) {
		try{
			application.showDocument(projectDoc);
		}catch( ApplicationException ex ) {
			application.log( ex );
		}
	}
	// All children of this project share the incremented level, so each goes exactly one step
	// deeper.
	level++;
	for(int i=0; i<numberSubProjects; i++) {
		createProject(parameters, application, level, topProjectDoc, parentProjectDoc);
	}
}
protected static void createJobs( Document projectDoc, Application application, Document parameters ) {	
	int numberProcesses = parameters.intValue("NumberProcessesInProject");
	int numberJobsForProcess = parameters.intValue("NumberJobsInProcess");
	int numberTTs = parameters.intValue("NumberTimeTrackings");
	Value standardOccupation = parameters.getValue( "StandardOccupation" );
	DateTime begin =  parameters.dateValue("Begin");
	DateTime end =  parameters.dateValue("End");
	
	for(int p=0; p< numberProcesses; p++){
		for(int i=0; i < numberJobsForProcess; i++) {
			Document jobDoc = application.createDocument( "Job" );
			try{
				jobDoc.setValue( "Description", "AUTO Job" );
				jobDoc.setValue( "Project", new DocumentLink(projectDoc) );	
				jobDoc.setValue( "Occupation", standardOccupation);
				jobDoc.setValue( "EstimatedTime", "50.0");
				jobDoc.setValue( "BeginDatePlanning", begin);
				jobDoc.setValue( "EndDatePlanning", end);
				// This is string concatenation, not addition: a project Number of "42" gives
				// ProcessId "421" for the first process and "422" for the second, so the jobs of
				// one process share an id.
				jobDoc.setValue( "ProcessId", projectDoc.stringValue("Number") + (p + 1) );
				jobDoc.save( true );
				// Datastore actions stay off while this job's time trackings are saved, and they
				// are turned back on after the loop.
				application.getCurrentDatastore().activateActions(false);
				// The date starts at begin and is advanced one day before each tracking, so the
				// first lands on begin + 1; with 3 trackings and begin 1 January they fall on 2, 3
				// and 4 January, and End is not consulted.
				DateTime ttDate = new DateTime(begin);
				for(int t= 0; t<numberTTs; t++) {
					ttDate.add(Calendar.DATE, 1);
					createTimeTracking(application, jobDoc, ttDate);
				}
				application.getCurrentDatastore().activateActions(true);
			}catch( ApplicationException ex ) {
				application.log( ex );
			}catch( DatastoreException ex ) {
				application.log( ex );
			}
		}
	}
}
protected static void createTimeTracking(Application application, Document jobDoc, DateTime date) {
	try{
		Document ttDoc = application.createDocument( "TimeTracking" );
		ttDoc.setValue( "Job", jobDoc.getValue( "Job" ) );		
		ttDoc.setValue( "Date", date );
		// Each tracking records a fixed Time of 8.0 for its date.
		ttDoc.setValue( "Time", 8.0 );
		ttDoc.save( true );
		
	}catch( ApplicationException ex ) {
		application.log( ex );
	}catch( DatastoreException ex ) {
		application.log( ex );
	}
}
}
