/*
 * Checks a configured set of projects against optional limits on tracked time, internal cost and
 * external cost, and queues a notification mail for each recipient when any limit is exceeded or
 * some project or pricing data could not be loaded. All settings are read from the action's
 * additional-information document, where a named period overrides the two explicit dates.
 * getSources returns only the action itself, so the collection form of performAction runs once per
 * action, with recipients taken from TimedAction2.getEmployees. Mails are not sent here but added
 * to the caller's mailTable through the server's TimedActionManager.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.Duration;
import com.infodesire.v20.util.EMailException;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.util.Hashtable;
import java.util.Vector;

class Plugin_ProjectsDelta implements TimedActionPlugin {
  
  /**
   * Fetched from the server when the plug-in is constructed; performAction uses it only to queue
   * mails.
   */
  protected TimedActionManager manager = Server.getServer().getTimedActionManager();
  protected TimedAction2 timedActions;
  
  public Plugin_ProjectsDelta ( Application application,TimedAction2 timedActions) {
	  this.timedActions = timedActions;
	}
  
  /*
   * The plug-in manager checks for the particular option whether the plug-in
   * implementation is responsible for a particular timed action instance.
   */
  public boolean doesHandle ( Document action ) {
    
    // Matches only when Option is present, non-null and exactly "Projects Delta" (case-sensitive).
    if ( action.hasValue ( "Option" ) && action.stringValue ( "Option" ) != null && action.stringValue ( "Option" ).equals ( "Projects Delta" ) ) {
      return true;
    }
    else {
      return false;
    }
    
  }
  
  public boolean isActionSplittedByUsers ( Document action ) {
    
    return false;
    
  }
  
  public CollectionDocument getRecipients ( Application application,
      													Document action, 
      													Document source ) {
    
	 // The source document is ignored; recipients are the employees configured on the action.
	 CollectionDocument recipients = timedActions.getEmployees(application, action);
     return recipients;
    
  }
  
  /*
   * This method has to check the actions source(s) for a particular condition.
   * If the condition is true the mailing should be performed. Source(s) means
   * that sometimes are they conditions for a set of data like in case of the
   * "Birthday Reminder" or "Total Project Time Exceeded".
   */
  public void performAction (Application application, 
						     Document action, 
						     Document source, 
						     CollectionDocument recipients,
						     Hashtable mailTable) {
    
    Document additionalInformation = action.getAdditionalInformation ( true );
    
    Collection projects = additionalInformation.collectionValue ( "Collection01" );
    
    double maxTime = additionalInformation.doubleValue ( "Number02" );
    double maxInternal = additionalInformation.doubleValue ( "Number03" );
    double maxExternal = additionalInformation.doubleValue ( "Number04" );
    
    // Whether a limit is checked depends only on its field being non-null, not on its number, so a
    // limit of 0 is still an active check that trips on any positive total.
    boolean checkTime = ! additionalInformation.getValue ( "Number02" ).isNull();
    boolean checkInternal = ! additionalInformation.getValue ( "Number03" ).isNull();
    boolean checkExternal = ! additionalInformation.getValue ( "Number04" ).isNull();    
    
    DateTime start = additionalInformation.dateTimeValue ( "DateTime01" );
    DateTime end = additionalInformation.dateTimeValue ( "DateTime02" );
    
    String periodName = additionalInformation.stringValue ( "Text01" );
    
    // A named period replaces both DateTime01 and DateTime02, even when those are filled in.
    if ( periodName != null ) {
      TimePeriod period = DateUtils.createPeriod ( periodName );
      start = period.getStart();
      end = period.getEnd();
    }
    
    Projectile projectile = ( Projectile ) application.getData ( "Projectile" );
    
    CollectionDocument allProjects = new CollectionDocumentImpl ( application , "" );
    
    ItemString failedProjects = new ItemString ( "<br>" );
    
    // Only links of type "Project" are loaded and other entries are skipped; a load failure is
    // logged and listed in failedProjects, and the loop continues with the next link.
    for ( int i = 0; i < projects.size(); i ++ ) {
      DocumentLink projectLink = projects.get(i).documentLinkValue();
      
      if ( projectLink.getType().equals ( "Project" ) ) {
        projectLink.setAccessControl( false );
        
        try {
          allProjects.addDocument ( application.getDocument ( projectLink ) );
        }
        catch ( DatastoreException ex ) {
          failedProjects.add ( application.getCaption ( "TimedActions" , "Failed to Load:" ) + " " + application.getCaption ( projectLink , false ) );
          application.log (ex);
        }
        catch ( AccessException ex ) {
          // Access control is disabled on the link.
        }
        
      }
      
    }
    
    // The loaded projects go through getTopProjects and then addSubProjects, and the result
    // replaces allProjects, so every later step (captions, job query, time sums) works on this
    // result.
    allProjects = projectile.addSubProjects ( projectile.getTopProjects ( allProjects ) );
    
    Vector projectLinks = new Vector();
    
    ItemString checkedProjects = new ItemString ( "<br>" );
    
    // Builds the link list for the job query and, in the same order, one caption line per checked
    // project for the mail body.
    for ( int i = 0; i < allProjects.getDocumentCount(); i ++ ) {
      projectLinks.addElement ( allProjects.getDocumentLink ( i ) );
      checkedProjects.add ( application.getCaption ( "TimedActions" , "Checked Project:" ) + " " + application.getCaption ( allProjects.getDocumentLink ( i ) , false ) );
    }

    Query jobQuery = new Query();
    jobQuery.setAccessControl( false);
    jobQuery.setDocumentType ( "Job" );
    jobQuery.setSpecialProperty("SQL_LoadAll", new Value(true) );
    // All jobs of all checked projects are loaded in one bulk call with access control off;
    // getQueryPackages builds the "Project =" conditions from projectLinks.
    CollectionDocument allJobs = projectile.bulkLoad(jobQuery, projectile.getQueryPackages ( "Project" , "=" , projectLinks ));
    double trackedTime = 0;
    
    if ( checkTime ) {
      
      // With neither date set, tracked time is the plain sum of each job's ActualTime, e.g. jobs
      // with 3.5 and 4.0 give 7.5; as soon as either date is set, each project is asked for its
      // time within start and end instead.
      if ( start == null && end == null ) {
        
        for ( int i = 0; i < allJobs.getDocumentCount(); i ++ ) {
          Document job = allJobs.getDocument(i);
          trackedTime += job.doubleValue("ActualTime");
        }
        
      }
      else {
        
        for ( int i = 0; i < allProjects.getDocumentCount(); i ++ ) {
          Project project = new Project ( allProjects.getDocument(i) );
          Status status = project.getTime ( false, false, new Hashtable(), false, start, end);
          // A project that reports no time adds nothing to the total.
          if ( status.getTime() != null ) {
            trackedTime += status.getTime().doubleValue();
          }
        }
        
      }
      
    } 
    
    // One cache instance is shared by the internal and external cost calculations below.
    RecalculateCache recalculateCache = projectile.getRecalculateCache();
    
    double totalAmountInternal = 0;
    
    if ( checkInternal ) {
      for ( int i = 0; i < allJobs.getDocumentCount(); i ++ ) {
        Document job = allJobs.getDocument(i);
        
        try {

          // Internal cost is the sum of each job's work cost in the period; a pricing failure adds
          // the job name to failedProjects instead of aborting, so it also triggers the mail.
          totalAmountInternal += new Job ( job ).getWorkCostDouble ( true , true , start , end, recalculateCache, null, false );
          
        }
        catch ( DatastoreException ex ) {
          failedProjects.add ( application.getCaption ( "TimedActions" , "Failed get PricingInformation:" ) + " " + job.getDisplayName ( true ) );
        }
        
      }
    }
    
    double totalAmountExternal = 0;
    
    if ( checkExternal ) {
      
      for ( int i = 0; i < allJobs.getDocumentCount(); i ++ ) {
        Document jobDocument = allJobs.getDocument(i);
        // A job counts as external by its own "External" flag when it has one, otherwise by its
        // project's flag; jobs that are not external are skipped.
        if ( jobDocument.hasValue ( "External" ) ) {
          if ( ! jobDocument.booleanValue("External") ) {
            continue;
          }
        }
        else {
          DocumentLink projectLink = jobDocument.documentLinkValue("Project");
          projectLink.setAccessControl( false);
          
          try {
            Document project = application.getDocument(projectLink);
            
            if ( ! project.booleanValue ( "External" ) ) {
            	continue;
            }
          }
          catch ( Exception ex ) {
            // After a project load failure is recorded, no continue is reached, so the job falls
            // through and is still priced below.
            failedProjects.add ( application.getCaption ( "TimedActions" , "Failed to Load:" ) + " " + application.getCaption ( projectLink , false ) );
          }
          
        }
        
        try {
          Job job = new Job ( jobDocument );
          
          // External cost per job is assessable time in the period times the external hourly
          // price, e.g. 10 h at 80 adds 800.
          totalAmountExternal += job.getAssessableTime ( start , end ) * job.getHourlyPriceExternal( recalculateCache );
        }
        catch ( DatastoreException ex ) {
          failedProjects.add ( application.getCaption ( "TimedActions" , "Failed get PricingInformation:" ) + " " + jobDocument );
        }
        
      }
      
    }    
    
    // Each enabled total must strictly exceed its limit: maxTime 100 with 100 tracked sends
    // nothing for time, 100.25 does; any recorded failure sends the mail regardless of the totals.
    if ( ( checkTime && trackedTime > maxTime ) ||
         ( checkInternal && totalAmountInternal > maxInternal ) ||
         ( checkExternal && totalAmountExternal > maxExternal ) ||
         ( failedProjects.toString().length() > 0 ) ) {
      
      MoneyExchange moneyExchange = ( MoneyExchange ) application.getData ( "MoneyExchange" );
      
      String info = "";
      
      // The action's free text leads the body, with newlines turned into <br> since the body is
      // built as HTML.
      if ( action.stringValue ( "Text" ) != null ) {
        info += StringUtils.change ( "\n" , "<br>" , action.stringValue ( "Text" ) );
      }
      
      if ( failedProjects.toString().length() > 0 ) {
    	  info +=  application.getCaption ( "TimedActions" , "Could not load all stated Projects:" ) + "<br>" +
          failedProjects + "<br><br>";
      }
      
      if ( checkedProjects.toString().length() > 0 ) {
        info +=  checkedProjects + "<br><br>";
      }
      
      if ( checkTime ) {
        // Time limit and tracked time are both rendered through Duration.hoursString with an " h"
        // suffix.
        info +=  application.getCaption ( "TimedActions" , "Total allowed Time:" ) + " " + 
          new Duration ( 24 , maxTime ).hoursString() + " h<br>";
        
        info +=  application.getCaption ( "TimedActions" , "Currently tracked Time:" ) + " " + 
          new Duration ( 24 , trackedTime ).hoursString() + " h<br><br>";
      }
      
      if ( checkInternal ) {
        // All amounts are formatted and labelled in the default currency of MoneyExchange.
        info +=  application.getCaption ( "TimedActions" , "Total allowed internal Cost:" ) + " " +
          moneyExchange.format ( maxInternal , moneyExchange.getDefaultCurrency() ) + " " + moneyExchange.getDefaultCurrency() + "<br>";
        
        info +=  application.getCaption ( "TimedActions" , "Current internal Cost:" ) + " " +
          moneyExchange.format ( totalAmountInternal , moneyExchange.getDefaultCurrency() ) + " " + moneyExchange.getDefaultCurrency() + "<br><br>";
      }
      
      if ( checkExternal ) {
        info +=  application.getCaption ( "TimedActions" , "Total allowed external Cost:" ) + " " +
          moneyExchange.format ( maxExternal , moneyExchange.getDefaultCurrency() ) + " " + moneyExchange.getDefaultCurrency() + "<br>";
        
        info +=  application.getCaption ( "TimedActions" , "Current external Cost:" ) + " " +
          moneyExchange.format ( totalAmountExternal , moneyExchange.getDefaultCurrency() ) + " " + moneyExchange.getDefaultCurrency() + "<br><br>";
      }
      
      // One mail per recipient link, using the same caption as subject and title; a failed mail is
      // logged and the remaining recipients are still processed.
      for ( int i = 0; i < recipients.getDocumentCount(); i ++ ) {
        
        try {
          
          manager.addMail (
          	mailTable,
            recipients.getDocumentLink(i),
            application.getCaption ( "TimedActions" , "Projects Current Time Exceeded" ),
            application.getCaption ( "TimedActions" , "Projects Current Time Exceeded" ),
            info );
          
        }
        catch ( EMailException ex ) {
          application.log(ex);
        }
        
      }
      
    }
    
  }
  
  public void performAction (Application application, 
						     Document action, 
						     Document source, 
						     DocumentLink recipient,
						     Hashtable mailTable) {

  }
  
  
  /*
   * The action itself is the only source of this option.
   */
  public CollectionDocument getSources ( Application application, Document action ) {
    
    // Holding only the action makes performAction run exactly once, with the action as its source.
    CollectionDocument doc = new CollectionDocumentImpl ( application, "" );
      doc.addDocument ( action );
      return doc;
    
  }
  
}
