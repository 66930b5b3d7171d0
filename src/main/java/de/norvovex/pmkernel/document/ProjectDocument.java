/*
 * Backs the project model with a stored document. Plain properties are read from and written to
 * named document fields on every call, so they never go stale. Linked entities are resolved
 * through DocumentEntityFactory in the load hooks that the model superclass declares. The
 * single-link setters update both the model's cached value through super and the link stored in
 * the document, so loading a link through such a setter also rewrites that field. A broken link is
 * logged through the application and left out rather than failing the load. reload rereads the
 * document and clears every cached link and list.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Budget;
import de.norvovex.pmkernel.Contact;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.State;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.ProjectModel;

import java.awt.Color;
import java.util.Date;

/**
 * Implements the model layer by leading the model calls through to an
 * underlying 20er-document.
 * 
 */
public class ProjectDocument extends ProjectModel
                             implements DocumentBasedEntity {

    /**
     * The wrapped document. Every accessor reads or writes it directly, so it must be set through
     * the Document constructor before any of them runs.
     */
    private Document document;
    /**
     * Used to fetch documents in find and to log broken links in the load hooks.
     */
    private Application application;
    /**
     * Supplies the datastore name that find puts into the link it builds.
     */
    private Datastore datastore;
    
    /**
     * Leaves document unset, so an instance built this way can serve find but not the accessors
     * that read the document.
     */
    public ProjectDocument( Datastore datastore ) {
        this.datastore = datastore;
        application = datastore.getApplication(); 
    }
    
    /**
     * Takes the application and datastore from the document itself, so all three fields refer to
     * the same store.
     */
    public ProjectDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.norvovex.pmkernel.Entity#getId()
     */
    @Override
    public String getId() {
        // The id is the document's Project field, the same key that find looks up under the
        // Project type.
        return document.stringValue( "Project" );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.norvovex.pmkernel.Entity#getCaption(boolean)
     */
    @Override
    public String getCaption( boolean includeType ) {
        return document.getDisplayName( includeType );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Entity#find(java.lang.String)
     */
    public Entity find( String id ) {
        // Builds a link to a Project document in this wrapper's datastore, keyed by id, with
        // access control turned off for this lookup.
        DocumentLink link = new DocumentLink( datastore.getName(), "Project", Value.create( id ) );
        link.setAccessControl( false );
        // A denied access and a missing document both end in null rather than an exception. A
        // found document gets a new wrapper, not this instance.
        try {
            Document document = application.getDocument( link );
            return new ProjectDocument( document );
        } catch ( AccessException e ) {
            return null;
        } catch ( DataNotFoundException e ) {
            return null;
        }
    }

    @Override
    protected void loadJobs() {

        // Collects the jobs in collection order. An entry that fails to load is logged and left
        // out, so the list can be shorter than the Jobs collection.
        EntityListImpl< Job > jobs = new EntityListImpl< Job >();

        Application application = document.getApplication();
        ValueList collection = document.collectionValue( "Jobs" );
        for ( int i = 0; i < collection.size(); i++ ) {
            // Entries without a document link are skipped before loading.
            // DocumentEntityFactory.load receives the index i, not the link.
            DocumentLink link = collection.get( i ).documentLinkValue();
            if ( link != null ) {
                try {
                    JobDocument job = (JobDocument)DocumentEntityFactory.load( document, "Jobs", i );
                    // Points each loaded job back at this wrapper as its project.
                    job.setProject( this );
                    jobs.add( job );
                } catch ( BrokenLinkException ex ) {
                    application.log( ex );
                }
            }
        }
        // Installs the list in the model even when it is empty: an empty Jobs collection yields an
        // empty list.
        setJobs( jobs );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.model.ProjectModel#loadBudgets()
     */
    @Override
    protected void loadBudgets() {

        // Unlike loadJobs, every Budgets entry is handed to the factory without a null-link check.
        // The factory result is cast to BudgetDocument, and each budget is linked back to this
        // project.
        EntityListImpl<Budget> budgets = new EntityListImpl<Budget>();

        Application application = document.getApplication();
        ValueList collection = document.collectionValue( "Budgets" );
        for ( int i = 0; i < collection.size(); i++ ) {
            try {
                BudgetDocument budget = (BudgetDocument)DocumentEntityFactory.load( document, "Budgets", i );
                budget.setProject( this );
                budgets.add( budget );
            } catch ( BrokenLinkException ex ) {
                application.log( ex );
            }
        }
        setBudgets( budgets );
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see de.norvovex.pmkernel.model.ProjectModel#loadParentProject()
     */
    @Override
    protected void loadParentProject() {
        Application application = document.getApplication();
        try {
            // Goes through the overridden setParentProject, so the resolved parent is also written
            // back into the ParentProject field as a fresh link.
            setParentProject((Project) DocumentEntityFactory.load( document, "ParentProject" ));
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /**
     * Loads the currency.
     * 
     * @see de.norvovex.pmkernel.model.ProjectModel#loadCurrency()
     */
    @Override
    protected void loadCurrency() {
        Application application = document.getApplication();
        try {
            // This class has no setCurrency override, so unlike the single-link setters here, the
            // resolved currency goes only into the model cache and no document field is written.
            setCurrency( (Currency) DocumentEntityFactory.load( document, "Currency" ) );
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getHasSapCommissionType()
     */
    @Override
    public boolean getHasSapCommissionType() {
        // Reports whether the field holds a value, so callers can check it before using
        // getSapCommissionType.
        return document.hasValue( "SAP_CommissionType" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getSapCommissionType()
     */
    @Override
    public String getSapCommissionType() {
        return document.stringValue( "SAP_CommissionType" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setSapCommissionType(java.lang.String)
     */
    @Override
    public void setSapCommissionType( String sapCommissionType ) {
        document.setValue( "SAP_CommissionType", sapCommissionType );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getHasSapCompany()
     */
    @Override
    public boolean getHasSapCompany() {
        return document.hasValue( "SAP_Company" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getSapCompany()
     */
    @Override
    public String getSapCompany() {
        return document.stringValue( "SAP_Company" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setSapCompany(java.lang.String)
     */
    @Override
    public void setSapCompany( String sapCompany ) {
        document.setValue( "SAP_Company", sapCompany );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getHasSapCostCenter0010()
     */
    @Override
    public boolean getHasSapCostCenter0010() {
        // The 0010 and 0050 cost centers are stored as document links in the fields ending in _10
        // and _50. These checks look at those link fields.
        return document.hasValue( "SAP_CostCenterDocument_10" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getHasSapCostCenter0050()
     */
    @Override
    public boolean getHasSapCostCenter0050() {
        return document.hasValue( "SAP_CostCenterDocument_50" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.model.ProjectModel#loadSapCostCenter0010()
     */
    @Override
    protected void loadSapCostCenter0010() {
        Application application = document.getApplication();
        try {
            // This class has no setSapCostCenter0010 override, so the loaded cost center goes only
            // into the model cache.
            setSapCostCenter0010((CostCenter) 
                    DocumentEntityFactory.load( document, "SAP_CostCenterDocument_10" ));
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.model.ProjectModel#loadSapCostCenter0050()
     */
    @Override
    protected void loadSapCostCenter0050() {
        Application application = document.getApplication();
        try {
            setSapCostCenter0050((CostCenter) 
                    DocumentEntityFactory.load( document, "SAP_CostCenterDocument_50" ));
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.document.DocumentBasedEntity#getDocument()
     */
    public Document getDocument() {
        return document;
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.document.DocumentBasedEntity#save()
     */
    public void save() throws ApplicationException, DatastoreException {
        // Saves with the two flags fixed at true and false. Only this document is saved; linked
        // entities cached in the model are not saved by this call.
        document.save( true, false );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.document.DocumentBasedEntity#remove()
     */
    public void remove() throws ApplicationException, DatastoreException {
        try {
            // An AccessException is logged and swallowed, so a denied delete returns normally.
            // ApplicationException and DatastoreException still reach the caller.
            document.delete( true, true, ArchiveManagerContainer.DEFAULT );
        } catch ( AccessException ex ) {
            document.getApplication().log( ex );
        }
    }

    
    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getExternal()
     */
    @Override
    public boolean getExternal() {
       return document.booleanValue( "External" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setExternal(boolean)
     */
    @Override
    public void setExternal( boolean external ) {
        document.setValue( "External", external );
    }


    @Override
    public String getActive() {
        return document.stringValue(  "Active" );
    }

    
    @Override
    public void setActive( String active ) {
        document.setValue(  "Active", active );
    }

    @Override
    protected void loadMilestones() {
        // Same load pattern as loadBudgets but without a back-reference: each Milestones entry is
        // loaded by index, and a broken one is logged through the application field and dropped.
        EntityListImpl< Milestone > milestones = new  EntityListImpl< Milestone >();
        ValueList collection = document.collectionValue( "Milestones" );
        for ( int i = 0; i < collection.size(); i++ ) {
            try {
                milestones.add( (Milestone)DocumentEntityFactory
                        .load( document,
                                "Milestones",
                                i ) );
            } catch ( BrokenLinkException ex ) {
                application.log( ex );
            }
        }
        setMilestones( milestones );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.model.ProjectModel#loadStates()
     */
    @Override
    protected void loadStates() {
        EntityListImpl< State > states = new  EntityListImpl< State >();
        // States are loaded by index like milestones, and each result is cast to State.
        ValueList collection = document.collectionValue( "States" );
        for ( int i = 0; i < collection.size(); i++ ) {
            try {
                states.add( (State)DocumentEntityFactory
                        .load( document,
                                "States",
                                i ) );
            } catch ( BrokenLinkException ex ) {
                application.log( ex );
            }
        }
        setStates( states );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.model.ProjectModel#loadSubprojects()
     */
    @Override
    protected void loadSubprojects() {
        EntityListImpl< Project > subprojects = new  EntityListImpl< Project >();
        // Subprojects are loaded without being linked back to this project, unlike jobs and
        // budgets.
        ValueList collection = document.collectionValue( "Subprojects" );
        for ( int i = 0; i < collection.size(); i++ ) {
            try {
                subprojects.add( (Project)DocumentEntityFactory
                        .load( document,
                                "Subprojects",
                                i ) );
            } catch ( BrokenLinkException ex ) {
                application.log( ex );
            }
        }
        setSubprojects( subprojects );
    }

    @Override
    public Date getProjectBeginDatePlanning() {
        // A missing date comes back as null instead of failing on getTime.
        DateTime dateTime = document.dateTimeValue( "ProjectBeginDatePlanning" );
        return dateTime == null ? null : dateTime.getTime();
    }
    
    @Override
    public void setProjectBeginDatePlanning( Date projectBeginDatePlanning ) {
        // Every call also overwrites BeginTime with 0. A value meant for setBeginTime must
        // therefore be set after the planning begin date, or it is lost.
        document.setValue( "ProjectBeginDatePlanning", new DateTime( projectBeginDatePlanning ) );
        document.setValue( "BeginTime", 0 );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getProjectEndDatePlanning()
     */
    @Override
    public Date getProjectEndDatePlanning() {
        DateTime dateTime = document.dateTimeValue( "ProjectEndDatePlanning" );
        return dateTime == null ? null : dateTime.getTime();
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setProjectEndDatePlanning(java.util.Date)
     */
    @Override
    public void setProjectEndDatePlanning( Date projectEndDatePlanning ) {
        // Likewise writes 1 into EndTime on every call, replacing any value set earlier through
        // setEndTime.
        document.setValue( "ProjectEndDatePlanning", new DateTime( projectEndDatePlanning ) );
        document.setValue( "EndTime", 1 );
    }

    @Override
    public boolean getPreventProjectPlanning() {
        return document.booleanValue( "PreventProjectPlanning" );
    }
    
    @Override
    public void setPreventProjectPlanning( boolean preventProjectPlanning ) {
        document.setValue( "PreventProjectPlanning", preventProjectPlanning );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setTopProject(de.norvovex.pmkernel.Project)
     */
    @Override
    public void setTopProject( Project entity ) {
        // Updates the model cache first, then the document. A null entity stores the Value built
        // from byte 8. Any other entity must be a ProjectDocument; another Project class fails the
        // cast after the cache has already changed, leaving the document untouched.
        super.setTopProject( entity );
        if ( entity == null ) {
            document.setValue( "TopProject", new Value( (byte) 8 ) );
        } else {
            document.setValue( "TopProject", ((ProjectDocument) entity).getDocument().createDocumentLink() );
        }
    }
    
    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.model.ProjectModel#loadTopProject()
     */
    @Override
    protected void loadTopProject() {
        try {
            // Goes through the override above, so loading rewrites TopProject with a link to the
            // resolved document.
            setTopProject((Project) DocumentEntityFactory.load( document, "TopProject" ));
        } catch ( BrokenLinkException ex ) {
           application.log( ex );
        }
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setCustomer(de.norvovex.pmkernel.Customer)
     */
    @Override
    public void setCustomer( Customer entity ) {
        super.setCustomer( entity );
        if ( entity == null ) {
            document.setValue( "Customer", new Value( (byte) 8 ) );
        } else {
            document.setValue( "Customer", ((CustomerDocument) entity).getDocument().createDocumentLink() );
        }
    }

    /**
     * Loads the customer, and performs notification shielding.
     * 
     * @see de.norvovex.pmkernel.model.ProjectModel#loadCustomer()
     */
    @Override
    protected void loadCustomer() {
        // Notification is switched off while the customer loads, so the link that the overridden
        // setCustomer writes back into the Customer field is written with notifications off. The
        // previous setting is restored afterwards, also after a logged broken link.
        boolean notifyTemp = document.isNotifyOn();
        document.setNotifyOn( false );
        try {
            setCustomer( (Customer) DocumentEntityFactory.load( document, "Customer" ) );
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
        document.setNotifyOn( notifyTemp );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.model.ProjectModel#loadContact()
     */
    @Override
    protected void loadContact() {
        try {
            // Unlike loadCustomer, this leaves notification on while the overridden setContact
            // writes the link back.
            setContact((Contact) DocumentEntityFactory.load( document, "Contact" ));
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setContact(de.norvovex.pmkernel.Contact)
     */
    @Override
    public void setContact( Contact entity ) {
        super.setContact( entity );
        if ( entity == null ) {
            document.setValue( "Contact", new Value( (byte) 8 ) );
        } else {
            // The entity must be a ContactDocument; its document supplies the stored link.
            document.setValue( "Contact", ((ContactDocument) entity).getDocument().createDocumentLink() );
        }
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setUnit(de.norvovex.pmkernel.Unit)
     */
    @Override
    public void setUnit( Unit unit ) {
        super.setUnit( unit );
        if ( unit == null ) {
            document.setValue( "Unit", new Value( (byte) 8 ) );
        } else {
            document.setValue( "Unit", ((UnitDocument) unit).getDocument().createDocumentLink() );
        }
    }

    @Override
    protected void loadUnit() {
        try {
            setUnit((Unit) DocumentEntityFactory.load( document, "Unit" ));
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    @Override
    public String getTypeCommission() {
        // The getter and the setter both use the field TypeCommision, so they read and write the
        // same value.
        return document.stringValue(  "TypeCommision" );
    }
    
    @Override
    public void setTypeCommission( String typeCommission ) {
        document.setValue( "TypeCommision", typeCommission );
    }

    @Override
    public String getPriority() {
        return document.stringValue( "Priority" );
    }
    
    @Override
    public void setPriority( String priority ) {
        document.setValue( "Priority", priority );
    }

    @Override
    public boolean getFixed() {
        return document.booleanValue( "Fixed" );
    }
    
    @Override
    public void setFixed( boolean fixed ) {
        document.setValue( "Fixed", fixed );
    }

    @Override
    public String getNumber() {
        return document.stringValue( "Number" );
    }
    
    @Override
    public void setNumber( String number ) {
        document.setValue( "Number", number );
    }

    @Override
    public String getDescription() {
        return document.stringValue( "Description" );
    }
    
    @Override
    public void setDescription( String description ) {
        document.setValue( "Description", description );
    }


    @Override
    public String getCostCenter() {
        return document.stringValue( "CostCenter" );
    }
    
    
    @Override
    public void setCostCenter( String costCenter ) {
        document.setValue( "CostCenter", costCenter );
    }


    @Override
    public String getCategory() {
        return document.stringValue( "Category" );
    }

    
    @Override
    public void setCategory( String category ) {
        document.setValue( "Category", category );
    }

    
    @Override
    public String getCategory3() {
        return document.stringValue( "Category3" );
    }

    
    @Override
    public void setCategory3( String category3 ) {
        document.setValue( "Category3", category3 );
    }

    
    @Override
    public String getCategory4() {
        return document.stringValue( "Category4" );
    }

    
    @Override
    public void setCategory4( String category4 ) {
        document.setValue( "Category4", category4 );
    }


    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getProjectTimePlanning()
     */
    @Override
    public double getProjectTimePlanning() {
        return document.doubleValue(  "ProjectTimePlanning" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setProjectTimePlanning(double)
     */
    @Override
    public void setProjectTimePlanning( double projectTimePlanning ) {
        document.setValue(  "ProjectTimePlanning", projectTimePlanning );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setParentProject(de.norvovex.pmkernel.Project)
     */
    @Override
    public void setParentProject( Project entity ) {
        // Same order as setTopProject: the cache first, then the ParentProject field, which
        // getIsTopProject reads.
        super.setParentProject( entity );
        if ( entity == null ) {
            document.setValue( "ParentProject", new Value( (byte) 8 ) );
        } else {
            document.setValue( "ParentProject", ((ProjectDocument) entity).getDocument().createDocumentLink() );
        }
    }
    
    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.document.DocumentBasedEntity#reload()
     */
    public void reload() throws DatastoreException {
        // Rereads the document first, then clears every cached link and list. Going through super
        // skips this class's setters, so no nulls are written into the freshly loaded fields.
        // Plain properties need no clearing because they are read from the document on each call.
        document.reload();
        super.setBudgets( null );
        super.setContact( null );
        super.setCurrency( null );
        super.setCustomer( null );
        super.setJobs( null );
        super.setMilestones( null );
        super.setParentProject( null );
        super.setSapCostCenter0010( null );
        super.setSapCostCenter0050( null );
        super.setStates( null );
        super.setSubprojects( null );
        super.setTopProject( null );
        super.setUnit( null );
        super.setProjectManagers( null );
        super.setProjectTeam( null );
        super.setResponsible( null );
    }

    public boolean getIsTopProject() {
        // A project counts as top-level when the raw ParentProject value reports isNull.
        return document.getValue( "ParentProject" ).isNull();
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getProbability()
     */
    @Override
    public double getProbability() {
        return document.doubleValue( "Probability" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getProfitability()
     */
    @Override
    public double getProfitability() {
        // Profitability is only read here; this class has no setter for it.
        return document.doubleValue( "Profitability" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setProbability(double)
     */
    @Override
    public void setProbability( double probability ) {
        document.setValue( "Probability", probability );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getHasSapOrderNo0010()
     */
    @Override
    public boolean getHasSapOrderNo0010() {
        return document.hasValue( "SAP_OrderNo0010" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getSapOrderNo0010()
     */
    @Override
    public String getSapOrderNo0010() {
        return document.stringValue( "SAP_OrderNo0010" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setSapOrderNo0010(java.lang.String)
     */
    @Override
    public void setSapOrderNo0010( String sapOrderNo0010 ) {
        document.setValue( "SAP_OrderNo0010", sapOrderNo0010 );
        
    }
    
    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getHasSapOrderNo0050()
     */
    @Override
    public boolean getHasSapOrderNo0050() {
        return document.hasValue( "SAP_OrderNo0050" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#getSapOrderNo0050()
     */
    @Override
    public String getSapOrderNo0050() {
        return document.stringValue( "SAP_OrderNo0050" );
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setSapOrderNo0050(java.lang.String)
     */
    @Override
    public void setSapOrderNo0050( String sapOrderNo0050 ) {
        document.setValue( "SAP_OrderNo0050", sapOrderNo0050 );
    }

    public DocumentValidity checkValid() {
        // Validation runs first, so the returned validity reflects the current field values,
        // including unsaved changes.
        document.validate();
        return document.getValidity();
    }

    @Override
    public Date getLastActivityChange() {
        DateTime dateTime = document.dateTimeValue( "LastActivityChange" );
        return dateTime == null ? null : dateTime.getTime();
    }
    
    @Override
    public void setLastActivityChange( Date lastActivityChange ) {
        document.setValue( "LastActivityChange", new DateTime( lastActivityChange ) );
    }

    
    @Override
    protected void loadProjectManagers() {
        // Project managers and team members are link collections loaded like milestones, and each
        // entry is cast to Employee.
        EntityListImpl< Employee > projectManagers = new  EntityListImpl< Employee >();
        ValueList collection = document.collectionValue( "ProjectManagers" );
        for ( int i = 0; i < collection.size(); i++ ) {
            try {
                projectManagers.add( (Employee)DocumentEntityFactory
                        .load( document,
                                "ProjectManagers",
                                i ) );
            } catch ( BrokenLinkException ex ) {
                application.log( ex );
            }
        }
        setProjectManagers( projectManagers );
    }

    
    @Override
    protected void loadProjectTeam() {
        EntityListImpl< Employee > projectTeam = new  EntityListImpl< Employee >();
        ValueList collection = document.collectionValue( "ProjectTeam" );
        for ( int i = 0; i < collection.size(); i++ ) {
            try {
                projectTeam.add( (Employee)DocumentEntityFactory
                        .load( document,
                                "ProjectTeam",
                                i ) );
            } catch ( BrokenLinkException ex ) {
                application.log( ex );
            }
        }
        setProjectTeam( projectTeam );
    }


    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Project#setResponsible(de.norvovex.pmkernel.Employee)
     */
    @Override
    public void setResponsible( Employee entity ) {
        // The entity must be an EmployeeDocument. The setter follows the same cache-then-document
        // order as the other single-link setters.
        super.setResponsible( entity );
        if ( entity == null ) {
            document.setValue( "Responsible", new Value( (byte) 8 ) );
        } else {
            document.setValue( "Responsible", ((EmployeeDocument) entity).getDocument().createDocumentLink() );
        }
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.model.ProjectModel#loadResponsible()
     */
    @Override
    protected void loadResponsible() {
        try {
            setResponsible((Employee) DocumentEntityFactory.load( document, "Responsible" ));
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /**
     * BeginTime and EndTime are plain numbers here. The planning date setters overwrite them with
     * 0 and 1.
     */
    public double getBeginTime() {
        return document.doubleValue( "BeginTime" );
    }

    public void setBeginTime( double beginTime ) {
        document.setValue( "BeginTime", beginTime );
    }

    public double getEndTime() {
        return document.doubleValue( "EndTime" );
    }

    public void setEndTime( double endTime ) {
        document.setValue( "EndTime" , endTime );
    }
    
    public boolean getIsNull_EndTime() {
        // Checks the raw EndTime value, separately from the number that getEndTime returns.
        return document.getValue( "EndTime" ).isNull();
    }

    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Entity#getStateValue()
     */
    public LocalizedString getStateValue() {
        return document.getStateValue();
    }
    
    /* (non-Javadoc)
     * @see de.norvovex.pmkernel.Entity#getStateColor()
     */
    public Color getStateColor() {
        return document.getStateColor();
    }

		public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
			// Passes all three arguments to the document unchanged and returns its result.
			return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
		}

}
