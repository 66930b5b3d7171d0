/*
 * Turns the entries selected in a picker view into offer lines of the offer header whose view was
 * stored under "CurrentOffer". The action command chooses the byte code given to OfferLine, and
 * only jobs get the shared computation cache. "IncludeResources" first sums the estimated time of
 * the project's jobs per resource link. Text fields of each source's additional information are
 * copied to the new line, which is saved only if no existing offer line has the same "Source". The
 * picker view closes when no duplicate was found and otherwise shows the collected messages.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.CollectionUtils;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.OfferLine;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionListener_AddOffer implements ExtendedActionListener {



	public void actionPerformed(ActionEvent e) throws Exception {

		View view = (View)e.getSource();
		Application app = view.getApplication();
		Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
        ComputationCache recalculateCache = projectile.getComputationCache();
		// The caller must have stored its view under "CurrentOffer" before the picker runs.
		View caller = (View)app.getData("CurrentOffer");
        
		Document oldDoc = caller.getDocument();
		Document docNew = view.getDocument();
		ValueList vl = docNew.collectionValue("Entries");
		ValueList origLines = oldDoc.collectionValue("OfferLines");
		
		List errorMsg = new ArrayList();
        boolean error = false;
		
		for (int x=0; x<vl.size(); x++) {
			if (vl.isSelected(x)) {
				DocumentLink l = vl.get(x).documentLinkValue();
				Document doc = null;
				
				// Entries that cannot be accessed or found are only logged and skipped.
				try { doc = app.getDocument(l); }
				catch (AccessException exc) {
					app.log(exc);
					continue;
				} catch (DataNotFoundException exc) {
					app.log(exc);
					continue;
				}
				
				
				OfferLine line = null;
				try {
                    
                    if (e.getActionCommand().equals("IncludeJobs"))
                        line = new OfferLine(oldDoc, doc, (byte) 0, recalculateCache);
                    else if (e.getActionCommand().equals("IncludeBudgets"))
                        line = new OfferLine(oldDoc, doc, (byte) 1, null);
                    else if (e.getActionCommand().equals("IncludeItems"))
                        line = new OfferLine(oldDoc, doc, (byte) 2, null);
                    else if (e.getActionCommand().equals("IncludeResourceUsages"))
                        line = new OfferLine(oldDoc, doc, (byte) 3, null);
                    else if (e.getActionCommand().equals("IncludeResources")) {
                    	// Maps each resource link to the summed EstimatedTime of the project jobs
                    	// using it; two jobs on one resource with 3.0 and 4.5 give 7.5. Jobs
                    	// without a resource are skipped, and without a project document the map
                    	// stays empty.
                    	Map resourceMap = new HashMap();
                    	OfferHeader offUtil = new OfferHeader(oldDoc);
		            	Document projectDoc = offUtil.getProjectDocument();
		            	if (projectDoc != null) {
		            		Project projectUtil = new Project(projectDoc);
		            		CollectionDocument jobDocs = projectUtil.getJobs(true, true);
		            		for (int x2 = 0; x2<jobDocs.getDocumentCount(); x2++) {
		            			Document job = jobDocs.getDocument(x2);
		            			if ((!job.hasValue("ResourceItem")) || job.getValue("ResourceItem").isNull())
		            				continue;
		            			DocumentLink resLink = job.documentLinkValue("ResourceItem");
		            			double estTime = job.doubleValue("EstimatedTime");
		            			if (resourceMap.containsKey(resLink)) {
		            				double sum = ((Double)resourceMap.get(resLink)).doubleValue();
		            				sum += estTime;
		            				resourceMap.put(resLink, new Double(sum));
		            			} else
		            				resourceMap.put(resLink, new Double(estTime));
		            		}
		            	}
                        line = new OfferLine(oldDoc, doc, resourceMap);
                    }
				} catch (Exception exc) { app.handleException(exc); continue; }
				
				// An unknown action command leaves line null, so the entry is skipped.
				if (line == null)
					continue;
				
				Document newDoc = line.getDocument();
				
				// The additional information is copied and saved before the duplicate check, so it
				// is written even for a line that is then rejected.
				if (doc.hasAdditionalInformation()) {
					Document addOldDoc = doc.getAdditionalInformation(false);
					Document addNewDoc = newDoc.getAdditionalInformation(true);
					if (addOldDoc != null) {
						// x2 runs from 1 to 9, giving Text01 to Text09 through the Value's string
						// form. Text10 needs its own check because the "Text0" prefix would
						// produce Text010. Null values are not copied.
						for (int x2=1; x2<10; x2++) {
							if ((addOldDoc.getValue("Text0" + new Value(x2).stringValue()) != null) &&
								(!addOldDoc.getValue("Text0" + new Value(x2).stringValue()).isNull()))
									addNewDoc.setValue("Text0" + new Value(x2).stringValue(),
										addOldDoc.getValue("Text0" + new Value(x2).stringValue()).stringValue());
						}
						if ((addOldDoc.getValue("Text10") != null) &&
						    (!addOldDoc.getValue("Text10").isNull()))
								addNewDoc.setValue("Text10", addOldDoc.getValue("Text10").stringValue());
						addNewDoc.save(true);
					}
				}
                
                // Determine whether a line with this source already exists
                Value origSource = newDoc.getValue("Source");
                boolean error2 = false;
                for (int y=0; y<origLines.size(); y++) {
                    DocumentLink testLink = origLines.get(y).documentLinkValue();
                    testLink.setAccessControl(false);
                    Document testDoc = null;
                    try {
                        testDoc = app.getDocument(testLink);
                        Value testSource = testDoc.getValue("Source");
                        // On a matching Source the message is added, error is set for the final
                        // dialog, and the scan of existing lines stops.
                        if ((testSource != null) && testSource.equals(origSource)) {
                            errorMsg.add(new String(app.getCaption("An OfferLine with this source already exists") +
                                                    ": " + app.getCaption(origSource.documentLinkValue())));
                            error = true;
                            error2 = true;
                            break;
                        }
                    } catch (Exception exc) {
                        app.handleException(exc);
                        continue;
                    }
                }
                // A save failure is only logged and does not set error, so the view may still
                // close.
                if (!error2)
					try { newDoc.save(true); } catch (DatastoreException exc) { app.log(exc); }
			}
		}
		
        if (!error)
            app.close(view);
        else
            view.showDialog(new ViewDialog((byte) 1,
                                           CollectionUtils.toString(errorMsg, "\n"), ""));
	}
}
