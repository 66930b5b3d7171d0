package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringList;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;
import java.util.Hashtable;

/**
 * Convenience class for working with documents of type "Project".
 *
 */
public class Project extends BusinessObjectImpl {


    public static void removeRightsGroups( final Document project )
        throws DatastoreException {

        Application application = project.getApplication();
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

        // A subproject under flat project access keeps its groups. In every other case, the
        // manager group and team group named after this project are removed.
        if( new Project( project ).getFlatProjectAccess() && !project.getValue( "ParentProject" ).isNull() ) {

            return;

        }

        Project projectUtil = new Project( project );
        projectile.removeGroup( projectUtil.getProjectManagerGroupName() );
        projectile.removeGroup( projectUtil.getProjectTeamGroupName() );

    }


    public static DateTime passTime(
            DateTime startDay,
            Value dayAmount,
            Value daysPerWeek,
            boolean calculateBackwards,
            boolean includeEmployeeData ) {

        // A missing amount gives a new DateTime built from startDay. A zero or negative amount
        // gives the same result, because the loop below never runs.
        if( dayAmount == null || dayAmount.isNull() ) {

            return new DateTime( startDay );

        }

        int days = dayAmount.intValue();
        int weeklyLimit = 7;

        // Only limits 1 to 6 skip anything, and Monday is never skipped. A limit of 7, or any
        // value outside 1 to 6 such as 0 or 8, matches no case, so every calendar day counts.
        if( daysPerWeek != null && !daysPerWeek.isNull() ) {

            weeklyLimit = daysPerWeek.intValue();

        }

        DateTime day = new DateTime( startDay );
        int daysPassed = 0;

        // The start day itself is the first candidate. Each pass either counts the current day and
        // steps one day on, or steps over a skipped day without counting it. For example, with a
        // limit of 5, going forward 3 days from a Thursday: Thursday and Friday count, Saturday
        // jumps to Monday, Monday counts, and Tuesday is returned.
        while( daysPassed < days ) {

            int weekDay = day.get( java.util.Calendar.DAY_OF_WEEK );
            boolean addDay = true;

            // cases fall through: every day beyond the weekly limit is skipped
            // (forward: jump to the next Monday)
            switch( weeklyLimit ) {
                case 1: {

                    if( weekDay == java.util.Calendar.TUESDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            // Each forward offset lands on the following Monday, for example
                            // Tuesday plus 6 or Saturday plus 2.
                            day.add( java.util.Calendar.DAY_OF_WEEK, 6 );

                        }

                        addDay = false;

                    }
                }
                case 2: {

                    if( weekDay == java.util.Calendar.WEDNESDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 5 );

                        }

                        addDay = false;

                    }
                }
                case 3: {

                    if( weekDay == java.util.Calendar.THURSDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 4 );

                        }

                        addDay = false;

                    }
                }
                case 4: {

                    if( weekDay == java.util.Calendar.FRIDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 3 );

                        }

                        addDay = false;

                    }
                }
                case 5: {

                    if( weekDay == java.util.Calendar.SATURDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 2 );

                        }

                        addDay = false;

                    }
                }
                case 6: {

                    if( weekDay == java.util.Calendar.SUNDAY ) {

                        // Going backwards, a skipped day is left one day at a time and the next
                        // pass checks the earlier day again. With a limit of 5, a Sunday steps to
                        // Saturday, then to Friday, which counts.
                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 1 );

                        }

                        addDay = false;

                    }
                }
            }

            if( addDay ) {

                if( calculateBackwards ) {

                    day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                } else {

                    day.add( java.util.Calendar.DAY_OF_WEEK, 1 );

                }

                daysPassed++;

            }

        }

        return new DateTime( day );

    }


    public static void updateAssessmentData(
            DocumentLink projectLink,
            Application application )
            throws DatastoreException,
            ApplicationException {

        if( projectLink == null ) {

            return;

        }

        // The project is loaded without access control. An AccessException ends the update without
        // logging.
        projectLink.setAccessControl( false );
        Document project = null;

        try {

            project = application.getDocument( projectLink );

            if( project == null ) {

                return; // not loadable

            }

        } catch( AccessException ex ) {

            return; // silently ignored

        } catch( DatastoreException ex ) {

            // After a logged DatastoreException, project is still null, so the call below returns
            // at once.
            application.log( ex );

        }

        updateAssessmentData( project, application );

    }


    /**
     * Recomputes the project's stored sums for billed invoices, billed foreign invoice lines,
     * included offers and invoice informations. Each group runs only when the project has at least
     * one of its target fields. The same is then done for each parent up the chain.
     */
    public static void updateAssessmentData(
            Document project,
            Application application )
            throws DatastoreException,
            ApplicationException {

        if( project == null ) {

            return;

        }

        Project projectUtil = new Project( project );
        boolean save = false;

        if( project.hasValue( "CurrentInvoiceAmountBrutto" ) ||
                project.hasValue( "CurrentInvoiceAmountNetto" ) ) {

            CollectionDocument allInvoices;
            java.util.Vector invoices = new java.util.Vector();
            invoices.addElement( new QueryExpression( "InvoiceStatus",
                                                      (byte) 0,
                                                      new Value( InvoiceStatus.BILLED.toString() ) ) );

            allInvoices = projectUtil.getActualOfType( true, false,
                                                        "InvoiceHeader",
                                                        new java.util.Vector(),
                                                        invoices );
            double currentInvoiceBrutto = 0;
            double currentInvoiceNetto = 0;

            for( int i = 0; i < allInvoices.getDocumentCount(); i++ ) {

                Document invoiceHeader = allInvoices.getDocument( i );
                currentInvoiceBrutto += invoiceHeader.doubleValue( "InvoiceTotal" );
                currentInvoiceNetto += invoiceHeader.doubleValue( "InvoiceAmount" );

                if( invoiceHeader.hasValue( "CreditNotes" ) ) {

                    // has credit notes.
                    double vatAmount = InvoiceHeader.getVatAmount( invoiceHeader );
                    ValueList creditNotes = invoiceHeader.collectionValue( "CreditNotes" );

                    for( int creditIndex = 0; creditIndex < creditNotes.size(); creditIndex++ ) {

                        DocumentLink creditNote = creditNotes.get( creditIndex ).documentLinkValue();
                        // Credit notes are loaded without access control. One that cannot be found
                        // or read is logged and skipped, and one with no Amount is skipped as
                        // well.
                        creditNote.setAccessControl( false );
                        Document creditNoteDoc = null;

                        try {

                            creditNoteDoc = application.getDocument( creditNote );

                        } catch( DataNotFoundException ex ) {

                            application.log( ex );

                        } catch( AccessException ex ) {

                            application.log( ex );

                        }

                        if( creditNoteDoc != null ) {

                            double creditNetto = 0.0;
                            double creditBrutto = 0.0;

                            if( !creditNoteDoc.getValue( "Amount" ).isNull() ) {

                                creditBrutto = creditNoteDoc.doubleValue( "Amount" );
                                // A credit note's Amount is gross, so the net part is derived with
                                // the invoice's VAT rate. For example, 119 at a rate of 19 gives
                                // 119 / 1.19 = 100 net, so 119 is taken off the gross sum and 100
                                // off the net sum.
                                creditNetto = creditBrutto / ( ( 100.0 + vatAmount) / 100.0 );
                                currentInvoiceBrutto -= creditBrutto;
                                currentInvoiceNetto -= creditNetto;

                            }

                        }

                    }

                }

            }

            if( project.hasValue( "CurrentInvoiceAmountBrutto" ) ) {

                project.setValue( "CurrentInvoiceAmountBrutto", currentInvoiceBrutto );

            }

            if( project.hasValue( "CurrentInvoiceAmountNetto" ) ) {

                project.setValue( "CurrentInvoiceAmountNetto", currentInvoiceNetto );

            }

            save = true;

        }

        if( project.hasValue( "CurrentForeignInvoiceAmountBrutto" ) ||
                project.hasValue( "CurrentForeignInvoiceAmountNetto" ) ) {

            CollectionDocument allInvoiceLines;
            java.util.Vector expressions = new java.util.Vector();
            // Each line is joined to its invoice, so the billed-status filter applies to the
            // invoice rather than the line.
            expressions.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
            expressions.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );

            allInvoiceLines = projectUtil.getActualOfType( true, false,
                                                           "ForeignInvoiceLine",
                                                           new java.util.Vector(),
                                                           expressions );
            double currentInvoiceBrutto = 0;
            double currentInvoiceNetto = 0;

            for( int i = 0; i < allInvoiceLines.getDocumentCount(); i++ ) {

                Document foreignInvoiceLine = allInvoiceLines.getDocument( i );
                // The net sum comes from AmountInternal and the gross sum from AmountExternal.
                currentInvoiceNetto += foreignInvoiceLine.doubleValue( "AmountInternal" );
                currentInvoiceBrutto += foreignInvoiceLine.doubleValue( "AmountExternal" );

            }

            if( project.hasValue( "CurrentForeignInvoiceAmountBrutto" ) ) {

                project.setValue( "CurrentForeignInvoiceAmountBrutto", currentInvoiceBrutto );

            }

            if( project.hasValue( "CurrentForeignInvoiceAmountNetto" ) ) {

                project.setValue( "CurrentForeignInvoiceAmountNetto", currentInvoiceNetto );

            }

            save = true;

        }

        if( project.hasValue( "CurrentOfferAmountBrutto" ) ||
                project.hasValue( "CurrentOfferAmountNetto" ) ) {

            CollectionDocument allOffers;
            java.util.Vector offers = new java.util.Vector();
            offers.addElement( new QueryExpression( "OfferStatus",
                                                    (byte) 0,
                                                    new Value( "Offer Included" ) ) );

            allOffers = projectUtil.getActualOfType( true, false, "OfferHeader",
                                                     new java.util.Vector(), offers );
            double currentOfferBrutto = 0;
            double currentOfferNetto = 0;

            for( int i = 0; i < allOffers.getDocumentCount(); i++ ) {

                Document offerHeader = allOffers.getDocument( i );
                currentOfferBrutto += offerHeader.doubleValue( "OfferTotal" );
                currentOfferNetto += offerHeader.doubleValue( "Amount" );

            }

            if( project.hasValue( "CurrentOfferAmountBrutto" ) ) {

                project.setValue( "CurrentOfferAmountBrutto", currentOfferBrutto );

            }

            if( project.hasValue( "CurrentOfferAmountNetto" ) ) {

                project.setValue( "CurrentOfferAmountNetto", currentOfferNetto );

            }

            save = true;

        }

        if( project.hasValue( "InvoiceInformationAmount" ) ) {

            CollectionDocument allInvoiceInformations = projectUtil.getActualOfType(
                                                                        true, false,
                                                                        "InvoiceInformation",
                                                                        new java.util.Vector(),
                                                                        new java.util.Vector() );

            double invoiceInformationAmount = 0.0;
            double invoiceInformationHours = 0.0;

            for( int i = 0; i < allInvoiceInformations.getDocumentCount(); i++ ) {

                Document invoiceInformation = allInvoiceInformations.getDocument( i );
                invoiceInformationAmount += invoiceInformation.doubleValue( "InvoiceAmount" );
                invoiceInformationHours += invoiceInformation.doubleValue( "BilledTime" );

            }

            // The hours are written under the same condition as the amount.
            project.setValue( "InvoiceInformationAmount", invoiceInformationAmount );
            project.setValue( "InvoiceInformationHours", invoiceInformationHours );
            save = true;

        }

        if( save ) {

            // The computed sums are saved with the actions of the Default datastore switched off,
            // and the actions are switched on again afterwards.
            application.getDatastore( "Default" ).activateActions( false );
            project.save( true );
            application.getDatastore( "Default" ).activateActions( true );

        }

        // The parent is updated even when nothing was saved for this project.
        Document parentProject = projectUtil.getParent( false );

        if( parentProject != null ) {

            updateAssessmentData( new DocumentLink( parentProject ), application );

        }

    }  // updateAssessmentData(...)


    /**
     * Loads the ProjectTiming documents of all jobs of the project in bulk, matched on JobA and
     * without access control.
     */
    private static CollectionDocument loadTimings( Document project ) {

        Application application = project.getApplication();
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

        CollectionDocument projectTimings = new CollectionDocumentImpl( application );
        CollectionDocument jobs = new Project( project ).getJobs( true, false );

        java.util.Vector jobVector = new java.util.Vector();

        for( int i = 0; i < jobs.getDocumentCount(); i++ ) {

            jobVector.addElement( jobs.getDocumentLink( i ) );

        }

        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "ProjectTiming" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        projectTimings = projectile.bulkLoad( q,
                                              projectile.getQueryPackages( "JobA",
                                                                           "=", jobVector ) );

        return projectTimings;

    }  // loadTimings()


    public static final int UNITMANAGERS_NOACCESS = 0;
    public static final int UNITMANAGERS_TEAMACCESS = 1;
    public static final int UNITMANAGERS_MANAGERACCESS = 2;
    protected Document document;
    private Boolean flatProjectAccess;


    public Project( Document document ) {

        super( document );
        this.document = document;

    }

    /**
     * Groups the time trackings by their Job string and appends to any collection already in the
     * table. A document passed twice is therefore stored twice.
     */
    private void addTimeTrackingsToTable( Hashtable timetrackings, CollectionDocument allTT ) {

        Application application = document.getApplication();

        for( int i = 0; i < allTT.getDocumentCount(); i++ ) {

            Document tt = allTT.getDocument( i );
            CollectionDocument ttsForJob = (CollectionDocument)timetrackings.get( tt.stringValue( "Job" ) );

            if( ttsForJob == null ) {

                ttsForJob = new CollectionDocumentImpl( application, "" );
                timetrackings.put( tt.stringValue( "Job" ), ttsForJob );

            }

            ttsForJob.addDocument( tt );

        }

    }

    public Status getTime( boolean deep, boolean useAccessControl,
                           Hashtable timetrackings, boolean noEntryIsZero ) {

        return this.getTime( deep, useAccessControl, timetrackings, noEntryIsZero,
                             null, null );

    }


    public Status getTime( boolean deep, boolean useAccessControl,
                           Hashtable timetrackings, boolean noEntryIsZero,
                           DateTime begin, DateTime end ) {

        Value time = new Value( 0.0 );
        Value estimated = new Value( 0.0 );
        Value state = new Value( 0.0 );
        java.util.Vector comment = new java.util.Vector();
        java.util.Vector allStates = new java.util.Vector();

        // With no document there is nothing to evaluate, and the caller gets null instead of a
        // Status.
        if( document == null ) {

            return null;

        }

        Application application = document.getApplication();

        // A period switches off the stored ActualTime, so the bulk-load branch below is the only
        // one that applies begin and end.
        boolean useActualTime = application.getTemplate( "Job" ).hasValue( "ActualTime" );
        if( begin != null || end != null ) {
            useActualTime = false; //don't use actual time if observation period is used!
        }

        CollectionDocument jobs = getJobs( deep, false, true, true );

        // The caller's table is keyed by job string and is filled in place, and only when it is
        // empty and noEntryIsZero is false. A table that already holds entries is used as it
        // stands, whatever begin and end are.
        if( !noEntryIsZero && timetrackings.size() == 0 ) {

            if( useActualTime ) {

                // Only jobs without a stored ActualTime need their time trackings loaded.
                java.util.Vector jobsWoActual = new java.util.Vector();

                for( int i = 0; i < jobs.getDocumentCount(); i++ ) {

                    Document job = jobs.getDocument( i );

                    if( job.getValue( "ActualTime" ).isNull() ) {

                        jobsWoActual.addElement( job );

                    }

                }

                // ...create from these jobs query packages
                Projectile projectile = (Projectile)document.getApplication()
                        .getComponentOfType( Projectile.class );
                int maxPackageSize = projectile.getMaxQueryExpressions();

                java.util.Vector queryPackages = new java.util.Vector();
                java.util.Vector actualQueryPackage = new java.util.Vector();

                for( int jobID = 0; jobID < jobsWoActual.size(); jobID++ ) {

                    Document job = (Document)jobsWoActual.elementAt( jobID );
                    actualQueryPackage.addElement(
                            Query.exp( "Job", "=",
                                       job.getValue( "Job" ) ) );

                    // For example, with a maximum of 3 and 7 jobs, two full packages of 3 are
                    // built here and the last job is handled after the loop.
                    if( actualQueryPackage.size() == maxPackageSize ) {

                        // ...package is full
                        QueryExpression[] expressions = new QueryExpression[maxPackageSize];

                        for( int i = 0; i < maxPackageSize; i++ ) {

                            expressions[i] = (QueryExpression)actualQueryPackage.elementAt( i );

                        }

                        queryPackages.addElement( new QueryExpression( false, expressions ) );
                        actualQueryPackage = new java.util.Vector();

                    }

                }

                // ...still some elements in the last query package ?
                if( actualQueryPackage.size() != 0 ) {

                    // ...yes: check size

                    if( actualQueryPackage.size() == 1 ) {

                        // ...only one element
                        queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );

                    } else {

                        // create query package
                        QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];

                        for( int i = 0; i < actualQueryPackage.size(); i++ ) {

                            expressions[i] = (QueryExpression)actualQueryPackage.elementAt( i );

                        }

                        queryPackages.addElement( new QueryExpression( false, expressions ) );

                    }

                }

                // run one query per package
                for( int i = 0; i < queryPackages.size(); i++ ) {

                    Query q = new Query();
                    q.setDocumentType( "TimeTracking" );
                    q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
                    q.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
                    q.add( (QueryExpression)queryPackages.elementAt( i ) );
                    q.setAccessControl( false );

                    CollectionDocument timeTrackingsCollection = application.performQuery( q );
                    addTimeTrackingsToTable( timetrackings, timeTrackingsCollection );

                }

            } else {

                Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

                Query q = new Query();
                q.setAccessControl( false );

                java.util.Vector jobStrings = new java.util.Vector();

                for( int i = 0; i < jobs.getDocumentCount(); i++ ) {

                    jobStrings.add( jobs.getDocument( i ).stringValue( "Job" ) );

                }

                q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
                q.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
                q.setDocumentType( "TimeTracking" );

                if(begin != null) {
                    q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
                }

                if(end != null) {
                    q.add( Query.exp( "Date", "<=", new Value( end ) ) );
                }

                q.setAccessControl( false );
                CollectionDocument allTT = projectile.bulkLoad( q, projectile.getQueryPackagesString( "Job", "=", jobStrings ) );

                addTimeTrackingsToTable( timetrackings, allTT );

            }

        }

        for( int i = 0; i < jobs.getDocumentCount(); i++ ) {

            DocumentLink jobLink = jobs.getDocumentLink( i );
            Document job = null;
            // The job is fetched without access control, even when useAccessControl is set.
            jobLink.setAccessControl( false );

            try {

                // A job that cannot be read or found is noted in the comments and left out of the
                // time, the estimate and the state.
                job = application.getDocument( jobLink );

            } catch( AccessException ex ) {

                application.log( ex );
                comment.addElement( application.getCaption( jobLink ) + ":" + application.getCaption( "AccessException" ) );
                continue;

            } catch( DataNotFoundException ex ) {

                application.log( ex );
                comment.addElement( application.getCaption( jobLink ) + ":"
                                    + application.getCaption( "DataNotFoundException" ) );
                continue;

            }

            Job jobUtil = new Job( job );
            Status jobState = null;

            CollectionDocument ttForJob = (CollectionDocument)timetrackings.get( job.stringValue( "Job" ) );

            if( ttForJob == null ) {

                // The order decides the source: a zero status when noEntryIsZero is set, otherwise
                // the stored ActualTime when it is usable, otherwise a status built from an empty
                // collection.
                if( noEntryIsZero ) { // use time 0

                    jobState = new Status( new Value( 0.0 ), new Value( 0.0 ), new java.util.Vector(), new Value( 0.0 ) );

                } else if( useActualTime && !job.getValue( "ActualTime" ).isNull() ) {
                    // Use Actual Time

                    jobState = jobUtil.getActualTime( false );

                } else {
                    // get "empty" actual time

                    jobState = jobUtil.getActualTime( new CollectionDocumentImpl( application, "" ) );

                    if(begin != null || end != null) {
                        //only use estimated data for the period
                       DateTime jobBegin = begin;
                       // With a period, a missing bound falls back to the job's planning date. If
                       // the estimate cannot be computed, the error is logged and 0 is used.
                       if(jobBegin == null) {
                           jobBegin = job.dateTimeValue("BeginDatePlanning");
                       }

                       DateTime jobEnd = end;
                       if(jobEnd == null) {
                           jobEnd = job.dateTimeValue("EndDatePlanning");
                       }

                       double estimatedTime = 0.0;

                        try {
                            estimatedTime = jobUtil.getEstimatedWorkingTime(jobBegin, jobEnd, false, false, null,null);
                        }
                        catch (DatastoreException ex) {
                            application.log( ex );
                        }

                        // Only the estimate is replaced here; time, state and comments come from
                        // the actual-time status.
                        jobState = new Status( jobState.getTime(), jobState.getState(), jobState.getComment(), new Value(estimatedTime) );
                    }

                }

            } else {

                jobState = jobUtil.getActualTime( ttForJob ); // also use empty jobs

                if(begin != null || end != null) {
                    //only use estimated data for the period
                   DateTime jobBegin = begin;
                   if(jobBegin == null) {
                       jobBegin = job.dateTimeValue("BeginDatePlanning");
                   }

                   DateTime jobEnd = end;
                   if(jobEnd == null) {
                       jobEnd = job.dateTimeValue("EndDatePlanning");
                   }

                   double estimatedTime = 0.0;

                    try {
                        estimatedTime = jobUtil.getEstimatedWorkingTime(jobBegin, jobEnd, false, false, null, null);
                    }
                    catch (DatastoreException ex) {
                        application.log( ex );
                    }

                    jobState = new Status( jobState.getTime(), jobState.getState(), jobState.getComment(), new Value(estimatedTime) );
                }
            }

            // Change project state, if neccessary
            allStates.addElement( jobState );

            // Once one job has no time, the total is set to null and later jobs are no longer
            // added to it. The result then carries no sum at all rather than a partial one, and
            // the job's comments are collected instead.
            if( jobState.getTime() == null || jobState.getTime().isNull() ) {

                if( !time.isNull() ) { // only until we have al least one failure

                    time = new Value( (String)null );

                }

                StringList commentString = new StringList( "\t" );
                java.util.Vector comments = jobState.getComment();

                for( int j = 0; j < comments.size(); j++ ) {

                    commentString.add( (String)comments.elementAt( j ) );

                }

                comment.addElement( job.getDisplayName() + ":" + commentString.toString() );

            } else if( !time.isNull() ) {

                time.setValue( time.doubleValue() + jobState.getTime().doubleValue() );

            }

            // estimated time
            if( jobState.getEstimatedTime() == null || jobState.getEstimatedTime().isNull() ) {

                // The estimate follows the same rule as the time. A job lacking both adds its
                // comment line twice.
                if( !estimated.isNull() ) { // only until we have al least one failure

                    estimated = new Value( (String)null );

                }

                StringList commentString = new StringList( "\t" );
                java.util.Vector comments = jobState.getComment();

                for( int j = 0; j < comments.size(); j++ ) {

                    commentString.add( (String)comments.elementAt( j ) );

                }

                comment.addElement( job.getDisplayName() + ":" + commentString.toString() );

            } else if( !estimated.isNull() ) {

                estimated.setValue( estimated.doubleValue() + jobState.getEstimatedTime().doubleValue() );

            }

        } // for all jobs

        // if no time could be calculated, report it as a caption
        if( time.isNull() ) {

            // From here on, time may hold a caption string instead of a number.
            time = new Value( application.getCaption( "UnableToCalculateProjectTime" ) );

        }
        // A missing estimate turns both the state and the estimate into captions. A zero estimate
        // returns state 0 before the weighting below, which divides by the total estimate.
        if( estimated.isNull() ) {

            return new Status( time, new Value( application.getCaption( "UnableToCalculateEstimatedProjectTime" ) ), comment,
                               new Value( application.getCaption( "UnableToCalculateEstimatedProjectTime" ) ) );

        } else if( estimated.doubleValue() == 0.0 ) {

            return new Status( time, new Value( 0.0 ), comment, estimated );

        }

        // evaluation state
        for( int i = 0; i < allStates.size(); i++ ) {

            // The project state is the estimate-weighted mean of the job states. For example,
            // estimates of 10 and 30 with states 0.5 and 1.0 give relevances 0.25 and 0.75 and a
            // state of 0.875. A job without an estimate counts with relevance 0, and a job without
            // a state adds nothing.
            Status jobState = (Status)allStates.elementAt( i );

            // Relevance
            double relevance = 0.0;

            if( jobState.getEstimatedTime() != null && !jobState.getEstimatedTime().isNull() ) {

                relevance = jobState.getEstimatedTime().doubleValue() / estimated.doubleValue();

            }

            if( jobState.getState() != null && !jobState.getState().isNull() ) {

                state.setValue( state.doubleValue() + relevance * jobState.getState().doubleValue() );

            }

        }

        return new Status( time, state, comment, estimated );

    }  // getTime( boolean, boolean, Hashtable, boolean, DateTime, DateTime )
    
    
    public de.norvovex.projectile.Cost getEstimatedCost( boolean deep, ComputationCache recalculateCache )
        throws DatastoreException {
            
        return getEstimatedCost( deep, false, null, null, recalculateCache );
        
    }

}  // Project
