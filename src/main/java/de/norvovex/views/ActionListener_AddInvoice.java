/*
 * Turns the entries the user selected in a picker view into new lines of the invoice header or
 * delivery note whose view was stored under the application data key "CurrentInvoice". The action
 * command picks the constructor and byte code that build each line. For "IncludeJobs" and
 * "IncludeResources", time trackings of the project's jobs are bulk loaded first; for resources
 * they are grouped per resource for the line constructor. Each new line is saved only when no
 * existing line of the calling document has an equal "Source", and duplicates are collected as
 * messages. The calling document's view is closed before lines are built, and afterwards the
 * document is reloaded, shown and saved, and the picker view either closes or shows the messages.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringList;

import de.norvovex.project.DeliveryNoteLine;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Position;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * An action listener to add calculated lines to an invoice header or a
 * delivery note.
 */
public class ActionListener_AddInvoice extends Object implements ExtendedActionListener {
	
	
	
	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		// The event source is the picker view, whose document lists the selectable entries in
		// "Entries".
		View view = (View)e.getSource();
		Application app = view.getApplication();
		// The caller must have stored its view under "CurrentInvoice" before the picker runs;
		// without it the next call on caller fails with a NullPointerException.
		View caller = (View)app.getData("CurrentInvoice");
		
		Document callingDoc = caller.getDocument();
		Document viewDoc = view.getDocument();
		ValueList vl = viewDoc.collectionValue("Entries");

	    String type = callingDoc.getType();
	    // Starts as an empty list, so a calling document of any other type has no existing lines
	    // for the duplicate check.
	    ValueList origLines = new ValueListImpl(app);
	    
	    // The calling type also decides below whether an InvoiceLine or a DeliveryNoteLine is
	    // created: "InvoiceHeader" gives InvoiceLine, and every other type falls to
	    // DeliveryNoteLine.
	    if (type.equals("InvoiceHeader"))
	      origLines = callingDoc.collectionValue("InvoiceLines");
	    else if (type.equals("DeliveryNote"))
	        origLines = callingDoc.collectionValue("DeliveryNoteLines");
	    
	    // Gathers one message per rejected duplicate; they are shown together in a dialog at the
	    // end when error is set.
	    StringList errorMsg = new StringList("\n");
	    boolean error = false;
	    // The calling document's open view is closed here and only shown again after the reload at
	    // the end.
	    View cv = app.getViewManager().getViewForDocument(new DocumentLink(callingDoc));
	    app.close(cv);
	    
	    Hashtable tts = null;
	    Hashtable ttsDuringPeriod = null;
	    // Stays empty unless the command is "IncludeResources" and the project loads, so the
	    // resource constructor may receive an empty map.
	    Map ttResourceMap = new HashMap();
	    Projectile projectile = (Projectile) app.getComponentOfType(Projectile.class);
	    
	    // For job lines, trackings of all project jobs are loaded and grouped by job name, once
	    // over all dates and once limited to the document's date range.
	    if (e.getActionCommand().equals("IncludeJobs")) {
	    	DateTime dateStart = callingDoc.dateTimeValue("DateBegin");
	    	DateTime dateEnd = callingDoc.dateTimeValue("DateEnd");
	    	
	    	Query ttQuery = new Query();
	    	// Access control is turned off on the query and on the project link, so these loads
	    	// are not limited by the current user's access checks.
	    	ttQuery.setAccessControl(false);
	    	ttQuery.setDocumentType("TimeTracking");
	        ttQuery.setSpecialProperty("SQL_LoadAll",
	            new Value(true));
	        ttQuery.setAccessControl(false);
	        DocumentLink projectLink = callingDoc.documentLinkValue("Project");
	    	if (projectLink != null) {
	    		projectLink.setAccessControl(false);
	    		try {
	    			Document projectDoc = app.getDocument(projectLink);
	    			Project projectUtil = new Project(projectDoc);
	    			CollectionDocument jobs = projectUtil.getJobs(true, false);
	          
		          Vector jobNames = new Vector();
		          // Collects the "Job" name of every job the project returns; these names become
		          // the match conditions of the bulk load.
		          for (int x=0; x<jobs.getDocumentCount(); x++) {
		            Document job = jobs.getDocument(x);
		            jobNames.addElement(job.stringValue("Job"));
		          }
		    	  
		    	  // getQueryPackagesString builds conditions matching "Job" against the collected
		    	  // names, and bulkLoad runs ttQuery with them.
		    	  CollectionDocument timeTrackings = projectile.bulkLoad(
		    			  ttQuery, projectile.getQueryPackagesString("Job", "=", jobNames));
		          tts = sortTTs(timeTrackings);
            
		    	  // With neither bound set, the unfiltered grouping is reused and no second load
		    	  // is made. Otherwise only the bounds present are added, so with just DateBegin
		    	  // set every tracking on or after that date is kept.
		    	  if (dateStart == null && dateEnd == null) {
		    		  ttsDuringPeriod = tts;
		    	  } else {
		    		  if (dateStart != null)
		    			  ttQuery.add(Query.exp("Date", ">=", new Value(dateStart)));
		    		  if (dateEnd != null)
		    			  ttQuery.add(Query.exp("Date", "<=", new Value(dateEnd)));
		    		  // The same query object now carries the date conditions and is loaded again
		    		  // with the same job conditions.
		    		  timeTrackings = projectile.bulkLoad(ttQuery, 
		    				  projectile.getQueryPackagesString("Job", "=", jobNames));
		        	  ttsDuringPeriod = sortTTs(timeTrackings);
		    	  }
	    		} catch (AccessException exc) { }
	    	}
        } else if (e.getActionCommand().equals("IncludeResources")) {
        	// Maps each job name to its ResourceItem link for the jobs that have one.
        	Map jobResourceMap = new HashMap();
        	DateTime dateStart = callingDoc.dateTimeValue("DateBegin");
	    	DateTime dateEnd = callingDoc.dateTimeValue("DateEnd");
	    	
        	Query ttQuery = new Query();
	    	ttQuery.setAccessControl(false);
	    	ttQuery.setDocumentType("TimeTracking");
	        ttQuery.setSpecialProperty("SQL_LoadAll",
	            new Value(true));
	        ttQuery.setAccessControl(false);
	        DocumentLink projectLink = callingDoc.documentLinkValue("Project");
	    	if (projectLink != null) {
	    		projectLink.setAccessControl(false);
	    		try {
	    			Document projectDoc = app.getDocument(projectLink);
	    			Project projectUtil = new Project(projectDoc);
	    			CollectionDocument jobs = projectUtil.getJobs(true, false);
	          
		          Vector jobNames = new Vector();
		          for (int x=0; x<jobs.getDocumentCount(); x++) {
		            Document job = jobs.getDocument(x);
		            // Only jobs with a non-null ResourceItem take part, so trackings of jobs
		            // without a resource are never loaded here.
		            if (job.hasValue("ResourceItem") && (!job.getValue("ResourceItem").isNull())) {
		            	String jobName = job.stringValue("Job");
		            	jobNames.addElement(jobName);
		            	jobResourceMap.put(jobName, job.documentLinkValue("ResourceItem"));
		            }
		          }
		    	  if (dateStart != null)
		    		  ttQuery.add(Query.exp("Date", ">=", new Value(dateStart)));
		    	  if (dateEnd != null)
		    		  ttQuery.add(Query.exp("Date", "<=", new Value(dateEnd)));
		    	  // Adds a condition on InternalNote with operator "~" and value "1". The result
		    	  // goes with the job-to-resource map to InvoiceLine.sortTTResources, whose map is
		    	  // handed to each resource line.
		    	  ttQuery.add(Query.exp("InternalNote", "~", new Value("1")));
		    	  
		    	  CollectionDocument timeTrackings = projectile.bulkLoad(
		    			  ttQuery, projectile.getQueryPackagesString("Job", "=", jobNames));
		          ttResourceMap = InvoiceLine.sortTTResources(timeTrackings, jobResourceMap);
	    		} catch (AccessException exc) { }
	    	}
		}
	    
	    // Only selected entries are processed. An entry the user cannot access, or one that no
	    // longer exists, is reported through handleException and skipped.
	    for (int x=0; x<vl.size(); x++) {
	      if (vl.isSelected(x)) {
	        DocumentLink l = vl.get(x).documentLinkValue();
	        Document doc = null;
		      try {
		        doc = app.getDocument(l);
		      } catch (AccessException exc) {
		        app.handleException(exc);
		        continue;
		      } catch (DataNotFoundException exc) {
		        app.handleException(exc);
		        continue;
		      }
	        
	        // For most commands an "InvoiceHeader" caller gets an InvoiceLine and any other caller
	        // a DeliveryNoteLine, each built with the byte code fixed for that command.
	        Position line = null;
	        try {
	          // Job lines pass true for "IncludeJobs" and false for "IncludeJobsPlan", and both
	          // share the projectile computation cache.
	          if (e.getActionCommand().equals("IncludeJobs")) {
	            if (type.equals("InvoiceHeader"))
	              line = new InvoiceLine(callingDoc, doc, true, projectile.getComputationCache());
	            else
	              line = new DeliveryNoteLine(callingDoc, doc, true, projectile.getComputationCache());
	          } else if (e.getActionCommand().equals("IncludeJobsPlan")) {
	              // This branch builds an InvoiceLine whatever the calling type is.
	              line = new InvoiceLine(callingDoc, doc, false, projectile.getComputationCache());
	          } else if (e.getActionCommand().equals("IncludeReceipts")) {
	            if (type.equals("InvoiceHeader"))
	              line = new InvoiceLine(callingDoc, doc, (byte) 1);
	            else
	              line = new DeliveryNoteLine(callingDoc, doc, (byte) 1);
	          } else if (e.getActionCommand().equals("IncludeDrives")) {
	            if (type.equals("InvoiceHeader"))
	              line = new InvoiceLine(callingDoc, doc, (byte) 2);
	            else
	              line = new DeliveryNoteLine(callingDoc, doc, (byte) 2);
	          } else if (e.getActionCommand().equals("IncludeTravels")) {
	            if (type.equals("InvoiceHeader"))
	              line = new InvoiceLine(callingDoc, doc, (byte) 3);
	            else
	              line = new DeliveryNoteLine(callingDoc, doc, (byte) 3);
	          } else if (e.getActionCommand().equals("IncludeItemSheets")) {
	            if (type.equals("InvoiceHeader"))
	              line = new InvoiceLine(callingDoc, doc, (byte) 4);
	            else
	              line = new DeliveryNoteLine(callingDoc, doc, (byte) 4);
                
              } else if (e.getActionCommand().equals("IncludeItems")) {
                if (type.equals("InvoiceHeader"))
                  line = new InvoiceLine(callingDoc, doc, (byte) 9);
                else
                  line = new DeliveryNoteLine(callingDoc, doc, (byte) 9);
                
              } else if (e.getActionCommand().equals("IncludeForeignInvoices")) {
	            if (type.equals("InvoiceHeader"))
	              line = new InvoiceLine(callingDoc, doc, (byte) 5);
	            else
	              line = new DeliveryNoteLine(callingDoc, doc, (byte) 5);
	          } else if (e.getActionCommand().equals("IncludeDirectCosts")) {
	            if (type.equals("InvoiceHeader"))
	              line = new InvoiceLine(callingDoc, doc, (byte) 6);
	            else
	              line = new DeliveryNoteLine(callingDoc, doc, (byte) 6);
	          } else if (e.getActionCommand().equals("IncludeAllCosts")) {
	            // Entries of mixed types are handled by choosing the byte code from each entry's
	            // document type. It is the same code the single-kind command uses; for example, a
	            // Drive gets 2, as with "IncludeDrives".
	            if (doc.getType().equals("Receipt")) {
	              if (type.equals("InvoiceHeader"))
	                line = new InvoiceLine(callingDoc, doc, (byte) 1);
	              else
	                line = new DeliveryNoteLine(callingDoc, doc, (byte) 1);
	            } else if (doc.getType().equals("Drive")) {
	              if (type.equals("InvoiceHeader"))
	                line = new InvoiceLine(callingDoc, doc, (byte) 2);
	              else
	                line = new DeliveryNoteLine(callingDoc, doc, (byte) 2);
	            } else if (doc.getType().equals("Travel")) {
	              if (type.equals("InvoiceHeader"))
	                line = new InvoiceLine(callingDoc, doc, (byte) 3);
	              else
	                line = new DeliveryNoteLine(callingDoc, doc, (byte) 3);
	            } else if (doc.getType().equals("ItemSheet")) {
	              if (type.equals("InvoiceHeader"))
	                line = new InvoiceLine(callingDoc, doc, (byte) 4);
	              else
	                line = new DeliveryNoteLine(callingDoc, doc, (byte) 4);
                } else if (doc.getType().equals("ForeignInvoiceLine")) {
	              if (type.equals("InvoiceHeader"))
	                line = new InvoiceLine(callingDoc, doc, (byte) 5);
	              else
	                line = new DeliveryNoteLine(callingDoc, doc, (byte) 5);
	            } else if (doc.getType().equals("DirectCost")) {
	              if (type.equals("InvoiceHeader"))
	                line = new InvoiceLine(callingDoc, doc, (byte) 6);
	              else
	                line = new DeliveryNoteLine(callingDoc, doc, (byte) 6);
	          } else if (doc.getType().equals("ResourceUsage"))
	            line = new InvoiceLine(callingDoc, doc, (byte) 8);
	          } else if (e.getActionCommand().equals("IncludeBudgets"))
              line = new InvoiceLine(callingDoc, doc, (byte) 7);
             else if (e.getActionCommand().equals("IncludeResourceUsagesIntoInvoice"))
               line = new InvoiceLine(callingDoc, doc, (byte) 8);
             else if (e.getActionCommand().equals("IncludeResources"))
               line = new InvoiceLine(callingDoc, doc, ttResourceMap);
             else if (e.getActionCommand().equals("IncludeFixPriceProjects"))
               line = new InvoiceLine(callingDoc, doc, (byte) 11);
             else if (e.getActionCommand().equals("IncludeAnticipatedInvoices"))
               line = new InvoiceLine(callingDoc, doc, (byte) 13);
	        } catch (Exception exc) {
	          // A failure while building any line is reported, shown in a dialog naming the source
	          // document, and ends the whole action. Remaining entries are not processed, and the
	          // calling document is not reloaded, shown or saved.
	          app.handleException(exc);
	          view.showDialog(new ViewDialog((byte) 1,
	                                         app.getCaption("Unable to generate new InvoiceLine") +
	                                         ": " + doc.getDisplayName(true), ""));
	          return;
	        }
	        
	        Document newDoc = line.getDocument();
	        
	        // Determine whether a line with this source already exists
	        Value origSource = newDoc.getValue("Source");
	        // error2 marks a duplicate for this entry only, while error stays set once any entry
	        // was a duplicate.
	        boolean error2 = false;
	        // The new line's Source is compared with that of every existing line. The first match
	        // adds a message worded by that line's type and stops the scan.
	        for (int y=0; y<origLines.size(); y++) {
	          DocumentLink testLink = origLines.get(y).documentLinkValue();
            // Access control is turned off so existing lines are loaded for the comparison without
            // access checks.
            testLink.setAccessControl(false);
	          Document testDoc = null;
	          try {
	            testDoc = app.getDocument(testLink);
	            Value testSource = testDoc.getValue("Source");
	            if ((testSource != null) && testSource.equals(origSource)) {
		              if (testDoc.getType().equals("InvoiceLine"))
		                errorMsg.add(new String(app.getCaption("An InvoiceLine with this source already exists")
		                                        + ": " + app.getCaption(origSource.documentLinkValue())));
		              else
		                  errorMsg.add(new String(app.getCaption("A delivery note line with this source already exists")
                                                  + ": " + app.getCaption(origSource.documentLinkValue())));
		              error = true;
		              error2 = true;
		              break;
	            }
	          } catch (Exception exc) {
	            // An existing line that cannot be loaded is reported and skipped, so it does not
	            // block the new line.
	            app.handleException(exc);
	            continue;
	          }
	        }
	        
	        // The new line is saved only if no existing line shares its source.
	        if (!error2)
        		newDoc.save(true);
	      }
	    }
    
	    // Reloads so the calling document picks up the newly saved lines before it is shown and
	    // saved. The picker view is shown as well, so it can carry the error dialog.
	    callingDoc.reload();
	    app.show(callingDoc);
	    app.show(view);
	    callingDoc.save(true);
	    
	    if (!error)
    		app.close(view);
	    else
	        view.showDialog(new ViewDialog((byte) 1,
	                                       errorMsg.toString(), ""));
	}
	
	/**
	 * Groups time trackings by their "Job" string into a table from job name to collection,
	 * keeping load order within each group; trackings for jobs A, B, A give A with two documents
	 * and B with one.
	 */
	private Hashtable sortTTs(CollectionDocument colDoc) {
        Hashtable data = new Hashtable();
        for (int x=0; x<colDoc.getDocumentCount(); x++) {
          Document timeTracking = colDoc.getDocument(x);
          String key = timeTracking.stringValue("Job");
          CollectionDocument job = (CollectionDocument)data.get(key);
          if (job == null) {
            job = new CollectionDocumentImpl(colDoc.getApplication(), "");
            data.put(key, job);
          }
          job.addDocument(timeTracking);
        }
        return data;
    }
		
}
