/*
 * Wraps a stored direct-cost document so it can serve as the direct-cost model. Plain fields are
 * read and written by name straight on the document. Each linked entity is set both on the
 * inherited model and as a document link in the matching field. The load methods resolve those
 * links through DocumentEntityFactory and pass the result back through the same setters. An
 * instance built from a datastore has no document and is used as a lookup handle for find, while
 * save, remove, reload and checkValid pass through to the wrapped document.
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
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ValueAddedTax;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.DirectCostModel;

import java.awt.Color;
import java.util.Date;

/**
 * Document wrapper class for DirectCosts.
 */
public class DirectCostDocument
        extends DirectCostModel
        implements DocumentBasedEntity {

    /* External state */
    private Document document;
    /* Internal state */
    private Application application;
    private Datastore datastore;

    /**
     * Leaves document null, so of this class's methods only find, which needs just the datastore
     * and application, can be used on an instance made this way.
     */
    public DirectCostDocument( Datastore datastore ) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }

    /**
     * Application and datastore are taken from the document, so find on this instance searches the
     * datastore the document came from.
     */
    public DirectCostDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }

    /** Returns the directCost of this directCost object. */
    @Override
    public String getDirectCost() {
        return document.stringValue( "DirectCost" );
    }

    /** Sets the directCost of this directCost element. */
    @Override
    public void setDirectCost( String directCost ) {
        document.setValue( "DirectCost", directCost );
    }


    /** Returns the description of this directCost. */
    @Override
    public String getDescription() {
        return document.stringValue( "Description" );
    }

    /** Sets the description of this directCost. */
    @Override
    public void setDescription( String description ) {
        document.setValue( "Description", description );
    }

    /** Employee entity accessor. */
    @Override
    public void setEmployee( Employee entity ) {
        // The model copy is updated before the field. A null entity stores the empty value of the
        // document link type, the same type code 8 that marks link values, so the field is cleared
        // rather than keeping the old link. A non-null entity must be an EmployeeDocument or the
        // cast throws ClassCastException.
        super.setEmployee( entity );
        if ( entity == null )
            // empty value of the document link type
            document.setValue( "Employee", new Value( (byte)8 ) );
        else
            document.setValue( "Employee",
                    ( (EmployeeDocument)entity ).getDocument()
                        .createDocumentLink() );
    }

    /**
     * Goes through setEmployee rather than the super setter, so the loaded entity is also written
     * back to the Employee field as a link. A broken link is only logged, and the model's employee
     * is then left as it was.
     */
    @Override
    protected void loadEmployee() {
        try {
            setEmployee( (Employee)DocumentEntityFactory.load(
                    document, "Employee" ) );
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /** Project entity accessor. */
    @Override
    public void setProject( Project entity ) {
        // Same contract as setEmployee: the model is set first, and any non-null Project must be a
        // ProjectDocument for the cast to succeed.
        super.setProject( entity );
        if ( entity == null )
            document.setValue( "Project", new Value( (byte)8 ) );
        else
            document.setValue( "Project",
                    ( (ProjectDocument)entity ).getDocument()
                        .createDocumentLink() );
    }

    @Override
    protected void loadProject() {
        try {
            setProject( (Project)DocumentEntityFactory.load(
                    document, "Project" ) );
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /** Job entity accessor. */
    @Override
    public void setJob( Job entity ) {
        super.setJob( entity );
        if ( entity == null )
            document.setValue( "Job", new Value( (byte)8 ) );
        else
            document.setValue( "Job",
                    ( (JobDocument)entity ).getDocument().createDocumentLink() );
    }

    @Override
    protected void loadJob() {
        try {
            // Like the other loaders, the result of DocumentEntityFactory is cast to the expected
            // entity type before being stored, and a broken link is logged instead of propagated.
            setJob( (Job)DocumentEntityFactory.load(
                    document, "Job" ) );
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /** Returns the date of this DirectCost element. */
    @Override
    public Date getDate() {
        return document.dateTimeValue( "Date" ).getTime();
    }

    /** Sets the date of this directCost. */
    @Override
    public void setDate( Date date ) {
        // The Date is wrapped in the platform DateTime type that the Date field holds; getDate
        // unwraps it again with getTime.
        document.setValue( "Date", new DateTime( date ) );
    }

    /**
     * Currency entity accessor.
     */
    @Override
    public void setCurrency( Currency entity ) {
        super.setCurrency( entity );
        if ( entity == null )
            document.setValue( "Currency", new Value( (byte)8 ) );
        else
            document.setValue( "Currency",
                    ( (CurrencyDocument)entity ).getDocument()
                        .createDocumentLink() );
    }

    @Override
    protected void loadCurrency() {
        try {
            setCurrency( (Currency)DocumentEntityFactory.load(
                    document, "Currency" ) );
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /**
     * Returns the rate for the directCost.
     */
    @Override
    public double getRate() {
        return document.doubleValue( "Rate" );
    }

    /**
     * Sets the rate for the directCost.
     */
    @Override
    public void setRate( double rate ) {
        // Rate, Amount and AmountTotal are stored independently; setting one of them here never
        // recomputes the others.
        document.setValue( "Rate", rate );
    }

    /**
     * Cost entity accessor.
     */
    @Override
    public void setCost( Cost entity ) {
        super.setCost( entity );
        if ( entity == null )
            document.setValue( "Cost", new Value( (byte)8 ) );
        else
            document.setValue( "Cost",
                    ( (CostDocument)entity ).getDocument().createDocumentLink() );
    }

    @Override
    protected void loadCost() {
        try {
            setCost( (Cost)DocumentEntityFactory.load(
                    document, "Cost" ) );
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /**
     * Returns the directCostAmount of the directCost element.
     */
    @Override
    public double getAmount() {
        return document.doubleValue( "Amount" );
    }

    /**
     * Sets the amount of the directCost element.
     */
    @Override
    public void setAmount( double amount ) {
        document.setValue( "Amount", amount );
    }

    /**
     * ValueAddedTax entity accessor.
     */
    @Override
    public void setValueAddedTax( ValueAddedTax entity ) {
        super.setValueAddedTax( entity );
        if ( entity == null )
            document.setValue( "ValueAddedTax", new Value( (byte)8 ) );
        else
            document.setValue( "ValueAddedTax",
                    ( (ValueAddedTaxDocument)entity ).getDocument()
                        .createDocumentLink() );
    }

    @Override
    protected void loadValueAddedTax() {
        try {
            setValueAddedTax( (ValueAddedTax)DocumentEntityFactory.load(
                    document, "ValueAddedTax" ) );
        } catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }

    /**
     * Returns the amountTotal of the directCost element.
     */
    @Override
    public double getAmountTotal() {
        return document.doubleValue( "AmountTotal" );
    }

    /**
     * Sets the amount total of the directCost element.
     */
    @Override
    public void setAmountTotal( double amountTotal ) {
        // The total is stored as given; for example, setting amount 100 and then total 119 keeps
        // both values exactly, with no check that they agree.
        document.setValue( "AmountTotal", amountTotal );
    }

    /**
     * Returns the note of this directCost element.
     */
    @Override
    public String getNote() {
        return document.stringValue( "Note" );
    }

    /**
     * Sets the note of this directCost element.
     */
    @Override
    public void setNote( String note ) {
        document.setValue( "Note", note );
    }

    /**
     * Returns the cashUp for this directCost element.
     */
    @Override
    public boolean getCashUp() {
        return document.booleanValue( "CashUp" );
    }

    /**
     * Sets the cashUp of this directCost element.
     */
    @Override
    public void setCashUp( boolean cashUp ) {
        document.setValue( "CashUp", cashUp );
    }

    @Override
    public String getId() {
        // The id lives in the DirectCost field, so getId and setId read and write the same value
        // as getDirectCost and setDirectCost.
        return document.stringValue( "DirectCost" );
    }

    @Override
    public void setId( String id ) {
        document.setValue( "DirectCost", id );
    }

    @Override
    public String getCaption( boolean includeType ) {
        return document.getDisplayName( includeType );
    }

    /**
     * Builds a link to the DirectCost with key id in this wrapper's datastore and switches access
     * control off on it. A document the current user could not open is therefore still found. An
     * access refusal and a missing document both yield null, so callers cannot tell the two apart.
     */
    public Entity find( String id ) {

        // look up the direct cost without access control
        DocumentLink link = new DocumentLink(
                ".",
                datastore.getName(),
                "DirectCost", Value.create( id ) );
        link.setAccessControl( false );
        try {
            // This local document shadows the field; the result is a new wrapper, and this
            // instance keeps its own document.
            Document document = application.getDocument( link );
            return new DirectCostDocument( document );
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

        // A refused delete is logged here and not rethrown, so the method returns normally and the
        // document stays in place. Other failures propagate as the declared exceptions.
        try {
            document.delete( true, true, ArchiveManagerContainer.DEFAULT );
        } catch ( AccessException ex ) {
            document.getApplication().log( ex );
        }
    }

    /** Reloads the document. */
    public void reload()
            throws DatastoreException {

        // The document is reloaded first, and then the cached linked entities are cleared. This
        // way the model no longer holds entities resolved from the old field values.
        document.reload();
        // The super setters are used on purpose: they touch only the model, whereas this class's
        // setters called with null would overwrite the freshly reloaded links with empty values.
        super.setCost( null );
        super.setCurrency( null );
        super.setEmployee( null );
        super.setJob( null );
        super.setProject( null );
        super.setValueAddedTax( null );
    }

    @Override
    public DocumentValidity checkValid() {
        // Validation runs before getValidity, so the result reflects the document's current field
        // values rather than an earlier check.
        document.validate();
        return document.getValidity();
    }

    public LocalizedString getStateValue() {
        return document.getStateValue();
    }

    public Color getStateColor() {
        return document.getStateColor();
    }

    /**
     * Delegates unchanged to the document to satisfy DocumentBasedEntity, and the document's
     * boolean result is returned as is.
     */
    public boolean recalculateFigures(
            FigureAgeDefinition age, boolean onlyVisible,
            boolean recalculateOutdated ) {
        return document.recalculateFigures(
                age, onlyVisible, recalculateOutdated );
    }

}
