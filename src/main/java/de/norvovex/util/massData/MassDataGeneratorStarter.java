/*
 * An action that lets the user set mass-data parameters in a dialog and then runs
 * MassDataGenerator with them. perform fills a fresh parameter document with default values and
 * field properties, then shows a SimpleInputDialog on that document. The anonymous listener checks
 * that no field is empty, runs the generator, and reports the number of time trackings the
 * parameters imply.
 */
package de.norvovex.util.massData;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class MassDataGeneratorStarter extends GeneralAction {

    public void perform( Object source ) {
    	Document data= new DocumentImpl( application );
    	// The default planning start is 1 January of the current year; the year may be moved back
    	// below.
    	DateTime begin = new DateTime();
    	begin.set( Calendar.MONTH, 0 );
    	begin.set( Calendar.DAY_OF_MONTH, 1 );
    	DateTime end = new DateTime();
    	// Day 1 minus one day gives the last day of the previous month, e.g. any date in March
    	// becomes the last day of February. In January it is 31 December of the previous year, so
    	// begin is moved to 1 January of the previous year.
    	end.set( Calendar.DAY_OF_MONTH, 1 );
    	end.add( Calendar.DAY_OF_MONTH, -1);
    	if ( end.get( Calendar.YEAR ) < begin.get( Calendar.YEAR ) ) {
    		begin.add( Calendar.YEAR, -1 );
    	}
    	try {
    		
    		// Defaults are 10 trees of depth 2 with 2 sub projects each, 2 processes of 2 jobs per
    		// project, and 100000 time trackings per job.
    		data.addValue("Begin", new Value(begin, (byte) 4), false);
    		data.addValue("End", new Value(end, (byte) 4), false);
    		data.addValue("NumberTopProjects", new Value("10", (byte) 1), false);
    		data.addValue("ProjectDepth", new Value("2", (byte) 1), false);
    		data.addValue("NumberSubProjects", new Value("2", (byte) 1), false);
    		data.addValue("NumberProcessesInProject", new Value("2", (byte) 1), false);
    		data.addValue("NumberJobsInProcess", new Value("2", (byte) 1), false);
    		data.addValue("NumberTimeTrackings", new Value("100000", (byte) 1), false);
    		data.addValue("StandardOccupation", new Value((byte) 8), false);
    		// StandardOccupation is offered through the Occupations query and restricted to
    		// Occupation documents.
    		data.setProperty("StandardOccupation", "Query", new Value("Occupations"));
    		data.setProperty("StandardOccupation", "AllowedDocumentType", new Value("Occupation"));    		
    	} catch (DuplicateValueException ex) {
    		   	
    	}
    	String topic = application.getCaption( "Application", "Please set paramentets for mass data generation" );
		SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + topic + "</STRONG><BR>", data, new ExtendedActionListener() {		
			public void actionPerformed( ActionEvent e ) throws Exception {
				View view = (View) e.getSource();
				Document data = view.getDocument();
				Application application = data.getApplication(); // this is the application in source, not the application in the outer context
				
	    		DateTime begin = null;
	    		if(!data.getValue("Begin").isNull()) begin = data.dateValue("Begin");
	    		DateTime end = null;
	    		if(!data.getValue("End").isNull()) end = data.dateValue("End");
	    		boolean isOK = true;
	    		// Any empty field blocks generation, because every field is checked, including the
	    		// dates and the occupation.
	    		for(int i=0; i<data.size(); i++){
	    			String field = data.getName(i);
	    			if(data.getValue(field).isNull()) isOK = false;
	    		}
	    		if(isOK){
	    			// The view's document is passed on, so values edited in the dialog replace the
	    			// defaults set above.
	    			MassDataGenerator.generateData(data, application);
	    			// show number of created time trackings
	    			int numberTopProjects = data.intValue("NumberTopProjects");
	    			int maxLevel = data.intValue("ProjectDepth");
	    			int numberSubProjects = data.intValue("NumberSubProjects");
	    			int numberProcesses = data.intValue("NumberProcessesInProject"); 
	    			int numberJobsForProcess = data.intValue("NumberJobsInProcess"); 
	    			int numberTTJobs = data.intValue("NumberTimeTrackings");
	    					
	    			// Projects per tree are 1 plus numberSubProjects to the power l for l = 1 up
	    			// to depth - 1; depth 2 with 2 sub projects gives 1 + 2 = 3.
	    			int numberAllProjects = 1; 
	    			for(int l=1; l<maxLevel; l++){
	    		   		numberAllProjects = numberAllProjects + (int) Math.pow(numberSubProjects, l); 
	    		   	}	   
	    			// The figure is computed from the parameters, not counted, so saves that
	    			// failed and were only logged are still included; with the defaults it is 10 *
	    			// 3 * 2 * 2 * 100000 = 12000000.
	    			int numberAllTTs = numberTopProjects * numberAllProjects * numberProcesses * numberJobsForProcess * numberTTJobs;
	    			application.showMessage("Number time trackings created: " + numberAllTTs);
	    		}else{
	    			application.showMessage("Please fill out every field");
	    		}
			}
		} );		
		try {
			application.show( dialog );			
		} catch( ApplicationException ex ) {
			application.handleException( ex );
		}
	}
	
}
