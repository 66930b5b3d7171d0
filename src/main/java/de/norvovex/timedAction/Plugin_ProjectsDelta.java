/*
 * Checks a configured set of projects, with their jobs, against limits on tracked time, internal
 * cost and external cost, and mails a summary when a limit is exceeded or something could not be
 * loaded. All settings come from the action's AdditionalInformation document. That document holds
 * the project links, three optional limits, an optional date range and an optional period name
 * that overrides the range. The listed projects are loaded and passed through getTopProjects and
 * addSubProjects, and their jobs are bulk-loaded in one query. Each enabled limit then gets its
 * own total. getSources returns null, so this plugin supplies no source documents, and the source
 * parameter of performAction is not read.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.Duration;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Checks if a certain amount of resources is used by the jobs of the given projects
 */
public class Plugin_ProjectsDelta extends AbstractPlugin {

    /**
     * Setup
     *
     * @param timedActions Plug-In Container
     */
    public Plugin_ProjectsDelta( final TimedActionPlugins timedActions ) {

        // Registers under the name "Projects Delta" with recipients as defined in the action.
        super(
            timedActions,
            "Projects Delta",
            RECIPIENTS_AS_DEFINED );
    }

    /**
     * Prepare mail for the user
     *
     * @param application Database connection
     * @param action Action section
     * @param source Source document (unused)
     * @param recipients recipient
     * @param mails where to add the mail
     */
    public void performAction(
        final Application application,
        final PlannedAction action,
        final Document source,
        final MailRecipient[] recipients,
        final CollectedMails mails ) {

        // If the AdditionalInformation document fails to load, the error is swallowed and addInfo
        // stays null. The method then logs a message and returns without queuing any mail.
        DocumentLink addInfoLink = action.getAdditionalInformation();
        Document addInfo = null;

        if ( addInfoLink != null ) {

            addInfoLink.setAccessControl( false );

            try {

                addInfo = application.getDocument( addInfoLink );

            } catch ( Exception ex ) {

                // ignore
            }
        }

        if ( addInfo == null ) {

            application.log( "Plugin_ProjectsDelta '" + action.getName() +
                "' needs AdditionalInformation to work" );

            return;
        }

        ValueList projects = addInfo.collectionValue( "Collection01" );
        // The limits are read whether or not they are set. Whether each one is actually checked
        // depends only on the null tests below.
        double maxTime     = addInfo.doubleValue( "Number02" );
        double maxInternal = addInfo.doubleValue( "Number03" );
        double maxExternal = addInfo.doubleValue( "Number04" );

        // A limit is checked only when its field holds a value. Example: if Number03 is empty,
        // checkInternal is false, internal cost is never summed and it cannot trigger the mail.
        boolean checkTime     = ! addInfo.getValue( "Number02" ).isNull();
        boolean checkInternal = ! addInfo.getValue( "Number03" ).isNull();
        boolean checkExternal = ! addInfo.getValue( "Number04" ).isNull();

        DateTime start = addInfo.dateTimeValue( "DateTime01" );
        DateTime end   = addInfo.dateTimeValue( "DateTime02" );

        String periodName = addInfo.stringValue( "Text01" );

        // A non-null Text01 replaces both DateTime01 and DateTime02 with the start and end of the
        // named period, even when those dates are filled in.
        if ( periodName != null ) {

            TimePeriod period = DateUtils.createPeriod( periodName );

            start = period.getStart();
            end   = period.getEnd();
        }

        Projectile projectile = ( Projectile ) application.getComponentOfType(
            Projectile.class );

        CollectionDocument allProjects =
            new CollectionDocumentImpl(
                application, "" );

        // Collects load and pricing errors. Any entry at all triggers the mail, even when no limit
        // is exceeded.
        StringList failedProjects = new StringList( "<br>" );

        for ( int i = 0; i < projects.size(); i ++ ) {

            DocumentLink projectLink =
                projects.get( i ).documentLinkValue();

            // Links of any other type are skipped silently and do not appear in the report.
            if ( ! projectLink.getType().equals( "Project" ) )
                continue;

            projectLink.setAccessControl( false );

            try {

                // A DatastoreException records the project as failed and logs the error. An
                // AccessException skips the project silently, so it is neither checked nor listed
                // as failed.
                allProjects.addDocument(
                    application.getDocument( projectLink ) );

            } catch ( DatastoreException ex ) {

                failedProjects.add(
                    application.getCaption( "TimedActions", "Failed to Load:" ) + " " +
                        application.getCaption( projectLink, false ) );

                application.log( ex );

            } catch ( AccessException ex ) {

                // no access, just skip
            }
        }

        // From here on, every step uses the set that addSubProjects returns for the getTopProjects
        // result, not the raw list from the configuration document.
        allProjects = projectile.addSubProjects( projectile.getTopProjects( allProjects ) );

        Vector projectLinks = new Vector();

        StringList checkedProjects = new StringList( "<br>" );

        // Builds the list of links used to find jobs, together with the "Checked Project" lines
        // shown in the mail.
        for ( int i = 0; i < allProjects.getDocumentCount(); i++ ) {

            projectLinks.addElement( allProjects.getDocumentLink( i ) );

            checkedProjects.add( application.getCaption( "TimedActions", "Checked Project:" ) + " " +
                application.getCaption( allProjects.getDocumentLink( i ), false ) );
        }

        Query jobQuery = new Query();

        jobQuery.setAccessControl( false );
        jobQuery.setDocumentType( "Job" );
        // The special property SQL_LoadAll is set on the job query before it is handed to
        // bulkLoad.
        jobQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        CollectionDocument allJobs;
        double trackedTime = 0;

        // Loads the jobs whose Project field matches any of the collected links, split into query
        // packages by getQueryPackages.
        allJobs = projectile.bulkLoad(
            jobQuery, projectile.getQueryPackages( "Project", "=", projectLinks ) );

        if ( checkTime ) {

            // Only when both dates are null is the ActualTime of every job summed. If only one
            // date is set, the per-project getTime branch runs with the other bound null.
            if ( start == null && end == null ) {

                for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {

                    Document job = allJobs.getDocument( i );

                    trackedTime += job.doubleValue( "ActualTime" );
                }

            } else {

                for ( int i = 0; i < allProjects.getDocumentCount(); i++ ) {

                    Project project = new Project( allProjects.getDocument( i ) );

                    // Each project's time is taken for the range and added up. Example: 40 h and
                    // 25 h give trackedTime 65.
                    Status status = project.getTime(
                        false, false, new Hashtable(), false, start, end );

                    trackedTime += status.getTime().doubleValue();
                }
            }
        }

        ComputationCache recalculateCache = projectile.getComputationCache();

        double totalAmountInternal = 0;

        // Each job's work cost for the range, which may be open-ended, is summed using the shared
        // cache. A job whose pricing throws DatastoreException is listed by display name and
        // contributes 0.
        if ( checkInternal ) {

            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {

                Document job = allJobs.getDocument( i );

                try {

                    totalAmountInternal += new Job( job ).getWorkCostDouble(
                        true, true, start, end, recalculateCache, null, false );

                } catch( DatastoreException ex ) {

                    failedProjects.add(
                        application.getCaption( "TimedActions", "Failed get PricingInformation:" ) + " " +
                            job.getDisplayName( true ) );
                }
            }
        }

        // Calculate external costs

        double totalAmountExternal = 0;

        // A job's own External flag decides when it has one. Otherwise the External flag of its
        // project decides, and that project is loaded separately for each job.
        if ( checkExternal ) {

            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {

                DocumentLink projectLink;

                Document jobDocument = allJobs.getDocument( i );

                if ( jobDocument.hasValue( "External" ) ) {

                    if ( ! jobDocument.booleanValue( "External" ) )
                        continue;

                } else {

                    projectLink = jobDocument.documentLinkValue( "Project" );

                    projectLink.setAccessControl( false );

                    try {

                        Document project = application.getDocument( projectLink );

                        if ( project.booleanValue( "External" ) == false )
                            continue;

                    } catch ( Exception ex ) {

                        // If the project cannot be loaded, the failure is recorded and the job is
                        // not skipped, so it is still priced as external.
                        failedProjects.add(
                            application.getCaption( "TimedActions", "Failed to Load:" ) + " " +
                                application.getCaption( projectLink, false ) );
                    }
                }

                try {

                    Job job = new Job( jobDocument );

                    // Example: 10 assessable hours in the range at an external hourly price of 90
                    // add 900.
                    totalAmountExternal +=
                        job.getAssessableTime( start, end ) *
                            job.getHourlyPriceExternal( recalculateCache );

                } catch( DatastoreException ex ) {

                    // The failure line shows the job document's string form, whereas the
                    // internal-cost failure uses the job's display name.
                    failedProjects.add(
                        application.getCaption( "TimedActions", "Failed get PricingInformation:" ) + " " +
                            jobDocument );
                }
            }
        }

        // Limits must be strictly exceeded. Example: maxTime 100 with exactly 100 h tracked does
        // not trigger the mail on time alone.
        if ( ( checkTime && trackedTime > maxTime ) ||
             ( checkInternal && totalAmountInternal > maxInternal ) ||
             ( checkExternal && totalAmountExternal > maxExternal ) ||
             failedProjects.toString().length() > 0 ) {


            // Both limits and totals are formatted and labelled in the default currency, whatever
            // currency individual jobs use.
            MoneyExchange moneyExchange = ( MoneyExchange ) application.getData( "MoneyExchange" );

            String info = "";

            // The action text comes first, with its newlines turned into HTML breaks, so it heads
            // the mail body.
            if ( action.getText() != null )
                info += StringUtils.change( "\n", "<br>", action.getText() );

            if ( failedProjects.toString().length() > 0 ) {

                info += application.getCaption( "TimedActions", "Could not load all stated Projects:" ) +
                    "<br>" + failedProjects + "<br><br>";
            }

            if ( checkedProjects.toString().length() > 0 )
                info += checkedProjects + "<br><br>";

            // For each enabled check, the section shows the allowed value first and then the
            // current total.
            if ( checkTime ) {

                info += application.getCaption( "TimedActions", "Total allowed Time:" ) + " " +
                    new Duration( 24, maxTime ).hoursString() + " h<br>";

                info += application.getCaption( "TimedActions", "Currently tracked Time:" ) + " " +
                    new Duration( 24, trackedTime ).hoursString() + " h<br><br>";
            }

            if ( checkInternal ) {

                info += application.getCaption( "TimedActions", "Total allowed internal Cost:" ) + " " +
                    moneyExchange.format( maxInternal, moneyExchange.getDefaultCurrency() ) +
                    " " + moneyExchange.getDefaultCurrency() + "<br>";

                info += application.getCaption( "TimedActions", "Current internal Cost:" ) + " " +
                    moneyExchange.format( totalAmountInternal, moneyExchange.getDefaultCurrency() ) +
                    " " + moneyExchange.getDefaultCurrency() + "<br><br>";
            }

            if ( checkExternal ) {

                info += application.getCaption( "TimedActions", "Total allowed external Cost:" ) + " " +
                    moneyExchange.format( maxExternal, moneyExchange.getDefaultCurrency() ) +
                    " " + moneyExchange.getDefaultCurrency() + "<br>";

                info += application.getCaption( "TimedActions", "Current external Cost:" ) + " " +
                    moneyExchange.format( totalAmountExternal, moneyExchange.getDefaultCurrency() ) +
                    " " + moneyExchange.getDefaultCurrency() + "<br><br>";
            }

            // The same caption is used for both the subject and the title, and every recipient
            // receives the same body.
            for ( int i = 0; i < recipients.length; i++ ) {

                mails.add(
                    recipients[ i ],
                    application.getCaption( "TimedActions", "Projects Current Time Exceeded" ),
                    application.getCaption( "TimedActions", "Projects Current Time Exceeded" ),
                    info );
            }
        }
    }

    /**
     * Prepare mail for the given user.
     *
     * @param application Database connection
     * @param action Action section
     * @param source Source document
     * @param recipient recipient
     * @param mails where to add the mail
     */
    public void performAction(
        final Application application,
        final PlannedAction action,
        final Document source,
        final User recipient,
        final CollectedMails mails ) {
    }


    /**
     * Returns the documents needed as input
     *
     * @param application Database connection
     * @param action Action section
     * @return A Collection of documents needed as input,
     *         or null, if there are no input documents
     */
    @Override
    public Collection getSources( final Application application,
                                  final PlannedAction action ) {

        // Returning null means there are no input documents. All inputs come from
        // AdditionalInformation instead.
        return null;
    }
}
