/*
 * Builds an HTML status report for a single project document and queues it as a mail for each
 * recipient. getSources supplies the input: Project documents whose Active value matches one of
 * the workflow's active states, plus a ParentProject condition. performAction writes the report
 * from top to bottom: the planned dates, actual and estimated time, actual and estimated internal
 * cost, then a qualitative percentage and a quantitative one. The qualitative figure comes from
 * the State of a report found through the project's States links. The quantitative figure is
 * actual time as a percentage of estimated time.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.util.Duration;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.timedAction.recipients.AddProjectManagers;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Prepares an email with the current project state.
 *
 * It takes all projects in an active workflow state. Only documents
 * of type Project are supported.
 */
public class Plugin_ProjectState extends AbstractPlugin {

    /**
     * Setup
     * 
     * @param timedActions Plug-In Container
     */
    public Plugin_ProjectState( final TimedActionPlugins timedActions ) {

        // Registers under the name "ProjectState" and uses AddProjectManagers to choose who
        // receives the mail.
        super( timedActions, "ProjectState", new AddProjectManagers() );
    }

    /**
     * Prepare mail for the user
     *
     * @param application Database connection
     * @param action Action section
     * @param project Document
     * @param recipients recipient
     * @param mails where to add the mail
     */
    public void performAction(
        final Application application,
        final PlannedAction action,
        final Document project,
        final MailRecipient[] recipients,
        final CollectedMails mails ) {


        // The Projectile component supplies the ComputationCache, which is passed to getCost
        // further down.
        Projectile projectile = ( Projectile ) application.getComponentOfType( Projectile.class );
        ComputationCache recalculateCache = projectile.getComputationCache();

        // Only documents of type "Project" get a report. Any other type is passed to
        // ExceptionHandler as a NullPointerException that is built but never thrown, so no mail is
        // queued.
        if ( project.getType().equals( "Project" ) ) {
            Project projectUtil = new Project( project );
            // Each added entry becomes one line of the body, and toString joins the entries with
            // an HTML break plus a newline.
            StringList projectState = new StringList( "<br>\n" );

            projectState.add( project.getDisplayName() );

            // A fresh Hashtable goes into each call, so no state from earlier reports is shared
            // with this one.
            Status times = projectUtil.getTime( true, true, new Hashtable(), false );

            // Write Project Time
            projectState.add(
                application.getCaption( "TimedActions", "Project begin:" )
                    + " " + project.stringValue( "ProjectBeginDatePlanning" ) );
            projectState.add(
                application.getCaption( "TimedActions", "Project end:" )
                    + " " + project.stringValue( "ProjectEndDatePlanning" ) );

            // For now percent holds the actual hours. The estimated-time block below turns it into
            // a percentage.
            double percent = 0.0d;

            if ( times.getTime() != null ) {
                Value time = times.getTime();
                // round(2) is called before doubleValue, so both the percentage and the printed
                // hours use the value rounded to two decimals.
                time.round( 2 );
                percent = time.doubleValue();
                projectState.add(
                    application.getCaption( "TimedActions", "Actual Project Time" ) + ": " +
                        new Duration( 24, time.doubleValue() ).hoursString() + " h" );
            }

            // Example: actual 30 h and estimate 120 h give 30 / 120 * 100 = 25. An estimate of 0
            // forces 100, and with no estimate the figure is 0 even when actual time exists.
            if ( times.getEstimatedTime() != null ) {
                Value time = times.getEstimatedTime();
                time.round( 2 );

                if ( time.doubleValue() != 0 ) {
                    percent = percent / time.doubleValue();
                    percent = percent * 100;
                }
                else
                    percent = 100;

                projectState.add(
                    application.getCaption( "TimedActions", "Estimated Project Time" ) + ": " +
                        new Duration( 24, time.doubleValue() ).hoursString() + " h" );
            }
            else
                percent = 0;

            // The percentage is rounded to two decimals here and printed with two decimals in the
            // state line.
            percent = Value.round( percent, 2 );

            // Write Project Cost
            MoneyExchange moneyExchange = (MoneyExchange) application.getData( "MoneyExchange" );

            // If getCost throws DatastoreException, the error is logged and both cost lines are
            // left out. The rest of the report and the mail still go ahead.
            try {

                final Cost cost =
                      projectUtil.getCost( true, recalculateCache, new Hashtable() );

                String currency = cost.getCurrency();

                Value actual = cost.getInternalActual();
                Value estimated = cost.getInternalEstimated();

                actual.round( 2 );
                estimated.round( 2 );

                // The amount is formatted in MoneyExchange's default currency, but the suffix is
                // the currency reported by the Cost object.
                projectState.add( application.getCaption( "TimedActions", "Actual Project Cost" ) + ": " +
                    moneyExchange.format( actual.doubleValue(),
                    moneyExchange.getDefaultCurrency() ) + " " + currency );
                projectState.add( application.getCaption( "TimedActions", "Estimated Project Cost" ) + ": " +
                    moneyExchange.format( estimated.doubleValue(),
                    moneyExchange.getDefaultCurrency() ) + " " + currency );

            } catch ( DatastoreException ex ) {

                application.log( ex );
            }

            // Search latest State Report

            ValueList states = project.collectionValue( "States" );

            Document state = null;

            // Each States entry is loaded with access control switched off. An entry that fails to
            // load is logged and skipped, so one broken link does not stop the search.
            for ( int i = 0; i < states.size(); i ++ ) {

                DocumentLink localStateLink = states.get( i ).documentLinkValue();
                localStateLink.setAccessControl( false );

                Document localState = null;

                try {

                    localState = application.getDocument( localStateLink );

                } catch( Exception ex ) {

                    application.log( ex );

                    continue;
                }

                // The first entry that loads seeds the candidate. For that entry the comparison
                // below sets state to the same document, so nothing changes.
                if ( state == null )
                    state = localState;

                // The kept document is replaced whenever comparing its ReportDate with this
                // entry's yields -1. This is the step that picks which state report feeds the
                // qualitative figure.
                if ( state.dateTimeValue( "ReportDate" ).compare( localState.dateTimeValue( "ReportDate" ) ) == - 1 )
                    state = localState;
            }

            // Write Project State

            String stateString =
                application.getCaption( "TimedActions", "Project State:" ) + " "
                    + application.getCaption( "TimedActions", "Qualitativ" ) + " ";

            // If no state report could be loaded, the qualitative figure is printed as 0.00%.
            if ( state == null )
                stateString += StringUtils.printPrecision( 0.0, 2 ) + "%";
            else
                stateString += StringUtils.printPrecision( state.doubleValue( "State" ), 2 ) + "%";

            // The quantitative figure is the time-based percentage worked out above.
            stateString +=
                " " + application.getCaption( "TimedActions", "Quantitativ" ) + " " +
                    StringUtils.printPrecision( percent, 2 ) + "%";

            projectState.add( stateString );

            // Add Mail

            for ( int i = 0; i < recipients.length; i++ )
                mails.add(
                    recipients[ i ],
                    application.getCaption( "TimedActions", "Project State Report" ),
                    project.getDisplayName(), projectState.toString() );

        } else {

            // The report is skipped, and the error goes to the handler rather than being thrown to
            // the caller.
            ExceptionHandler.handle(
                new NullPointerException( "Unknown source Document" ) );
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

        // Access control is switched off, so the result does not depend on what the running user
        // may read.
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "Project" );

        ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType( ProjectWorkflowConfig.class );

        Collection activeStates = projectWorkflowConfig.getActiveStates();

        // The array gets one expression per active state, each matching that state in the Active
        // field. If there are no active states, the array is empty.
        QueryExpression activeExp[] = new QueryExpression[activeStates.size()];

        int expIndex = 0;

        for ( final Iterator iterator = activeStates.iterator(); iterator.hasNext(); ) {
            final Value stateValue = (Value) iterator.next();
            activeExp[expIndex] = new QueryExpression( Query.exp( "Active", "=", stateValue ) );
            expIndex++;
        }

        // All per-state expressions are wrapped into one grouped expression, so the query receives
        // them as a single condition.
        q.add( new QueryExpression( false, activeExp ) );

        // The ParentProject condition uses the byte operator and value exactly as written and is
        // added next to the active-state group.
        q.addQueryExpression( new QueryExpression( "ParentProject", (byte) 0, new Value( (byte) 8 ) ) );

        // The matches are returned as a list, and each one becomes a source document for
        // performAction.
        return application.performQuery( q ).toList();
    }
}
