package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.project.Project;

import java.awt.event.ActionEvent;

public class ActionListener_FPs implements ExtendedActionListener
{
  /**
   * event handler for toolbar and button actions
   * @param e ActionEvent
   * @throws Exception
   */
  public void actionPerformed(ActionEvent e) throws Exception
  {
    View view = (View)e.getSource();
    Application application = view.getApplication();
    Document fpDocument = view.getDocument();

    String actionCommand = e.getActionCommand();
    
    // This runs both before the view is built and after toolbar actions, so the enabled state
    // follows the current category. A null category leaves the fields as they are.
    if( (actionCommand.equals("BeforeViewCreation")||actionCommand.equals("AfterToolbarAction"))
      && !fpDocument.getValue("Category").isNull() )
    {
      String category = fpDocument.stringValue("Category");
      
      String[] disEnableFields = {"OutDETs",
                                  "OutTrivialDETs",
                                  "OutSichtDETs",
                                  "InDETs",
                                  "DETs",
                                  "SetOfDETs",
                                  "FTRs",
                                  "NumberFTRs"};
     
      
      
      // Category "N" disables all eight fields, and any other category enables them again.
      if (category.equals("N"))
      {
        for (int i = 0; i < disEnableFields.length; i++)
          fpDocument.setProperty(disEnableFields[i], "Enabled", new Value("0"));
      }
      else
      {
        for (int i = 0; i < disEnableFields.length; i++)
          fpDocument.setProperty(disEnableFields[i], "Enabled", new Value("1"));
      }
    }
    
    if (actionCommand.equals("SynchronizeJobs"))
    {
      // Only a root FP, one with no ParentFP, may start the sync. The walk then goes down through
      // SubFPs.
      if( !fpDocument.getValue("ParentFP").isNull() )
      {
          view.showDialog( new ViewDialog( (byte) 1,
                                           application.getCaption("Error", "Action may only be performed in root document" ),
                                           null) );
          return;
      }
      
      syncNeededJobs( application,
                      fpDocument,
                      fpDocument.collectionValue("NeededProjects") );      
    }
        
  }
  
  /**
   * method used to recursively find neededProjects in all SubFPs of this FP
   * is searching with DFS and for every FP that is of Type "N" it recursively searches for neededProjects in its subFPs
   * if none are found they are inherited from the current NeededProjects
   * @param application API to the runtime
   * @param fpDocument doc alongside which we search
   * @param topNeededProjects currently active NeededProjects
   * @throws AccessException
   * @throws DatastoreException
   * @throws ApplicationException
   */
  private void syncNeededJobs( Application application,
                                Document fpDocument,
                                Collection topNeededProjects )
                                    throws AccessException,
                                           DatastoreException,
                                           ApplicationException
  {
    // neededProjects is set again for every sub FP, so one sibling's own set never carries over to
    // the next.
    Collection neededProjects = topNeededProjects;
    Collection subFPs = fpDocument.collectionValue("SubFPs");
    for( int i = 0; i < subFPs.size(); i++ )
    {
      DocumentLink subFPLink = subFPs.get(i).documentLinkValue();
      Document subFPDocument = null;
      
      subFPLink.setAccessControl( false );
      try
      {
        // A sub FP that cannot be loaded is skipped together with its whole subtree.
        subFPDocument = application.getDocument(subFPLink);
      } catch( AccessException ex )
      {   }
        catch( DatastoreException ex )
      {
        application.log( ex );
      }
      
      if( subFPDocument != null )
      {
        Collection localNeededProjects = subFPDocument.collectionValue("NeededProjects");
        // A sub FP's own non-empty NeededProjects replaces the inherited set for it and its
        // descendants. When its set is empty, it falls back to topNeededProjects.
        if( localNeededProjects.size() > 0 )
          neededProjects = localNeededProjects;
        else
          neededProjects = topNeededProjects;
        
        // A sub FP with no category is skipped together with its children. An "N" sub FP is
        // descended into, and any other category gets jobs synced.
        if( !subFPDocument.getValue("Category").isNull() )
        {
          String category = subFPDocument.stringValue("Category");
        
          if( !category.equals("N"))
              syncProjects( application,
                            subFPDocument,
                            neededProjects );
          else
              syncNeededJobs( application,
                              subFPDocument,
                              neededProjects );
        }
      }
    }
  }
  
  /**
   * method to synch all projects from the NeededProjects Collection
   * if a Project already has an entry for this FP, it will be changed
   * if it does not, a new Entry will be created
   * @param application API to the runtime
   * @param fpDocument doc that is the basis for synchronization
   * @param neededProjects collection of projects that should be changed or created
   * @throws AccessException
   * @throws DatastoreException
   * @throws ApplicationException
   */
  private void syncProjects( Application application,
                              Document fpDocument,
                              Collection neededProjects )
                                 throws AccessException,
                                        DatastoreException,
                                        ApplicationException
  {    
    DocumentTemplate template = application.getTemplate("Job");
    // The check fails before any project is touched when the Job template has no FP field.
    if (!template.hasValue ("FP"))
       throw new ApplicationException(
      new LocalizedString( "Error",
                           "Document of type $0 does not have field $1",
                           application.getCaption("Document", "Job"),
                           application.getCaption("Document", "FP")));
    
    for( int projectIndex=0; projectIndex < neededProjects.size();projectIndex++ )
    {
      DocumentLink projectLink = neededProjects.get( projectIndex ).documentLinkValue();
      Document projectDoc = null;
      
      projectLink.setAccessControl( false );
      try
      {
        projectDoc = application.getDocument(projectLink);
      } catch( AccessException ex )
      {   }
        catch( DatastoreException ex )
      {
        application.log( ex );
      }
      
      if( projectDoc != null )
      {
        Project projectUtil =new Project(projectDoc);
        //tries to get the Job that is representing the FP document we want to translate
        CollectionDocument localJobs = projectUtil.getJobs(false, false);
        Document fpJob = null;

        for( int jobIndex = 0;jobIndex < localJobs.getDocumentCount(); jobIndex++ )
        {
          Document jobDoc = localJobs.getDocument(jobIndex);
          if( !jobDoc.getValue("FP").isNull() )
          {
            DocumentLink fpLink = jobDoc.documentLinkValue("FP");
            // The FP's "FP" string is compared with the first key of the job's FP link. The first
            // matching job wins, and any further matches are left alone.
            if( fpDocument.stringValue("FP").equals( fpLink.getKey( 0 ) ))
            {
              fpJob = jobDoc;
              break;
            }
          }
        }

        // Only a new job, or one whose description or estimate changed, is saved.
        boolean jobChanged = false;
        
        //is no job that is describing this FP existing create it 
        if( fpJob == null )
        {
          fpJob = application.createDocument("Job");
          
          fpJob.setValue("Project",new DocumentLink( projectDoc ));
          // The occupation comes from the nearest project up the ParentProject chain that has one.
          // When no project in the chain has it, an ApplicationException is thrown.
          Value occupation = getDocumentValueRecursive( projectDoc,
                                                        "DefaultOccupation",
                                                        "ParentProject",
                                                        false );
          fpJob.setValue("Occupation", occupation);
          fpJob.setValue("FP", new DocumentLink(fpDocument));
          
          jobChanged = true;
        }
        
        //if JobPrefix is empty we will ignore it completely
        Value jobPrefix = getDocumentValueRecursive(  projectDoc,
                                                      "JobPrefix",
                                                      "ParentProject",
                                                       true );
        StringBuffer jobName = new StringBuffer();
        if ( jobPrefix != null )
        {
           jobName.append( jobPrefix.stringValue() );
        }
        jobName.append( fpDocument.stringValue("Description") );
        
      
        Value oldDescription = fpJob.getValue("Description");
        // Description is rewritten only when it differs from the built name.
        if( !oldDescription.compareTo((byte) 0, new Value(jobName.toString())) )
        {
          fpJob.setValue("Description", jobName.toString());
          jobChanged = true;
        }


        // HoursPerFP must be filled somewhere in the chain. The estimate is HoursPerFP times MKII,
        // so 2.5 hours times an MKII of 12 gives 30.0.
        double hoursPerFP = getDocumentValueRecursive(  projectDoc,
                                                        "HoursPerFP",
                                                        "ParentProject",
                                                        false ).doubleValue();
        double mkii = fpDocument.doubleValue("MKII");
        
        Value oldEstimatedTime = fpJob.getValue("EstimatedTime");
        if( !oldEstimatedTime.compareTo((byte) 0, new Value(hoursPerFP * mkii)) )
        {
          fpJob.setValue("EstimatedTime", hoursPerFP * mkii);
          jobChanged = true;
        }
        if( jobChanged )
        {
          fpJob.save(false);
        }
      }
    }
  }
  
  /**
   * method is used to find values of certain type recursively up the Tree of Projects in this case
   * @param doc acting doc on which we currently search
   * @param fieldName field name which we are watching for
   * @param topFieldName field linking to the parent document to continue the search in
   * @param mayBeEmpty whether null may be returned when no document in the chain has the field filled
   * @return The value found
   * @throws DataNotFoundException
   * @throws AccessException
   * @throws ApplicationException 
   */
  private Value getDocumentValueRecursive( Document doc,
                                           String fieldName,
                                           String topFieldName,
                                           boolean mayBeEmpty )
                                              throws DataNotFoundException,
                                                     AccessException,
                                                     ApplicationException
  {
    // The method returns the first non-null value of fieldName found by following topFieldName
    // links upward. When the chain ends without one, it returns null if mayBeEmpty is true and
    // throws otherwise.
    Value value = null;
    Application application = doc.getApplication();
    
    String docType = doc.getType();
    String docTypeTrans = application.getCaption("Document", docType);
    String fieldNameTrans = application.getCaption("Document", fieldName);
    
    DocumentTemplate template = application.getTemplate(docType);
    // The template check throws on an unknown field name before any value is read.
    if (!template.hasValue (fieldName))
       throw new ApplicationException(
      new LocalizedString( "Error",
                           "Document of type $0 does not have field $1",
                           docTypeTrans,
                           fieldNameTrans));
    
    if( !doc.getValue( fieldName ).isNull() )
      value = doc.getValue( fieldName );
    else
    {
      DocumentLink parentDocLink =
              doc.getValue( topFieldName ).documentLinkValue();
      
      if( parentDocLink != null )
      {
        // Parent documents are read with access control off, so the lookup does not depend on the
        // user's rights to ancestors.
        parentDocLink.setAccessControl( false );

        Document parentDoc = null;
        try
        {
          parentDoc = application.getDocument( parentDocLink );
        } catch( AccessException ex )
        { }

        if( parentDoc != null )
          value = getDocumentValueRecursive( parentDoc,
                                             fieldName,
                                             topFieldName,
                                             mayBeEmpty);
        else
          if (!mayBeEmpty)
            throw new ApplicationException(
              new LocalizedString( "Error",
                                   "No document of type $0 found where $1 was filled",
                                   docTypeTrans,
                                   fieldNameTrans));
      }
      else
        if (!mayBeEmpty)
          throw new ApplicationException(
            new LocalizedString( "Error",
                                 "No document of type $0 found where $1 was filled",
                                 docTypeTrans,
                                 fieldNameTrans));
        
    }
    
    return value;
  }
}
