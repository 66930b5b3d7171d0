package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.DatastoreFactory;
import com.infodesire.v20.datastore.SQLDatastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Portfolio;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.consolidation.budget.BudgetCategory;
import de.norvovex.pmkernel.consolidation.budget.BudgetConsolidator;
import de.norvovex.pmkernel.consolidation.budget.ConsolidatedBudget;
import de.norvovex.pmkernel.consolidation.budget.ConsolidatedBudgets;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.DetailBudgetModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Document wrapper class for DetailBudgets.
 */
public class DetailBudgetDocument
        extends DetailBudgetModel
        implements DocumentBasedEntity {

    /* External state */
    private Document document;
    /* Internal state */
    private Application application;
    private Datastore datastore;

    /**
     * Leaves document null, so every field accessor, save and remove need an instance built from a
     * Document, such as one returned by find.
     */
    public DetailBudgetDocument( Datastore datastore ) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }

    /**
     * Application and datastore come from the document, so find and logging use the same ones the
     * document belongs to.
     */
    public DetailBudgetDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }

    /** Returns the description of this budget. */
    public String getDescription() {
        return document.stringValue( "Description" );
    }

    /** Sets the description of this budget. */
    public void setDescription( String description ) {
        document.setValue( "Description", description );
    }

    /** Returns the target time of the budget. */
    @Override
    public double getTargetTime() {
        return document.doubleValue( "TargetTime" );
    }

    /** Defines the targetTime of this budget. */
    @Override
    public void setTargetTime( double targetTime ) {
        document.setValue( "TargetTime", targetTime );
    }

    /** Returns the begin of the planning. */
    @Override
    public Date getBegin() {
        return document.dateTimeValue( "DateBegin" ).getTime();
    }

    /** Defines the begin of the planning. */
    @Override
    public void setBegin( Date begin ) {
        document.setValue( "DateBegin", new DateTime( begin ) );
    }

    /** Returns the end of the planning. */
    @Override
    public Date getEnd() {
        return document.dateTimeValue( "DateEnd" ).getTime();
    }

    /** Defines the end of the planning. */
    @Override
    public void setEnd( Date end ) {
        document.setValue( "DateEnd", new DateTime( end ) );
    }

    /**
     * Returns the budget note.
     */
    public String getNote() {
        return document.stringValue( "Note" );
    }

    /** Sets the note of this DetailBudget. */
    public void setNote( String note ) {
        document.setValue( "Note", note );
    }

    @Override
    public String getId() {
        return document.stringValue( "Id" );
    }

    @Override
    public String getCaption( boolean includeType ) {
        return document.getDisplayName( includeType );
    }

    /**
     * Looks up another DetailBudget by its key in this instance's datastore, bypassing access
     * control. Returns null instead of throwing when the lookup is refused or no such budget
     * exists.
     */
    public Entity find( String id ) {

        // look up the budget without access control
        DocumentLink link = new DocumentLink(
                ".", datastore.getName(),
                "DetailBudget", Value.create( id ) );
        link.setAccessControl( false );
        try {
            Document document = application.getDocument( link );
            return new DetailBudgetDocument( document );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex1 ) {
            return null;
        }
    }

    public Document getDocument() {
        return document;
    }

    public void save()
            throws ApplicationException,
            DatastoreException {

        document.save( true, false );
    }

    public void remove()
            throws ApplicationException,
            DatastoreException {

        // A refused delete is logged and reaches the caller; other failures
        // propagate as the declared exceptions.
        try {
            document.delete( true, true, ArchiveManagerContainer.DEFAULT );
        } catch ( AccessException ex ) {
            document.getApplication().log( ex );
            throw ex;
        }
    }

    @Override
    public void setProject( Project entity ) {
        // The model keeps the entity first, then the document gets a link, or an empty link value
        // for null. A non-null entity must be a ProjectDocument, otherwise the cast throws
        // ClassCastException.
        super.setProject( entity );
        if ( entity == null )
            // empty value of the document link type
            document.setValue( "Project", new Value( (byte)8 ) );
        else
            document.setValue( "Project",
                    ( (ProjectDocument)entity ).getDocument()
                        .createDocumentLink() );
    }

    @Override
    public void setPortfolio( Portfolio entity ) {
        // Same rule as setProject: a non-null entity must be a PortfolioDocument.
        super.setPortfolio( entity );
        if ( entity == null )
            // empty value of the document link type
            document.setValue( "Portfolio", new Value( (byte)8 ) );
        else
            document.setValue( "Portfolio",
                    ( (PortfolioDocument)entity ).getDocument()
                        .createDocumentLink() );
    }

    public void reload()
            throws DatastoreException {
        document.reload();
        // Clears the cached project through super, not this.setProject, so the freshly reloaded
        // Project link in the document is not overwritten with an empty value.
        super.setProject( null );
    }

    @Override
    protected void loadProject() {
        Application application = document.getApplication();
        // Notifications are off while setProject writes the loaded link back into the document, so
        // loading is not reported as a change. The previous state is restored afterwards, also
        // after a broken link.
        boolean notify = document.isNotifyOn();
        document.setNotifyOn( false );
        try {
            setProject( (Project)DocumentEntityFactory.load(
                    document, "Project" ) );
        } catch ( BrokenLinkException ex ) {
            // A broken link is logged and the project stays unset.
            application.log( ex );
        }
        document.setNotifyOn( notify );
    }

    @Override
    protected void loadPortfolio() {
        Application application = document.getApplication();
        // Same notification handling as loadProject.
        boolean notify = document.isNotifyOn();
        document.setNotifyOn( false );
        try {
            setPortfolio( (Portfolio)DocumentEntityFactory.load(
                    document, "Portfolio" ) );
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
        document.setNotifyOn( notify );
    }

    /**
     * Returns the supplied information for the different fields of this budget.
     */
    public BudgetCategory[] getCategories() {
        Document document = getDocument();
        List categoriesList = new ArrayList();

        // Fields are visited in document order, so categories come out in that order. The field
        // list must stay in step with the one in getStringCategories.
        for ( int i = 0; i < document.size(); i++ ) {
            String field = document.getName( i );

            // check the relevant fields that are used in the budget concept
            if ( !( field.equals( "Project" ) ||
                    field.equals( "Portfolio" ) ||
                    field.equals( "Employee" ) ||
                    field.equals( "UnitEmployee" ) ||
                    field.equals( "UnitProject" ) ||
                    field.equals( "OccupationJob" ) ||
                    field.equals( "OccupationTT" ) ||
                    field.equals( "CostUnit" ) ||
                    field.equals( "CostCenterProject" ) ||
                    field.equals( "CostCenterEmployee" ) ||
                    field.equals( "Cost" ) ) )
                continue;

            // read the value from the field
            List values = new ArrayList();

            // Empty fields add no category, so the array can be shorter than the field list, or
            // empty.
            if ( !document.getValue( field ).isNull() ) {
                // Each category gets a one-element list holding the raw field value, link values
                // included.
                values.add( document.getValue( field ) );

                try {
                    // fetch categories IDs and use it as values
                    BudgetCategory category = new BudgetCategory(
                            BudgetCategoryType.forName( field ),
                            values );
                    categoriesList.add( category );
                } catch ( ClassNotFoundException ex ) {
                    // A field name without a matching category type is logged and skipped.
                    application.log( ex );
                }
            }
        }

        // create budget categories based on the one that
        // can be found by iterating trough this Document
        BudgetCategory[] budgetCategories =
                new BudgetCategory[categoriesList.size()];

        for ( int i = 0; i < categoriesList.size(); i++ ) {
            budgetCategories[i] = (BudgetCategory)categoriesList.get( i );
        }

        return budgetCategories;
    }

    /** Returns the supplied information for the different fields of this budget
     * as Strings. */
    public String[] getStringCategories() {

        Document document = getDocument();

        List categoriesList = new ArrayList();
        // The result is the coordinate key getTrackedTime looks up, so the field list and the
        // document order both shape that key.
        for ( int i = 0; i < document.size(); i++ ) {
            String field = document.getName( i );

            // check the relevant fields that are used in
            // the budget concept in the categories
            if ( field.equals( "Project" ) ||
                    field.equals( "Portfolio" ) ||
                    field.equals( "Employee" ) ||
                    field.equals( "UnitEmployee" ) ||
                    field.equals( "UnitProject" ) ||
                    field.equals( "OccupationJob" ) ||
                    field.equals( "OccupationTT" ) ||
                    field.equals( "CostUnit" ) ||
                    field.equals( "CostCenterProject" ) ||
                    field.equals( "CostCenterEmployee" ) ||
                    field.equals( "Cost" ) ) {

                // Null fields are skipped, as in getCategories.
                if ( !document.getValue( field )
                        .isNull() ) {

                    // read the value from the field
                    Value value = document.getValue( field );

                    // for document links use the first key as value
                    String content = value.stringValue();
                    // Type code 8 is the one the setters write as the empty link value. For a
                    // link, its first key replaces the string form: a Project link keyed "P-100"
                    // contributes "P-100".
                    if ( value.getType() == 8 ) {
                        content = value.documentLinkValue()
                                .getKey( 0 );
                    }
                    categoriesList.add( content );
                }
            }
        }

        // create budget categories based on the one that can be found
        // by iterating trough this document
        String[] budgetCategories = new String[categoriesList.size()];

        for ( int i = 0; i < categoriesList.size(); i++ ) {
            budgetCategories[i] = (String)categoriesList.get( i );
        }

        return budgetCategories;
    }


    /**
     * Returns the planned projecttime.
     *
     * @return the target time
     */
    public double getProjectTimePlanning() {
        // Reads the same TargetTime field as getTargetTime; setProjectTimePlanning and
        // setTargetTime write the same value.
        return document.doubleValue( "TargetTime" );
    }

    /**
     * Defines the projecttime planning.
     *
     * @param targetTime Plan projecttime
     */
    public void setProjectTimePlanning( double targetTime ) {
        document.setValue( "TargetTime", targetTime );
    }

    /**
     * Call this method to get information about the time that was
     * booked on this budget. It does this by using the
     * BudgetConsolidator and fetching the result for the
     * categories that this budget shall be tracked against.
     */
    public double getTrackedTime() {

        double time = 0.0;

        // create budget consolidator
        Application application = this.getDocument().getApplication();
        // A fresh datastore is built on every call from the default datastore's configuration, not
        // from the one this budget was loaded from.
        Datastore defaultDatastore = application.getDefaultDatastore();
        DatastoreFactory datastoreFactory = (DatastoreFactory)application
                .getComponentOfType( DatastoreFactory.class );
        Datastore secondaryDatastore = null;

        try {
            secondaryDatastore = datastoreFactory.createDatastore(
                    defaultDatastore.getConfig(), application );
        } catch ( Exception ex ) {
            // Any failure creating it becomes an unchecked RuntimeException.
            throw new RuntimeException(
                    "Cannot install secondary datastore", ex );
        }

        // The consolidator runs on the new datastore for this budget; its result is cast through
        // Object to ConsolidatedBudgets.
        BudgetConsolidator consolidator =
                new BudgetConsolidator(
                        secondaryDatastore, this, null );

        // fetch results
        ConsolidatedBudgets consolidatedBudgets =
                (ConsolidatedBudgets)(Object)consolidator.getResult();
        // the consolidation is done: the new datastore's connection is closed
        if ( secondaryDatastore instanceof SQLDatastore )
            ( (SQLDatastore)secondaryDatastore ).close();

        // retrieve all involved categories
        String[] coordinates = getStringCategories();

        // fetch the correct consolidated budget
        ConsolidatedBudget cb = consolidatedBudgets.getResult(
                coordinates );
        // No consolidated budget for these coordinates yields 0.0.
        if ( cb != null )
            time = cb.getTime();
        return time;
    }

    public LocalizedString getStateValue() {
        return document.getStateValue();
    }

    public Color getStateColor() {
        return document.getStateColor();
    }

    public boolean recalculateFigures(
            FigureAgeDefinition age, boolean onlyVisible,
            boolean recalculateOutdated ) {
        return document.recalculateFigures(
                age, onlyVisible, recalculateOutdated );
    }

}
