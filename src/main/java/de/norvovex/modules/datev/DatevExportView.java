package de.norvovex.modules.datev;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;

/**
 * Dialog that selects a document type and a receipt date range, lists matching documents and
 * exports the selection to Datev.
 */
public class DatevExportView extends BasicView implements ExtendedActionListener {
	
    private ActionListenerHelper actionListenerHelper = new ActionListenerHelper(this) ;
    
	public DatevExportView(Application application) {
		
		// super constructor
		super(application);
		
		// set action listener
		setActionListener(this);
		
		// retrieve resources
		Projectile projectile = (Projectile) application.getData("Projectile");
		// is the datev module installed at all ?
		Document datevConfig = projectile.getCustomization("Datev");
		// Without a Datev customization the view gets no fields and its layout is never installed.
		if (datevConfig == null) {
			showError("Datev", "Datev module is not installed. Please inform your system administrator.");
			return;
		} // end is the module even installed

		// retrieve view document
		Document document = getDocument(true);
		try {
			// define some default time values for the time selection
			DateTime monthBegin = new DateTime();
			// Defaults: the start is the first of the current month. For the end, e.g. on 15
			// March: +1 month gives 15 April, day 1 gives 1 April, and -2 days gives 30 March, whose
			// midnight ends the day, i.e. 31 March 00:00.
			monthBegin.set(Calendar.DAY_OF_MONTH, 1);
			monthBegin.setMidnight(false);
			DateTime monthEnd = new DateTime();
			monthEnd.add(Calendar.MONTH, 1);
			monthEnd.set(Calendar.DAY_OF_MONTH, 1);
			monthEnd.add(Calendar.DAY_OF_MONTH, -2);
			monthEnd.setMidnight(true);
			// define the document type to query
			document.addValue("DocumentType", Value.create((byte) 0), false);
			document.setProperty("DocumentType", "Collection", new Value("DatevExportDocumentTypes"));
			document.setProperty("DocumentType", "CaptionsCategory", new Value("Document"));
			document.setProperty("DocumentType", "OnConfirm", new Value("actionEvent:OnConfirm_DocumentType"));
			// start date
			document.addValue("Start", Value.create((byte) 4), false);
			document.setValue("Start", monthBegin);
			// end date
			document.addValue("End", Value.create((byte) 4), false);
			document.setValue("End", monthEnd);
			// add collection document selection
			document.addValue("Selection", Value.create((byte) 7), false);
			document.setProperty("Selection", "DefaultExpanded", new Value(1));
			document.setProperty("Selection", "ShowDocumentTypes", new Value(1));
		} catch (DuplicateValueException ex) { } // end create values in view document	
		// refresh page
		update();
		
	}
	
  private void update() {
	  try {
		  // Reloads the layout from DatevExportView.rav; an IO failure is only logged and the view
		  // stays as it was.
		  RapidView rapidView = new RapidView(application, this, "DatevExportView.rav");
		  rapidView.install(this);
		  redisplay();
	  } catch (IOException ex) {
		  application.log(ex);
	  }
  } // end update

	// PUBLIC METHODS
	
	public void actionPerformed(ActionEvent actionEvent) throws Exception {
		actionListenerHelper.handle(actionEvent) ;
	}

	public void onConfirm_DocumentType(ActionEvent actionEvent, View source) {
		
		// initialize some variables
		String documentType = "";
		Log currentLog = new Log();
		
		// is document type selected and start/end dates set
		if (document.getValue("DocumentType").isNull()) {
			currentLog.log((byte) 1, new LocalizedString("Datev", "Please select a document type to be exported"));
		} else {
			documentType = document.stringValue("DocumentType");
		} // end check documenttype
		DateTime begin = null;
		DateTime end = null;
		if (!document.getValue("Start").isNull()) {
			begin = document.dateValue("Start");
		} // end read start
		if (!document.getValue("End").isNull()) {
			end = document.dateValue("End");
		} // end read end
		if (begin != null && end != null) {
			// Equal start and end dates are allowed; only a start after the end is rejected.
			if (begin.compare(end) > 0) {
				currentLog.log((byte) 1, new LocalizedString("Validity", "Begin and End in wrong order"));
			} // end check begin and end
		} // end begin and end are set

		// solve errors or update screen
		if (currentLog!=null && currentLog.size()>0) {
			createLogView(currentLog, false);
		} else {
			// initialize query
			Query query = new Query();
			// Access control is off, so the query returns documents regardless of the user's
			// rights.
			query.setAccessControl(false);
			// declare correct document type for the query
			query.setDocumentType(documentType);
			// skip documents that are already included or cancelled
			query.add(Query.exp("Status", "!=", new Value("Included")));
			query.add(Query.exp("Status", "!=", new Value("Cancelled")));
			// limit by start date
			if (begin != null) {
				// Both date bounds are inclusive and apply to ReceiptDate.
				query.add(Query.exp("ReceiptDate", ">=", new Value(begin)));
			} // end add begin date to query
			// limit by end date
			if (end != null) {
				query.add(Query.exp("ReceiptDate", "<=", new Value(end)));
			} // end add end date to query
			// PERFORM QUERY!
			CollectionDocument result = application.performQuery(query);
			result.sort(application.getDescriptiveSorting());
			// copy collection document into document
			document.collectionValue("Selection").clear();
			for (int i=0; i<result.getDocumentCount(); i++) {
				DocumentLink resultLink = result.getDocumentLink(i);
				document.collectionValue("Selection").add(new Value(resultLink));
			} // end fill selection
			
			// remove log and update view
			removeLog();
			update();
			
		} // end if there was an error
		
	} // end onConfirm_DocumentType

	/**
	 * Exports each selected document as movement data, not as a cancellation. Documents that
	 * succeed are marked "Included" and saved; documents that fail are logged and stay selected.
	 */
	public void export(ActionEvent actionEvent, View source) {
		
		// initialize some variables
		Log currentLog = new Log();
		Collection selectedDocuments = document.collectionValue("Selection");
		Collection failedDocuments = new Collection(application);
		
		// is any document selected at all ?
		if (selectedDocuments.size() < 1) {
			currentLog.log((byte) 1, new LocalizedString("Datev", "There were no documents selected to be exported to Datev"));
		} // end check for selected documents

		// solve errors or update screen
		if (currentLog!=null && currentLog.size()>0) {
			createLogView(currentLog, false);
		} else {
			// export all selected documents
			for (int i=0; i<selectedDocuments.size(); i++) {
				// retrieve document
				DocumentLink link = selectedDocuments.get(i).documentLinkValue();
				link.setAccessControl(false);
				Document exportDoc = null;
				try {
					// An AccessException skips the document without adding a log entry.
					exportDoc = application.getDocument(link);
				} catch (AccessException ex) {
				} catch (DatastoreException ex) {
					application.log(ex);
				} // end retrieve document
				if (exportDoc != null) {
					String message;
					try {
						DatevExport.dokumentBuchen(exportDoc, false, true);
						message = "";
					} catch (DatevException ex) {
						message = ex.getMessage();
					}
					// A non-empty message means the checks failed; it is looked up as a caption
					// under "Error".
					if (!message.equals("")) {
						// log the error and keep the document selected
						String errorCaption = application.getCaption("Error", message);
						currentLog.log((byte) 1, new LocalizedString("Error", exportDoc.getDisplayName() + ": " + errorCaption));
						failedDocuments.add(new Value(link));
					} else {
						// set document status
						exportDoc.setValue("Status", new Value("Included"));
						try {
							// A save error is only logged, after the export has already been
							// written.
							exportDoc.save(true);
						} catch (DatastoreException ex) {
							application.log(ex);
						} catch (ApplicationException ex) {
							application.log(ex);
						} // end try to save
					} // end let the export begin
				} // end document is not null
			} // end process selected documents

			// solve errors or update screen
			if (currentLog != null && currentLog.size() > 0) {
				createLogView(currentLog, false);
				// remove succesful exports from selection
				selectedDocuments.clear();
				document.setValue("Selection", failedDocuments);
			} else {
				application.close(this);
			} // end error or not			
		} // end if there was an error
		
	} // end export
	
	public void cancel(ActionEvent actionEvent, View source) {
		application.close(this);
	} // end cancel

} // end class DatevExportView
