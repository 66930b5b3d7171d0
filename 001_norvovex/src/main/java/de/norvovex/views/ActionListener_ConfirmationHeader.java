/*
 * Handles the commands of a confirmation header view by switching on the event's action command.
 * On view creation or after a toolbar action, it follows the header's Project link and that
 * project's Currency link, then redisplays. The three Include commands only work on a saved
 * header, and each builds a typed "AddConfirmation" picker collection of jobs, budgets or items.
 * Before opening the picker in a new view, each stores the current header view under the shared
 * application key "CurrentConfirmation". The remaining commands print the confirmation in one of
 * two forms or clear the OriginalOffer field and save the header at once.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.project.Project_PrintConfirmation;

import java.awt.event.ActionEvent;

/**
 * An action listener for confirmation head data.
 */
public class ActionListener_ConfirmationHeader
      implements ExtendedActionListener
  {

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
          throws Exception
      {
        // extract dialog
        View view = (View)e.getSource();

        // extract application
        Application application = view.getApplication();

        // extract Projectile instance
        de.norvovex.projectile.Projectile
          projectile = (de.norvovex.projectile.Projectile)application.
            getData("Projectile");

        // which view?
        Document confirmationHeader = view.getDocument();

        // which action?
        String actionCommand = e.getActionCommand();

        // load project and project currency, then redisplay
        if (actionCommand.equals("BeforeViewCreation")
            || actionCommand.equals("AfterToolbarAction"))
          {
            // Both stay null when the header has no project or a lookup fails; the branch still
            // reaches the redisplay.
            Document project = null;
            Document projectCurrency = null;

            // The link is followed only when the field exists and holds a non-null value.
            if (confirmationHeader.hasValue("Project")
                && !confirmationHeader.getValue("Project").isNull())
              try
                {
                  project = application.getDocument(confirmationHeader.
                    documentLinkValue("Project"));

                  // The currency lookup runs inside the outer try, after the project has loaded.
                  // Its own catch blocks report a currency failure without discarding the project
                  // that was already read.
                  if (project.hasValue("Currency") && !project.getValue("Currency").isNull())
                    try
                      {
                        projectCurrency = application.getDocument(
                          project.documentLinkValue("Currency"));
                      }
                    catch (DatastoreException ex1)
                      {
                        // Exceptions go to the application's handler instead of propagating, so
                        // the view is still redisplayed below.
                        application.handleException(ex1);
                      }
                    catch (AccessException ex1)
                      {
                        application.handleException(ex1);
                      }
                }
              catch (DatastoreException ex)
                {
                  application.handleException(ex);
                }
              catch (AccessException ex)
                {
                  application.handleException(ex);
                }

            // Runs whether or not either lookup succeeded, because every datastore and access
            // error is handled above.
            view.redisplay();
          }
        else if (actionCommand.equals("IncludeJobs"))
          {
            // does the confirmation header exist?
            if (confirmationHeader.getState()==0)
              {
                // indicate that the document needs to be saved
                view.showDialog(new ViewDialog((byte) 1,
                                               application.getCaption("System", "Please save the Document before performing Actions with it"),
                                               null));
                // A header whose state is 0 never gets a picker, and no project lookup is made for
                // it.
                return;
              }

            // retrieve the corresponding project
            Document project = null;
            if (!confirmationHeader.getValue("Project").isNull())
            {
            DocumentLink projectLink = confirmationHeader.documentLinkValue("Project");
            // If an AccessException still occurs, the empty catch below leaves project null, and
            // the action ends silently with no picker.
            projectLink.setAccessControl(false);
            try
                  {
                    project = application.getDocument(projectLink);
                  }
            catch (AccessException ex)
                  {}
                catch (DatastoreException ex)
                  {
                    // Datastore errors are only logged here, not shown to the user; project stays
                    // null, so nothing further happens.
                    application.log(ex);
                  }
            }
            // proceed
            if (project != null)
                {
                Project projectUtil = projectile.createProject(project);
                CollectionDocument jobs = projectUtil.getJobs(true);

                // rebuild the job list with plain captions
                CollectionDocument tempJobs = new CollectionDocumentImpl(application, "");
                        // First pass: each job link gets a caption computed by the application
                        // (flag false) and is copied into a fresh collection. The copy is then
                        // sorted and replaces the original list.
                        for (int i = 0; i < jobs.getDocumentCount(); i++)
                          {
                          DocumentLink jobLink = jobs.getDocumentLink(i);
                          String caption = application.getCaption(jobLink,false);
                          jobLink.setCaption(caption);
                          tempJobs.addDocumentLink(jobLink);
                          }
                jobs = tempJobs;
                jobs.getCollection().sort(application);
                CollectionDocument showJobs = new CollectionDocumentImpl(application,
                                                   application.getCaption("Document", "AddConfirmationJobs"));
                // Second pass builds the picker's captions from the sorted list and adds only
                // links that resolve to a document. A link whose document is null is left out.
                for (int i = 0; i < jobs.getDocumentCount(); i++)
                  {
                  DocumentLink jobLink = jobs.getDocumentLink(i);
                  String caption = application.getCaption(jobLink,false);
                  Document job = null;
                  job = jobLink.getDocument();
                  if (job != null)
                  {
                  Job jobUtil = new Job(job);
                  // Fallback text used when EstimatedTime is null; otherwise the raw value is
                  // followed by " h".
                  String estimatedTime = application.getCaption("System", "n/a");

                  if (!job.getValue("EstimatedTime").isNull())
                    estimatedTime = job.stringValue("EstimatedTime") + " h";

                  // Example: caption "Design", employee value "EMP" and EstimatedTime "4" give
                  // "Design EMP 4 h".
                  caption = caption + " " + jobUtil.getEmployee().stringValue("Employee")
                            + " " + estimatedTime;
                  jobLink.setCaption(caption);
                  showJobs.addDocumentLink(jobLink);
                  }
                  }
                // The picker's Entries property Action_IncludeJobs is bound to the IncludeJobs
                // action event; the type set next gives it the AddConfirmation document type.
                showJobs.setProperty("Entries", "Action_IncludeJobs", new Value("actionEvent:IncludeJobs"));
                showJobs.setType("AddConfirmation");

                // Stored before the picker is shown, so the header view is already in place under
                // this key when the picker opens.
                application.putData("CurrentConfirmation", view);

                // The new view gets the picker collection before it is installed and shown.
                View temp = application.getViewManager().createView();
                temp.setDocument(showJobs);
                temp.install((byte) 0, true);

                application.showView(temp);
                }
                }
                else if (actionCommand.equals("IncludeBudgets"))
          {
            // does the confirmation header exist?
            if (confirmationHeader.getState()==0)
              {
                // indicate that the document needs to be saved
                view.showDialog(new ViewDialog((byte) 1,
                                               application.getCaption("System", "Please save the Document before performing Actions with it"),
                                               null));
                // Same saved-state guard as for jobs: an unsaved header gets the dialog and
                // nothing else.
                return;
              }

            // retrieve the corresponding project
            Document project = null;
            if (!confirmationHeader.getValue("Project").isNull())
            {
            DocumentLink projectLink = confirmationHeader.documentLinkValue("Project");
            projectLink.setAccessControl(false);
                try
                  {
                    project = application.getDocument(projectLink);
                  }
            catch (AccessException ex)
                  {}
                catch (DatastoreException ex)
                  {
                    application.log(ex);
                  }
            }
            // proceed
            if (project != null)
                {
                Project projectUtil = projectile.createProject(project);
                // The budgets are ordered by Project and then by Budget through a Sorting object,
                // not by the collection's own caption sort used for jobs.
                CollectionDocument budgets = projectUtil.getActualBudgets(true);
                Sorting s = new Sorting(application);
                s.sort("Project", true);
                s.sort("Budget", true);
                budgets.sort(s);
                CollectionDocument showBudgets = new CollectionDocumentImpl(application,
                                                   application.getCaption("Document", "AddConfirmationBudgets"));
                // Unlike the job list, every budget link is kept. Only its caption is recomputed;
                // no document is loaded and nothing is appended.
                for (int i = 0; i < budgets.getDocumentCount(); i++)
                  {
                  DocumentLink budgetLink = budgets.getDocumentLink(i);
                  String caption = application.getCaption(budgetLink,false);
                  budgetLink.setCaption(caption);
                  showBudgets.addDocumentLink(budgetLink);
                }
                // The entries are bound to the IncludeBudgets event, mirroring the job picker.
                showBudgets.setProperty("Entries", "Action_IncludeBudgets", new Value("actionEvent:IncludeBudgets"));
                showBudgets.setType("AddConfirmation");

                application.putData("CurrentConfirmation", view);

                View temp = application.getViewManager().createView();
                temp.setDocument(showBudgets);
                temp.install((byte) 0, true);

                application.showView(temp);
                }
                }
          else if (actionCommand.equals("IncludeItems"))
          {
                    // does the confirmation header exist?
            if (confirmationHeader.getState()==0)
              {
                          // indicate that the document needs to be saved
                view.showDialog(new ViewDialog((byte) 1,
                                               application.getCaption("System", "Please save the Document before performing Actions with it"),
                                               null));
                            // Same guard again; items are listed only for a saved header.
                            return;
              }

            // retrieve all items (beware, might get really large collections!)
            Query query = new Query();
            // Only the document type is set, so the query returns every Item document, with no
            // link to this header's project.
            query.setDocumentType("Item");
            CollectionDocument items = new CollectionDocumentImpl(application,
                            application.getCaption("Document", "AddConfirmationItems"));
            // The query result's documents are added to the new, captioned picker collection,
            // which is then ordered by the application's descriptive sorting.
            items.add(application.performQuery(query), false);
            items.sort(application.getDescriptiveSorting());
            // The item entries are bound to the IncludeItems event.
            items.setProperty("Entries", "Action_IncludeItems", new Value("actionEvent:IncludeItems"));
            // set type
            items.setType("AddConfirmation");

            // store current view
            application.putData("CurrentConfirmation", view);

            // create new view to display collection
            View temp = application.getViewManager().createView();
            // The picker collection is attached before install, the same order as the job and
            // budget pickers.
            temp.setDocument(items);
                    temp.install((byte) 0, true);

                    // show view
            application.showView(temp);
          }
        else if (e.getActionCommand().equals("PrintConfirmation"))
          {
                    // The same print routine serves both print commands; false here selects the
                    // plain confirmation.
                    Project_PrintConfirmation.printConfirmation(confirmationHeader, false);
          }
        else if (e.getActionCommand().equals("PrintConfirmationSum"))
          {
            // The sum variant passes true to the same routine.
            Project_PrintConfirmation.printConfirmation(confirmationHeader, true);
          }
        // remove link to original offer
        else if (actionCommand.equals("RemoveLinkToOriginalOffer"))
                {
                // A header that lacks the field is left unchanged and is not saved.
                if (confirmationHeader.hasValue("OriginalOffer")) {
                // The field is overwritten with a Value built from byte 8, and the header is saved
                // right away, without a separate user save.
                confirmationHeader.setValue("OriginalOffer", new Value((byte) 8));
                confirmationHeader.save(true);
                }
                }
      }
  }
