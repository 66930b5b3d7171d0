/*
 * Reacts to lifecycle events of a deadline document tied to a milestone. Creation fills ReportDate
 * with the current time and links the current user as Employee. Before insert, the deadline takes
 * its relatives and friends access IDs from the milestone's project. After insert, update or
 * delete, the latest MilestoneDate among the milestone's deadlines is written to the milestone's
 * LastDeadlineDate and saved; after insert, an open view of the milestone is also sent a reload
 * event. Validation rejects a ReportDate later than the MilestoneDate.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Deadline implements ExtendedActionListener {

   public void actionPerformed(ActionEvent e) throws Exception {
      
     Document deadline = (Document)e.getSource();

      if(e.getActionCommand().equals("AfterCreate")) {
         
         Application application = deadline.getApplication();
         
         DateTime today = application.now();
         
         deadline.setValue("ReportDate", new Value(today, (byte)4));
         
         Projectile projectile = (Projectile)application.getData("Projectile");
         Document user = projectile.getUser();
         if(user != null) {
            Value employeeName = user.getValue("Employee");
            // Employee gets a link to the user document; with no user, the field keeps whatever
            // value it had.
            deadline.setValue("Employee", new DocumentLink(user));
         } 
      
      } else if(e.getActionCommand().equals("ValidityChecking")) {
         valid(deadline);
         
      } else if(e.getActionCommand().equals("AcceptChange")) {
         acceptChange(deadline);
         
      } else if(e.getActionCommand().equals("BeforeInsert")) {
         Application application = deadline.getApplication();
         
         Projectile projectile = (Projectile)application.getData("Projectile");
         // Access is adjusted only when a milestone is linked. Milestone and project are loaded in
         // turn, so the milestone must hold a Project link.
         if(deadline.getValue("Milestone").documentLinkValue() != null) {
            try {
               Document milestone = application.getDocument(deadline.getValue("Milestone").documentLinkValue());
               Document project = application.getDocument(milestone.getValue("Project").documentLinkValue());
               
               AccessManager accessManager = application.getAccessManager();
               AccessFormat accessFormat = accessManager.getRights(deadline, true);
               int[] access = projectile.getAccessIDs(project);
               
               // The deadline's current rights are kept except relatives and friends, which take
               // the first two access IDs of the project before the format is set back on the
               // deadline.
               accessFormat.relatives = access[0];
               accessFormat.friends = access[1];
               
               deadline.setAccess(accessFormat);
               
            } catch(DataNotFoundException ex) {
            } catch(DatastoreException ex) {
               application.handleException(ex);
            } catch(AccessException ex) {
               application.handleException(ex);
            }
         }
         
      } else if(e.getActionCommand().equals("AfterInsert")) {      
         Application application = deadline.getApplication();
         
         DocumentLink msLink = deadline.documentLinkValue("Milestone");
         // Only a milestone that is open in a view is refreshed, by sending that view the
         // AfterReload event.
         View msView = application.getViewManager().getViewForDocument(msLink);
         
         if(msView != null)
            application.performViewAction(msView, "actionEvent:AfterReload");
         
         findAndSetLastDeadline(deadline);
               
      } else if(e.getActionCommand().equals("AfterUpdate")) {            
         findAndSetLastDeadline(deadline);
         
      } else if(e.getActionCommand().equals("AfterDelete")) {            
         findAndSetLastDeadline(deadline);
      }
   }
   
   /**
    * Returns false and stores the validity when a check fails. The date rule is added only if
    * neither the validator nor the document already reported a problem.
    */
   protected boolean valid(Document deadline) {
      Application application = deadline.getApplication();

      DocumentValidator validator = new DocumentValidator();
      DocumentValidity validity = validator.validate(deadline);
      
      acceptChange(deadline);
      if(validity == null)
         validity = deadline.getValidity();
      else
         validity.add(deadline.getValidity());
      
      // For example, ReportDate on day 10 and MilestoneDate on day 8 compare greater than 0, so
      // ReportDate is marked invalid; equal dates pass.
      DateTime reportDate = new DateTime(deadline.getValue("ReportDate").dateValue());
      DateTime msDate = new DateTime(deadline.getValue("MilestoneDate").dateValue());
      
      if(reportDate.compare(msDate) > 0) {
         if(validity == null) {
            validity = new DocumentValidity(application, (byte)2, null);
            validity.invalidateField("ReportDate", (byte)2, "Date of milestone must be later than report date");
         }
      }
      
      if(validity != null) {
         deadline.setValidity(validity);
         return false;
      }
      
      return true;
   }
   
   protected boolean acceptChange(Document deadline) {
      DocumentValidity validity = null;
      
      if(validity != null) {
         deadline.setValidity(validity);  
         return false;
      }
      
      return true;
   }
      
   /**
    * Recomputes the milestone's LastDeadlineDate from all deadlines in its Deadlines collection
    * and saves the milestone. Nothing happens when the Milestone template lacks that field or the
    * deadline has no milestone.
    */
   protected void findAndSetLastDeadline(Document deadline) {
      Value lastDeadline = null;
      Application application = deadline.getApplication();
      
      // does the milestone-document have a LastDeadline-field?
      Document milestoneTemplate = application.getTemplate("Milestone");
      if (!milestoneTemplate.hasValue("LastDeadlineDate")) {
         // no: return
         return;
      }

      // yes: process the following
      lastDeadline = new Value("");
      
      if(!deadline.getValue("Milestone").isNull()) {
         
         DocumentLink msLink = deadline.documentLinkValue("Milestone");
         // Access control is switched off on the link, so the milestone is loaded regardless of
         // the user's rights. An access failure leaves milestone null and the method ends; a
         // datastore failure is logged.
         msLink.setAccessControl(false);
      
         Document milestone = null;
         try {
            milestone = application.getDocument(msLink);
         } catch(AccessException ex) {
         } catch(DatastoreException ex) {
            application.log(ex);
         }
         
         if(milestone != null) {
            // Milestone has deadlines
            com.infodesire.v20.document.Collection deadlines = milestone.collectionValue("Deadlines");
            
            DateTime lastDate = null;            
            
            // The first loadable deadline sets lastDate, and later ones replace it only when
            // strictly later; days 3, 1, 7 give 3, then 3, then 7. Deadlines that fail to load are
            // skipped.
            for(int i = 0; i < deadlines.size(); i++) {               
               // get all deadlines    
               DocumentLink dlLink = deadlines.get(i).documentLinkValue();
               dlLink.setAccessControl(false);
                              
               Document dlDoc = null;
               try {
                  dlDoc = application.getDocument(dlLink);   
               } catch(AccessException ex) {
               } catch(DatastoreException ex) {
                  application.log(ex);
               }               
               
               if(dlDoc != null) {               
                  if(lastDate == null) {
                     lastDate = dlDoc.dateValue("MilestoneDate");
                  } else {
                     DateTime dlDate = dlDoc.dateValue("MilestoneDate");
                     if(lastDate.compare(dlDate) < 0) {
                        // dlDate is later than lastDate
                        lastDate = new DateTime(dlDate);
                     }
                  }
               }
            }
            
            // If no deadline could be loaded, lastDate is still null when it is wrapped here.
            lastDeadline = new Value(lastDate);
         
            // set last deadline date into milestone-doc
            milestone.setValue("LastDeadlineDate", lastDeadline);
            try {
               // The milestone is saved at once; save errors are only logged, so they do not
               // propagate out of the deadline event.
               milestone.save(true);
            } catch(DatastoreException ex) {
               application.log(ex);
            } catch(ApplicationException ex) {
               application.log(ex);
            }
         }
      
      }
   }
}
