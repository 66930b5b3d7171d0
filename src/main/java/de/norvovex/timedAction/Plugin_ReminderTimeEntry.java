/*
 * Reports, for each active employee, working days in a date range that have no recorded time. The
 * range defaults to the timed action's first occurrence through yesterday. It can be overridden by
 * the action's additional-information document and is clamped so it does not start before
 * DateHired. Each day in the range is checked for a matching WorkingTime or TimeTracking entry.
 * All days without one are listed in a single mail for each recipient.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.timedaction.TimedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.Vector;

public class Plugin_ReminderTimeEntry extends AbstractPlugin {

  public Plugin_ReminderTimeEntry( TimedActionPlugins timedActions ) {
    super( timedActions, "Reminder TimeEntry", AbstractPlugin.RECIPIENTS_AS_DEFINED );
  }

  public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails ) {

    Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

    // The action is cast to TimedAction to read its first occurrence, which is the default start
    // of the checked range.
    DateTime startDate = new DateTime( ((TimedAction)action).getFirstOccurrence() );
    // The range ends one day before the current date, so the current day itself is not checked.
    DateTime endDate = new Value( new DateTime() ).dateValue();
    endDate.add( java.util.Calendar.DAY_OF_YEAR, -1 );

    DocumentLink addInfoLink = action.getAdditionalInformation();
    Document addInfo = null;
    if ( addInfoLink != null ) {
      addInfoLink.setAccessControl( false );
      try {
        addInfo = application.getDocument( addInfoLink );
      } catch ( Exception ex ) {
        application.handleException( ex );
        // If the additional information cannot be loaded, this employee gets no mail.
        return;
      }
    }

    if ( addInfo != null ) {
      String period = addInfo.stringValue( "Text01" );
      // Without a Text01 period, DateTime01 and DateTime02 override start and end independently;
      // with only DateTime02 set, the start stays at the first occurrence.
      if ( period == null ) {
        if ( addInfo.dateTimeValue( "DateTime01" ) != null )
          startDate = addInfo.dateTimeValue( "DateTime01" );
        if ( addInfo.dateTimeValue( "DateTime02" ) != null )
          endDate = addInfo.dateTimeValue( "DateTime02" );
      } else {
        // A Text01 value is parsed by DateUtils.createPeriod and replaces both bounds.
        TimePeriod timePeriod = DateUtils.createPeriod( period );
        startDate = timePeriod.getStart();
        endDate = timePeriod.getEnd();
      }
    }

    // Limit start date to the DateHired of the employee, if available.
    // DateHired may be null.
    if ( source.dateTimeValue( "DateHired" ) != null && startDate.compare( source.dateTimeValue( "DateHired" ) ) < 0 )
      startDate = source.dateTimeValue( "DateHired" );

    Query jobQuery = new Query();
    jobQuery.setAccessControl( false );
    jobQuery.setDocumentType( "Job" );
    // Jobs are looked up by a link to the employee document itself.
    jobQuery.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( new DocumentLink( source ) ) ) );
    CollectionDocument allJobs = application.performQuery( jobQuery );

    QueryExpression timeTrackingsExpression = null;

    // One job gives a single Job expression; several jobs are combined into one compound
    // expression; no jobs leave the expression null.
    if ( allJobs.getDocumentCount() == 1 )
      timeTrackingsExpression = new QueryExpression( "Job", (byte) 0, allJobs.getDocument( 0 ).getValue( "Job" ) );
    else
      if ( allJobs.getDocumentCount() > 1 ) {
        QueryExpression[] subArray = new QueryExpression[ allJobs.getDocumentCount() ];
        for( int i = 0; i < allJobs.getDocumentCount(); i++ )
          subArray[ i ] = new QueryExpression( "Job", (byte) 0, allJobs.getDocument( i ).getValue( "Job" ) );
        timeTrackingsExpression = new QueryExpression( false, subArray );
      }

    // The calendar is chosen by the employee's Filiale; if none is found, no day is checked and no
    // mail is sent.
    Calendar calendar = projectile.getCalendar( source.stringValue( "Filiale" ) );

    Vector emptyDays = new Vector();

    DateTime actualDay = new DateTime( startDate );
    // The end date is inclusive; a start after the end checks no days.
    while ( actualDay.compare( endDate ) <= 0 ) {
      // Days for which isWorkingDay returns 2 are skipped; every other day costs at least one
      // WorkingTime query.
      if ( calendar != null && calendar.isWorkingDay( actualDay ) != 2 ) {
        Query workingTimes = new Query();
        workingTimes.setAccessControl( false );
        workingTimes.setDocumentType( "WorkingTime" );
        workingTimes.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( new DocumentLink( source ) ) ) );
        workingTimes.addQueryExpression( new QueryExpression( "Date", (byte) 0, new Value( actualDay ) ) );
        // A WorkingTime document for the employee on that day is enough to treat the day as
        // covered.
        if ( application.performQuery( workingTimes ).getDocumentCount() == 0 ) {
          // With no jobs the day counts as empty straight away, since there is nothing to search
          // TimeTracking by.
          if ( timeTrackingsExpression != null ) {
            Query timeTrackings = new Query();
            timeTrackings.setAccessControl( false );
            timeTrackings.setDocumentType( "TimeTracking" );
            timeTrackings.addQueryExpression( timeTrackingsExpression );
            timeTrackings.addQueryExpression( new QueryExpression( "Date", (byte) 0, new Value( actualDay ) ) );
            // Only tracking entries on one of the employee's jobs for that day that also satisfy
            // the Time comparison against 0.0 cover the day.
            timeTrackings.addQueryExpression( new QueryExpression( "Time", (byte) 4, new Value( 0.0d ) ) );
            if ( application.performQuery( timeTrackings ).getDocumentCount() == 0 ) {
              // A new DateTime is stored because actualDay itself is advanced by add below.
              emptyDays.addElement( new DateTime( actualDay ) );
            }
          } else {
            emptyDays.addElement( new DateTime( actualDay ) );
          }
        }
      }
      actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
    }

    if ( emptyDays.size() != 0 ) {
      // The body is HTML: a header line, a blank line, then one date per line.
      String message = source.getDisplayName() + " " + application.getCaption( "TimedActions", "has tracked no time on the following days:" ) + "<br><br>";
      for( int i = 0; i < emptyDays.size(); i++ ) {
        message += ((DateTime)emptyDays.elementAt( i )).getDateString() + "<br>";
      }

      for( int i = 0; i < recipients.length; i++ ) {
        mails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder TimeEntry" ), source.getDisplayName(), message );
      }
    }

  }


  public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails ) {
  }


  @Override
  public Collection getSources( Application application, PlannedAction action ) {

    // return all active employees
    Query q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "Employee" );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    // Only employees whose Active value is true become sources.
    q.addQueryExpression( new QueryExpression( "Active", (byte) 0, new Value( true ) ) );

    return application.performQuery( q ).toList();
  }

}
