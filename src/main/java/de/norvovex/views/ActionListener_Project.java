/*
 * Handles the toolbar and dialog commands of a project view: each public method that takes an
 * event and a view serves one command, reads the project from the view and usually opens related
 * documents, queries, dialogs, charts or workflows. actionPerformed runs first for every event: it
 * refuses the commands in projectAlteringActions when the user's access level on the project is
 * below 3, and only then passes the event to the inherited DefaultViewActionListener. Several
 * commands work in two steps, where a dialog sends a follow-up command such as
 * MultiplyJobTimes_OK, CreateProjectTemplate_FileSpecified, OK or SelectReport to a matching
 * method. State between those steps is held in the field original, in view data, in application
 * data under CurrentProject, or in named collections such as PeriodNew and ActivityNew. Batch
 * updates of jobs and subprojects switch datastore actions off around their saves.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.action.listener.DefaultViewActionListener;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.chart.ReportBasedChart;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.document.util.DocumentLinkCaptions;
import com.infodesire.v20.flyer.Flyer;
import com.infodesire.v20.flyer.Folder;
import com.infodesire.v20.flyer.FolderView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.report.selection.ReportSelection;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;
import com.infodesire.v20.workflow.WorkflowConfig;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowConfigRealmType;
import com.infodesire.v20.workflow.WorkflowStarting;

import de.norvovex.charts.JobDelta;
import de.norvovex.charts.Project_DeliverySheet;
import de.norvovex.charts.assessmentCharts.BilledTime;
import de.norvovex.charts.assessmentCharts.ProjectDetail_Customerwise;
import de.norvovex.charts.assessmentCharts.ReportBilledEffortChartStarter;
import de.norvovex.charts.employeeCharts.EmployeeOccupation;
import de.norvovex.charts.projectCharts.ICDProjectPlan;
import de.norvovex.charts.projectCharts.ProjectDelta;
import de.norvovex.charts.projectCharts.ProjectDocumentationRTF;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.functionPoints.FunctionPointUtils;
import de.norvovex.modules.msproject.ExportView;
import de.norvovex.modules.profitFields.ProjectProfitFields;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.DeliveryNoteStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.project.Customer;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.ProjectHistory;
import de.norvovex.project.Status;
import de.norvovex.project.printing.MasterData_SKI;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.project.printing.ProjectEffortSheet;
import de.norvovex.projectPlanning.MainView;
import de.norvovex.projectPlanning.column.PlanningColumns;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectWorkflow.workflow.WorkflowStarter;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.budget.BudgetMatrixDialog;
import de.norvovex.tracking.fixprice.DistributeFixPriceDialog;
import de.norvovex.util.AareonReports_View;
import de.norvovex.util.ProjectTemplate;
import de.norvovex.util.ProjectTopDownPlanning;
import de.norvovex.util.SplitProjectFixedPriceView;
import de.norvovex.views.project.Aventis_Paketerfassung;
import de.norvovex.views.project.MoveStructure;
import de.norvovex.views.project.ProjectPropertiesDialog;
import de.norvovex.views.project.Stammblatt_IHF;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class ActionListener_Project extends DefaultViewActionListener {

    // These actions alter the project document, so access is checked for them.
    private static final String[] projectAlteringActions = new String[]{
            "CreateProcess", "CreateProjectAction", "MultiplyJobTimes",
            "CreateProjectCostCenter", "Activate", "ActivateAll", "SetPassiv",
            "Close", "Recalculate", "CreateProjectTemplate",
            "MakeProjectTiming", "MakeProjectwiseOccupation",
            "MakeProjectwiseExternalPrice", "MakeCostUnit", "MakeSimpleCostUnit",
            "TopDownPlanning", "GenerateJobs", "MoveProjectBegin",
            "MoveProjectEnd", "MoveStructure", "SetActivity",
            "SetProjectProperties", "MakeProjectwiseResourceItem",
            "SaveProjectHistory", "DuplicateProject", "CreateProjectStates",
            "SetActualCosts"
    };

    /**
     * Runs ahead of every handler in this class. The access gate, the extra CreateProcess check
     * and the template-overwrite step run in that order. Each early return stops the event
     * completely, so the handler for that command never runs.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        String actionCommand = e.getActionCommand();
        View view = ( View ) e.getSource();
        Application application = view.getApplication();
        Document document = view.getDocument();

        boolean accessForProjectRequired = false;
        // Linear scan over the small command list; the loop stops at the first match because one
        // hit is enough to require the check.
        for ( int i = 0; i < projectAlteringActions.length; i++ ) {
            String action = projectAlteringActions[i];
            if ( actionCommand.equals( action ) ) {
                accessForProjectRequired = true;
                break;
            }
        }
        if ( accessForProjectRequired ) {
            // An access level below 3 on the current project refuses every listed command. The
            // value is compared as given. Example: level 2 with command Close shows "Access
            // denied" and returns before the handler runs.
            if ( application.getAccessManager().getAccess( document ) < 3 ) {
                view.showError( "Access", "Access denied" );
                return;
            }
        }
        if ( actionCommand.equals( "CreateProcess" ) ) {
            // CreateProcess also requires that the Processes field of the project is enabled.
            // Sufficient access alone is not enough for this command.
            if ( ! document.isEnabled( document.getIndex( "Processes" ) ) ) {
                view.showError( "Access", "Access denied" );
                return;
            }
        }
        // Overwrite confirmations carry the target filename after "---" inside the command text,
        // so they are matched by prefix and not by exact name. After overwriteTemplateYes has
        // written the file, the event still continues to the inherited dispatch.
        if ( actionCommand.startsWith( "OverwriteTemplateYes" ) ) {
            overwriteTemplateYes( actionCommand, view );
        }
        super.actionPerformed( e );
    }

    // The FP search is not among the project altering actions, so no access check is done for it.
    public void findJobsFP( ActionEvent e, View view ) {
        FunctionPointUtils.findJobs( view.getDocument() );
    }

    /**
     * Reloads the contact and invoice-address choices when the view is first built. It passes
     * false so that merely opening a project never copies the customer's trade discount.
     */
    public void afterViewCreation( ActionEvent e, View view ) {
        customerPartnerConfirmed( view, false );
    }

    /**
     * Same refresh after every tab switch, again without taking over the discount.
     */
    public void afterTabChange( ActionEvent e, View view ) {
        customerPartnerConfirmed( view, false );
    }

    /**
     * Explicit confirmation of the customer passes true, which is the only way TradeDiscount is
     * taken over from the customer.
     */
    public void onConfirm_Customer( ActionEvent e, View view ) {
        customerPartnerConfirmed( view, true );
    }

    public void onConfirm_Partner( ActionEvent e, View view ) {
        customerPartnerConfirmed( view, true );
    }

    /**
     * Shared by the four hooks above. setDiscount controls only the TradeDiscount copy, while an
     * empty PaymentPeriod is filled on every call, including view creation and tab changes.
     */
    private void customerPartnerConfirmed( View view, boolean setDiscount ) {
        // Called if a customer is specified, load possible contacts and invoice partners.
        Document document = view.getDocument();
        Application application = document.getApplication();

        // Contacts and invoice addresses are loaded before the first redisplay, so the view shows
        // lists that match the current customer.
        Customer.loadContacts( view );
        Customer.loadInvoiceAdresses( view );
        view.redisplay();

        // Partner lists are loaded and shown again only when hasValue holds for both
        // PartnerCustomer and PartnerContact on the project.
        if ( document.hasValue( "PartnerCustomer" ) && document.hasValue( "PartnerContact" ) ) {
            Customer.loadPartners( view );
            view.redisplay();
        }

        // If the customer has been confirmed, the trade discount of the project
        // is taken over from the customer.
        Document customer = null;
        try {
            // A datastore or access failure is logged and leaves customer null. Both copying steps
            // below then do nothing, and the hook ends without an error shown to the user.
            customer = application.getDocument( document.getValue( "Customer" ).documentLinkValue() );
        } catch ( DatastoreException ex ) {
            application.log( ex );
        } catch ( AccessException ex ) {
            application.log( ex );
        }
        // All four conditions must hold: a confirmation call, a loaded customer, and TradeDiscount
        // present on both project and customer. The customer's value then replaces the project's
        // value even when the project already had one.
        if ( setDiscount && customer != null && document.hasValue( "TradeDiscount" ) &&
                customer.hasValue( "TradeDiscount" ) ) {
            document.setValue( "TradeDiscount", customer.getValue( "TradeDiscount" ) );
        }
        // If the project payment period is empty, take it over from the customer.
        if ( document.hasValue( "PaymentPeriod" ) && document.getValue( "PaymentPeriod" ).isNull()
                && customer != null && customer.hasValue( "PaymentPeriod" ) ) {
            document.setValue( "PaymentPeriod", customer.getValue( "PaymentPeriod" ) );
        }
    }

    /**
     * Copies Customer, Contact and External from the project onto each subproject that
     * getSubprojects returns. A subproject whose save throws a DatastoreException is logged and
     * skipped, so after a partial failure some subprojects carry the new customer and others keep
     * the old one.
     */
    public void subprojectsInheritCustomer( ActionEvent e, View view ) throws Exception {
        // Action called if the customer of the topprojects is changed and the user want to overtake changes on the eventual subprojects 
        // into the customer and contact fields. The field "External" is overtaken too.
        Document project = view.getDocument();
        Application application = project.getApplication();

        Project projectUtil = new Project( project );
        CollectionDocument subprojects = projectUtil.getSubprojects( true, false );

        for ( int i = 0; i < subprojects.getDocumentCount(); i++ ) {
            Document subproject = subprojects.getDocument( i );
            // Each subproject is reloaded before editing so that only the three copied fields
            // differ from what is stored.
            subproject.reload();
            try {
                subproject.setValue( "Customer", project.getValue( "Customer" ) );
                subproject.setValue( "Contact", project.getValue( "Contact" ) );
                subproject.setValue( "External", project.getValue( "External" ) );

                // Datastore actions are off only around each single save. The finally block turns
                // them on again after every subproject, also when the save throws.
                application.getDatastore( "Default" ).activateActions( false );
                subproject.save( true );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            } finally {
                application.getDatastore( "Default" ).activateActions( true );
            }
        }
    }

    /**
     * Pushes External to every job and then pushes Customer, Contact and External to every
     * subproject, each saved with datastore actions switched off. As above, a failing save is
     * logged and that document is skipped without stopping the rest.
     */
    public void subprojectsInheritExternal( ActionEvent e, View view ) throws Exception {
        // Action called if the value "External" changed for the topprojects and the user want to overtake changes on the
        // eventual subprojects ond jobs into the "External" field and also the customer and contact fields.
        Document project = view.getDocument();
        Application application = project.getApplication();

        Project projectUtil = new Project( project );
        CollectionDocument subprojects = projectUtil.getSubprojects( true, false );
        CollectionDocument jobs = projectUtil.getJobs( true, false );

        // Jobs are handled first; they receive only External, never Customer or Contact.
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            Document job = jobs.getDocument( i );
            job.reload();
            try {
                job.setValue( "External", project.getValue( "External" ) );

                // Actions are off only while this one job is saved and are restored in the finally
                // block after each iteration.
                application.getDatastore( "Default" ).activateActions( false );
                job.save( true );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            } finally {
                application.getDatastore( "Default" ).activateActions( true );
            }
        }

        // Subprojects then receive the same three fields as in subprojectsInheritCustomer.
        for ( int i = 0; i < subprojects.getDocumentCount(); i++ ) {
            Document subproject = subprojects.getDocument( i );
            subproject.reload();
            try {
                subproject.setValue( "Customer", project.getValue( "Customer" ) );
                subproject.setValue( "Contact", project.getValue( "Contact" ) );
                subproject.setValue( "External", project.getValue( "External" ) );

                application.getDatastore( "Default" ).activateActions( false );
                subproject.save( true );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            } finally {
                application.getDatastore( "Default" ).activateActions( true );
            }
        }
    }

    /**
     * Applies the field-enabling rules before the view is built. A document in state 0 with no
     * ParentProject then gets today's DateTime as ProjectBeginDatePlanning. A new subproject keeps
     * its empty begin date.
     */
    public void beforeViewCreation( ActionEvent e, View view ) {
        evaluateDocumentStatus( view.getDocument() );
        Document project = view.getDocument();
        if ( project.getState() == 0 ) {
            if ( project.getValue( "ParentProject" ).isNull() ) {
                project.setValue( "ProjectBeginDatePlanning", new DateTime() );
            }
        }
    }

    /**
     * Runs the same status rules after each toolbar action, so field locking follows an Active
     * value the action may have changed.
     */
    public void afterToolbarAction( ActionEvent e, View view ) {
        evaluateDocumentStatus( view.getDocument() );
    }

    /**
     * Derives field properties from the project's current values; the method reads values only and
     * saves nothing.
     */
    private void evaluateDocumentStatus( Document document ) {
        Application application = document.getApplication();

        // Enabled setzen von SAP_OrderNo, nur wenn der Status schon gesetzt ist.
        // For all active projects SAP_OrderNo-fields are set disabled. 
        if ( document.hasValue( "SAP_OrderNo0010" ) && !document.getValue( "Active" ).isNull() ) {
            if ( ! document.stringValue( "Active" ).equals( ProjectActivity.PASSIVE.toString() ) ) {
                document.setProperty( "SAP_OrderNo0010", "Enabled", new Value( 0 ) );
                document.setProperty( "SAP_OrderNo0050", "Enabled", new Value( 0 ) );
            } else {
                // passive projects can be edited 
                document.setProperty( "SAP_OrderNo0010", "Enabled", new Value( 1 ) );
                document.setProperty( "SAP_OrderNo0050", "Enabled", new Value( 1 ) );
            }    
        }
        // Have another collection for "InvoiceLimitPeriod" where the "Daily" value is earased, so that it is not 
        // displayed in the list
        if ( document.hasValue( "InvoiceLimitPeriod" ) ) {
            // Builds a filtered copy of the Period collection that drops null entries and the
            // entry "Daily". Example: Period [Daily, Weekly, Monthly] gives PeriodNew [Weekly,
            // Monthly].
            ValueList periods = application.getCollectionManager().getCollection( "Period" );
            ValueList periodsNew = new ValueListImpl( application );
            for ( int i = 0; i < periods.size(); i++ ) {
                Value entry = periods.get( i );
                if ( entry != null && !entry.isNull() && !entry.stringValue().equals( "Daily" ) ) {
                    periodsNew.add( entry );
                }
            }
            // The copy is registered under the application-wide name PeriodNew. Each call
            // therefore replaces the previous copy for every document that uses that collection
            // name.
            application.getCollectionManager().setCollection( "PeriodNew", periodsNew );
            document.setProperty( "InvoiceLimitPeriod", "Collection", new Value( "PeriodNew" ) );
        }
    }

    /**
     * Sets Active to ACTIVE on the view's document. It then builds a second document from it, with
     * notification off, and reloads that second document so it holds the stored values.
     * ProjectUtils.stateChange receives the stored project as the old state and the edited view
     * document as the new one.
     */
    public void activateAll( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        document.setValue( "Active", ProjectActivity.ACTIVE.toString() );
        Document oldProject = new DocumentImpl( document, true, false );
        oldProject.setNotifyOn( false );

        try {
            // If this reload fails, the error is only logged. stateChange is then skipped, and the
            // view keeps ACTIVE in its unsaved document.
            oldProject.reload();
        } catch ( DatastoreException ex ) {
            application.log( ex );
            return;
        }
        ProjectUtils.stateChange( oldProject, document, view );
    }

    /**
     * Collects everything billed for this project into one collection named after the project:
     * invoices, included offers, foreign invoices and delivery notes, each found by its own query.
     * Each result set is appended in turn, so the list shows the four kinds in that order.
     */
    public void showBilled( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        CollectionDocument allBilled = new CollectionDocumentImpl( application, document.getDisplayName() );

        Query q = new Query();
        q.setDocumentType( "InvoiceHeader" );
        q.add( Query.exp( "Project", "=", new Value( new DocumentLink( document ) ) ) );
        // The two status tests are grouped in one expression built with false, which the
        // delivery-note query below also uses to accept either of two statuses.
        QueryExpression qes1[] = new QueryExpression[ 2 ];
        qes1[ 0 ] = Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) );
        qes1[ 1 ] = Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.DELIVERY_NOTE.toString() ) );
        q.addQueryExpression( new QueryExpression( false, qes1 ) );
        
        allBilled.add( application.performQuery( q ), false, ( byte ) 3 );

        q = new Query();
        q.setDocumentType( "OfferHeader" );
        q.add( Query.exp( "Project", "=", new Value( new DocumentLink( document ) ) ) );
        // Offers count only when their OfferStatus equals the literal "Offer Included"; no other
        // offer status is included.
        q.add( Query.exp( "OfferStatus", "=", new Value( "Offer Included" ) ) );
        allBilled.add( application.performQuery( q ), false, ( byte ) 3 );

        q = new Query();
        q.setDocumentType( "ForeignInvoice" );
        // Foreign invoices are linked to a project only through their lines. This join ties each
        // ForeignInvoiceLine to its header, so the project filter applies to the line and the
        // BILLED filter applies to the header.
        q.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
        q.add( Query.exp( "ForeignInvoiceLine.Project", "=", new Value( new DocumentLink( document ) ) ) );
        q.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        allBilled.add( application.performQuery( q ), false, ( byte ) 1 );

        q = new Query();
        q.setDocumentType( "DeliveryNote" );
        q.add( Query.exp( "Project", "=", new Value( new DocumentLink( document ) ) ) );
        qes1 = new QueryExpression[ 2 ];
        qes1[ 0 ] = Query.exp( "DeliveryNoteStatus", "=", new Value( DeliveryNoteStatus.BILLED.toString() ) );
        qes1[ 1 ] = Query.exp( "DeliveryNoteStatus", "=", new Value( DeliveryNoteStatus.SIGNED.toString() ) ); // Lieferschein "Signiert" ebenfalls aufnehmen.
        q.addQueryExpression( new QueryExpression( false, qes1 ) );
        allBilled.add( application.performQuery( q ), false, ( byte ) 3 );

        application.show( allBilled );
    }

    /**
     * Lists all Action documents that link to this project. The list title is the caption followed
     * by the project's string form.
     */
    public void getProjectActions( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query q = new Query();
        q.setDocumentType( "Action" );
        q.addQueryExpression( new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) ) );
        CollectionDocument actions = application.performQuery( q );
        actions.setValue( "Name", application.getCaption( "Actions for" ) + " " + document );
        application.show( actions );
    }

    /**
     * Opens a new Process linked to the project without saving it, so nothing is stored until the
     * user saves the shown document.
     */
    public void createProcess( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Document process = application.create( "Process" );
        process.setValue( "Project", document.createDocumentLink() );
        application.show( process );
    }

    /**
     * Opens a new, unsaved Action linked to the project. The project's Contact is copied only when
     * it is set.
     */
    public void createProjectAction( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Document action = application.createDocument( "Action" );
        action.setValue( "Project", new Value( new DocumentLink( document ) ) );
        if ( ! document.getValue( "Contact" ).isNull() ) {
            action.setValue( "Contact", document.getValue( "Contact" ) );
        }
        application.show( action );
    }

    /**
     * Only asks for the factor, with a default of 1.0. The dialog's command MultiplyJobTimes_OK
     * carries out the change in multiplyJobTimes_OK.
     */
    public void multiplyJobTimes( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        ViewDialog dialog = new ViewDialog( application.getCaption(
                "Please enter the modification factor:" ), "actionEvent:MultiplyJobTimes_OK", new Value( 1.0 ), false );
        view.showDialog( dialog );
    }

    /**
     * Reloads the project and reads the factor entered in the dialog. For a factor above 0 it
     * multiplies EstimatedTime of every job returned by getJobs(true, false) and saves each one.
     * Example: factor 1.5 turns 8 hours into 12. A factor of 0 or below only shows an error and
     * changes nothing.
     */
    public void multiplyJobTimes_OK( ActionEvent e, View view ) throws Exception {
        Document document = view.getDocument();
        Application application = document.getApplication();
        document.reload();
        ViewDialog dialog = view.getDialog();
        double factor = dialog.getValue().doubleValue();
        if ( factor > 0 ) {

            CollectionDocument allJobs = ( new Project( document ) ).getJobs( true, false );
            // Datastore actions are off for the whole loop and are turned on again after it. A job
            // whose save throws is logged, and the loop continues with the next job.
            document.getDatastore().activateActions( false );
            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
                Document job = allJobs.getDocument( i );
                job.setValue( "EstimatedTime", factor * job.doubleValue( "EstimatedTime" ) );
                try {
                    job.save( true );
                } catch ( Exception ex ) {
                    application.log( ex );
                }
            }
            document.getDatastore().activateActions( true );

            // After the saves, hasChanged recalculates the project through the Projectile
            // component's computation cache so that totals reflect the new estimates.
            Projectile projectile = ( Projectile ) application.getComponentOfType( Projectile.class );
            new Project( document ).hasChanged( true, projectile.getComputationCache(), true, false );

        } else {
            ViewDialog errorDialog = new ViewDialog( ( byte ) 2, application.getCaption( "Error",
                    "Not allowed factor: <= 0" ), null );
            view.showDialog( errorDialog );
        }
    }

    /**
     * Draws the plan for a saved project; checkNotNew stops the action for a document that was
     * never stored.
     */
    public void iCDProjectPlan( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        ICDProjectPlan.drawPlan( document );
    }

    /**
     * Lists SalesPromotionHeader documents that link to this project, titled with the caption and
     * the project.
     */
    public void getProjectSalesPromotions( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query q = new Query();
        q.setDocumentType( "SalesPromotionHeader" );
        q.addQueryExpression( new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) ) );
        CollectionDocument actions = application.performQuery( q );
        actions.setValue( "Name", application.getCaption( "SalesPromotions for" ) + " " + document );
        application.show( actions );
    }

    /**
     * Opens a new, unsaved SalesPromotionHeader for the project. Customer and Contact are copied
     * over only when each one is set.
     */
    public void createProjectSalesPromotion( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        Document action = application.createDocument( "SalesPromotionHeader" );
        action.setValue( "Project", new Value( new DocumentLink( document ) ) );
        if ( ! document.getValue( "Customer" ).isNull() ) {
            action.setValue( "Customer", document.getValue( "Customer" ) );
        }
        if ( ! document.getValue( "Contact" ).isNull() ) {
            action.setValue( "Contact", document.getValue( "Contact" ) );
        }
        application.show( action );
    }

    /**
     * Reuses the first ProjectCostCenter found for the project, or creates a new unsaved one
     * linked to it when none exists. If several exist, only the one at index 0 is shown.
     */
    public void createProjectCostCenter( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query q = new Query();
        q.setDocumentType( "ProjectCostCenter" );
        q.addQueryExpression( new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) ) );
        CollectionDocument actions = application.performQuery( q );
        Document action = null;
        if ( actions.getDocumentCount() != 0 ) {
            action = actions.getDocument( 0 );
        } else {
            action = application.createDocument( "ProjectCostCenter" );
            action.setValue( "Project", new Value( new DocumentLink( document ) ) );
        }
        application.show( action );
    }

    public void getProjectwiseOccupations( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query query = new Query();
        query.setDocumentType( "ProjectwiseOccupation" );

        CollectionDocument subprojects = null;

        // getSubprojects decides which projects below this one are included; a null result falls
        // back to a filter on this project alone.
        subprojects = ( new Project( document ) ).getSubprojects( true );

        if ( subprojects != null ) {
            int size = subprojects.getDocumentCount();
            // One slot per subproject plus a last slot for the project itself. The group built
            // with false matches any of them. Example: 2 subprojects give 3 project tests.
            QueryExpression[] expressions = new QueryExpression[ size + 1 ];
            for ( int i = 0; i < size; i++ ) {
                Document subDoc = subprojects.getDocument( i );
                expressions[ i ] = new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( subDoc ) ) );
            }
            expressions[ size ] = new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) );
            query.addQueryExpression( new QueryExpression( false, expressions ) );
        } else {
            // Kein Subprojekt
            query.addQueryExpression( new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) ) );
        }
        // Results are sorted by Project first and then by Occupation, so the entries of each
        // project stay together.
        Sorting sorting = new Sorting( application );
        sorting.sort( "Project", true );
        sorting.sort( "Occupation", true );
        query.setSorting( sorting );

        CollectionDocument actions = application.performQuery( query );
        actions.setValue( "Name", application.getCaption( "ProjectwiseOccupations for" ) + " " + document );
        application.show( actions );
    }

    /**
     * Same query pattern as the occupations list, over ProjectwiseExternalPrice for the project
     * and its subprojects.
     */
    public void getProjectwiseExternalPrices( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query query = new Query();
        query.setDocumentType( "ProjectwiseExternalPrice" );

        CollectionDocument subprojects = null;

        subprojects = ( new Project( document ) ).getSubprojects( true );

        if ( subprojects != null ) {
            int size = subprojects.getDocumentCount();
            QueryExpression[] expressions = new QueryExpression[ size + 1 ];
            for ( int i = 0; i < size; i++ ) {
                Document subDoc = subprojects.getDocument( i );
                expressions[ i ] = new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( subDoc ) ) );
            }
            expressions[ size ] = new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) );
            query.addQueryExpression( new QueryExpression( false, expressions ) );
        } else {
            // Kein Subprojekt
            query.addQueryExpression( new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) ) );
        }
        // Sorted by Project and then by Employee within each project.
        Sorting sorting = new Sorting( application );
        sorting.sort( "Project", true );
        sorting.sort( "Employee", true );
        query.setSorting( sorting );

        CollectionDocument actions = application.performQuery( query );
        actions.setValue( "Name", application.getCaption( "ProjectwiseExternalPrices for" ) + " " + document );
        application.show( actions );
    }

    /**
     * Same sequence as activateAll, with the target state CLOSED_LIVE instead of ACTIVE.
     */
    public void close( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        document.setValue( "Active", ProjectActivity.CLOSED_LIVE.toString() );
        Document oldProject = new DocumentImpl( document, true, false );
        oldProject.setNotifyOn( false );

        try {
            // A failed reload is logged, and the closed state stays only in the view without
            // stateChange being run.
            oldProject.reload();
        } catch ( DatastoreException ex ) {
            application.log( ex );
            return;
        }
        ProjectUtils.stateChange( oldProject, document, view );
    }

    /**
     * Recalculates the project through the shared ComputationCache, then recalculates its profit
     * fields and, when present, each job's profitability. A DatastoreException anywhere in these
     * steps is logged, and the view is redisplayed in every case.
     */
    public void recalculate( ActionEvent e, View view ) throws Exception {
        Document document = view.getDocument();
        Application application = document.getApplication();

        ComputationCache computationCache = ComputationCache.getInstance( application );

        try {
            Project projectUtil = new Project( document );
            projectUtil.hasChanged( true, computationCache, true, false );

            // Rechne Customerfelder im Projekt neu
            ProjectProfitFields.recalculate( document );

            // Profitability Feld neu setzen
            DocumentTemplate jobtemplate = application.getTemplate( "Job" );
            // Profitability is computed only when the Job template defines that field. Otherwise
            // the job loop is skipped.
            if ( jobtemplate.hasValue( "Profitability" ) ) {
                CollectionDocument jobs = projectUtil.getJobs( true, false );
                for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
                    Job.calculateProfitability( jobs.getDocument( j ), computationCache );
                }
            }

        } catch ( DatastoreException ex ) {
            application.log( ex );
        }
        view.redisplay();
    }

    /**
     * Asks for a filename and offers the project's display name, made file-name safe, as the
     * default. The dialog's command leads to createProjectTemplate_FileSpecified.
     */
    public void createProjectTemplate( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        view.showDialog( new ViewDialog( application.getCaption( "System", "Please specify filename:" ),
                "actionEvent:CreateProjectTemplate_FileSpecified", new Value( StringUtils.purifyFileName( document.getDisplayName() ) ) ) );
    }

    /**
     * Rejects a null or empty name. It then appends ".projectTemplate", purifies the name and
     * resolves the final path through templateHandling. Example: "Alpha" becomes
     * "Alpha.projectTemplate" before purifying and path handling.
     */
    public void createProjectTemplate_FileSpecified( ActionEvent e, View view ) throws Exception {
        Document document = view.getDocument();
        Application application = document.getApplication();

        String filename = view.getDialog().getValue().stringValue();
        if ( filename == null || filename.length() == 0 ) {
            view.showDialog( new ViewDialog( ( byte ) 2, application.getCaption( "System", "Invalid Filename" ), null ) );
            return;
        }
        ProjectTemplate projectTemplate = new ProjectTemplate( document );
        // Purify wäre eigentlich vom Design entbehrlich, ich ziehe jedoch eine kleine Redundanz der 
        // Absicherung vor.
        filename = StringUtils.purifyFileName( filename + ".projectTemplate" );
        filename = ProjectTemplate.templateHandling( application, filename )[ 0 ];    // Handling des Standardpfads

        // Überprüfe, ob es schon eine template mit dem gleichen dateinamen gibt
        // Falls ja, frage mit ViewDialog nach, andernfalls speichere Datei.
        if ( new File( filename ).exists() ) {
            String message = application.getCaption( "Application", "There is already a template using this name. Do you want to overwrite it?" );
            String[] options = new String[ 2 ];
            options[ 0 ] = "actionEvent:OverwriteTemplateYes---" + filename;
            options[ 1 ] = "";
            view.showDialog( new ViewDialog( ( byte ) 4, message, null, options, ViewDialog.yesNoCaptions( application ) ) );
        } else {
            projectTemplate.format( filename );
        }
    }

    /**
     * Takes the text after the first "---" and keeps only its last path element. That name is
     * purified and resolved again through templateHandling, so the written path always comes from
     * the standard path handling. Example: "OverwriteTemplateYes---/a/b/X.projectTemplate" yields
     * the name "X.projectTemplate".
     */
    private void overwriteTemplateYes( String actionCommand, View view ) throws IOException, ApplicationException {
        String command = actionCommand;
        int index = command.indexOf( "---" );
        String filename = new File( command.substring( index + 3 ) ).getName();
        filename = StringUtils.purifyFileName( filename );
        filename = ProjectTemplate.templateHandling( view.getApplication(), filename )[ 0 ];    // Handling des Standardpfads

        ProjectTemplate projectTemplate = new ProjectTemplate( view.getDocument() );
        projectTemplate.format( filename );
    }

    /**
     * Opens a new ProjectTiming for the project, with JobA and JobB restricted to the project's
     * jobs. It is stopped for unsaved projects and, through checkMsProject, for imported ones.
     */
    public void makeProjectTiming( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        if ( checkMsProject( view ) != true ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Document projectTiming = application.createDocument( "ProjectTiming" );
        // The new document's string form is used as the collection name, so the job list is bound
        // only to the fields of this timing document.
        String collection = projectTiming.toString();

        // Jobs of the project
        CollectionDocument jobs = ( new Project( document ) ).getJobs( true, true );

        ValueList temp = application.getCollectionManager().getCollection( collection );
        // clear drops any entries already held under this name before the jobs are added.
        temp.clear();

        temp.add( jobs.collectionValue( "Entries" ), false );
        projectTiming.setProperty( "JobA", "Collection", new Value( collection ) );
        projectTiming.setProperty( "JobB", "Collection", new Value( collection ) );

        // Sperre Projektfeld, da der Wert des Projektfeldes schon durch die Nutzung dieser Action fest gesetzt ist.
        projectTiming.setProperty( "Project", "Visible", new Value( false ) );
        // The link to the project is set after the field is hidden and disabled, so the user
        // cannot point the timing at another project.
        projectTiming.setProperty( "Project", "Enable", new Value( false ) );
        projectTiming.setValue( "Project", new Value( new DocumentLink( document ) ) );
        application.show( projectTiming );
    }

    /**
     * Offers every active Occupation, sorted by name, in a generator list whose Entries carry the
     * GenerateProjectwiseOccupation action.
     */
    public void makeProjectwiseOccupation( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        // get all active occupations
        Query q = new Query();
        q.setDocumentType( "Occupation" );
        q.add( Query.exp( "ActiveOccupation", "=", new Value( true ) ) );

        Sorting sorting = new Sorting( application );
        sorting.sort( "Occupation", true );
        q.setSorting( sorting );

        CollectionDocument occupations = application.performQuery( q );
        // Retyping the query result turns the plain occupation list into a
        // ProjectwiseOccupationGenerator document. The Entries property names the command that
        // each entry triggers.
        occupations.setType( "ProjectwiseOccupationGenerator" );
        occupations.setProperty( "Entries", "Action_GenerateProjectwiseOccupation", new Value( "actionEvent:GenerateProjectwiseOccupation" ) );
        occupations.setValue( "Name", new Value( document.getDisplayName() ) );
        // The project is handed on only through the application data key CurrentProject. The
        // external-price and resource-item generators set the same key, so whichever generator
        // opened last sets the project.
        application.putData( "CurrentProject", new DocumentLink( document ) );

        occupations.setProperty( "Name", "Enabled", new Value( false ) );

        occupations.setProperty( "Entries", "ShowListTag", new Value( false ) );

        View temp = application.getViewManager().createView();
        temp.setDocument( occupations );
        // The generator list is shown in a freshly created view, not in the project view.
        temp.install( ( byte ) 0, true );
        application.show( temp );
    }

    /**
     * Offers the members of ProjectTeam in a generator list for project-wise external prices. It
     * uses the same CurrentProject handover as the occupation generator.
     */
    public void makeProjectwiseExternalPrice( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        // get all Employees (all belonging to "Team" of the project)
        Sorting sorting = new Sorting( application );
        sorting.sort( "Name", true );
        sorting.sort( "FirstName", true );
        ValueList team = document.collectionValue( "ProjectTeam" );
        CollectionDocument members = new CollectionDocumentImpl( application );
        for ( int i = 0; i < team.size(); i++ ) {
            // Each team entry must be a document link. Access control is switched off on the link
            // before the member's document is loaded.
            DocumentLink empLink = team.get( i ).documentLinkValue();
            empLink.setAccessControl( false );      // Wir deaktiviern die Zugriffskontrolle, 
            // um tretzt "gesperrter" Mitglieder ein externen Preis festzulegen.

            // Get Document but catch the Access Exception and show emplyee as 'not found' in employee field.
            Document employeeDoc = null;
            try {
                // Access control is already off, but an AccessException still leaves the member
                // out without a message. A DatastoreException is logged, and that member is also
                // left out.
                employeeDoc = application.getDocument( empLink );
            } catch ( com.infodesire.v20.access.AccessException ex ) {
                // Do nothing. Employee field should stay empty.
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }
            // If the empLink is not deleted or has no access. Otherwise the employeefield stays blank. 
            if ( employeeDoc != null ) {
                members.addDocument( employeeDoc );
            }
        }

        members.setType( "ProjectwiseExternalPriceGenerator" );
        members.setProperty( "Entries", "Action_GenerateProjectwiseExternalPrice", new Value( "actionEvent:GenerateProjectwiseExtermnalPrice" ) );
        members.setValue( "Name", new Value( document.getDisplayName() ) );
        application.putData( "CurrentProject", new DocumentLink( document ) );

        members.setProperty( "Name", "Enabled", new Value( false ) );

        members.setProperty( "Entries", "ShowListTag", new Value( false ) );

        View temp = application.getViewManager().createView();
        temp.setDocument( members );
        temp.install( ( byte ) 0, true );
        application.show( temp );
    }

    /**
     * Builds the project documentation for a saved project, passing the view along.
     */
    public void documentation( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();

        ProjectDocumentationRTF.drawDocumentation( view, document );
    }

    /**
     * Creates a cost unit only when the KHK customization exists and both UseFeature and
     * CreateCostUnit are true. If any of these is missing or false, the action only reports that
     * the feature is unavailable. Subprojects are refused as well.
     */
    public void makeCostUnit( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        Projectile projectile = ( Projectile ) application.getComponentOfType( Projectile.class );
        Document khk = projectile.getCustomization( "KHK" );
        if ( khk == null ||
                ! khk.hasValue( "UseFeature" ) ||
                ! khk.booleanValue( "UseFeature" ) ||
                ! khk.hasValue( "CreateCostUnit" ) ||
                ! khk.booleanValue( "CreateCostUnit" ) ) {

            view.showDialog(
                    new ViewDialog( ( byte ) 1,
                            application.getCaption( "Your Version doesn't include this feature" ), "" ) );

        } else {

            if ( ! document.getValue( "ParentProject" ).isNull() ) {
                view.showDialog(
                        new ViewDialog( ( byte ) 1,
                                application.getCaption( "Only Topprojects can have CostUnits" ), "" ) );
            } else {
                Project projectUtil = new Project( document );

                try {
                    // A DuplicateValueException means a cost unit is already present, and the
                    // message shows the current CostUnit value. Any other failure is logged and
                    // reported as a generic failure.
                    projectUtil.setNewCostUnit();

                } catch ( DuplicateValueException ex ) {
                    view.showDialog(
                            new ViewDialog( ( byte ) 1,
                                    application.getCaption( "Project already has a CostUnit: " ) + document.stringValue( "CostUnit" ), "" ) );

                } catch ( Exception ex ) {
                    application.log( ex );

                    view.showDialog(
                            new ViewDialog( ( byte ) 1,
                                    application.getCaption( "Unable to generate new CostUnit" ), "" ) );
                }
            }
        }
    }

    /**
     * Gives a saved top project a new automatically numbered CostUnit, adjusts priorities and
     * saves. Every failure along the way is logged and shown in a dialog.
     */
    public void makeSimpleCostUnit( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        // Überprüfe zunächst, ob eine CostUnit vorliegt.
        Document document = view.getDocument();
        Application application = document.getApplication();

        // The reload ensures the existing CostUnit check sees the stored value and not an edit the
        // user has not saved yet.
        document.reload();
        // Any non-null, non-empty CostUnit stops the action, so a project never receives a second
        // number.
        if ( ! document.getValue( "CostUnit" ).isNull() && ! document.stringValue( "CostUnit" ).equals( "" ) ) {
            view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "System",
                    "Project already has a cost unit" ), null ) );
            return;
        }
        if ( ! document.getValue( "ParentProject" ).isNull() ) {
            view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "System",
                    "Only Topprojects can have CostUnits" ), "" ) );
        } else {
            Project projectUtil = new Project( document );

            // 1. Generate new CostUnit that is shown temporarily in the CostUnit field 
            String costUnit = "";
            // A DatastoreException from autoNumber is reported, and nothing is saved.
            try {
                // autoNumber fills CostUnit on the view document. Each of its three failure types
                // is logged, shown and ends the action before anything is saved.
                document.autoNumber( "CostUnit" );
                costUnit = document.stringValue( "CostUnit" );
            } catch ( NumberExceededException ex ) {
                application.log( ex );
                view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "Unable to generate new CostUnit" ), "" ) );
                return;
            } catch ( AutoNumberException ex ) {
                application.log( ex );
                view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "Unable to generate new CostUnit" ), "" ) );
                return;
            } catch ( DatastoreException ex ) {
                application.log( ex );
                view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "Unable to generate new CostUnit" ), "" ) );
                return;
            }

            // 2. Rufe old Project erneut auf, um Prioritäten neu zu setzen nachdem die Kostenstelle eingetragen wurde.
            Document oldProject = new DocumentImpl( document, true, false );
            oldProject.setNotifyOn( false );
            try {
                oldProject.reload();
            } catch ( DatastoreException ex ) {
                application.log( ex );
                return;
            }

            // 3. Setze die Prioritäten, da die Costunit angelegt wurde.
            // Dies macht nur Sinn, wenn das Projekt vor der Aktion nicht neu war.
            if ( document.getState() != 0 ) {
                Value oldCostUnit = oldProject.getValue( "CostUnit" );
                Value newCostUnit = document.getValue( "CostUnit" );
                if ( ! oldCostUnit.compareTo( ( byte ) 0, newCostUnit ) ) {
                    projectUtil.setPriority();
                }
            }

            // 4. Speichere Document.
            try {
                // The value saved is the number read right after autoNumber. A failed save is
                // logged and reported, and the view keeps its values.
                document.setValue( "CostUnit", costUnit );
                document.save( true );
            } catch ( DatastoreException ex ) {
                // Document was already on display/ so if Error values in Fields will stay displayed.
                application.log( ex );
                view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "Unable to generate new CostUnit" ), "" ) );
            }
        }
    }

    /**
     * Opens top-down planning for a saved project that checkMsProject allows to be changed.
     */
    public void topDownPlanning( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        if ( checkMsProject( view ) != true ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        application.show( new ProjectTopDownPlanning( document ) );
    }

    /**
     * Alias that runs projectPlanning unchanged.
     */
    public void projectPlanningPrototype( ActionEvent e, View view )
            throws Exception {
        projectPlanning( e, view );
    }

    /**
     * Opens the planning main view with the registered PlanningColumns. ProjectPlanning is not in
     * projectAlteringActions, so the access check below is the only access test for this command.
     */
    public void projectPlanning( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        if ( checkMsProject( view ) != true ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        if ( application.getAccessManager().getAccess( document ) < 3 ) {
            view.showError( "Access", "Access denied" );
        } else {
            PlanningColumns planningColumns =
                    ( PlanningColumns ) application.getComponentOfType( PlanningColumns.class );
            application.show( new MainView( application, new DocumentLink( document ),
                    planningColumns ) );
        }
    }

    /**
     * Opens a new OfferHeader for the project. In the fixed-price case it also stores the header
     * with one computed OfferLine before showing it.
     */
    public void newOffer( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Projectile projectile =
                ( Projectile ) application.getComponentOfType( Projectile.class );
        DocumentTemplate offerTemplate = application.getTemplate( "OfferHeader" );
        // A null property counts as false. With OneDocumentPerProject set, an existing offer for
        // the project ends the action with a message.
        Value oneOfferPerProject = offerTemplate.getField( "Offer" ).getProperty( "OneDocumentPerProject" );
        if ( oneOfferPerProject != null && oneOfferPerProject.booleanValue() ) {
            boolean hasOtherOffers = de.norvovex.templates.application.ActionListener_OfferHeader.checkForOtherOffers( document );
            if ( hasOtherOffers ) {
                String message = application.getCaption( "Validity", "There is already one offer which belongs to this project" );
                view.showDialog( new ViewDialog( ( byte ) 1, message, null ) );
                return;
            }
        }

        boolean allowInternalOffers = projectile.getSettings().getAllowInternalOffers();
        boolean saveFixedPriceOffers = projectile.getSettings().getSaveNewFixedPriceOffers();

        // Offers are allowed for every project when internal offers are enabled. Otherwise the
        // project must have External true and a Customer set.
        if ( allowInternalOffers || ( document.booleanValue( "External" ) && ! document.getValue( "Customer" ).isNull() ) ) {
            Document offerHeader = application.createDocument( "OfferHeader" );
            offerHeader.setValue( "Project", new Value( new DocumentLink( document ) ) );

            // The fixed-price position is added only with saveNewFixedPriceOffers enabled and
            // TypeCommision equal to the literal "Festpreis". Other projects get an unsaved, empty
            // header.
            if ( saveFixedPriceOffers && ! document.getValue( "TypeCommision" ).isNull() &&
                    document.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {

                // Die offerHeader muss zuerst gespeichert werden, damit wir ihr Kind, eine OfferLines ausrechnen lassen
                // können. Es muss natürlich korrekt validiert sein.
                offerHeader.save( true );

                Document offerLine = application.create( "OfferLine" );
                String description = application.getCaption( "Application", "Fixed price position" );
                // Wir setzen dann die jetzigen Daten ein
                double amount = 0;
                double fixedPrice = document.doubleValue( "Budget" );
                double surcharges = 0;
                if ( document.hasValue( "SurchargeFixedPrice" ) ) surcharges += document.doubleValue( "SurchargeFixedPrice" );
                if ( document.hasValue( "SurchargeRisk" ) ) surcharges += document.doubleValue( "SurchargeRisk" );
                if ( document.hasValue( "SurchargeProjectManagement" ) ) surcharges += document.doubleValue( "SurchargeProjectManagement" );
                double offerPrice = document.doubleValue( "CurrentOfferAmountNetto" );
                double projectBudget = document.doubleValue( "ProjectBudget" );
                // The base amount is Budget when positive, else CurrentOfferAmountNetto when
                // positive, else ProjectBudget when positive, else 0.
                if ( fixedPrice > 0 ) {
                    amount = fixedPrice;
                } else {
                    if ( offerPrice > 0 ) {
                        amount = offerPrice;
                    } else {
                        if ( projectBudget > 0 ) {
                            amount = projectBudget;
                        }
                    }
                }
                // Zuschlag auf Festpreis
                amount *= ( 100 + surcharges ) / 100.0;
                double projectPlannedCost = document.doubleValue( "ProjectWorkCost" );
                offerLine.setValue( "Offer", offerHeader.createDocumentLink() );
                offerLine.setValue( "Description", description );
                // The internal amount is the project's planned work cost, independent of the
                // chosen base amount.
                offerLine.setValue( "AmountInternal", projectPlannedCost );
                offerLine.setValue( "AmountExternal", amount );

                // Zuweisen der Cost in der OfferLine
                offerLine.getValue( "Cost" ).setValue( new DocumentLink( ( Document ) application.getData( "ProjectCost" ) ) );
                // Speichern
                offerLine.save( true );
                // The saved line is linked into the header's OfferLines before the header is
                // reloaded for display.
                offerHeader.collectionValue( "OfferLines" ).add( new Value( offerLine.createDocumentLink() ) );
                offerHeader.reload(); // VIEW neu laden.
            }

            // View zeigen
            application.show( offerHeader );
        } else {
            view.showDialog( new ViewDialog( ( byte ) 1,
                    application.getCaption( "Error", "Offers may only be created for external projects" ), null ) );
        }
    }

    /**
     * Invoices, unlike offers, have no internal-project setting. The project must be External and
     * have a Customer, and the new header is shown unsaved.
     */
    public void newInvoice( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        if ( document.booleanValue( "External" ) && ! document.getValue( "Customer" ).isNull() ) {
            Document invoiceHeader = application.createDocument( "InvoiceHeader" );
            invoiceHeader.setValue( "Project", new Value( new DocumentLink( document ) ) );
            application.show( invoiceHeader );
        } else {
            view.showDialog( new ViewDialog( ( byte ) 1,
                    application.getCaption( "Error", "Invoices may only be created for external projects" ), null ) );
        }
    }

    /**
     * Same rule as invoices: a DeliveryNote is created only for an External project with a
     * Customer set.
     */
    public void newDeliveryNote( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        if ( document.booleanValue( "External" ) && ! document.getValue( "Customer" ).isNull() ) {
            Document deliveryNote = application.createDocument( "DeliveryNote" );
            deliveryNote.setValue( "Project", new Value( new DocumentLink( document ) ) );
            application.show( deliveryNote );
        } else {
            view.showDialog( new ViewDialog( ( byte ) 1,
                    application.getCaption( "Error", "Delivery notes may only be created for external projects" ), null ) );
        }
    }

    /**
     * Opens an unsaved Contract whose dates are taken from the project's planned begin and end.
     */
    public void newContract( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Document contract = application.createDocument( "Contract" );
        contract.setValue( "Project", new Value( new DocumentLink( document ) ) );
        contract.setValue( "DateBegin", document.getValue( "ProjectBeginDatePlanning" ) );
        contract.setValue( "DateEnd", document.getValue( "ProjectEndDatePlanning" ) );
        application.show( contract );
    }

    public void aventis_Paketerfassung( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        // A non-null ParentProject link marks a subproject, which this action refuses; only top
        // projects continue.
        if ( document.documentLinkValue( "ParentProject" ) != null ) {
            view.showDialog( new ViewDialog( ( byte ) 2,
                    "Diese Aktion ist nur für Top-Projekte möglich", null ) );
            return;
        }
        application.show( new Aventis_Paketerfassung( application, document ) );
    }

    /**
     * The project is reloaded so that the export view works from stored values. The subproject
     * warning appears on the export view after it is shown.
     */
    public void exportMSProject( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        document.reload();
        View exportView = new ExportView( document );
        application.show( exportView );
        if ( ! document.getValue( "ParentProject" ).isNull() )
            exportView.showWarning( application.getCaption( "MSProject", "Warning: Exporting sub projects can destroy information when importing in MSProject" ) );
    }

    /**
     * Creates one Job per employee in ProjectTeam. With the default-occupation setting the jobs
     * are created directly; otherwise a small view first asks for the occupation.
     */
    public void generateJobs( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        if ( checkMsProject( view ) != true ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        Projectile projectile =
                ( Projectile ) application.getComponentOfType( Projectile.class );
        ProjectileSettings projectileSettings = projectile.getSettings();

        ValueList employees = new ValueListImpl( document.collectionValue( "ProjectTeam" ) );

        // With this setting, employees who already have a job on this project are taken out of the
        // list. Example: team [A, B, C] with an existing job for B leaves [A, C].
        if ( projectileSettings.getOneJobForProjectTeamMember() ) {
            CollectionDocument existingJobs = ( new Project( document ) ).getJobs( false, false );

            for ( int jobIndex = 0; jobIndex < existingJobs.getDocumentCount(); jobIndex++ ) {
                Document jobDoc = existingJobs.getDocument( jobIndex );
                // Remove the job's employee from the employees list, so that
                // no new job will be created for this employee
                Value empValue = null;
                // Jobs without an Employee are ignored here, so they never remove anyone from the
                // list.
                if ( ! jobDoc.getValue( "Employee" ).isNull() )
                    empValue = jobDoc.getValue( "Employee" );
                if ( empValue != null && employees.contains( empValue ) ) {
                    employees.remove( empValue );
                }
            }
        }

        // generate jobs
        if ( projectileSettings.getProjectJobCreation_DefaultOccupation() ) {
            DocumentLink occupation = projectile.getDefaultOccupation();
            // Each direct job takes Priority and Description from the project, starts with
            // EstimatedTime 0 and uses the default occupation. A save failure, such as a duplicate
            // job, is only logged.
            for ( int i = 0; i < employees.size(); i++ ) {
                Document job = application.createDocument( "Job" );
                job.setValue( "Project", new DocumentLink( document ) );
                job.setValue( "Priority", document.stringValue( "Priority" ) );
                job.setValue( "EstimatedTime", 0d );
                job.setValue( "Description", document.getValue( "Description" ) );
                job.setValue( "Occupation", occupation );
                job.setValue( "Employee", employees.get( i ) );
                try {
                    job.save( true );
                } catch ( Exception ex ) {   // Standard Java Exception catchen und log. Wir wollen hier aber mit Exceptions wie Infodesire Duplicat... keine Validity error Dialog hier 
                    application.log( ex );
                    // do nothing, only for potential duplicate jobs    
                }
            }
        } else {
            View generationView = application.getViewManager().createView();
            // Builds the data of the generation view: Project at index 0, hidden, then Occupation
            // limited by the Occupations query at index 1, then the filtered team. Failures while
            // adding these fields are ignored.
            Document viewDocument = generationView.getDocument( true );
            try {
                viewDocument.addValue( "Project", new Value( new DocumentLink( document ) ), false );
                viewDocument.addValue( "Occupation", new Value( ( byte ) 8 ), false );
                viewDocument.addValue( "Team", new Value( employees ), false );
            } catch ( Exception ex ) {
            }
            viewDocument.setProperty( 0, "Visible", new Value( false ) );
            viewDocument.setProperty( 1, "Query", new Value( "Occupations" ) );
            // The listener reacts only to Generate. It reads the project back from the view's
            // Project link instead of from this method's variables.
            generationView.setActionListener(
                    new ExtendedActionListener() {

                        public void actionPerformed( ActionEvent e ) throws Exception {
                            String actionCommand = e.getActionCommand();
                            View view = ( View ) e.getSource();
                            Document viewDocument = view.getDocument();
                            Document project = viewDocument.documentLinkValue( "Project" ).checkDocument();
                            Application application = viewDocument.getApplication();

                            if ( actionCommand.equals( "Generate" ) ) {
                                // Without a chosen Occupation nothing is created and the view
                                // stays open.
                                if ( viewDocument.documentLinkValue( "Occupation" ) == null ) {
                                    view.showDialog(
                                            new ViewDialog( ( byte ) 2,
                                                    application.getCaption( "Error", "Occupation must be set" ),
                                                    null ) );
                                    return;
                                }
                                ValueList team = viewDocument.collectionValue( "Team" );
                                for ( int i = 0; i < team.size(); i++ ) {
                                    Document job = application.createDocument( "Job" );
                                    job.setValue( "Project", new DocumentLink( project ) );
                                    // Jobs from this path get the fixed priority value
                                    // "Priority:3", not the project's priority as in the direct
                                    // path.
                                    job.setValue( "Priority", new Value( "Priority:3" ) );
                                    job.setValue( "EstimatedTime", 0d );
                                    job.setValue( "Description", project.getValue( "Description" ) );
                                    job.setValue( "Occupation", viewDocument.documentLinkValue( "Occupation" ) );
                                    job.setValue( "Employee", team.get( i ) );
                                    try {
                                        job.save( true );
                                    } catch ( Exception ex ) {   // Standard Java Exception catchen und log. Wir wollen hier aber mit Exceptions wie Infodesire Duplicat... keine Validity error Dialog hier 
                                        application.log( ex );
                                    }
                                }
                                // The view closes after the loop even when some saves failed;
                                // those failures only appear in the log.
                                application.close( view );
                            }
                        }
                    } );

            // Layout: the label at column 0 and the occupation field at column 2 of row 0, then
            // the Generate button in row 1. The casts show kind 1 as a label and kind 2 as a
            // button.
            ViewComponent component = generationView.createViewComponent( ( byte ) 1,
                    "lbl", 0, 0, 1, 1 );
            ( ( LabelComponent ) component ).setCaption( application.getCaption( "Document", "Occupation" ) );
            generationView.install( component );
            component = generationView.createViewComponent( ( byte ) 3, "Occupation", 2, 0, 1, 1 );
            generationView.install( component );
            component = generationView.createViewComponent( ( byte ) 2, "btn", 0, 1, 1, 1 );
            ( ( LabelComponent ) component ).setCaption( application.getCaption( "Generate" ) );
            ( ( ButtonComponent ) component ).setOnAction( "actionEvent:Generate" );
            generationView.install( component );
            application.show( generationView );
        }
    }

    /**
     * Reloads the project and opens MoveStructure with the begin flag set. The project must be
     * saved and allowed by checkMsProject.
     */
    public void moveProjectBegin( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        if ( checkMsProject( view ) != true ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        document.reload();

        application.show( new MoveStructure( document, true, false ) );
    }

    /**
     * Same as moveProjectBegin, with only the end flag set.
     */
    public void moveProjectEnd( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        if ( checkMsProject( view ) != true ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        document.reload();

        application.show( new MoveStructure( document, false, true ) );
    }

    /**
     * Moves the whole structure with neither flag set. This is allowed only while Active is one of
     * the passive states configured in ProjectWorkflowConfig; otherwise an error dialog explains
     * the rule.
     */
    public void moveStructure( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        if ( checkMsProject( view ) != true ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        document.reload();

        ProjectWorkflowConfig projectWorkflowConfig = ( ProjectWorkflowConfig ) application.getComponentOfType( ProjectWorkflowConfig.class );
        Collection passiveStates = projectWorkflowConfig.getPassiveStates();

        if ( document.stringValue( "Active" ) != null &&
                passiveStates.contains( document.getValue( "Active" ) ) ) {
            application.show( new MoveStructure( document, false, false ) );
        } else {
            view.showDialog( new ViewDialog( ( byte ) 2,
                    application.getCaption( "Error", "The structure may only be moved as long as the project is passive" ),
                    null ) );
        }
    }

    /**
     * Returns false after showing a warning when the settings forbid changing imported documents
     * and the project has a non-null MSProjectId. Callers end their action on false; projects
     * without that field always pass.
     */
    private boolean checkMsProject( View view ) {
        Document document = view.getDocument();
        Application application = document.getApplication();
        Projectile projectile =
                ( Projectile ) application.getComponentOfType( Projectile.class );
        ProjectileSettings projectileSettings = projectile.getSettings();
        if ( ! projectileSettings.getAlterMSProjectDocuments() &&
                document.hasValue( "MSProjectId" ) &&
                ! document.getValue( "MSProjectId" ).isNull() ) {

            view.showDialog( new ViewDialog( ( byte ) 1,
                    application.getCaption( "Warning",
                            "Since this document has been imported from MS Project this action cannot be applied on it" ),
                    null ) );
            return false;
        }
        return true;
    }

    /**
     * Lists invoices in BILLED status for the project or any of its subprojects, sorted by
     * Invoice. The project filter is the same any-of group used for occupations and external
     * prices.
     */
    public void getBilledInvoices( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query query = new Query();
        query.setDocumentType( "InvoiceHeader" );
        query.addQueryExpression( new QueryExpression( "InvoiceStatus", ( byte ) 0,
                new Value( InvoiceStatus.BILLED.toString() ) ) );

        CollectionDocument subprojects = null;

        subprojects = ( new Project( document ) ).getSubprojects( true );

        if ( subprojects != null ) {
            int size = subprojects.getDocumentCount();
            QueryExpression[] expressions = new QueryExpression[ size + 1 ];
            for ( int i = 0; i < size; i++ ) {
                Document subDoc = subprojects.getDocument( i );
                expressions[ i ] = new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( subDoc ) ) );
            }
            expressions[ size ] = new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) );
            query.addQueryExpression( new QueryExpression( false, expressions ) );
        } else {
            // Kein Subprojekt.
            query.addQueryExpression( new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) ) );
        }
        Sorting sorting = new Sorting( application );
        sorting.sort( "Invoice", true );
        query.setSorting( sorting );

        CollectionDocument invoices = application.performQuery( query );
        invoices.setValue( "Name", application.getCaption( "Billed invoices for" ) + " " + document );

        application.show( invoices );
    }

    /**
     * Set by setActivity and read by oK. Because setActivity makes this instance the dialog's
     * listener, the OK press reaches the same object. A second setActivity before OK replaces the
     * project that OK will change.
     */
    Document original = null;

    /**
     * Opens a dialog with the project states that may follow the current Active value. The OK
     * button hands the choice to oK.
     */
    public void setActivity( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        // Bestimme mit getTime transitiv, ob auf das Projekt schon Zeit gebucht wurde oder ein Status vorliegt.
        original = document;
        String activeString = document.stringValue( "Active" );

        // Wir müssen nun überprüfen ob die Zeit größer 0 oder Status größer 0 ist.
        boolean projectInProcess = false;
        // The project counts as in process when getTime reports either booked time or a state
        // above 0. Example: time 0 and state 0.5 give true.
        Status status = ( new Project( document ) ).getTime( true, false, new Hashtable(), false );

        double actualTime = 0;
        actualTime = status.getTime().doubleValue();
        double state = 0;
        state = status.getState().doubleValue();

        if ( actualTime > 0.0d || state > 0.0d ) {
            projectInProcess = true;
        }

        Document dialogData = new DocumentImpl( application );
        try {
            // The dialog data holds a single Active field. The DuplicateValueException cannot
            // matter for a fresh document and is ignored.
            dialogData.addValue( "Active", new Value( ( byte ) 0 ), false );
        } catch ( DuplicateValueException ex ) {
        }
        
        
        /*
         * Zustandsänderungen rund um Orders, Confirmations, Awards
         */
        boolean preventActivate = false;
        boolean preventAdvance = false;
        
        Projectile projectile = ( Projectile ) application.getComponentOfType( Projectile.class );
        // Extra limits apply only with getIsRealtechVersion on and an External project. Both
        // queries below run with access control off, so the limits do not depend on what the user
        // may read.
        if ( projectile.getSettings().getIsRealtechVersion() && document.booleanValue( "External" ) ) {
            // Activate ist nur erlaubt, wenn ich eine Buchungsfähige Leistungsbestätigung ("ConfirmationHeader") im Status '"Billed" habe. 
            Query q = new Query();
            q.setAccessControl( false );
            q.setDocumentType( "ConfirmationHeader" );
            q.add( Query.exp( "Project", "=", new Value( document.createDocumentLink() ) ) );
            q.add( Query.exp( "ConfirmationStatus", "=", new Value( ConfirmationStatus.BILLED.toString() ) ) );
            CollectionDocument confs = application.performQuery( q );
            // Activation is blocked unless at least one ConfirmationHeader of the project is
            // BILLED.
            if ( confs.getDocumentCount() < 1 ) {
                preventActivate = true;
            }
            // Ohne genehmigten Change Request (ggf. mit LOI) ist kein Weiterschalten möglich.
            DocumentTemplate crTemplate = application.getTemplate( "ChangeRequest" );
            q = new Query();
            q.setAccessControl( false );
            q.setDocumentType( "ChangeRequest" );
            q.add( Query.exp( "Project", "=", new Value( document.createDocumentLink() ) ) );        // Filter nach Projekt
            // The LOI filter is added only when the ChangeRequest template has that field. Without
            // an approved matching ChangeRequest, advancing is blocked.
            if ( crTemplate.hasValue( "LOI" ) ) {
                q.add( Query.exp( "LOI", "=", new Value( true ) ) );                                     // Filtere nur nach LOI
            }
            q.add( Query.exp( "Status", "=", new Value( "approved" ) ) );
            CollectionDocument crs = application.performQuery( q );
            if ( crs.getDocumentCount() < 1 ) {
                preventAdvance = true;
            }
        }

        Collection allowedProjectActivities =
                ProjectUtils.getAllowedTransitions(application, new Value( activeString ), 
                        projectInProcess, preventActivate, preventAdvance, document);
        
        // The allowed transitions are stored under the shared name ActivityNew, which the Active
        // field then uses as its choice list.
        application.getCollectionManager().setCollection( "ActivityNew", new ValueListImpl( allowedProjectActivities ) );
        
        dialogData.setProperty( "Active", "Collection", new Value( "ActivityNew" ) );

        View activeView = application.getViewManager().createView();
        activeView.setDocument( dialogData );
        activeView.setCaption( application.getCaption( "Application", "Set Activity" ) );
        // Layout rows: old state in row 2, new state selector in row 4 and the OK button in row 5.
        // Kind 1 components are labels and kind 2 is the button, as the casts show.
        ViewComponent component = activeView.createViewComponent( ( byte ) 1,
                "Label_ActiveOld", 0, 2, 1, 1 );
        ( ( LabelComponent ) component ).setCaption( application.getCaption( "Application", "Old Project State" ) + ": " );
        activeView.install( component );

        // Untenstehende Zeilen zeigen den Wert des Projektes an.
        component = activeView.createViewComponent( ( byte ) 1,
                "Label_ActiveOld2", 1, 2, 1, 1 );
        ( ( LabelComponent ) component ).setCaption( application.getCaption( "Value.Activity", activeString ) );
        activeView.install( component );

        component = activeView.createViewComponent( ( byte ) 1,
                "Label_Active", 0, 4, 1, 1 );
        ( ( LabelComponent ) component ).setCaption( application.getCaption( "Application", "New Project State" ) + ": " );
        activeView.install( component );
        component = activeView.createViewComponent( ( byte ) 3,
                "Active", 1, 4, 1, 1 );
        activeView.install( component );
        component = activeView.createViewComponent( ( byte ) 2,
                "OK", 1, 5, 1, 1 );
        ( ( LabelComponent ) component ).setCaption( "OK" );
        ( ( ButtonComponent ) component ).setOnAction( "actionEvent:OK" );
        activeView.install( component );

        // Registers this instance, not a new listener, so OK reaches oK with the field original
        // still set.
        activeView.setActionListener( this );

        application.show( activeView );
    }

    /**
     * Reloads the project kept in original and builds a copy from it whose Active is the stored
     * source state. The target state comes from the dialog.
     */
    public void oK( ActionEvent e, View view ) throws Exception {
        Document document = view.getDocument();
        Application application = document.getApplication();
        original.reload();

        Document copy = new DocumentImpl( original, true, false );
        Value sourceState = copy.getValue( "Active" );
        Value targetState = document.getValue( "Active" );

        boolean setDirectly = true;
        ValueList workflows = new ValueListImpl( application );
        copy.setState( ( byte ) 2 );
        // If any relevant transition names a TransitionWorkflow, the change is not applied
        // directly, and every named workflow is collected.
        CollectionDocument relevantTransitions = ProjectUtils.getRelevantTransitions( application, sourceState, targetState );
        for ( int i = 0; i < relevantTransitions.getDocumentCount(); i++ ) {
            Document transDoc = relevantTransitions.getDocument( i );
            if ( transDoc.hasValue( "TransitionWorkflow" ) && 
                    ! transDoc.getValue( "TransitionWorkflow" ).isNull() ) {
                setDirectly = false;
                workflows.add( transDoc.getValue( "TransitionWorkflow" ), ( byte ) 1 );
            }
        } 
        
        // Without workflows the copy gets the target state, and stateChange compares the stored
        // project with the copy before the dialog closes.
        if ( setDirectly ) {
            copy.setValue( "Active", document.getValue( "Active" ) );
            ProjectUtils.stateChange( original, copy, view );
            application.close( view );
        } else {
            // The dialog closes first, so the message appears on the view that becomes current
            // after it.
            application.close( view );
            view = application.getCurrentView();
            String message = new LocalizedString( "System", 
                    "Workflow has been started to set new project activity state: $0",
                    application.getCaption( "Value.Active", targetState.stringValue() ) )
                .toString( application );
            view.showDialog( new ViewDialog( ( byte ) 1, message, "" ) );

            // Every workflow receives the copy's link as travel plus both states. The copy itself
            // still holds the source state.
            Map args = new HashMap();
            args.put( "travel", copy.createDocumentLink() );
            args.put( "sourceState", sourceState );
            args.put( "targetState", targetState );
            for ( int i = 0; i < workflows.size(); i++ ) {
                DocumentLink link = workflows.get( i ).documentLinkValue();
                link.setAccessControl( false );
                String workflowName = 
                        ProjectileWorkflow.PROJECT_ACTIVITY_CONFIRMATION.getName();
                Document workflowConfigDoc = application.getDocument( link );
                if ( ! workflowConfigDoc.getValue( "Name" ).isNull() ) {
                    workflowName = workflowConfigDoc.stringValue( "Name" );
                }
                WorkflowStarting workflowStarting = 
                        ( WorkflowStarting ) application.getComponentOfType( WorkflowStarting.class );
                WorkflowConfigRealm workflowConfigRealm = 
                        ( WorkflowConfigRealm ) application.getComponentOfType( WorkflowConfigRealm.class );
                WorkflowConfig workflowConfig = 
                        ( WorkflowConfig ) workflowConfigRealm.find( WorkflowConfigRealmType.WORKFLOW_CONFIG, workflowName );
                // The workflow is looked up by name in WorkflowConfigRealm and started by
                // WorkflowStarting, with the application cast to ServletApplication.
                workflowStarting.startWorkflow( ( ServletApplication ) application, workflowConfig, args );
            }
        }
    }

    /**
     * Project properties are managed only on top projects. A subproject gets an error, and an
     * ApplicationException from building the dialog is shown to the user.
     */
    public void setProjectProperties( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        if ( ! document.getValue( "ParentProject" ).isNull() ) {
            view.showError( "Error", "Project properties can only be managed for top projects" );
        } else {
            try {
                application.show( new ProjectPropertiesDialog( document ).getView() );
            } catch ( ApplicationException ex ) {
                application.show( ex );
            }
        }
    }

    /**
     * Prints this sheet for a saved project only.
     */
    public void printStammblatt_IHF( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        Document document = view.getDocument();
        Stammblatt_IHF.print( document );
    }

    public void printMasterData_SKI( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        Document document = view.getDocument();
        MasterData_SKI.print( document );
    }

    public void printEffortSheet( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        Document document = view.getDocument();
        ProjectEffortSheet.print( document );
    }

    /**
     * Prints the delivery table for any stored project, without requiring unsaved edits to be
     * saved first.
     */
    public void deliverySheet( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;
        Document document = view.getDocument();
        Application application = document.getApplication();

        Project_DeliverySheet.printDeliveryTable( application, document );
    }

    public void aareonReports( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        // The view object is only constructed and not kept, so whatever its constructor does is
        // all this action does.
        new AareonReports_View( application, document );
    }

    /**
     * Shows the fixed-price split view and then redisplays the project view behind it.
     */
    public void automaticDistributionPercentage( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        application.show( new SplitProjectFixedPriceView( application, document ) );
        view.redisplay();
    }

    /**
     * Offers all ResourceItem documents, sorted by Resource, in a generator list. It uses the same
     * CurrentProject handover as the other generators; no filter restricts the items to the
     * project.
     */
    public void makeProjectwiseResourceItem( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query q = new Query();
        q.setDocumentType( "ResourceItem" );

        Sorting sorting = new Sorting( application );
        sorting.sort( "Resource", true );
        q.setSorting( sorting );

        CollectionDocument resourceItems = application.performQuery( q );
        resourceItems.setType( "ProjectwiseResourceItemGenerator" );
        resourceItems.setProperty( "Entries", "Action_GenerateProjectwiseResourceItem",
                new Value( "actionEvent:GenerateProjectwiseResourceItem" ) );
        resourceItems.setValue( "Name", document.getDisplayName() );

        resourceItems.setProperty( "Name", "Enabled", new Value( false ) );
        resourceItems.setProperty( "Entries", "ShowListTag", new Value( false ) );
        application.putData( "CurrentProject", new DocumentLink( document ) );

        View temp = application.getViewManager().createView();
        temp.setDocument( resourceItems );
        temp.install( ( byte ) 0, true );
        application.show( temp );
    }

    /**
     * Lists ProjectwiseResourceItem documents of this project only, without subprojects, sorted by
     * ResourceItem.
     */
    public void getProjectwiseResourceItems( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query query = new Query();
        query.setDocumentType( "ProjectwiseResourceItem" );
        query.addQueryExpression( new QueryExpression( "Project", ( byte ) 0, new Value( new DocumentLink( document ) ) ) );

        Sorting sorting = new Sorting( application );
        sorting.sort( "ResourceItem", true );
        query.setSorting( sorting );

        CollectionDocument resourceItems = application.performQuery( query );
        resourceItems.setValue( "Name", application.getCaption( "Application", "ProjectwiseResourceItems for" ) + " " + document );

        application.show( resourceItems );
    }

    /**
     * Saves a history entry for a saved project; the project's unsaved edits are not part of it.
     */
    public void saveProjectHistory( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        Document document = view.getDocument();
        ProjectHistory.saveProjectHistory( document );
    }

    /**
     * Lists the project's history entries sorted by Id in ascending order. Access control is off,
     * so users see every entry for the project.
     */
    public void showProjectHistory( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;
        Document document = view.getDocument();
        Application application = document.getApplication();

        CollectionDocument entries = new CollectionDocumentImpl( application, application.getCaption( "Application", "Project history entries" ) );

        Query query = new Query();
        query.setDocumentType( "ProjectHistory" );
        query.setAccessControl( false );
        query.add( Query.exp( "Project", "=", new Value( new DocumentLink( document ) ) ) );
        Sorting sorting = new Sorting( application );
        sorting.sort( "Id", true );
        query.setSorting( sorting );

        CollectionDocument result = application.performQuery( query );
        entries.add( result, false, ( byte ) 1 );

        application.show( entries );
    }

    /**
     * Duplication is handed to Project.duplicateProject with the view, for any stored project.
     */
    public void duplicateProject( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();

        Project projectUtil = new Project( document );
        projectUtil.duplicateProject( view );
    }

    /**
     * Computes and stores project states through the pmkernel entity of this project, working
     * against the Default datastore without a time-tracking cache.
     */
    public void createProjectStates( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        DocumentEntityFactory factory = new DocumentEntityFactory( application.getDatastore( "Default" ) );
        de.norvovex.pmkernel.Project projectEntity = ( de.norvovex.pmkernel.Project ) DocumentEntityFactory.create( document );

        projectEntity.calculateAndAddProjectStates( factory, TimeTrackingCache.NO_CACHE );
    }

    /**
     * A failed reload is only logged; the view is redisplayed either way.
     */
    public void forceReload( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        try {
            document.reload();
        } catch ( DatastoreException ex ) {
            application.log( ex );
        }
        view.redisplay();
    }

    /**
     * For each job returned by getJobs(false, false), this fixes link captions, renumbers Number
     * and ProcessNumber, rewrites Description and saves the job. Datastore actions stay off for
     * the whole loop and are restored in finally. An exception stops the remaining jobs and is
     * rethrown after actions are back on.
     */
    public void refreshJobCaptions( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        Document document = view.getDocument();
        Application application = document.getApplication();

        Project projectUtil = new Project( document );
        CollectionDocument allJobs = projectUtil.getJobs( false, false );

        document.getDatastore().activateActions( false );
        try {
        String projectDescription = "";
        if ( ! document.getValue( "Description" ).isNull() )
            projectDescription = document.stringValue( "Description" );

        for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
            Document jobDoc = allJobs.getDocument( i );
            DocumentLinkCaptions.fix( jobDoc );

            jobDoc.autoNumber( "Number" );
            jobDoc.autoNumber( "ProcessNumber" );

            // Adaption of the Description field:
            if ( ! jobDoc.getValue( "Description" ).isNull() && ! projectDescription.equals( "" ) ) {
                String jobDescription = jobDoc.stringValue( "Description" );
                // Cut After the first Bracket "("
                int bracketIndex = jobDescription.indexOf( "(" );
                if ( bracketIndex < 0 ) {
                    jobDescription = projectDescription;
                } else {
                    // Cut job Bescription after bracket index and prepend new project description
                    String rest = jobDescription.substring( bracketIndex );
                    jobDescription = projectDescription + " " + rest;
                }
                jobDoc.setValue( "Description", jobDescription );
            }
            jobDoc.save( true );
        }
        } finally {
        document.getDatastore().activateActions( true );
        }
        // Reload because Element DocumentLinkCaption are changed without the document
        try {
            // The project is reloaded because the job saves changed linked captions outside the
            // view's copy of the project.
            document.reload();
        } catch ( DatastoreException ex ) {
            application.log( ex );
        }
        view.redisplay();
    }

    /**
     * Edits both SAP order numbers in a separate view. It does nothing when the project lacks
     * SAP_OrderNo0010 and refuses a project in state 0 with a save prompt.
     */
    public void edit_SAPOrderNumbers( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;
        Document document = view.getDocument();
        Application application = document.getApplication();

        if ( document.hasValue( "SAP_OrderNo0010" ) ) {

            if ( document.getState() == 0 ) {
                view.showDialog( new ViewDialog( ( byte ) 1,
                        application.getCaption( "System",
                                "Please save the Document before performing Actions with it" ), null ) );
                return;
            }

            View editView = application.getViewManager().createView();
            editView.setCaption( application.getCaption( "Application", "Alter SAP_Ordernumber" ) );
            Document editViewDocument = editView.getDocument( true );

            // The edit data keeps a link back to the project plus working copies of both numbers,
            // so the project changes only on OK.
            editViewDocument.addValue( "Document", new Value( new DocumentLink( document ) ), false );
            editViewDocument.addValue( "SAP_OrderNumber10", new Value( document.getValue( "SAP_OrderNo0010" ) ), false );
            editViewDocument.addValue( "SAP_OrderNumber50", new Value( document.getValue( "SAP_OrderNo0050" ) ), false );

            int row = 0;
            ViewComponent component = editView.createViewComponent( ( byte ) 1,
                    "label", 0, row, 1, 1 );
            ( ( LabelComponent ) component ).setCaption( application.getCaption( "Please alter field" ) + "   " );

            row++;
            editView.addLabel( new Geometry( 1, 1, 0, row ), application.getCaption( "Document", "SAP_OrderNo0010" ), null );
            component = editView.createViewComponent( ( byte ) 3, "SAP_OrderNumber10", 1, row, 1, 1 );
            row++;
            editView.addLabel( new Geometry( 1, 1, 0, row ), application.getCaption( "Document", "SAP_OrderNo0050" ), null );
            component = editView.createViewComponent( ( byte ) 3, "SAP_OrderNumber50", 1, row, 1, 1 );

            row += 2;
            component = editView.createViewComponent( ( byte ) 2, "Button_OK", 1, row, 1, 1 );
            ( ( LabelComponent ) component ).setCaption( application.getCaption( "OK" ) );
            ( ( ButtonComponent ) component ).setOnAction( "actionEvent:OK" );

            // On OK the listener writes both numbers onto the project loaded from the link. It
            // then runs the ValidityChecking action and validate. Any reported problem is shown as
            // a log and nothing is saved; without problems the project is saved and the view
            // closed.
            editView.setActionListener( new ExtendedActionListener() {
                public void actionPerformed( ActionEvent e ) throws Exception {
                    String actionCommand = e.getActionCommand();
                    View view = ( View ) e.getSource();
                    Application application = view.getApplication();
                    if ( actionCommand.equals( "OK" ) ) {
                        Document editViewDocument = view.getDocument();
                        // To get the Document we want to alter
                        Document project = editViewDocument.documentLinkValue( "Document" ).checkDocument();

                        // Set values in the Document
                        project.setValue( "SAP_OrderNo0010", editViewDocument.stringValue( "SAP_OrderNumber10" ) );
                        project.setValue( "SAP_OrderNo0050", editViewDocument.stringValue( "SAP_OrderNumber50" ) );
                        // Run the validity checks before saving manually.
                        application.performDocumentAction( project, "actionEvent:ValidityChecking" );
                        project.validate();

                        DocumentValidity validity = project.getValidity();
                        MemoryLog currentLog = new SimpleMemoryLog( application );
                        if ( validity != null ) {
                            // A validity of 0 adds nothing to the log, so the project is saved in
                            // the else branch below.
                            if ( validity.getValidity() != 0 ) {
                                currentLog.logAll( validity.createLog( project ) );
                            }
                        }
                        if ( currentLog != null && currentLog.size() > 0 ) {
                            view.showLog( currentLog, false );
                        } else {
                            // save if no errors occur.
                            project.save( true );
                            application.close( view );
                        }
                    }
                }
            } );
            application.show( editView );
        }
    }

    /**
     * Starts the billed-effort chart for any stored project.
     */
    public void billedEffort( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;
        Document document = view.getDocument();
        new ReportBilledEffortChartStarter( document );
    }

    /**
     * Lets Project.setActualCosts fill projectParentMap, then saves each document whose link is a
     * key of that map, then the project itself. Datastore actions are off for all these saves and
     * are restored in finally even when a save throws.
     */
    public void setActualCosts( ActionEvent e, View view ) throws Exception {
        if ( ! checkSaved( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        Projectile projectile = ( Projectile ) application.getComponentOfType( Projectile.class );

        document.getDatastore().activateActions( false );

        try {
        Map projectParentMap = new HashMap();
        Project projectUtil = new Project( document );
        projectUtil.setActualCosts( document, projectile, projectParentMap );

        Iterator iterator = projectParentMap.keySet().iterator();

        while ( iterator.hasNext() ) {
            // Keys must be DocumentLink objects; the map's values are never read here.
            DocumentLink projectLink = ( DocumentLink ) iterator.next();
            Document subDoc = projectLink.checkDocument();
            subDoc.save( true );
        }
        document.save( true );
        } finally {
        document.getDatastore().activateActions( true );
        }

        view.redisplay();
    }

    /**
     * Shows the function-point chart for a stored project.
     */
    public void calculateFunctionPoints( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;
        Document document = view.getDocument();
        FunctionPointUtils.showFunctionPointsChart( document );
    }

    /**
     * Builds the chart parameters from the top project, not from the current subproject. Inputdata
     * holds that single link, and Start and End are its planned dates, with ChartAction fixed to
     * "dummy". The chart then runs through performChart.
     */
    public void executeJobDelta( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        // Hole das Top-Projekt.
        Project projectUtil = new Project( document );
        Document topProject = projectUtil.getTopProject( false );

        // Erzeuge Parameterdokument.
        Document parameters = application.createDocument( "ProjectChart" );
        parameters.setValue( "ChartAction", "dummy" );
        DocumentLink projectLink = new DocumentLink( topProject );
        parameters.collectionValue( "Inputdata" ).add( new Value( projectLink ) ); 
        parameters.setValue( "Start", new DateTime( topProject.dateValue( "ProjectBeginDatePlanning" ) ) );
        parameters.setValue( "End", new DateTime( topProject.dateValue( "ProjectEndDatePlanning" ) ) );

        JobDelta chart = new JobDelta( application );
        performChart( chart, parameters, view );
    }

    /**
     * Same parameter building as executeJobDelta, with the ProjectDelta chart.
     */
    public void executeProjectDelta( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        // Hole das Top-Projekt.
        Project projectUtil = new Project( document );
        Document topProject = projectUtil.getTopProject( false );

        // Erzeuge Parameterdokument.
        Document parameters = application.createDocument( "ProjectChart" );
        parameters.setValue( "ChartAction", "dummy" );
        DocumentLink projectLink = new DocumentLink( topProject );
        parameters.collectionValue( "Inputdata" ).add( new Value( projectLink ) ); 
        parameters.setValue( "Start", new DateTime( topProject.dateValue( "ProjectBeginDatePlanning" ) ) );
        parameters.setValue( "End", new DateTime( topProject.dateValue( "ProjectEndDatePlanning" ) ) );

        ProjectDelta chart = new ProjectDelta( application );
        performChart( chart, parameters, view );
    }
    
    /**
     * Same parameter building, with the EmployeeOccupation chart.
     */
    public void executeEmployeeOccupation( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        // Hole das Top-Projekt.
        Project projectUtil = new Project( document );
        Document topProject = projectUtil.getTopProject( false );

        // Erzeuge Parameterdokument.
        Document parameters = application.createDocument( "ProjectChart" );
        parameters.setValue( "ChartAction", "dummy" );
        DocumentLink projectLink = new DocumentLink( topProject );
        parameters.collectionValue( "Inputdata" ).add( new Value( projectLink ) ); 
        parameters.setValue( "Start", new DateTime( topProject.dateValue( "ProjectBeginDatePlanning" ) ) );
        parameters.setValue( "End", new DateTime( topProject.dateValue( "ProjectEndDatePlanning" ) ) );

        EmployeeOccupation chart = new EmployeeOccupation( application );
        performChart( chart, parameters, view );
    }

    /**
     * Same as the delta charts, but the parameters come from the AssessmentChart template.
     */
    public void executeProjectDetail_Customerwise( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        // Hole das Top-Projekt.
        Project projectUtil = new Project( document );
        Document topProject = projectUtil.getTopProject( false );

        // Erzeuge Parameterdokument.
        Document parameters = application.createDocument( "AssessmentChart" );
        parameters.setValue( "ChartAction", "dummy" );
        DocumentLink projectLink = new DocumentLink( topProject );
        parameters.collectionValue( "Inputdata" ).add( new Value( projectLink ) ); 
        parameters.setValue( "Start", new DateTime( topProject.dateValue( "ProjectBeginDatePlanning" ) ) );
        parameters.setValue( "End", new DateTime( topProject.dateValue( "ProjectEndDatePlanning" ) ) );

        ProjectDetail_Customerwise chart = new ProjectDetail_Customerwise( application );
        performChart( chart, parameters, view );
    }

    /**
     * Same AssessmentChart parameters, with the BilledTime chart.
     */
    public void executeBilledTime( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();

        // Hole das Top-Projekt.
        Project projectUtil = new Project( document );
        Document topProject = projectUtil.getTopProject( false );

        // Erzeuge Parameterdokument.
        Document parameters = application.createDocument( "AssessmentChart" );
        parameters.setValue( "ChartAction", "dummy" );
        DocumentLink projectLink = new DocumentLink( topProject );
        parameters.collectionValue( "Inputdata" ).add( new Value( projectLink ) ); 
        parameters.setValue( "Start", new DateTime( topProject.dateValue( "ProjectBeginDatePlanning" ) ) );
        parameters.setValue( "End", new DateTime( topProject.dateValue( "ProjectEndDatePlanning" ) ) );

        BilledTime chart = new BilledTime( application );
        performChart( chart, parameters, view );
    }

    /**
     * Chooses how a chart's report selection is set. With several selections the user picks one in
     * a dialog, with exactly one it is set directly, and with none the chart runs without a
     * ReportSelection value.
     */
    private void performChart( ReportBasedChart chart, Document parameters, View view ) {
        List reportSelections = chart.getAvailableReportSelections();
        Application application = view.getApplication();
        
        // Wenn die Liste mehrere Reportselections enthält, 
        // dann zeige den Report Selection Dialog.
        if ( reportSelections.size() > 1 ) {
            // Hole alle Reportselection Namen in eine sortierte Menge, 
            // damit diese alphabetisch ausgegeben werden können.

            SortedSet< String > sorted = new TreeSet< String >();
            // A TreeSet sorts the names alphabetically and keeps each name only once. Example: B,
            // A, C are shown as A, B, C.
            for ( int i = 0; i < reportSelections.size(); i++ ) {
                ReportSelection reportSelection = ( ReportSelection ) reportSelections.get( i );
                sorted.add( reportSelection.getName() );
            }

            // Die sortierten Namen werden als Optionen und Beschriftungen übernommen.

            String[] options = new String[ reportSelections.size() ];
            // Both arrays are sized by the list, so names that occur twice leave unused null slots
            // at the end.
            String[] captions = new String[ reportSelections.size() ];
            int index = 0;
            Iterator i = sorted.iterator();
            while ( i.hasNext() ) {
                String name = ( String ) i.next();
                options[ index ] = name;
                captions[ index ] = name;
                index++;
            }

            ViewDialog dialog = new ViewDialog( ( byte ) 3, application.getCaption( "System", "Report selection" ),
                    "actionEvent:SelectReport", options, captions, false );
            view.showDialog( dialog );

            // Chart and parameters are kept in the view data until the SelectReport command
            // arrives in selectReport.
            ChartAndParameters data = new ChartAndParameters();
            data.chart = chart;
            data.parameters = parameters;
            view.setData( data );

        } else if ( reportSelections.size() == 1 ) {
            parameters.setValue( "ReportSelection", ( ( ReportSelection ) reportSelections.get( 0 ) ).getName() );
            chart.doChart( parameters, view );

        } else {
            // Ohne Report Selection wird der Chart ohne Auswahl erzeugt.
            chart.doChart( parameters, view );
        }
    }

    /**
     * Reads the chart and parameters stored by performChart. Concatenation with an empty string
     * turns the chosen dialog value into the selection name.
     */
    public void selectReport( ActionEvent e, View view ) throws Exception {
        ChartAndParameters data = ( ChartAndParameters ) view.getData();
        String reportSelectionName = "" + view.getDialog().getValue();
        data.parameters.setValue( "ReportSelection", reportSelectionName );
        data.chart.doChart( data.parameters, view );
    }

    /**
     * Holds a chart and its parameters between performChart and selectReport.
     */
    private class ChartAndParameters {
        public ReportBasedChart chart;
        public Document parameters;
    }
    
    /**
     * Builds the pmkernel2 project entity through the registered PMEntityRealm and opens the
     * fixed-price distribution dialog for it.
     */
    public void distributeFixPrice( ActionEvent e, View view ) throws Exception {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        
        // Hole uns den Project Entity.
        final PMEntityRealm entityRealm = ( PMEntityRealm ) application.getComponentOfType( PMEntityRealm.class );
        de.norvovex.pmkernel2.entities.Project project = ( de.norvovex.pmkernel2.entities.Project ) entityRealm.create( document );

        // Dialog anzeigen.
        application.show( new DistributeFixPriceDialog( application, project ) );
    }
    
    /**
     * Only passes the project link to the registered BudgetMatrixDialog component; this method
     * itself shows nothing.
     */
    public void createDetailBudget( ActionEvent e, View view ) {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        
        // Budgetmatrix für das Projekt setzen.
        final BudgetMatrixDialog budgetMatrix = ( BudgetMatrixDialog ) application.getComponentOfType( BudgetMatrixDialog.class );
        budgetMatrix.setProject( document.createDocumentLink() );
    }
    
    
    
    /**
     * Starts one workflow per job of the project entity, each with the current user as the
     * employee entity. A project without jobs starts none.
     */
    public void resourceClearingWorkflow( ActionEvent e, View view ) {
        if ( ! checkNotNew( view ) ) return;

        Document document = view.getDocument();
        Application application = document.getApplication();
        
        // Hole uns den Project Entity.
        Projectile projectile =
            ( Projectile ) application.getComponentOfType( Projectile.class );

        PMEntityRealm entityRealm = 
            ( PMEntityRealm ) application.getComponentOfType( PMEntityRealm.class );

        final de.norvovex.pmkernel2.entities.Employee employee = 
            ( de.norvovex.pmkernel2.entities.Employee ) entityRealm.create( projectile.getUser() );

        de.norvovex.pmkernel2.entities.Project projectEntity = ( de.norvovex.pmkernel2.entities.Project ) entityRealm.create( document );
        for ( final Iterator i = projectEntity.getJobs( ).iterator( ); i.hasNext( ); ) {
            final de.norvovex.pmkernel2.entities.Job jobEntity = ( de.norvovex.pmkernel2.entities.Job ) i.next( );

            WorkflowStarter.start( application, employee, jobEntity );
        }    
    }
    
    /**
     * Opens the offer subfolder of the project's Flyer folder, named by PrintingSettings. Unlike
     * most actions it runs without checkNotNew.
     */
    public void showOfferFiles( ActionEvent e, View view ) throws Exception {
        Application application = view.getApplication();
        Document document = view.getDocument();
        PrintingSettings settings = ( PrintingSettings ) application.getComponentOfType( PrintingSettings.class );
        Flyer flyer = ( Flyer ) application.getModule( "Flyer" );
        Folder folder = flyer.getFolder( document );
        
        String offerFolderName = settings.getOfferFolder();
        Folder offerFolder = folder.getFolder( offerFolderName, true );
        
        application.show( new FolderView( application, offerFolder ) );
    }

}
