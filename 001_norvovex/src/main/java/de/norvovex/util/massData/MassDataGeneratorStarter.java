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

/**
 * This is the Action to start
 * the mass-data-generation
 */
public class MassDataGeneratorStarter extends GeneralAction {

	public void perform(Object source) {

		// 1. Set the parameters for giving the
		// generator information about the current settings
		Document data = new DocumentImpl(application);

		// Dates for Jobs and TimeTracking
		DateTime begin = new DateTime();
		// Begin is 1 January of the current year, keeping the current time of day.
		begin.set(Calendar.MONTH, Calendar.JANUARY);
		begin.set(Calendar.DATE, 1);
		DateTime end = new DateTime();
		// End is the last day of the previous month. Run on 15 March, it gives the last day of
		// February. Run in January, it gives 31 December of the previous year, so Begin is moved
		// to 1 January of the previous year.
		end.set(Calendar.DATE, 1);
		end.add(Calendar.DATE, -1);
		if (Calendar.getInstance().get(Calendar.MONTH) == Calendar.JANUARY) {
			begin.add(Calendar.YEAR, -1);
		}
		try {
			data.addValue("Begin", new Value(begin, (byte) 4), false);
			data.addValue("End", new Value(end, (byte) 4), false);
			// Every top project is created with sub
			// and sub-sub ... etc.
			data.addValue("NumberTopProjects", new Value("10", (byte) 1), false);
			data.addValue("ProjectDepth", new Value("2", (byte) 1), false);
			data.addValue("NumberSubProjects", new Value("2", (byte) 1), false);
			// The number of processes to be organised assiciated with every
			// project
			data.addValue("NumberProcessesInProject", new Value("2", (byte) 1), false);
			// The number of jobs associated with every process
			data.addValue("NumberJobsInProcess", new Value("2", (byte) 1), false);
			// The number of times tracked for every job
			data.addValue("NumberTimeTrackings", new Value("100000", (byte) 1), false);
			// The occupation associated with every job
			data.addValue("StandardOccupation", new Value((byte) 8), false);
			data.setProperty("StandardOccupation", "Query", new Value("Occupations"));
			data.setProperty("StandardOccupation", "AllowedDocumentType", new Value("Occupation"));
		}
		catch( DuplicateValueException e ) {}


		// 2. Display the dialog
		String topic =
			application.getCaption(
					"Application",
					"Please set paramentets for mass data generation");
		SimpleInputDialog dialog =
		  new SimpleInputDialog(
		        "<STRONG>" + topic + "</STRONG>" + "<BR>",
		        data,
		        new ExtendedActionListener() {
		        public void actionPerformed(ActionEvent e) throws Exception {
			 		// Data for the generator
			 		View view = (View) e.getSource();
					// This reads the dialog's own document, so the values the user edited are the
					// ones used.
					Document data = view.getDocument();
					Application application = data.getApplication();

					DateTime begin = null;
					if (!data.getValue("Begin").isNull()) {
						begin = data.dateValue("Begin");
					}
					DateTime end = null;
					if (!data.getValue("End").isNull()) {
						end = data.dateValue("End");
					}

					boolean isOK = true;
					// Any empty field, the occupation included, stops generation.
					for (int i = 0; i < data.size(); i++) {
						String field = data.getName(i);
						if (data.getValue(field).isNull()) {
							isOK = false;
						}
					}
					if (isOK) {

						// Generate data
						MassDataGenerator.generateData(data, application);

						// Report on number of generated objects
						// Count projects created
						int numberTopProjects = data.intValue("NumberTopProjects");
						int maxLevel = data.intValue("ProjectDepth");
						// Number of sub project for every project
						int numberSubProjects = data.intValue("NumberSubProjects");
						// Number of processes associated with every project
						int numberProcesses = data.intValue("NumberProcessesInProject");
						// The number of jobs associated with every process
						int numberJobsForProcess = data.intValue("NumberJobsInProcess");
						// The number of time trackings associated with every job
						int numberTTJobs = data.intValue("NumberTimeTrackings");
						// A top project and all its subprojects
						int numberAllProjects = 1;
						// This mirrors the recursion in MassDataGenerator. With depth 2 and 2 sub
						// projects it gives 1 + 2 = 3 projects per top project.
						for (int l = 1; l < maxLevel; l++) {
							numberAllProjects += (int) Math.pow(numberSubProjects, l);
						}
						// Total number of time trackings
						int numberAllTTs = numberTopProjects * numberAllProjects
						                 * numberProcesses * numberJobsForProcess
						                 * numberTTJobs;
						application.showMessage(
						    "Number time trackings created: " + numberAllTTs);
					} else {
						application.showMessage("Please fill out every field");
					}

			 	}
		 	} );

		try {
			// Show the dialog
			application.show(dialog);
		} catch (ApplicationException ex) {
			application.handleException(ex);
		}
	}
}
