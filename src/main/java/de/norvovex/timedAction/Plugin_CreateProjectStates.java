package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

/**
* This class calculates and adds the Project-States for
 * the active Projects found by its query.
  *
  */
 class Plugin_CreateProjectStates implements TimedActionPlugin {

     /** TimedActionManager */
     protected TimedActionManager manager = Server.getServer().getTimedActionManager();

     /** Backreference to 'owner' */
     protected TimedAction2 timedActions;

     /**
      * Create Instance of this Plugin
      *
      * @param summary Reference to TimedAction-Object
      */
     public Plugin_CreateProjectStates (Application app, TimedAction2 summary) {
         timedActions = summary;
     }


    /**
     * Checks if the TimedAction doesHandle this Plugin-Type
     *
     * @param action The action ro check
     * @retval boolean True if it fits
     */
    public boolean doesHandle (Document action) {

        // Option must be present, non-null and exactly "Create Project States"; the nested ifs
        // keep equals from running on a null value.
        if (action.hasValue("Option"))
        if (action.stringValue("Option") != null) {
            if (action.stringValue("Option").equals("Create Project States"))
              return true;
        }

        return false;
    }

    /**
     * This action will not be splitted but the performAction(application, action, null)
     * of the plugin must handle everything.
     *
     * @return boolean TRUE if the action-object will be splitted into single
     *                  actions, one per user, FALSE if the single
     *                  performAction-method will be called directly.
     */
    public boolean isActionSplittedByUsers (Document action) {
        // False selects the performAction variant that receives the whole recipient collection.
        return false;
    }

    /**
     * Performs the Action. This is only the single action.
     *
     * @param app Reference to application
     * @param action The Action
     * @param source The Source-Object the Action references, if set
     * @param recipients The Recipients from the Action-Object. If Option to let the document
     *                   recipient as only recipient, this will be set!
     * @param mailTable Mails will be inserted into this list for sending
     */
    public void performAction (Application application, Document action,
                                      Document source, CollectionDocument recipients,
                                       Hashtable mailTable) {

        Projectile projectile = (Projectile) application.getData("Projectile");
        Query query = new Query();
        query.setDocumentType("Project");
        // Without access control every matching project is processed, whatever the rights of the
        // user running the action.
        query.setAccessControl (false);
        // Both expressions must hold: the ParentProject value given here, and an Active value
        // equal to the string "Active".
        query.add(Query.exp("ParentProject", "=", new Value((byte) 8)));
        query.add(Query.exp("Active", "=", new Value("Active")));

        CollectionDocument result = application.performQuery(query);
        for (int i = 0; i < result.getDocumentCount(); i++)
        {
          Document projectDoc = result.getDocument(i);
          // A new factory and a new TimeTrackingCache are created for every project, so no cached
          // tracking data is carried from one project to the next.
          DocumentEntityFactory documentEntityFactory = new DocumentEntityFactory(application.getDatastore("Default"));
          Project projectEntity = (Project)DocumentEntityFactory.create(projectDoc);

          // An ApplicationException or DatastoreException for one project is only logged, and the
          // remaining projects are still processed. Any other exception is not caught here and
          // ends the loop.
          try {
              projectEntity.calculateAndAddProjectStates(documentEntityFactory, new TimeTrackingCache());
          }
          catch (ApplicationException e) {
              application.log(e);
          }
          catch (DatastoreException e) {
              application.log(e);
          }
        }


      }

      /**
     * Performs the Action. This is only the single action.
     * This is _NEVER_ used in this Plugin!
     *
     * @param app Reference to application
     * @param action The Action
     * @param source The Source-Object the Action references, if set
     * @param recipient The Recipient from the Action-Object
     * @param mailTable Mails will be inserted into this list for sending
     */
    public void performAction (Application application, Document action,
                                      Document source, DocumentLink recipient,
                                       Hashtable mailTable) {
          //DOES NOTHING!
      }


    /**
     * Checks for the given Document, if it contains informations
     * to create a single action for. In this Plugin the action
     * itself is the only source.
     *
     * @param action The Action to select the sources from
     * @param app Reference to application
     * @retval CollectionDocument Sources
     */
    public CollectionDocument getSources (Application application, Document action) {
        // The action itself is the single source, so performAction gets the action document and
        // runs its own project query.
        CollectionDocument co = new CollectionDocumentImpl (application,"");
        co.addDocument(action); // wird evtl. gebraucht...
        return co;
    }

    /** This method will deliver the MailRecipients for the given action!
     * If splitUsers is TRUE, only this single user will be passed as source.
     * (also getRecipient could deliver more than one User!)
     * the entrys of Recipient are not checked!
     * @param app Reference to application
     * @param action The Action to process
     * @param source The Document to process
     * @retval CollectionDocument Recipients
     */
    public CollectionDocument getRecipients (Application application, Document action, Document source) {

        return timedActions.getEmployees(application, action);
    }

 }
