/*
 * Brings a Projectile installation's stored data and configuration up to the level given by
 * currentVersion, one numbered step at a time. autoUpdate() reads the Version value from the
 * Projectile customization document and calls autoUpdate(int) for each step above it. That method
 * finds the public no-argument method autoUpdateN by reflection, runs it and reports success as a
 * boolean. The steps query documents through the Application, rewrite fields and save them,
 * usually with the affected datastore's actions switched off and back on afterwards. Version is
 * written only when every pending step succeeds, so after a failure the whole range from the
 * stored version runs again the next time autoUpdate gets past its guards. The Progress helper
 * logs percentages in long loops, and private helpers handle link rewrites, XML structure checks,
 * deletes, ACL migration and project levels.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.acl.migration.AclMigration;
import com.infodesire.v20.access.acl.migration.ExplicitMigration;
import com.infodesire.v20.access.persistence.RoleLink;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.application.BsmVersion;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.action.DatastoreActionPersister;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.common.constants.BinaryBooleanOperator;
import com.infodesire.v20.condition.config.ConditionsDatastoreConfiguration;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryIf;
import com.infodesire.v20.datastore.SQLDatastore;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.access.DocumentActionAccessManager;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.figures.cache.PersistentFigureCache;
import com.infodesire.v20.flow.config.FlowDatastoreConfiguration;
import com.infodesire.v20.gui.access.MenuAccessManager;
import com.infodesire.v20.gui.access.ToolAccessManager;
import com.infodesire.v20.intro.access.IntroAccessManager;
import com.infodesire.v20.report.access.ReportAccessManager;
import com.infodesire.v20.report.base.ReportDatastoreConfiguration;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;

import de.norvovex.access.acl.ExplicitProjectileMigration;
import de.norvovex.access.defaults.EmployeeRole;
import de.norvovex.intro.access.ClassicIntroAccessManager;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.OfferLine;
import de.norvovex.projectPlanning.access.ProjectPlanningAccessManager;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectWorkflow.access.ProjectWorkflowAccessManager;
import de.norvovex.tracking.access.TrackingAccessManager;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.workflow.access.WorkflowAccessManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class implements an auto update process for Projectile.
 *
 */
public class AutoUpdate {

    /**
     * Highest step number. autoUpdate() runs steps up to and including this value, so a new step
     * needs both a public method named autoUpdate plus the number and an increase here. Otherwise
     * the loop never reaches the new method.
     */
    private static final int currentVersion = 57;

    /**
     * Per-instance guard for migrateActions(). Steps 30 and 32 both call it, and within one run
     * over the steps only the first call does the migration.
     */
    private boolean actionsMigrated;
    /**
     * Static, so it is shared by every AutoUpdate instance in the JVM. Once set, every later
     * autoUpdate() call returns before touching the version. It is set before any step runs, so it
     * stays set even if a step fails.
     */
    private static boolean autoUpdateDone = false;

    private Projectile projectile;
    private Application application;

    /**
     * Only stores the collaborators. No datastore work happens until autoUpdate() is called.
     */
    public AutoUpdate( Application application, Projectile projectile ) {
        this.application = application;
        this.projectile = projectile;
    }

    /**
     * Start auto update depending on current version of datastore
     */
    public void autoUpdate()
            throws DatastoreException, ApplicationException {

        // The checkTables exit comes before the static flag is set. A skipped call therefore does
        // not stop a later call from running the update.
        if ( Server.getServer().hasServerProperty( "com.infodesire.sql.checkTables" )
                && Server.getServer().getServerProperty( "com.infodesire.sql.checkTables" ).booleanValue() ) {

            // Do not do auto updates if SQL datastores check the tables
            return;
        }

        // The check and the set of the static flag happen together in one block, so of two calls
        // on the same instance only one gets past it.
        synchronized ( this ) {

            if ( autoUpdateDone ) {
                // Do not perform auto update if it was done previously
                return;
            }

            autoUpdateDone = true;
        }

        // The Projectile customization document holds the Version number. It is read and written
        // here and nowhere else in the update loop.
        Document config = projectile.getCustomization( "Projectile" );

        // A document without a Version field is treated as being at version 1. Every step from 2
        // up to currentVersion then runs, because the loop starts at version + 1.
        if ( !config.hasValue( "Version" ) ) {

            try {
                // Adds the Version field with value 1 and marks it with Enabled=false. If another
                // path added the field in the meantime, DuplicateValueException is ignored and the
                // existing value is used.
                config.addValue( "Version", new Value( 1 ), false );
                config.setProperty( "Version", "Enabled", new Value( false ) );

            } catch ( DuplicateValueException ex ) {
            }

            // Remembers whether actions were active, turns them off for this save, and then
            // restores the remembered state instead of forcing them on.
            boolean actionsActivated = config.getDatastore().actionsActivated();
            config.getDatastore().activateActions( false );
            config.save( true );
            config.getDatastore().activateActions( actionsActivated );
        }

        // Example: a stored Version of 55 makes the loop below run steps 56 and 57. A stored 57
        // runs nothing and logs nothing.
        int version = config.intValue( "Version" );

        if ( version != currentVersion ) {
            application.log( application + " Projectile.autoUpdate" +
                    " system version=" + version +
                    " current version=" + currentVersion );
        }

        boolean ok = true;

        long t0 = System.currentTimeMillis();

        // Steps run in ascending order and stop at the first failure. Later steps may rely on the
        // changes made by earlier ones, so none of them is skipped over.
        for ( int step = version + 1; step <= currentVersion; step++ ) {

            if ( !autoUpdate( step ) ) {

                ok = false;
                break;
            }
        }

        // A stored Version above currentVersion runs no steps, but still reaches this branch and
        // is overwritten with currentVersion.
        if ( ok && version != currentVersion ) {

            // Elapsed time is given in whole seconds through integer division, so a run of 1999 ms
            // is logged as 1 sec.
            long t1 = ( System.currentTimeMillis() - t0 ) / 1000;

            application.log( application +
                    " Projectile.autoUpdated up to " + currentVersion +
                    " (" + t1 + " sec)" );

            config.setValue( "Version", currentVersion );

            // Writes the new Version with datastore actions off. Actions are turned back on only
            // if they were on before, so the save leaves the previous action state as it was.
            if ( config.getDatastore().actionsActivated() ) {

                config.getDatastore().activateActions( false );
                config.save( true );
                config.getDatastore().activateActions( true );

            } else {

                config.save( true );
            }

            application.log( application +
                    " Projectile.autoUpdate finished" );
        }
    }

    /**
     * Resolves the step method by name through Class.getMethod, which finds public methods only. A
     * missing or non-public autoUpdateN therefore ends in NoSuchMethodException and a false
     * result. Anything the step throws reaches this method wrapped in InvocationTargetException.
     * Every failure is logged at fatal level and reported as false, never rethrown, so the caller
     * can stop the loop cleanly.
     */
    private boolean autoUpdate( int step ) {

        boolean ok = false;

        try {

            Method autoUpdateX = getClass().getMethod( "autoUpdate" + step );

            application.log( "start     Projectile.autoUpdate step " + step );

            long t0 = System.currentTimeMillis();

            // Runs the step on this instance, so the step sees the same application, projectile
            // and actionsMigrated state as the caller.
            autoUpdateX.invoke( this );

            long t1 = ( System.currentTimeMillis() - t0 ) / 1000;

            application.log( "finish ok Projectile.autoUpdate step " + step +
                    " (" + t1 + " sec)" );
            // Set only after invoke returns normally, so any exception leaves the result false.
            ok = true;

        } catch ( SecurityException e ) {

            BsmLogger.logger.fatal( "Cannot perform autoUpdate" + step + "()", e );

        } catch ( NoSuchMethodException e ) {

            BsmLogger.logger.fatal( "Cannot perform autoUpdate" + step + "()", e );

        } catch ( IllegalArgumentException e ) {

            BsmLogger.logger.fatal( "Cannot perform autoUpdate" + step + "()", e );

        } catch ( IllegalAccessException e ) {

            BsmLogger.logger.fatal( "Cannot perform autoUpdate" + step + "()", e );

        } catch ( InvocationTargetException e ) {

            BsmLogger.logger.fatal( "Cannot perform autoUpdate" + step + "()", e );

        } catch ( Throwable t ) {

            // The catch of Throwable also covers Errors and runtime exceptions raised outside the
            // reflective call.
            BsmLogger.logger.fatal( "Error in auto update step " + step, t );
        }

        return ok;
    }

    public void autoUpdate2()
            throws DatastoreException, ApplicationException {

        // Query.create(false, ...) is the same call used throughout this class to query every
        // document of a type. The Employee documents are then passed one by one to
        // Employee.updateRightsUser.
        Query query = Query.create( false, "Employee" );

        CollectionDocument employees = application.perform( query );

        int count = employees.getDocumentCount();
        Progress progress = new Progress( application, "Set Employee descriptive name in user", count );

        for ( int i = 0; i < count; i++ ) {

            progress.next();
            Employee.updateRightsUser( employees.getDocument( i ), false );
        }
    }

    public void autoUpdate3()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();

        Query query = Query.create( false, "Project" );
        // Only projects matching this TopProject condition are revisited. Each one's top project
        // is set to the root of its parent chain.
        query.add( Query.exp( "TopProject", "=", new Value( (byte) 8 ) ) );

        CollectionDocument fixedProjects = application.perform( query );

        for ( int i = 0; i < fixedProjects.getDocumentCount(); i++ ) {

            Document projectDocument = fixedProjects.getDocument( i );
            Project project = (Project) DocumentEntityFactory.create( projectDocument );
            Project currentProject = project;

            // Walks up ParentProject until a project with no parent is found. A project with no
            // parent becomes its own top project.
            while ( currentProject.getParentProject() != null ) {
                currentProject = currentProject.getParentProject();
            }

            // Actions are turned off for each save and turned back on after it. Because
            // BaseException is caught and logged, one failing project does not stop the loop or
            // leave actions off.
            defaultDatastore.activateActions( false );
            project.setTopProject( currentProject );

            try {
                project.save();

            } catch ( BaseException ex ) {
                application.log( ex );
            }

            defaultDatastore.activateActions( true );
        }

        //Now fix Processnumber. Save the new processnumbers in this Map to check which ProcessIds
        //matches to the processnumber
        Map<String, String> processIdsByProcessNumbers = new HashMap<>();

        query = Query.create( false, "Job" );
        // Selects jobs that have a ProcessNumber but no ProcessId. The map below then gives jobs
        // that share a process number a single shared ProcessId.
        query.add( Query.exp( "ProcessNumber", "!=", new Value( (byte) 0 ) ) );
        query.add( Query.exp( "ProcessId", "=", new Value( (byte) 0 ) ) );

        CollectionDocument fixedJobs = application.perform( query );

        for ( int i = 0; i < fixedJobs.getDocumentCount(); i++ ) {

            Document jobDocument = fixedJobs.getDocument( i );
            Job job = (Job) DocumentEntityFactory.create( jobDocument );
            String processId;

            defaultDatastore.activateActions( false );

            try {
                //Check the Map if there's already a processnumber/processid entry.
                processId = processIdsByProcessNumbers.get( job.getProcessNumber() );
                // Example: two jobs carry the same process number. The first finds no map entry,
                // autonumbers a new ProcessId and records it. The second finds that entry and
                // copies the same id.
                if ( processId == null ) {
                    //If not, autonumber a new procId and put the pair in the Map.
                    jobDocument.autoNumber( "ProcessId" );
                    // The id is read back through the Job entity after autonumbering the
                    // underlying document, so the map keeps the value that was just assigned.
                    processIdsByProcessNumbers.put( job.getProcessNumber(), job.getProcessId() );

                } else {
                    job.setProcessId( processId );
                }

                job.save();

            } catch ( Exception ex ) {
                application.log( ex );
            }

            defaultDatastore.activateActions( true );
        }

    }

    public void autoUpdate4()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        // Access control is disabled so every Job is loaded regardless of the rights of the
        // current context.
        Query jobQuery = new Query();
        jobQuery.setAccessControl( false );
        jobQuery.setDocumentType( "Job" );
        CollectionDocument allJobs = application.performQuery( jobQuery );
        int count = allJobs.getDocumentCount();
        Progress progress = new Progress( application, "Copy value for AutoReleaseForTT", count );
        for ( int i = 0; i < count; i++ ) {
            progress.next();
            Document jobDoc = allJobs.getDocument( i );
            // The old AutoReleaseForTT value wins when it is present and non-null. Otherwise an
            // empty AutomatedReleaseForTimeTracker defaults to true, and a value that is already
            // set is left alone. Every job is saved either way.
            if ( jobDoc.hasValue( "AutoReleaseForTT" ) && !jobDoc.getValue( "AutoReleaseForTT" ).isNull() ) {
                jobDoc.setValue( "AutomatedReleaseForTimeTracker", jobDoc.getValue( "AutoReleaseForTT" ) );

            } else if ( jobDoc.getValue( "AutomatedReleaseForTimeTracker" ).isNull() ) {
                jobDoc.setValue( "AutomatedReleaseForTimeTracker", true );
            }

            jobDoc.save( true );
        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate5()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate jobTemplate = application.getTemplate( "Job" );
        DocumentTemplate milestoneTemplate = application.getTemplate( "Milestone" );

        // The step runs only when both templates already contain the new collection fields.
        // Otherwise it does nothing apart from toggling actions.
        if ( jobTemplate.hasValue( "Successors" ) && milestoneTemplate.hasValue( "Predecessors" ) ) {

            Query query = new Query();
            query.setDocumentType( "ProjectTiming" );
            query.setAccessControl( false );

            CollectionDocument result = application.performQuery( query );

            for ( int i = 0; i < result.getDocumentCount(); i++ ) {

                Document projectTimingDoc = result.getDocument( i );
                // Each ProjectTiming links a JobA to a JobB. The link information is copied into
                // the Job's Successors or the Milestone's Predecessors, depending on the linked
                // types.
                DocumentLink linkA = projectTimingDoc.documentLinkValue( "JobA" );
                linkA.setAccessControl( false );
                DocumentLink linkB = projectTimingDoc.documentLinkValue( "JobB" );
                linkB.setAccessControl( false );

                // Only a JobA that is a Job gets JobB added to its Successors. A ProjectTiming
                // whose JobA is something else only updates the milestone side below.
                if ( linkA.getType().equals( "Job" ) ) {
                    Document jobA = null;

                    try {
                        jobA = application.getDocument( linkA );

                    } catch ( AccessException ex ) {

                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }

                    if ( jobA != null ) {
                        jobA.collectionValue( "Successors" ).add( new Value( linkB ), (byte) 1 );

                        try {
                            jobA.save( true );

                        } catch ( DatastoreException ex ) {
                            application.log( ex );
                        }
                    }
                }

                // Mirror of the block above: a milestone JobB gets JobA added to its Predecessors,
                // independently of whether JobA was a Job.
                if ( linkB.getType().equals( "Milestone" ) ) {

                    Document msB = null;

                    try {
                        msB = application.getDocument( linkB );

                    } catch ( AccessException ex ) {

                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }

                    if ( msB != null ) {
                        msB.collectionValue( "Predecessors" ).add( new Value( linkA ), (byte) 1 );

                        try {
                            msB.save( true );

                        } catch ( DatastoreException ex ) {
                            application.log( ex );
                        }
                    }
                }
            }
        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate6()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        Query query = new Query();
        query.setDocumentType( "Job" );
        // Rewrites the State of every Job matching this condition to 0.0. Save errors are logged
        // per job, so the loop always reaches the end.
        query.add( Query.exp( "State", "=", new Value( (byte) 2 ) ) );
        query.setAccessControl( false );

        CollectionDocument result = application.performQuery( query );

        for ( int i = 0; i < result.getDocumentCount(); i++ ) {

            Document jobDoc = result.getDocument( i );
            jobDoc.setValue( "State", 0.0 );

            try {
                jobDoc.save( true );

            } catch ( DatastoreException ex ) {
                application.log( ex );
            }
        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate7()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        Query query = new Query();
        query.setDocumentType( "CreditNote" );
        // Only credit notes matching this AmountNet condition whose Invoice link is set are
        // recomputed. Those without an invoice, or whose invoice has no ValueAddedTax, are left
        // unchanged.
        query.add( Query.exp( "AmountNet", "=", new Value( (byte) 2 ) ) );
        query.setAccessControl( false );

        CollectionDocument result = application.performQuery( query );

        for ( int i = 0; i < result.getDocumentCount(); i++ ) {

            Document creditDoc = result.getDocument( i );
            Document invoiceHeaderDoc = null;

            if ( !creditDoc.getValue( "Invoice" ).isNull() ) {

                DocumentLink invLink = creditDoc.documentLinkValue( "Invoice" );
                invLink.setAccessControl( false );

                try {
                    invoiceHeaderDoc = application.getDocument( invLink );

                } catch ( AccessException ex ) {

                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }

                // The credit note takes over the invoice header's VAT link, and the net amount is
                // derived from that VAT document's TaxAmount.
                if ( invoiceHeaderDoc != null && !invoiceHeaderDoc.getValue( "ValueAddedTax" ).isNull() ) {
                    //Set VAT for TaxFrame
                    creditDoc.setValue( "ValueAddedTax", invoiceHeaderDoc.getValue( "ValueAddedTax" ) );
                    // If the VAT document cannot be read, vatAmount stays 0.0 and the net amount
                    // equals the gross amount.
                    double vatAmount = 0.0;
                    DocumentLink vatLink = invoiceHeaderDoc.documentLinkValue( "ValueAddedTax" );
                    vatLink.setAccessControl( false );
                    try {
                        Document vatDocument = application.getDocument( vatLink );
                        if ( vatDocument != null ) {
                            vatAmount = vatDocument.doubleValue( "TaxAmount" );
                        }

                    } catch ( AccessException ex ) {

                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }

                    double gros = creditDoc.doubleValue( "Amount" );
                    // Net equals gross divided by (1 + rate/100). Example: Amount 119 and
                    // TaxAmount 19 give 119 * 100 / 119 = 100.
                    Value value = new Value( gros * 100. / ( 100. + vatAmount ) );
                    // The result goes through Value.round(6) before it is stored.
                    value.round( 6 );
                    creditDoc.setValue( "AmountNet", value );

                    try {
                        creditDoc.save( true );

                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }
                }
            }
        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate8()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        Query query = new Query();
        query.setDocumentType( "Cost" );
        query.setAccessControl( false );

        CollectionDocument allCost = application.performQuery( query );

        for ( int i = 0; i < allCost.getDocumentCount(); i++ ) {

            // The Cost wrapper is built for every document, but it is used only for the matching
            // "Projektkosten" cost, where it supplies the sub-costs.
            de.norvovex.project.Cost thisCost = new de.norvovex.project.Cost( allCost.getDocument( i ) );

            if ( allCost.getDocument( i ).stringValue( "Cost" ).equals( "Projektkosten" ) ) {

                Document allCostDoc = null;

                allCostDoc = allCost.getDocument( i );
                // getSubcosts is called with the flags false and true, and the list is sorted
                // before the sub-costs are processed in that order.
                ValueList projectCosts = thisCost.getSubcosts( false, true );
                projectCosts.sort();

                for ( int subIndex = 0; subIndex < projectCosts.size(); subIndex++ ) {

                    Document subCostDoc = null;

                    try {
                        // Each sub-cost gets all three BelongsTo flags set to true. Access and
                        // datastore errors on one sub-cost are logged and the loop continues.
                        subCostDoc = application.getDocument( projectCosts.get( subIndex ).documentLinkValue() );
                        subCostDoc.setValue( "BelongsToDrive", new Value( true ) );
                        subCostDoc.setValue( "BelongsToReceipt", new Value( true ) );
                        subCostDoc.setValue( "BelongsToTravel", new Value( true ) );
                        subCostDoc.save( true );

                    } catch ( AccessException ex ) {
                        application.log( ex );

                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }
                }

                // The parent cost itself gets the same three flags, after its sub-costs have been
                // processed.
                allCostDoc.setValue( "BelongsToDrive", new Value( true ) );
                allCostDoc.setValue( "BelongsToReceipt", new Value( true ) );
                allCostDoc.setValue( "BelongsToTravel", new Value( true ) );

                try {
                    allCostDoc.save( true );

                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }
            }
        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate9()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        Query query = new Query();
        query.setDocumentType( "Project" );
        query.setAccessControl( false );

        CollectionDocument fillProjects = application.performQuery( query );
        // One timestamp is taken before the loop, so every project filled in here gets the same
        // LastActivityChange.
        DateTime now = application.now();

        int count = fillProjects.getDocumentCount();
        Progress progress = new Progress( application, "Set LastActivityChange", count );

        for ( int i = 0; i < count; i++ ) {

            progress.next();
            Document projectDoc = fillProjects.getDocument( i );

            // Only empty values are filled and only those projects are saved. Projects that
            // already carry a LastActivityChange are not written.
            if ( projectDoc.getValue( "LastActivityChange" ).isNull() ) {
                projectDoc.setValue( "LastActivityChange", now );
                projectDoc.save( true );
            }
        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate10()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate ticketTemplate = application.getTemplate( "Ticket" );

        // A null template or one without NameLong skips the whole step.
        if ( ticketTemplate != null && ticketTemplate.hasValue( "NameLong" ) ) {

            Query query = new Query();
            query.setDocumentType( "Ticket" );
            query.setAccessControl( false );
            CollectionDocument result = application.performQuery( query );

            for ( int i = 0; i < result.getDocumentCount(); i++ ) {
                Document ticketDoc = result.getDocument( i );

                // Name is copied into NameLong only when Name is set and NameLong is still empty,
                // so existing long names are kept.
                if ( !ticketDoc.getValue( "Name" ).isNull() &&
                        ticketDoc.getValue( "NameLong" ).isNull() ) {

                    ticketDoc.setValue( "NameLong", ticketDoc.getValue( "Name" ) );
                    ticketDoc.save( true );
                }
            }
        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate11()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate travelTemplate = application.getTemplate( "Travel" );

        if ( travelTemplate != null &&
                travelTemplate.hasValue( "ReimbursementAmount" ) &&
                travelTemplate.hasValue( "TravelAdvanceAmount" ) ) {

            Query query = new Query();
            query.setDocumentType( "Travel" );
            query.setAccessControl( false );
            CollectionDocument result = application.performQuery( query );

            for ( int i = 0; i < result.getDocumentCount(); i++ ) {

                Document travelDoc = result.getDocument( i );
                // ReimbursementAmount is recomputed for every travel from Sum minus
                // TravelAdvanceAmount. Example: Sum 500 and advance 200 give 300. Existing values
                // are overwritten.
                travelDoc.setValue( "ReimbursementAmount",
                        travelDoc.doubleValue( "Sum" ) - travelDoc.doubleValue( "TravelAdvanceAmount" ) );
                travelDoc.save( true );
            }
        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate12()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );
        DocumentTemplate projectTemplate = null;

        projectTemplate = application.getTemplate( "Project" );

        if ( projectTemplate != null && projectTemplate.hasValue( "ProjectLevel" ) ) {

            Query query = new Query();
            query.setDocumentType( "Project" );
            // The query names Project and ParentProject, the two fields this step reads.
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Project" ) );
            query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "ParentProject" ) );
            query.setAccessControl( false );

            CollectionDocument allProjects = application.performQuery( query );

            // Create map of parent links of all projects.
            Map<DocumentLink, DocumentLink> parentMap = new HashMap<>();

            for ( int i = 0; i < allProjects.getDocumentCount(); i++ ) {

                Document project = allProjects.getDocument( i );

                // Projects without a parent get no map entry. getProjectHierarchyLevel stops at
                // such a project.
                if ( !project.getValue( "ParentProject" ).isNull() ) {
                    DocumentLink parentLink = project.documentLinkValue( "ParentProject" );
                    parentMap.put( new DocumentLink( project ), parentLink );
                }
            }

            int count = allProjects.getDocumentCount();
            Progress progress = new Progress( application, "Set project level", count );

            for ( int i = 0; i < count; i++ ) {

                progress.next();
                Document project = allProjects.getDocument( i );
                DocumentLink projectLink = new DocumentLink( project );

                // The level is the number of projects on the path up to the top project
                Set<DocumentLink> loopDetectionSet = new HashSet<>();
                // Starting at 1 means a top project gets level 1, its direct children level 2, and
                // so on.
                int level = getProjectHierarchyLevel( 1, projectLink, parentMap, loopDetectionSet );
                project.setValue( "ProjectLevel", level );
                project.save( true );
            }
        }

        defaultDatastore.activateActions( true );
    }

    public void autoUpdate13()
            throws DatastoreException, ApplicationException {

        // Both legacy booleans are read first, defaulting to false when the field is absent. They
        // decide between NONE and ALL for the new AssessableTimeMode field.
        Document timeTrackerDefault = projectile.getCustomization( "TimeTracker" );

        boolean useAssessableTime = false;

        if ( timeTrackerDefault.hasValue( "UseAssessableTime" ) ) {
            useAssessableTime = timeTrackerDefault.booleanValue( "UseAssessableTime" );
        }

        boolean useAssessableTimeInternal = false;

        if ( timeTrackerDefault.hasValue( "UseAssessableTimeInternal" ) ) {
            useAssessableTimeInternal = timeTrackerDefault.booleanValue( "UseAssessableTimeInternal" );
        }

        ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );

        // When the field does not exist yet, it is created with its type, collection, tab and
        // caption properties, UseAssessableTimeInternal is hidden, and the structure is saved
        // before any value is set.
        if ( !timeTrackerDefault.hasValue( "AssessableTimeMode" ) ) {

            timeTrackerDefault.setProperty( "UseAssessableTimeInternal", "Visible", new Value( "0" ) );
            timeTrackerDefault.addValue( "AssessableTimeMode", new Value( (byte) 0 ), false );
            timeTrackerDefault.setProperty( "AssessableTimeMode", "Type", new Value( "STRING" ) );
            timeTrackerDefault.setProperty( "AssessableTimeMode", "Collection", new Value( "AssessableTimeMode" ) );
            timeTrackerDefault.setProperty( "AssessableTimeMode", "Tab", new Value( "Optionen" ) );
            timeTrackerDefault.setProperty( "AssessableTimeMode", "CaptionsCategory", new Value( "AssessableTimeMode" ) );
            timeTrackerDefault.moveField( "AssessableTimeMode", "UseAssessableTime" );

            // Notifications are switched off on the document before this first structural save.
            timeTrackerDefault.setNotifyOn( false );
            timeTrackerDefault.save( true );

            try {

                // NONE only when both legacy flags are false; either flag being true selects ALL.
                if ( !useAssessableTime && !useAssessableTimeInternal ) {

                    timeTrackerDefault.setValue( "AssessableTimeMode",
                            new Value( AssessableTimeMode.forName( "NONE" ).toString() ) );

                } else {

                    timeTrackerDefault.setValue( "AssessableTimeMode",
                            new Value( AssessableTimeMode.forName( "ALL" ).toString() ) );
                }

            } catch ( ClassNotFoundException ex ) {

            }

            configDatastore.activateActions( false );
            timeTrackerDefault.save( true );
            configDatastore.activateActions( true );

        } else if ( timeTrackerDefault.getValue( "AssessableTimeMode" ).isNull() ) {

            try {

                if ( !useAssessableTime && !useAssessableTimeInternal ) {

                    timeTrackerDefault.setValue( "AssessableTimeMode",
                            new Value( AssessableTimeMode.forName( "NONE" ).toString() ) );

                } else {

                    timeTrackerDefault.setValue( "AssessableTimeMode",
                            new Value( AssessableTimeMode.forName( "ALL" ).toString() ) );
                }

            } catch ( ClassNotFoundException ex ) {

            }

            configDatastore.activateActions( false );
            timeTrackerDefault.save( true );
            configDatastore.activateActions( true );
        }
    }

    public void autoUpdate14()
            throws DatastoreException, ApplicationException {

        // Targets the AutoNumber settings document for ProcessId, the counter that autoUpdate3
        // uses through autoNumber("ProcessId").
        DocumentLink link = new DocumentLink( "Settings", "AutoNumber", new Value( "ProcessId" ) );
        link.setAccessControl( false );

        Document autoNumberDoc = null;

        try {
            autoNumberDoc = application.getDocument( link );

        } catch ( AccessException ex ) {

        }

        if ( autoNumberDoc != null ) {

            // The counter is switched off UseCurrentNumber and AutoCheckExistence, and its
            // NumberFormat is replaced.
            autoNumberDoc.setValue( "UseCurrentNumber", false );
            autoNumberDoc.setValue( "NumberFormat", "${UID}" );
            autoNumberDoc.setValue( "AutoCheckExistence", false );

            try {
                autoNumberDoc.save( true );

            } catch ( DatastoreException ex ) {
                application.log( ex );
            }
        }
    }

    public void autoUpdate15()
            throws DatastoreException, ApplicationException {

        ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );
        Document timeTrackerDefault = configDatastore.getConfigDocument( "TimeTracker", "Default" );

        // Rebuilds UseAssessableTime when it is missing or has a type code other than 0. A field
        // that already has type code 0 is left alone, so running the step again changes nothing.
        if ( !timeTrackerDefault.hasValue( "UseAssessableTime" )
                || timeTrackerDefault.getType( "UseAssessableTime" ) != 0 ) {

            boolean oldValue = false;

            // The old boolean is read before the field is removed, then written back as the string
            // "1" for true or "0" for false. A missing field becomes "0".
            if ( timeTrackerDefault.hasValue( "UseAssessableTime" ) ) {
                oldValue = timeTrackerDefault.booleanValue( "UseAssessableTime" );
                timeTrackerDefault.removeValue( "UseAssessableTime" );
            }

            timeTrackerDefault.addValue( "UseAssessableTime", new Value( oldValue ? "1" : "0" ), false );

            timeTrackerDefault.setProperty( "UseAssessableTime", "Collection", new Value( "UseAssessableTimeOptions" ) );
            timeTrackerDefault.setProperty( "UseAssessableTime", "Tab", new Value( "Optionen" ) );

            // Restores the remembered action state instead of forcing actions back on.
            boolean actionsActive = configDatastore.actionsActivated();
            configDatastore.activateActions( false );
            timeTrackerDefault.save( true );
            configDatastore.activateActions( actionsActive );
        }
    }

    public void autoUpdate16()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate offerLineTemplate = application.getTemplate( "OfferLine" );

        // Recomputes UnitPrice for offer lines matching the condition through
        // OfferLine.calculateUnitPrice, and does the same for invoice lines below. Each part is
        // skipped when its template lacks UnitPrice.
        if ( offerLineTemplate != null && offerLineTemplate.hasValue( "UnitPrice" ) ) {

            Query query = new Query();
            query.setDocumentType( "OfferLine" );
            query.add( Query.exp( "UnitPrice", "=", new Value( (byte) 2 ) ) );
            query.setAccessControl( false );

            CollectionDocument allOfferLines = application.performQuery( query );

            for ( int i = 0; i < allOfferLines.getDocumentCount(); i++ ) {

                Document offerLineDoc = allOfferLines.getDocument( i );
                OfferLine.calculateUnitPrice( offerLineDoc );

                try {
                    offerLineDoc.save( true );

                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }
            }
        }

        DocumentTemplate invoiceLineTemplate = application.getTemplate( "InvoiceLine" );

        if ( invoiceLineTemplate != null && invoiceLineTemplate.hasValue( "UnitPrice" ) ) {

            Query query = new Query();
            query.setDocumentType( "InvoiceLine" );
            query.add( Query.exp( "UnitPrice", "=", new Value( (byte) 2 ) ) );
            query.setAccessControl( false );

            CollectionDocument allInvoiceLines = application.performQuery( query );

            for ( int i = 0; i < allInvoiceLines.getDocumentCount(); i++ ) {

                Document invoiceLineDoc = allInvoiceLines.getDocument( i );
                // InvoiceLine.calculateUnitPrice takes an extra flag, passed here as true, that
                // the OfferLine variant does not have.
                InvoiceLine.calculateUnitPrice( invoiceLineDoc, true );

                try {
                    invoiceLineDoc.save( true );

                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }
            }
        }

        defaultDatastore.activateActions( true );
    }

    public void autoUpdate17()
            throws DatastoreException, ApplicationException {

        QueryIf q = new Query();
        q.setType( "Ticket" );

        // This query sets no access control flag and goes straight to the default datastore,
        // unlike the performQuery calls in most other steps.
        CollectionDocument coll = application.getDefaultDatastore().query( q );
        Progress progress = new Progress( application, "Ticket.IsPublic2 = Ticket.IsPublic", coll.getDocumentCount() );

        Iterator i = coll.toList().iterator();

        while ( i.hasNext() ) {

            progress.next();

            Document ticket = (Document) i.next();
            // IsPublic2 receives the string form "1" or "0" of the boolean IsPublic.
            ticket.setValue( "IsPublic2", new Value( ticket.booleanValue( "IsPublic" ) ? "1" : "0" ) );

            ticket.getDatastore().activateActions( false );

            try {

                ticket.save( true );

            } finally {

                ticket.getDatastore().activateActions( true );
            }
        }
    }

    public void autoUpdate18()
            throws DatastoreException, ApplicationException {

        DocumentTemplate earnedValueTemplate = application.getTemplate( "EarnedValue" );

        // HoursPerDayDouble is filled from HoursPerDay read as a double, for every EarnedValue
        // document when the template has the new field.
        if ( earnedValueTemplate != null && earnedValueTemplate.hasValue( "HoursPerDayDouble" ) ) {

            Query q = new Query();
            q.setType( "EarnedValue" );
            q.setAccessControl( false );

            CollectionDocument result = application.performQuery( q );

            for ( int i = 0; i < result.getDocumentCount(); i++ ) {

                Document doc = result.getDocument( i );

                doc.setValue( "HoursPerDayDouble", doc.doubleValue( "HoursPerDay" ) );
                doc.save( true );
            }
        }
    }

    @SuppressWarnings( "deprecation" )
    public void autoUpdate19()
            throws DatastoreException, ApplicationException {

        Document timeTrackerDefault = projectile.getCustomization( "TimeTracker" );

        boolean useAssessableTime = false;

        if ( timeTrackerDefault.hasValue( "UseAssessableTime" ) ) {
            useAssessableTime = timeTrackerDefault.booleanValue( "UseAssessableTime" );
        }

        ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );

        // Fills AssessableTimeMode only when it is empty. Unlike autoUpdate13, only
        // UseAssessableTime is considered: true gives ALL, false gives NONE.
        if ( timeTrackerDefault.getValue( "AssessableTimeMode" ).isNull() ) {

            try {

                if ( useAssessableTime ) {

                    timeTrackerDefault.setValue( "AssessableTimeMode",
                            new Value( AssessableTimeMode.forName( "ALL" ).toString() ) );

                } else {

                    timeTrackerDefault.setValue( "AssessableTimeMode",
                            new Value( AssessableTimeMode.forName( "NONE" ).toString() ) );
                }

            } catch ( ClassNotFoundException ex ) {

            }

            configDatastore.activateActions( false );
            timeTrackerDefault.save( true );
            configDatastore.activateActions( true );
        }
    }

    public void autoUpdate20()
            throws DatastoreException, ApplicationException {

        Document timeTrackerDefault = projectile.getCustomization( "TimeTracker" );
        ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );
        // Adds the four applied and denied holiday and compensation presence types to
        // ExcludePresenceFromTracking. The contains checks keep existing entries from being
        // duplicated, so a second run only saves the document again.
        ValueList excluded = timeTrackerDefault.collectionValue( "ExcludePresenceFromTracking" );

        Value appliedForHoliday = new Value( WorkingTimeType.APPLIED_FOR_HOLIDAY.toString() );
        Value deniedHoliday = new Value( WorkingTimeType.DENIED_HOLIDAY.toString() );
        Value appliedForSTC = new Value( WorkingTimeType.APPLIED_FOR_SPARE_TIME_COMPENSATION.toString() );
        Value deniedSTC = new Value( WorkingTimeType.DENIED_SPARE_TIME_COMPENSATION.toString() );

        if ( !excluded.contains( appliedForHoliday ) ) {
            excluded.add( appliedForHoliday );
        }

        if ( !excluded.contains( deniedHoliday ) ) {
            excluded.add( deniedHoliday );
        }

        if ( !excluded.contains( appliedForSTC ) ) {
            excluded.add( appliedForSTC );
        }

        if ( !excluded.contains( deniedSTC ) ) {
            excluded.add( deniedSTC );
        }

        // The configuration is saved even when all four values were already present.
        configDatastore.activateActions( false );
        timeTrackerDefault.save( true );
        configDatastore.activateActions( true );
    }

    public void autoUpdate21()
            throws DatastoreException, ApplicationException {

        String sparetimeConstant = WorkingTimeType.SPARE_TIME_COMPENSATION.toString();
        boolean reset = false;
        Datastore defaultDatastore = application.getDefaultDatastore();

        Document config = projectile.getCustomization( "Projectile" );

        String sparetimeProjectile = "";

        // The step acts only when SpareTimeCompensation in the customization is set and differs
        // from WorkingTimeType.SPARE_TIME_COMPENSATION. An unset or already matching value leaves
        // everything unchanged.
        if ( config.hasValue( "SpareTimeCompensation" ) && !config.getValue( "SpareTimeCompensation" ).isNull() ) {

            sparetimeProjectile = config.stringValue( "SpareTimeCompensation" );

            if ( !sparetimeConstant.equals( sparetimeProjectile ) ) {

                reset = true;
            }
        }

        if ( reset ) {

            ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );
            // Config datastore actions stay off for the whole rewrite and are switched back on
            // only at the very end.
            configDatastore.activateActions( false );

            // The new value is set on the customization document here, but this method does not
            // save that document.
            config.setValue( "SpareTimeCompensation", sparetimeConstant );

            DocumentLink link = new DocumentLink( "Collections", "Collection", new Value( "Presence" ) );
            link.setAccessControl( false );

            Document collectionPresenceDoc = null;

            try {
                collectionPresenceDoc = application.getDocument( link );

            } catch ( AccessException ex ) {

            } catch ( DatastoreException ex ) {
                application.log( ex );
            }

            if ( collectionPresenceDoc != null ) {

                ValueList presences = collectionPresenceDoc.collectionValue( "Entries" );
                Datastore collectionDatastore = application.getDatastore( "Collections" );

                // In the Presence collection, the old entry is replaced by the constant only when
                // the old entry is present. A collection without it is not touched.
                if ( presences.contains( new Value( sparetimeProjectile ) ) ) {

                    collectionDatastore.activateActions( false );

                    presences.remove( new Value( sparetimeProjectile ) );
                    presences.add( new Value( sparetimeConstant ) );

                    collectionPresenceDoc.save( true );

                    collectionDatastore.activateActions( true );
                }
            }

            Query query = new Query();
            query.setDocumentType( "WorkingTime" );
            // Loads every WorkingTime whose Presence equals the old configured value, with the
            // SQL_LoadAll property set on the query.
            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            query.setAccessControl( false );

            query.add( Query.exp( "Presence", "=", new Value( sparetimeProjectile ) ) );

            CollectionDocument result = application.performQuery( query );

            defaultDatastore.activateActions( false );

            for ( int i = 0; i < result.getDocumentCount(); i++ ) {

                Document wtDoc = result.getDocument( i );

                try {

                    // Each matching WorkingTime is deleted and then saved again with the new
                    // Presence value. If access is denied, the document is skipped silently.
                    wtDoc.delete( false, true, null );
                    wtDoc.setValue( "Presence", sparetimeConstant );
                    wtDoc.save( true );

                } catch ( AccessException ex ) {
                }
            }

            defaultDatastore.activateActions( true );
            configDatastore.activateActions( true );
        }
    }

    public void autoUpdate22()
            throws DatastoreException, ApplicationException {

        DocumentTemplate projectTemplate = application.getTemplate( "Project" );

        // The step runs only when Project has the CurrentForeignInvoiceAmountNetto field.
        if ( projectTemplate.hasValue( "CurrentForeignInvoiceAmountNetto" ) ) {

            Query query = new Query();
            query.setDocumentType( "ForeignInvoiceLine" );
            query.setAccessControl( false );

            // The "->" expression joins each line to its ForeignInvoice, so the next condition can
            // filter on the invoice's status and keep only lines of billed invoices.
            query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
            query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=",
                    new Value( InvoiceStatus.BILLED.toString() ) ) );

            CollectionDocument invoiceLines = application.performQuery( query );
            ValueList involvedProjects = new ValueListImpl( application );

            for ( int i = 0; i < invoiceLines.getDocumentCount(); i++ ) {

                Document invoiceLineDoc = invoiceLines.getDocument( i );

                if ( !invoiceLineDoc.getValue( "Project" ).isNull() ) {
                    // Projects are collected first and processed afterwards, so
                    // updateAssessmentData runs per entry of this list rather than per invoice
                    // line.
                    involvedProjects.add( invoiceLineDoc.getValue( "Project" ), (byte) 1 );
                }
            }

            for ( int p = 0; p < involvedProjects.size(); p++ ) {

                DocumentLink projectLink = involvedProjects.get( p ).documentLinkValue();

                try {
                    // Datastore and application errors for one project are logged, and the
                    // remaining projects are still updated.
                    de.norvovex.project.Project.updateAssessmentData( projectLink, application );

                } catch ( DatastoreException ex ) {
                    application.log( ex );

                } catch ( ApplicationException ex ) {
                    application.log( ex );
                }
            }

        }
    }

    public void autoUpdate23()
            throws DatastoreException, ApplicationException {

        ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );
        Document ttConfig = configDatastore.getConfigDocument( "TimeTracker", "Default" );

        // The single AsgConfig string is copied into all seven weekday break fields and then
        // removed. Because AsgConfig is gone after the save, running the step again does nothing.
        if ( ttConfig.hasValue( "AsgConfig" ) ) {

            String asgConfig = ttConfig.stringValue( "AsgConfig" );
            ttConfig.setValue( "BreaksMonday", asgConfig );
            ttConfig.setValue( "BreaksTuesday", asgConfig );
            ttConfig.setValue( "BreaksWednesday", asgConfig );
            ttConfig.setValue( "BreaksThursday", asgConfig );
            ttConfig.setValue( "BreaksFriday", asgConfig );
            ttConfig.setValue( "BreaksSaturday", asgConfig );
            ttConfig.setValue( "BreaksSunday", asgConfig );
            ttConfig.removeValue( "AsgConfig" );

            ttConfig.getDatastore().activateActions( false );
            ttConfig.save( true );
            ttConfig.getDatastore().activateActions( true );
        }
    }

    public void autoUpdate24()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        AccessManager accessManager = application.getAccessManager();

        Query query = Query.create( false, "Employee" );
        CollectionDocument employees = application.perform( query, application.getDefaultDatastore() );
        int count = employees.getDocumentCount();
        Progress progress = new Progress( application, "Set default role in employee", count );

        for ( int i = 0; i < count; i++ ) {

            progress.next();
            Document employee = employees.getDocument( i );
            // Usergroup holds a group name. It is looked up with the key "0", and the matching
            // group becomes the employee's DefaultRole through its RoleLink.
            String groupName = employee.stringValue( "Usergroup" );

            Group group = accessManager.getGroupByName( "0", groupName );

            // An employee whose usergroup does not exist is only logged and keeps no DefaultRole.
            // The loop goes on with the next employee.
            if ( group == null ) {
                application.log( "Warning: Employee " + employee + " has no existing usergroup. Please fix." );

            } else {

                try {

                    RoleLink roleLink = new RoleLink( group );
                    employee.setValue( "DefaultRole", roleLink.getDocumentLink() );
                    defaultDatastore.activateActions( false );
                    employee.save( true );
                    defaultDatastore.activateActions( true );
                    // User rights are updated only after the employee with its new DefaultRole has
                    // been saved, so the rights update sees the new role.
                    Employee.updateRightsUser( employee, true );

                } catch ( Throwable ex ) {
                    application.log( ex, "Error updating Employee Usergroup -> DefaultRole for '" + employee + "'" );
                }
            }
        }

        // Every group named in the Usergroups collection is flagged as a role. Names without a
        // matching group are skipped.
        ValueList usergroups = application.getCollectionManager().get( "Usergroups" );

        progress = new Progress( application, "Set IsRole flag in usergroups", usergroups.size() );

        Iterator i = usergroups.iterator();

        while ( i.hasNext() ) {

            progress.next();
            String groupName = ( (Value) i.next() ).stringValue();
            Group group = accessManager.getGroupByName( "0", groupName );

            if ( group != null ) {
                group.setIsRole( true );
                accessManager.update( group );
            }
        }

        // The Usergroups collection file is deleted after the collection has been read above. The
        // result of File.delete is not checked.
        File file = new File( Fullname.fullname( "config/collections/Collection_Usergroups.xml" ) );

        if ( file.exists() ) {
            file.delete();
        }

        EmployeeRole employeeRole = (EmployeeRole) application.getComponentOfType( EmployeeRole.class );
        Group group = employeeRole.getGroup( "0" );

        // The Projectile default DefaultRole is set only when EmployeeRole has a group for "0" and
        // the default is still empty, so an existing default is never replaced.
        if ( group != null ) {

            ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );
            Document projectileDefault = configDatastore.getConfigDocument( "Projectile", "Default" );

            if ( projectileDefault.getValue( "DefaultRole" ).isNull() ) {

                projectileDefault.setValue( "DefaultRole", employeeRole.getRoleLink( "0" ).getDocumentLink() );
                boolean actionsActive = configDatastore.actionsActivated();
                configDatastore.activateActions( false );
                projectileDefault.save( true );
                configDatastore.activateActions( actionsActive );
            }
        }
    }

    public void autoUpdate25()
            throws DatastoreException, ApplicationException {

        Query query = Query.create( false, "Collection" );
        CollectionDocument documents = application.perform( query, application.getDefaultDatastore() );

        for ( int i = 0; i < documents.getDocumentCount(); i++ ) {

            Document collection = documents.getDocument( i );

            String name = collection.stringValue( "Name" );
            String description = collection.stringValue( "Description" );

            // Only collections with a null Description get their Name copied into it. A save
            // failure is logged without the exception and the loop continues.
            if ( description == null ) {

                collection.setValue( "Description", name );

                try {

                    collection.getDatastore().activateActions( false );
                    collection.save( true );
                    collection.getDatastore().activateActions( true );

                } catch ( BaseException ex ) {
                    BsmLogger.logger.error( "Error while auto updating collection '" + collection.createDocumentLink() + "'" );
                }
            }
        }
    }

    public void autoUpdate26()
            throws DatastoreException, ApplicationException {

        Query query = Query.create( false, "Budget" );
        // BudgetDifference is recomputed as BudgetExtern minus BudgetIntern for budgets matching
        // this condition. Example: extern 12000 and intern 9000 give 3000.
        query.add( Query.exp( "BudgetDifference", "=", new Value( (byte) 2 ) ) );
        CollectionDocument budgets = application.perform( query, application.getDefaultDatastore() );

        for ( int i = 0; i < budgets.getDocumentCount(); i++ ) {

            Document budget = budgets.getDocument( i );
            budget.setValue( "BudgetDifference",
                    budget.doubleValue( "BudgetExtern" ) - budget.doubleValue( "BudgetIntern" ) );

            try {

                budget.getDatastore().activateActions( false );
                budget.save( true );
                budget.getDatastore().activateActions( true );

            } catch ( BaseException ex ) {
                BsmLogger.logger.error( "Error while auto updating budget '" + budget.createDocumentLink() + "'" );
            }
        }
    }

    public void autoUpdate27()
            throws DatastoreException, ApplicationException {

        String spareTimeCompensation = WorkingTimeType.SPARE_TIME_COMPENSATION.toString();

        DocumentLink link = new DocumentLink( "Collections", "Collection", new Value( "Presence" ) );
        link.setAccessControl( false );

        Document collectionPresenceDoc = null;

        try {
            collectionPresenceDoc = application.getDocument( link );

        } catch ( AccessException ex ) {

        } catch ( DatastoreException ex ) {
            application.log( ex );
        }

        if ( collectionPresenceDoc != null ) {

            ValueList presences = collectionPresenceDoc.collectionValue( "Entries" );
            Datastore collectionDatastore = application.getDatastore( "Collections" );

            // Nothing happens when the Presence collection already contains the spare time
            // compensation value, so the exclusion list below is extended only in the same run
            // that adds it to the collection.
            if ( !presences.contains( new Value( spareTimeCompensation ) ) ) {

                collectionDatastore.activateActions( false );

                presences.add( new Value( spareTimeCompensation ) );

                collectionPresenceDoc.save( true );

                collectionDatastore.activateActions( true );

                Document timeTrackerDefault = projectile.getCustomization( "TimeTracker" );
                ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );
                ValueList excluded = timeTrackerDefault.collectionValue( "ExcludePresenceFromTracking" );

                // This add has no contains check. It is reached only when the presence value was
                // missing from the collection.
                excluded.add( new Value( spareTimeCompensation ) );

                configDatastore.activateActions( false );
                timeTrackerDefault.save( true );
                configDatastore.activateActions( true );
            }
        }
    }

    public void autoUpdate28()
            throws DatastoreException, ApplicationException {

        DocumentTemplate customerTemplate = application.getTemplate( "Customer" );

        // The single Branch value of each customer that has one is added to the Branches
        // collection. The old field is not cleared.
        if ( customerTemplate.hasValue( "Branches" ) ) {

            Query query = new Query();
            query.setDocumentType( "Customer" );
            query.add( Query.exp( "Branch", "!=", new Value( (byte) 0 ) ) );

            CollectionDocument customers = application.performQuery( query );
            Datastore defaultDatastore = application.getDefaultDatastore();

            defaultDatastore.activateActions( false );

            for ( int i = 0; i < customers.getDocumentCount(); i++ ) {

                Document customer = customers.getDocument( i );

                customer.collectionValue( "Branches" ).add( customer.getValue( "Branch" ),
                        (byte) 1 );
                customer.save( true );
            }

            defaultDatastore.activateActions( true );
        }
    }

    public void autoUpdate29()
            throws DatastoreException, ApplicationException {

        // Checks that the ConfirmationHeader template exists in Default before reading it, then
        // checks for the ConfirmationStatus field.
        if ( application.hasTemplate( "Default", "ConfirmationHeader" ) ) {

            DocumentTemplate confirmationHeaderTemplate = application.getTemplate( "ConfirmationHeader" );

            if ( confirmationHeaderTemplate.hasValue( "ConfirmationStatus" ) ) {

                Query query = new Query();
                query.setDocumentType( "ConfirmationHeader" );
                query.setAccessControl( false );
                // Headers matching this ConfirmationStatus condition are set to NO_CONFIRMATION.
                query.add( Query.exp( "ConfirmationStatus", "=", new Value( "" ) ) );

                CollectionDocument result = application.performQuery( query );
                Datastore defaultDatastore = application.getDefaultDatastore();

                defaultDatastore.activateActions( false );

                for ( int i = 0; i < result.getDocumentCount(); i++ ) {

                    Document confDoc = result.getDocument( i );
                    confDoc.setValue( "ConfirmationStatus", new Value( ConfirmationStatus.NO_CONFIRMATION.toString() ) );
                    confDoc.save( true );
                }

                defaultDatastore.activateActions( true );
            }
        }
    }

    /**
     * Steps 30 and 32 both run the ACL migration. The actionsMigrated flag makes the second call
     * return at once when both run in the same pass.
     */
    public void autoUpdate30() {
        migrateActions();
    }

    public void autoUpdate32() {
        migrateActions();
    }

    public void autoUpdate33() {

        // Change type of field pBookingDate in table pEmployeeTimeAccountChange
        // from TIMESTAMP to DATE
        DocumentTemplate template = application.getTemplate( "Default", "EmployeeTimeAccountChange" );

        // No template means the step does nothing. Otherwise the Default datastore must be an
        // SQLDatastore, or the cast throws and the step counts as failed.
        if ( template != null ) {

            try {

                ( (SQLDatastore) application.getDatastore( "Default" ) ).fixTimestamp( template, "BookingDate", "DATE" );

            } catch ( DatastoreException ex ) {
                BsmLogger.logger.error( "Error: Change type of field pBookingDate in table pEmployeeTimeAccountChange"
                        + "\t from TIMESTAMP to DATE (mysql only)", ex );
            }
        }
    }

    public void autoUpdate34() {

        // Removes the navigator menu file if it exists. The result of delete is not checked, so a
        // file that cannot be removed does not fail the step.
        File file = new File( Fullname.fullname( "config/Module_NavigatorMenu.xml" ) );

        if ( file.exists() ) {
            file.delete();
        }
    }

    public void autoUpdate35() {
        // Saves WorkflowGroup documents in both Config and WorkflowConfig whose structure check
        // reports a change, then does the same for condition and trigger configurations.
        updateXmlDocs( "Config", "WorkflowGroup" );
        updateXmlDocs( "WorkflowConfig", "WorkflowGroup" );

        // The returned component is not used. This lookup is placed before the Conditions
        // datastore is queried, as the FlowDatastoreConfiguration lookup is placed before the
        // Flows query.
        application.getComponentOfType( ConditionsDatastoreConfiguration.class );
        updateXmlDocs( "Conditions", "ConditionConfig" );

        application.getComponentOfType( FlowDatastoreConfiguration.class );
        updateXmlDocs( "Flows", "TriggerConfig" );
    }

    public void autoUpdate36() {
        // Repeats the ConditionConfig structure update from step 35. This time there is no
        // preceding lookup of ConditionsDatastoreConfiguration.
        updateXmlDocs( "Conditions", "ConditionConfig" );
    }

    public void autoUpdate37()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate offerLineTemplate = application.getTemplate( "OfferLine" );

        // For offer lines matching the condition, AmountExternalOriginal takes the current
        // AmountExternal. Invoice lines get the same treatment below, and each part is skipped
        // without the template field.
        if ( offerLineTemplate != null && offerLineTemplate.hasValue( "AmountExternalOriginal" ) ) {

            Query query = new Query();
            query.setDocumentType( "OfferLine" );
            query.add( Query.exp( "AmountExternalOriginal", "=", new Value( (byte) 2 ) ) );
            query.setAccessControl( false );

            CollectionDocument allOfferLines = application.performQuery( query );

            for ( int i = 0; i < allOfferLines.getDocumentCount(); i++ ) {

                Document offerLineDoc = allOfferLines.getDocument( i );
                offerLineDoc.setValue( "AmountExternalOriginal", offerLineDoc.getValue( "AmountExternal" ) );

                try {
                    offerLineDoc.save( true );

                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }
            }

        }

        DocumentTemplate invoiceLineTemplate = application.getTemplate( "InvoiceLine" );

        if ( invoiceLineTemplate != null && invoiceLineTemplate.hasValue( "AmountExternalOriginal" ) ) {

            Query query = new Query();
            query.setDocumentType( "InvoiceLine" );
            query.add( Query.exp( "AmountExternalOriginal", "=", new Value( (byte) 2 ) ) );
            query.setAccessControl( false );

            CollectionDocument allInvoiceLines = application.performQuery( query );

            for ( int i = 0; i < allInvoiceLines.getDocumentCount(); i++ ) {

                Document invoiceLineDoc = allInvoiceLines.getDocument( i );
                invoiceLineDoc.setValue( "AmountExternalOriginal", invoiceLineDoc.getValue( "AmountExternal" ) );

                try {
                    invoiceLineDoc.save( true );

                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }
            }
        }

        defaultDatastore.activateActions( true );
    }

    public void autoUpdate38()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate jobTemplate = application.getTemplate( "Job" );

        // Every Job gets RelevantForUtilization set to true, overwriting any existing value.
        if ( jobTemplate.hasValue( "RelevantForUtilization" ) ) {

            Query query = new Query();
            query.setDocumentType( "Job" );
            query.setAccessControl( false );
            CollectionDocument allJobs = application.performQuery( query );

            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {

                Document jobDoc = allJobs.getDocument( i );
                jobDoc.setValue( "RelevantForUtilization", true );
                jobDoc.save( true );
            }

        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate39()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate jobTemplate = application.getTemplate( "Job" );

        // TargetTime is seeded from EstimatedTime for jobs, and for projects from
        // ProjectTimePlanning. Each part runs only when its template has TargetTime.
        if ( jobTemplate.hasValue( "TargetTime" ) ) {

            Query query = new Query();
            query.setDocumentType( "Job" );
            query.setAccessControl( false );
            CollectionDocument allJobs = application.performQuery( query );

            Progress progress = new Progress( application, "Initialize target time in jobs", allJobs.getDocumentCount() );

            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {

                progress.next();
                Document jobDoc = allJobs.getDocument( i );
                jobDoc.setValue( "TargetTime", jobDoc.getValue( "EstimatedTime" ) );
                jobDoc.save( true );
            }
        }

        DocumentTemplate projectTemplate = application.getTemplate( "Project" );

        if ( projectTemplate.hasValue( "TargetTime" ) ) {

            Query query = new Query();
            query.setDocumentType( "Project" );
            query.setAccessControl( false );

            // Project and ProjectTimePlanning are the two fields this part reads.
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Project" ) );
            query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "ProjectTimePlanning" ) );
            CollectionDocument allProjects = application.performQuery( query );

            Progress progress = new Progress( application, "Initialize target time in projects", allProjects.getDocumentCount() );

            for ( int i = 0; i < allProjects.getDocumentCount(); i++ ) {

                progress.next();
                Document projectDoc = allProjects.getDocument( i );
                projectDoc.setValue( "TargetTime", projectDoc.getValue( "ProjectTimePlanning" ) );
                projectDoc.save( true );
            }
        }

        defaultDatastore.activateActions( true );
    }

    public void autoUpdate40()
            throws DatastoreException, ApplicationException {

        ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType( ProjectWorkflowConfig.class );
        Collection<Value> projectTransitions = projectWorkflowConfig.getTransitions();

        // Only an empty transition list is filled, with every ProjectTransition document found in
        // the Config datastore. A list with at least one entry is left as it is.
        if ( projectTransitions.size() < 1 ) {

            Query query = new Query();
            query.setDatastore( "Config" );
            query.setAccessControl( false );
            query.setDocumentType( "ProjectTransition" );
            CollectionDocument result = application.performQuery( query );

            for ( int i = 0; i < result.getDocumentCount(); i++ ) {

                Document transDoc = result.getDocument( i );
                // Each transition is stored as a Value holding the document's link, in the
                // collection returned by getTransitions. That collection is then passed back
                // through setTransitions before saving.
                projectTransitions.add( new Value( transDoc.createDocumentLink() ) );
            }

            projectWorkflowConfig.setTransitions( projectTransitions );
            projectWorkflowConfig.save();
        }

    }

    public void autoUpdate41()
            throws DatastoreException, ApplicationException {

        Query query = Query.create( false, "Page" );
        CollectionDocument documents = application.perform( query, "Default" );

        for ( int i = 0; i < documents.getDocumentCount(); i++ ) {

            Document document = documents.getDocument( i );

            // Save the page once without texts and once more with the original texts
            ValueList texts = new ValueListImpl( document.collectionValue( "Texts" ) );
            // Texts is copied into a new list before being cleared, so the original entries are
            // still available for the second save.
            document.setValue( "Texts", new ValueListImpl() );
            document.save( true );
            document.setValue( "Texts", texts );
            document.save( true );
        }
    }

    public void autoUpdate42()
            throws DatastoreException, ApplicationException {

        PersistentFigureCache persistentFigureCache = (PersistentFigureCache) application.getComponentOfType( PersistentFigureCache.class );
        // Rebuilds the persistent figure cache database. The step does not check what the cache
        // held before.
        persistentFigureCache.recreateDatabase();

    }

    /**
     * Update the global visual configuration
     *
     * @throws DatastoreException
     * @throws ApplicationException
     */
    public void autoUpdate43()
            throws DatastoreException, ApplicationException {

        // Without the feature preview the step does nothing and still counts as successful, so
        // these colours are not applied on a later run either.
        if ( BsmVersion.getActivateFeaturePreview() ) {

            ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );
            Document config = configDatastore.getConfigDocument( "Visual", "Default" );
            // The colour values are stored as decimal strings in the Visual configuration
            // document.
            config.setValue( "Background", new Value( "6600427" ) );
            config.setValue( "PageBackground", new Value( "16448250" ) );
            config.setValue( "Windows", new Value( "6600427" ) );
            config.setValue( "InactiveWindows", new Value( "11184810" ) );
            config.setValue( "Tabs", new Value( "16777215" ) );
            config.setValue( "Shaded1", new Value( "16250868" ) );
            config.setValue( "Shaded2", new Value( "14737629" ) );
            config.setValue( "Shaded3", new Value( "16250864" ) );
            config.setValue( "SeparatorLines", new Value( "15263976" ) );
            config.setValue( "ControlBorder", new Value( "9214370" ) );
            config.setValue( "ListHeader", new Value( "14078154" ) );
            config.setValue( "Selected", new Value( "16643219" ) );
            config.setValue( "Locked", new Value( "15658734" ) );
            config.setValue( "Links", new Value( "2895046" ) );

            // The previous action state is restored after the save instead of being forced on.
            boolean actionsActive = configDatastore.actionsActivated();
            configDatastore.activateActions( false );
            config.save( true );
            configDatastore.activateActions( actionsActive );
        }

    }

    public void autoUpdate44()
            throws DatastoreException, ApplicationException {

        final DatastoreActionPersister datastoreActionPersister =
                (DatastoreActionPersister) application.getComponentOfType( DatastoreActionPersister.class );

        //Update the sorted actions
        datastoreActionPersister.autoUpdateSortedActions( "0" );
    }

    public void autoUpdate45()
            throws DatastoreException, ApplicationException {

        //replace the old ProjectPlanningPrototype action by the ProjectPlanning action
        final DocumentLink link2old = new DocumentLink( "Actions", "Action",
                new Value( "documentActions.Project.ProjectPlanningPrototype" ) );
        final DocumentLink link2new = new DocumentLink( "Actions", "Action",
                new Value( "documentActions.Project.ProjectPlanning" ) );
        link2old.setAccessControl( false );
        link2new.setAccessControl( false );

        try {
            // Both actions are read first. If either lookup throws AccessException or
            // DataNotFoundException, nothing has been saved or deleted yet, so the step ends
            // without changes.
            Document oldAction = application.getDocument( link2old );
            Document newAction = application.getDocument( link2new );
            //copy the accessrights from old action to new
            newAction.setAccessRights( oldAction.getAccessRights() );
            newAction.save( true );
            // The old action is deleted only after the new one has been saved with the copied
            // rights.
            oldAction.delete( true, true, null );

        } catch ( AccessException ex ) {
        } catch ( DataNotFoundException ex ) {
        }
    }

    public void autoUpdate46()
            throws DatastoreException, ApplicationException {

        // deleteDocument ignores missing documents and read errors, so this step succeeds even
        // when ProjectValid no longer exists.
        this.deleteDocument( new DocumentLink( "Conditions", "ConditionConfig", new Value( "ProjectValid" ) ) );

    }

    public void autoUpdate47()
            throws DatastoreException, ApplicationException {

        // The returned component is not used. The lookup is placed before the Reports datastore is
        // queried.
        application.getComponentOfType( ReportDatastoreConfiguration.class );

        Query query = Query.create( false, "Report" );
        CollectionDocument reports = application.perform( query, "Reports" );

        Iterator<Document> i = reports.iterator();

        while ( i.hasNext() ) {

            Document document = i.next();

            // Example keys: Action_003__Open and Action_00__X match the pattern because the digit
            // is optional, while Action_010__X does not.
            Collection<String> oldNames = CollectionUtils.getEntriesMatching(
                    document.getProperties().keySet(), "Action_00[0-9]?__.*" );

            boolean needSave = false;
            Iterator<String> p = oldNames.iterator();

            while ( p.hasNext() ) {

                String oldName = p.next();

                // needSave becomes true only if a matching property still had a value, so reports
                // with nothing to remove are not saved.
                if ( document.getProperty( oldName ) != null ) {

                    document.removeProperty( oldName );
                    needSave = true;
                }
            }

            if ( needSave ) {

                document.getDatastore().activateActions( false );
                document.save( true );
                document.getDatastore().activateActions( true );
            }
        }
    }

    public void autoUpdate48()
            throws DatastoreException, ApplicationException {

        DocumentLink link = new DocumentLink( "Config", "Daemon", new Value( "Mailer" ) );
        link.setAccessControl( false );

        try {

            // Sets the Mailer daemon's class name. If access is denied, the step ends quietly
            // without changes.
            Document document = application.getDocument( link );

            document.setValue( "Classname",
                    "pico:com.infodesire.v20.mail.MailerDaemon" );
            document.getDatastore().activateActions( false );
            document.save( true );
            document.getDatastore().activateActions( true );

        } catch ( AccessException ex ) {

        }

    }

    public void autoUpdate49()
            throws DatastoreException, ApplicationException {

        Query query = new Query();
        query.setDocumentType( "Travel" );
        query.setAccessControl( false );

        QueryExpression[] exp = new QueryExpression[ 2 ];
        exp[ 0 ] = Query.exp( "PassengerNumber", "!=", new Value( "" ) );
        exp[ 1 ] = Query.exp( "PassengerName", "!=", new Value( "" ) );

        // The two conditions are combined into one QueryExpression with the flag false, and the
        // result selects travels by their passenger fields.
        query.add( new QueryExpression( false, exp ) );
        CollectionDocument travels = application.performQuery( query );

        for ( int travelIndex = 0; travelIndex < travels.getDocumentCount(); travelIndex++ ) {

            Document travelDoc = travels.getDocument( travelIndex );
            ValueList drives = travelDoc.collectionValue( "Drives" );

            Value names = travelDoc.getValue( "PassengerName" );
            Value number = travelDoc.getValue( "PassengerNumber" );

            // Each travel's passenger name and number are copied to every linked Drive. Access and
            // datastore errors for a drive are swallowed, and the next drive is processed.
            for ( int driveIndex = 0; driveIndex < drives.size(); driveIndex++ ) {

                DocumentLink driveLink = drives.get( driveIndex ).documentLinkValue();
                driveLink.setAccessControl( false );

                Document driveDoc = null;

                try {

                    // The extra true passed to getDocument, and the save(true, true) below, differ
                    // from the plain calls used elsewhere in this class.
                    driveDoc = application.getDocument( driveLink, true );

                    if ( driveDoc != null ) {

                        driveDoc.setValue( "PassengerName", names );
                        driveDoc.setValue( "PassengerNumber", number );
                        driveDoc.save( true, true );
                    }

                } catch ( AccessException ex ) {

                } catch ( DatastoreException ex ) {

                }
            }
        }
    }

    // This updates the path to the workflow definitions folder,
    // but only if it doesn't have the expected value yet.
    public void autoUpdate50() throws DatastoreException, ApplicationException {

        ConfigDatastore configDatastore = (ConfigDatastore) application.getComponentOfType( ConfigDatastore.class );
        Document configDocument = configDatastore.getConfigDocument( "Module", "Workflow" );
        if ( !configDocument.stringValue( "WorkflowDefinitionsHome" ).equals( "config/workflow/descriptors" ) ) {
            configDocument.setValue( "WorkflowDefinitionsHome", "config/workflow/descriptors" );
            // Unlike most steps, this save keeps the config datastore's actions active.
            configDocument.save( true );
        }
    }

    /**
     * Logs progress of a loop as whole percentages. next() must be called once per item before
     * that item is processed. Only increases of the percentage produce a log line.
     */
    private class Progress {

        private Application application;
        private String message;

        private int total;
        /**
         * Starts at -1 so that the first next() call yields index 0, that is, 0 items finished.
         */
        private int index = -1;
        private int progress;

        public Progress( Application application, String message, int total ) {

            this.application = application;
            this.message = message;
            this.total = total;
        }

        public void next() {

            index++;
            // With total 0 the level is 100. In this class next() is only called inside loops
            // bounded by total, so that case is not reached through them.
            int currentLevel = 100;

            if ( total != 0 ) {
                // Example with total 4: the calls give indexes 0 to 3 and levels 0, 25, 50 and 75.
                // The 0 is not logged because it does not exceed the starting progress of 0, and
                // 100% is never logged.
                currentLevel = (int) ( 100f * index / total );
            }

            if ( currentLevel > progress ) {

                progress = currentLevel;
                application.log( message + " " + progress + "%" );
            }
        }
    }

    public void autoUpdate51() {
        // Saves Settings IDQLQuery documents whose structure check reports a change.
        updateXmlDocs( "Settings", "IDQLQuery" );
    }

    public void autoUpdate52() {
        // Keys have the form documentType.fieldName. They match what fixLinks builds from each
        // document's type and field name.
        Set<String> fixedFields = new HashSet<>();
        fixedFields.add( "WorkflowConfig.Ballots1" );
        fixedFields.add( "WorkflowConfig.Ballots2" );
        fixedFields.add( "WorkflowConfig.Ballots3" );
        fixedFields.add( "WorkflowConfig.NotificationsOnInit" );
        fixedFields.add( "WorkflowConfig.NotificationsOnApproval" );
        fixedFields.add( "WorkflowConfig.NotificationsOnRejection" );
        fixedFields.add( "BallotConfig.Voters" );
        fixedFields.add( "ProjectWorkflowConfig.Transitions" );

        Query query = new Query();
        query.addType( "WorkflowConfig" );
        query.addType( "BallotConfig" );
        query.addType( "WorkflowGroup" );
        query.addType( "ProjectWorkflowConfig" );
        query.addType( "ProjectTransition" );
        query.setAccessControl( false );
        query.setDatastore( "WorkflowConfig" );
        // DescriptiveSorting orders the documents, and therefore also the order of the Fixed and
        // No changes log lines.
        query.setSorting( new DescriptiveSorting( application ) );

        CollectionDocument documents = application.perform( query );

        for ( int i = 0; i < documents.getDocumentCount(); i++ ) {

            Document document = documents.getDocument( i );
            boolean changed = false;

            // Both fixes run for every document, even when the first one already changed it, so
            // links and properties are corrected in a single save.
            if ( fixLinks( fixedFields, document ) ) {
                changed = true;
            }

            if ( fixProperties( document ) ) {
                changed = true;
            }

            if ( changed ) {

                try {

                    document.save( true );
                    application.log( "Fixed: " + document.toString() );

                } catch ( Exception ex ) {
                    application.log( "Error saving " + document + ": " + ex.toString() );
                }

            } else {
                application.log( "No changes: " + document.toString() );
            }
        }
    }

    public void autoUpdate53() {

        // The returned component is not used. The lookup is placed before the Conditions datastore
        // is queried.
        application.getComponentOfType( ConditionsDatastoreConfiguration.class );

        Query query = new Query();
        query.setDatastore( "Conditions" );
        query.setAccessControl( false );
        query.setDocumentType( "ConditionConfig" );
        CollectionDocument result = application.performQuery( query );

        //set the type of the field CompoundAnd to "STRING".
        for ( int i = 0; i < result.getDocumentCount(); i++ ) {

            Document conditionDoc = result.getDocument( i );

            // First pass: only the field type of CompoundAnd is changed and saved. The values are
            // converted in a second pass over freshly loaded documents.
            conditionDoc.setProperty( "CompoundAnd", "Type", new Value( "STRING" ) );

            try {
                conditionDoc.save( true, false );

            } catch ( DatastoreException ex ) {
                application.log( ex );

            } catch ( ApplicationException ex ) {
                application.log( ex );
            }
        }

        //query the documents again. Now they have the correct type.
        query.setDatastore( "Conditions" );
        query.setAccessControl( false );
        query.setDocumentType( "ConditionConfig" );
        // The same query object is run again after the saves, so the documents are reloaded with
        // CompoundAnd typed as STRING.
        result = application.performQuery( query );

        //convert the values of the field CompoundAnd to OR / AND.
        for ( int i = 0; i < result.getDocumentCount(); i++ ) {

            Document conditionDoc = result.getDocument( i );

            // Empty or "0" becomes OR, and "1" becomes AND. Any other value, such as one already
            // converted, is kept, but every document is still saved.
            if ( conditionDoc.getValue( "CompoundAnd" ).isNull() ) {

                conditionDoc.setValue( "CompoundAnd", BinaryBooleanOperator.OR.toString() );

            } else if ( conditionDoc.stringValue( "CompoundAnd" ).trim().equals( "0" ) ) {

                conditionDoc.setValue( "CompoundAnd", BinaryBooleanOperator.OR.toString() );

            } else if ( conditionDoc.stringValue( "CompoundAnd" ).trim().equals( "1" ) ) {
                conditionDoc.setValue( "CompoundAnd", BinaryBooleanOperator.AND.toString() );
            }

            try {
                //CompoundAnd now has the correct values.
                conditionDoc.save( true, false );

            } catch ( DatastoreException ex ) {
                application.log( ex );

            } catch ( ApplicationException ex ) {
                application.log( ex );
            }
        }
    }

    public void autoUpdate54() {
        // Saves WorkflowConfig ProjectTransition documents whose structure check reports a change.
        updateXmlDocs( "WorkflowConfig", "ProjectTransition" );
    }

    public void autoUpdate55()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate projectTemplate = application.getTemplate( "Project" );

        // Test, if the parameters were already added
        if ( projectTemplate.hasValue( "SpecialWorkTimeBegin" ) &&
                projectTemplate.hasValue( "SpecialWorkTimeEnd" ) &&
                projectTemplate.hasValue( "TravelCostVehicleAmount" ) &&
                projectTemplate.hasValue( "TravelTimePercent" ) &&
                projectTemplate.hasValue( "TravelCostFlightClass" ) &&
                projectTemplate.hasValue( "TravelCostTrainClass" ) &&
                projectTemplate.hasValue( "OfferValidForWeeks" ) ) {

            Query query = new Query();
            query.setDocumentType( "Project" );
            query.setAccessControl( false );
            // Only the Project field is named for the query. The loop writes the new fields
            // without reading them first.
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Project" ) );

            CollectionDocument allProjects = application.performQuery( query );

            Progress progress = new Progress( application, "Initialize target time in projects", allProjects.getDocumentCount() );

            // Loop through all projects
            for ( int i = 0; i < allProjects.getDocumentCount(); i++ ) {

                progress.next();
                Document projectDoc = allProjects.getDocument( i );
                // Every project gets these fixed defaults, and any values already present in the
                // seven fields are overwritten.
                projectDoc.setValue( "SpecialWorkTimeBegin", "19.00" );
                projectDoc.setValue( "SpecialWorkTimeEnd", "7.00" );
                projectDoc.setValue( "OfferValidForWeeks", 4 );
                projectDoc.setValue( "TravelCostVehicleAmount", 0.5 );
                projectDoc.setValue( "TravelTimePercent", 50.0 );
                projectDoc.setValue( "TravelCostFlightClass", "Business Class" );
                projectDoc.setValue( "TravelCostTrainClass", "Second Class" );

                // Save project with all values
                projectDoc.save( true );
            }
        }
        defaultDatastore.activateActions( true );
    }

    public void autoUpdate56()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate occupationTemplate = application.getTemplate( "Occupation" );

        // Test, if a parameter was already added
        if ( occupationTemplate.hasValue( "ActiveOccupation" ) ) {

            Query query = new Query();
            query.setDocumentType( "Occupation" );
            query.setAccessControl( false );
            CollectionDocument allOccs = application.performQuery( query );

            Progress progress = new Progress( application, "Initialize active flag in occupations", allOccs.getDocumentCount() );

            // Loop through all occupations
            for ( int i = 0; i < allOccs.getDocumentCount(); i++ ) {

                progress.next();
                Document occDoc = allOccs.getDocument( i );
                occDoc.setValue( "ActiveOccupation", true );

                occDoc.save( true, false );
            }
        }

        defaultDatastore.activateActions( true );
    }

    public void autoUpdate57()
            throws DatastoreException, ApplicationException {

        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        DocumentTemplate customerTemplate = application.getTemplate( "Customer" );

        // Test, if the parameters were already added
        if ( customerTemplate.hasValue( "Debtor" ) && customerTemplate.hasValue( "Creditor" ) ) {

            Query query = new Query();
            query.setDocumentType( "Customer" );
            // Only customers matching this CustomerNumber condition are visited. Debtor and
            // Creditor are each filled from CustomerNumber only when still empty, so existing
            // numbers are kept.
            query.add( Query.exp( "CustomerNumber", "!=", new Value( (byte) 0 ) ) );
            query.setAccessControl( false );
            CollectionDocument allCustomers = application.performQuery( query );

            Progress progress = new Progress( application, "Copy customer number into debtor/creditor fields", allCustomers.getDocumentCount() );

            // Loop through all customers
            for ( int i = 0; i < allCustomers.getDocumentCount(); i++ ) {

                progress.next();
                Document customerDoc = allCustomers.getDocument( i );

                // Transfer customer number to debtor and creditor number
                if ( customerDoc.getValue( "Debtor" ).isNull() ) {
                    customerDoc.setValue( "Debtor", customerDoc.getValue( "CustomerNumber" ) );
                }

                if ( customerDoc.getValue( "Creditor" ).isNull() ) {
                    customerDoc.setValue( "Creditor", customerDoc.getValue( "CustomerNumber" ) );
                }

                customerDoc.save( true, false );
            }
        }

        defaultDatastore.activateActions( true );
    }

    /**
     * Checks each field whose type.field key is in fixedFields and rewrites links that point to
     * the Config datastore so they point to WorkflowConfig. Returns true if any field changed. The
     * document is not saved here; the caller saves it.
     */
    private boolean fixLinks( Set fixedFields, Document document ) {

        boolean changed = false;

        for ( int i = 0; i < document.size(); i++ ) {

            String type = document.getType();
            String field = document.getField( i );

            String key = type + "." + field;

            if ( fixedFields.contains( key ) ) {

                // Works on a copy of the field value, so fixLink can change the copy's link before
                // it is written back.
                Value value = new Value( document.getValue( i ) );

                if ( !value.isNull() ) {

                    // The branch for type code 8 treats the value as a single link and checks it
                    // with fixLink.
                    if ( value.getType() == 8 ) {

                        if ( fixLink( value ) ) {

                            // The field is first set to a new Value built from the type code, then
                            // to the fixed copy.
                            document.setValue( i, new Value( (byte) 8 ) );
                            document.setValue( i, value );
                            changed = true;
                            application.log( "SET " + document + " " + document.getName( i ) + " " + value );
                        }
                    }

                    // The branch for type code 7 reads the field as a collection and rebuilds it
                    // entry by entry.
                    if ( value.getType() == 7 ) {

                        ValueList oldCollection = document.collectionValue( i );
                        ValueList newCollection = new ValueListImpl();
                        boolean changedCollection = false;

                        for ( int c = 0; c < oldCollection.size(); c++ ) {

                            Value entry = oldCollection.get( c );

                            // fixLink changes the entry in place, so the entry added to the new
                            // collection already carries the new datastore.
                            if ( fixLink( entry ) ) {
                                changedCollection = true;
                                application.log( "SET " + document + " " + document.getName( i ) + " " + entry );
                            }

                            newCollection.add( entry );
                        }

                        // The collection is written back only when at least one entry changed.
                        // Otherwise the document keeps its original list.
                        if ( changedCollection ) {

                            document.setValue( i, new Value( (byte) 7 ) );
                            document.setValue( i, newCollection );
                            changed = true;
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Returns true, and updates the value in place, only for a non-null link whose datastore is
     * exactly Config. Links into any other datastore are left unchanged.
     */
    private boolean fixLink( Value value ) {

        DocumentLink link = value.documentLinkValue();

        if ( link != null && link.getDatastore().equals( "Config" ) ) {

            link.setDatastore( "WorkflowConfig" );
            value.setValue( link );

            return true;
        }

        return false;
    }

    /**
     * Strips every per-field property except IsKey and Type from all fields. Returns true if
     * anything was removed. A document whose fields carry only those two properties, or none,
     * returns false.
     */
    private boolean fixProperties( Document document ) {

        boolean changed = false;

        for ( int i = 0; i < document.size(); i++ ) {

            // The loop walks a copied map, so removing properties from the document does not alter
            // the map being iterated.
            Map<String, Value> properties = new HashMap<>( document.getProperties( i ) );

            for ( Iterator k = properties.keySet().iterator(); k.hasNext(); ) {

                String key = (String) k.next();

                if ( !key.equals( "IsKey" ) && !key.equals( "Type" ) ) {
                    document.removeProperty( i, key );
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Deletes the linked document with access control off and "Shredder" as the third delete
     * argument. Missing documents and access, datastore or application errors are all swallowed,
     * so callers cannot tell whether anything was deleted.
     */
    private void deleteDocument( DocumentLink link ) {

        link.setAccessControl( false );

        try {

            Document document = application.getDocument( link );

            if ( document != null ) {
                document.delete( true, true, "Shredder" );
            }

        } catch ( DataNotFoundException ex ) {

        } catch ( AccessException ex ) {

        } catch ( DatastoreException ex ) {

        } catch ( ApplicationException ex ) {

        }
    }

    /**
     * Loads all documents of one type from the named datastore and saves only those for which
     * checkStructure(true, true) returns true. One document's failure is logged and does not stop
     * the rest.
     */
    private void updateXmlDocs( String datastoreName, String documentType ) {

        Query query = Query.create( false, documentType );
        CollectionDocument documents = application.perform( query, datastoreName );

        for ( int i = 0; i < documents.getDocumentCount(); i++ ) {

            Document document = documents.getDocument( i );

            if ( document.checkStructure( true, true ) ) {

                try {

                    document.getDatastore().activateActions( false );
                    document.save( true );

                } catch ( Exception ex ) {
                    BsmLogger.logger.error( "Error while updating WorkflowGroup document " + document, ex );

                } finally {

                    // The finally block turns actions back on for every document that was saved or
                    // attempted, including failed ones.
                    document.getDatastore().activateActions( true );
                }
            }
        }
    }

    /**
     * Registers each access manager and migration plugin with AclMigration, then runs migrate()
     * once. The flag is set only after migrate() returns, so a throwing migration would run again
     * on the next call.
     */
    private void migrateActions() {

        if ( actionsMigrated ) {
            return;
        }

        AclMigration migration = (AclMigration) application.getComponentOfType( AclMigration.class );

        ProjectWorkflowAccessManager projectWorkflowAccessManager =
                (ProjectWorkflowAccessManager) application.getComponentOfType( ProjectWorkflowAccessManager.class );

        // Plugins are added in the fixed order of these statements before migrate() is called.
        migration.addPlugin( projectWorkflowAccessManager );

        ReportAccessManager reportAccessManager =
                (ReportAccessManager) application.getComponentOfType( ReportAccessManager.class );

        migration.addPlugin( reportAccessManager );

        WorkflowAccessManager workflowAccessManager =
                (WorkflowAccessManager) application.getComponentOfType( WorkflowAccessManager.class );

        migration.addPlugin( workflowAccessManager );

        TrackingAccessManager trackingAccessManager =
                (TrackingAccessManager) application.getComponentOfType( TrackingAccessManager.class );

        migration.addPlugin( trackingAccessManager );

        ProjectPlanningAccessManager projectPlanningAccessManager =
                (ProjectPlanningAccessManager) application.getComponentOfType( ProjectPlanningAccessManager.class );

        migration.addPlugin( projectPlanningAccessManager );

        ExplicitMigration explicitMigration =
                (ExplicitMigration) application.getComponentOfType( ExplicitMigration.class );

        migration.addPlugin( explicitMigration );

        ExplicitProjectileMigration explicitProjectileMigration =
                (ExplicitProjectileMigration) application.getComponentOfType( ExplicitProjectileMigration.class );

        migration.addPlugin( explicitProjectileMigration );

        IntroAccessManager introAccessManager =
                (IntroAccessManager) application.getComponentOfType( IntroAccessManager.class );

        migration.addPlugin( introAccessManager );

        ClassicIntroAccessManager classicIntroAccessManager =
                (ClassicIntroAccessManager) application.getComponentOfType( ClassicIntroAccessManager.class );

        migration.addPlugin( classicIntroAccessManager );

        ToolAccessManager toolAccessManager =
                (ToolAccessManager) application.getComponentOfType( ToolAccessManager.class );

        migration.addPlugin( toolAccessManager );

        MenuAccessManager menuAccessManager =
                (MenuAccessManager) application.getComponentOfType( MenuAccessManager.class );

        migration.addPlugin( menuAccessManager );

        DocumentActionAccessManager documentActionAccessManager =
                (DocumentActionAccessManager) application.getComponentOfType( DocumentActionAccessManager.class );

        migration.addPlugin( documentActionAccessManager );

        // Runs the migration with all plugins registered above.
        migration.migrate();

        actionsMigrated = true;
    }

    public void autoUpdate31() {

        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "Project" );

        // Project and ProjectCostPlanning are the fields this step reads. The planned turnover
        // comes from Project.getPlannedTurnOver.
        query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Project" ) );
        query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "ProjectCostPlanning" ) );

        CollectionDocument result = application.performQuery( query );
        Datastore defaultDatastore = application.getDefaultDatastore();
        defaultDatastore.activateActions( false );

        for ( int i = 0; i < result.getDocumentCount(); i++ ) {

            Document document = result.getDocument( i );
            double projectCostPlanning = document.doubleValue( "ProjectCostPlanning" );

            // Projects with zero or negative planned costs are skipped, which also keeps the
            // division below from dividing by zero.
            if ( projectCostPlanning > 0 ) {

                // Profitability in percent of the planned turnover over the planned costs
                double plannedTurnover = de.norvovex.project.Project.getPlannedTurnOver( document );
                // Example: planned turnover 150 and planned costs 100 give (150 / 100 - 1) * 100 =
                // 50 percent. A turnover below the costs gives a negative value.
                double profitability = ( ( plannedTurnover / projectCostPlanning ) - 1 ) * 100;

                // The value is written only when the document has a Profitability field. Save
                // errors are logged per project.
                if ( document.hasValue( "Profitability" ) ) {

                    document.setValue( "Profitability", profitability );

                    try {
                        document.save( true );

                    } catch ( ApplicationException ex ) {
                        application.log( ex );

                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }
                }
            }
        }

        defaultDatastore.activateActions( true );
    }

    /**
     * Returns the starting level plus one for each parent step up to a project with no map entry.
     * Example: C has parent B, B has parent A, and A has none, so starting at 1 with C gives 3.
     * When a parent appears a second time, the recursion logs a circular reference and returns the
     * level reached so far.
     */
    private int getProjectHierarchyLevel( int level, DocumentLink projectLink, Map parentMap, Set<DocumentLink> loopDetectionSet ) {

        if ( !parentMap.containsKey( projectLink ) ) {
            return level;
        }

        level++;

        DocumentLink parentLink = (DocumentLink) parentMap.get( projectLink );

        // The starting project itself is not in the set, so a cycle is detected once a parent is
        // reached a second time. For A to B to A, the recursion returns 4 after logging.
        if ( loopDetectionSet.contains( parentLink ) ) {

            application.log( "######################################################\n\n" );
            application.log( application + " A circular reference was detected in project "
                    + application.getCaption( parentLink, false ) + "\r" );
            application.log( application + ". This urgently needs to be removed to avoid infinite loops.\n\n" );
            application.log( "######################################################\n" );
            return level;
        }

        // The parent is recorded before the recursive call, so each chain visits any parent at
        // most once before detection ends it.
        loopDetectionSet.add( parentLink );

        return getProjectHierarchyLevel( level, parentLink, parentMap, loopDetectionSet );
    }

}
