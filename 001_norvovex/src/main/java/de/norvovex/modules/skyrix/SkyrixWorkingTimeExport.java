/*
 * Exports "WorkingTime" documents into CSV-backed Skyrix_WorkingTime rows, turning each record's
 * date and decimal-hour duration into start and end timestamps and resolving the employee link to
 * a login. formatDate builds both timestamps: it adds the duration to the date's fields and lets a
 * UTC Calendar carry overflowing minutes and hours into the next hour, day, month or year. Load
 * and save errors are reported through the application and do not stop the export.
 */
package de.norvovex.modules.skyrix;

import java.util.Calendar;
import java.util.TimeZone;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

public class SkyrixWorkingTimeExport {

	/**
	 * Documents not of type "WorkingTime" are skipped; the confirmation message is shown whenever
	 * the input collection is non-empty.
	 */
	public static void exportWorkingTimes(Application application, CollectionDocument workingTimes) {
		CSVDatastore skyrixDatastore = (CSVDatastore) application.getDatastore("Skyrix");

		// Export all working times
		for(int i = 0; i < workingTimes.getDocumentCount(); i++) {
			Document workingTime = workingTimes.getDocument(i);
			if(workingTime.getType().equals("WorkingTime")) {
				String start = "";
				String end = "";
				double duration = 0;
				// A missing duration counts as 0, which makes End equal to Start.
				if(workingTime.getValue("Duration") != null && !workingTime.getValue("Duration").isNull()) duration = workingTime.doubleValue("Duration");
				// Without a Date both Start and End stay empty; Start is formatted with a zero
				// offset, End with the duration added.
				if(workingTime.getValue("Date") != null && !workingTime.getValue("Date").isNull()) {
					start = formatDate(workingTime.dateValue("Date"),0);
					end = formatDate(workingTime.dateValue("Date"),duration);
				}
				String extra = "";
				String presence = "";
				if(workingTime.getValue("Presence") != null && !workingTime.getValue("Presence").isNull()) presence = workingTime.stringValue("Presence");
				DocumentLink link = null;
				String employeeName = "";
				// EmployeeName is the link's first key, taken straight from the link without
				// loading the employee; access control is disabled before the lookup below.
				if(workingTime.getValue("Employee") != null && !workingTime.getValue("Employee").isNull()) {
					link = workingTime.documentLinkValue("Employee");
					link.setAccessControl(false);
					employeeName = link.getKey(0);
				}
				String login = "";
				if(link != null) {
					Document employeeDoc = null;
					// When the employee cannot be loaded, the handler is called and Login stays
					// empty while EmployeeName is still exported.
					try {
						employeeDoc = application.getDocument(link);
					} catch(DataNotFoundException ex) {
						application.handleException(ex);
					} catch(AccessException ex) {
						application.handleException(ex);
					}
					if(employeeDoc != null) {
						if(employeeDoc.getValue("Login") != null && !employeeDoc.getValue("Login").isNull()) login = employeeDoc.stringValue("Login");
					}
				}

				// Create new document for Skyrix
				Document skyrixExportDoc = application.createDocument(skyrixDatastore,"Skyrix_WorkingTime");
				skyrixExportDoc.setValue("Start",new Value(start));
				skyrixExportDoc.setValue("End",new Value(end));
				skyrixExportDoc.setValue("Presence",new Value(presence));
				// The Extra column is always written as a single space, not an empty string.
				skyrixExportDoc.setValue("Extra",new Value(" "));
				skyrixExportDoc.setValue("Login",new Value(login));
				skyrixExportDoc.setValue("EmployeeName",new Value(employeeName));
				try {
					skyrixExportDoc.save(true);
				} catch(DataNotFoundException ex) {
					application.handleException(ex);
				} catch(DatastoreException ex) {
					application.handleException(ex);
				} catch(ApplicationException ex) {
					application.handleException(ex);
				}

			}
		}
		if(workingTimes.getDocumentCount() > 0) {
			String message = application.getCaption("System","Working times and absences have been exported");
			application.showMessage(message);
		}
	}

	/**
	 * Returns the date plus duration hours as year-month-day-"T"hour:minute, e.g. year, "-",
	 * two-digit month, "-", two-digit day, "-T", two-digit hour, ":", two-digit minute; the year
	 * is not padded.
	 */
	protected static String formatDate(DateTime date, double duration) {
			// Duration is given in decimal hours; the fraction is converted to minutes
			int addHours = new Value(duration).intValue();
			// temp holds the fractional hours in hundredths: for 1.5, 150 - 100 = 50.
			double temp = (duration*100) - (addHours*100);
			// Multiplying by 0.6 turns hundredths of an hour into minutes (50 → 30); the added
			// 0.05 lifts results such as 29.9999 from floating-point error above the whole minute
			// so the integer conversion yields 30.
			temp = (temp * 0.6) + 0.05;
			int addMinutes = new Value(temp).intValue();
			String minute = "";
			String hour = "";
			String day = "";
			String month = "";
			String year = "";
			int minuteInt = date.get(Calendar.MINUTE) + addMinutes;
			int hourInt = date.get(Calendar.HOUR_OF_DAY) + addHours;
			int dayInt = date.get(Calendar.DAY_OF_MONTH);
			int monthInt = date.get(Calendar.MONTH) + 1;
			int yearInt = date.get(Calendar.YEAR);
			// A cleared UTC Calendar, lenient by default, normalizes out-of-range fields: start
			// 23:45 plus 0.5 hours gives minute 75, which rolls over to 00:15 on the next day,
			// including month and year changes. UTC avoids daylight-saving gaps shifting the time.
			Calendar carry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			carry.clear();
			carry.set(yearInt, monthInt - 1, dayInt, hourInt, minuteInt);
			minuteInt = carry.get(Calendar.MINUTE);
			hourInt = carry.get(Calendar.HOUR_OF_DAY);
			dayInt = carry.get(Calendar.DAY_OF_MONTH);
			monthInt = carry.get(Calendar.MONTH) + 1;
			yearInt = carry.get(Calendar.YEAR);
			// Minute, hour, day and month are zero-padded to two digits when below 10.
			if(minuteInt < 10) minute = "0" + new Value(minuteInt).stringValue();
			else minute = new Value(minuteInt).stringValue();
			if(hourInt < 10) hour = "0" + new Value(hourInt).stringValue();
			else hour = new Value(hourInt).stringValue();
			if(dayInt < 10) day = "0" + new Value(dayInt).stringValue();
			else day = new Value(dayInt).stringValue();
			if(monthInt < 10) month = "0" + new Value(monthInt).stringValue();
			else month = new Value(monthInt).stringValue();
			year = new Value(yearInt).stringValue();
			String result = "";
			result = year + "-" + month + "-" + day + "-" + "T" + hour + ":" + minute;
			return result;
	}

}
