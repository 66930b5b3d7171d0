/*
 * Wraps a milestone document so it can be closed, linked to its project, validated and moved to a
 * new date. valid() passes one DocumentValidity through validBegin, checkMilestoneNumber and
 * checkProjectPeriod in turn, and each step may add field errors to it. validEnd then stores the
 * result on the document only when its level is non-zero. close() and move() write the document's
 * date fields directly. Only move() saves the document.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.resolve.PeriodOutOfRange;

import java.util.Calendar;

/*
    <p>This class allows you to manipulate Milestone objects with the help of high-level
    methods. This hides some of the complexity from the business logic.</p>
*/
public class Milestone extends DirectProjectDependant {

    /**
     * The same document as bobData; every method here reads and writes it through this field.
     */
    protected Document milestone;

    public Milestone( Document bobData ) {
        super( bobData );
        this.milestone = bobData;
    }

    public void close() {
        // Does nothing when the template has no ClosedDate field or the milestone is already
        // closed, so repeated calls keep the first close date.
        if( !milestone.hasValue( "ClosedDate" ) )
            return;
        if( !milestone.getValue( "ClosedDate" ).isNull() )
            return;
        ValueList deadlines = milestone.collectionValue( "Deadlines" );
        // Defaults to the current moment and is replaced only in the branch below.
        DateTime closeDate = new DateTime();
        if( deadlines.size() > 0 ) {
            try {
                // Only the last entry in Deadlines is checked. Not-found or access errors are
                // swallowed, which leaves the current time as the close date.
                Document lastDeadline = application.getDocument( deadlines.get( deadlines.size() - 1 ).documentLinkValue() );
                // Uses the deadline's MilestoneDate as the close date only when it equals its
                // ReportDate.
                if( lastDeadline.dateValue( "MilestoneDate" ).equals( lastDeadline.dateValue( "ReportDate" ) ) )
                    closeDate = lastDeadline.dateValue( "MilestoneDate" );
            } catch( DataNotFoundException ex ) {
            } catch( AccessException ex ) {
            }
        }
        milestone.setValue( "ClosedDate", closeDate );
    }

    public Document getProjectDocument() {
        // Returns null when the Project link is absent or empty. Load errors go to
        // handleException, and null is returned.
        Value value = milestone.getValue( "Project" );
        if( value != null && !value.isNull() ) {
            DocumentLink documentLink = value.documentLinkValue();
            Document document = null;
            Application application = milestone.getApplication();
            try {
                document = application.getDocument( documentLink );
            } catch( AccessException ex ) {
                application.handleException( ex );
            } catch( DataNotFoundException ex ) {
                application.handleException( ex );
            }
            return document;
        }
        return null;
    }

    /** Validates the milestone and merges the result with its current validity.
    */
    protected DocumentValidity validBegin() {
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( milestone );
        // The result of acceptChange is not used here.
        acceptChange();
        if( validity == null )
            validity = milestone.getValidity();
        else
            validity.add( milestone.getValidity() );
        // Guarantees a non-null result: when neither the validator nor the document provide a
        // validity, a fresh one at level 0 is created.
        if( validity == null )
            validity = new DocumentValidity( this.milestone, (byte) 0, null );
        return validity;
    }

    protected boolean validEnd( DocumentValidity validity ) {
        // set validity to doc if there is an error, else return true
        if( validity == null || validity.getValidity() == 0 )
            return true;
        milestone.setValidity( validity );
        return false;
    }

    public boolean valid() {
        DocumentValidity validity = validBegin();
        // The number check runs before the period check; both add to the same validity object.
        validity = checkMilestoneNumber( validity );
        validity = checkProjectPeriod( validity );
        return validEnd( validity );
    }

    /** Check milestone date againt reasonable project period range.
    */
    protected DocumentValidity checkProjectPeriod( DocumentValidity validity ) {
        Document project = getProjectDocument();
        // The check is skipped when no project can be loaded.
        if( project != null ) {
            DateTime date = new DateTime( milestone.getValue( "Date" ).dateValue() );
            DateTime projectBegin = new DateTime( project.getValue( "ProjectBeginDatePlanning" ).dateValue() );
            DateTime projectEnd = new DateTime( project.getValue( "ProjectEndDatePlanning" ).dateValue() );
            // Date is passed as both begin and end, so that single day is checked against the
            // project's planning begin and end.
            validity = PeriodOutOfRange.check( milestone, validity, date, date, projectBegin, projectEnd );
        }
        return validity;
    }

    /**
        Assures that milestone's date is not set in the past.
    */
    public void checkMilestonePast( DocumentValidity validity ) {
        // Merges the document's stored validity first, so errors already on the milestone are
        // kept.
        if( validity == null )
            validity = milestone.getValidity();
        else
            validity.add( milestone.getValidity() );
        DateTime end = new DateTime( milestone.getValue( "Date" ).dateValue() );
        DateTime now = new DateTime();
        // Truncating now to midnight lets a milestone dated today pass. For example, at 14:00 on
        // day D a milestone at 09:00 on D passes, but one on D-1 fails.
        now.set( Calendar.HOUR_OF_DAY, 0 );
        now.set( Calendar.MINUTE, 0 );
        now.set( Calendar.SECOND, 0 );
        now.set( Calendar.MILLISECOND, 0 );
        if( now.compare( end ) > 0 ) {
            // The validity is stored on the document only when it was created here. A validity
            // passed in or taken from the document is changed in place.
            boolean created = validity == null;
            if( created )
                validity = new DocumentValidity( milestone, (byte) 2, null );
            validity.invalidateField( "Date", (byte) 2,
                        "Date of milestone cannot be in the past" );
            if( created )
                milestone.setValidity( validity );
        }
    }

    /** Check whether milestone number is already in use.
    */
    public DocumentValidity checkMilestoneNumber( DocumentValidity validity ) {
        Application application = milestone.getApplication();
        if( milestone.hasValue( "Number" ) && !milestone.getValue( "Number" ).isNull() ) {
            Query query = new Query();
            // Access control is off, so milestones the current user cannot see still count as
            // duplicates.
            query.setAccessControl( false );
            query.setDocumentType( "Milestone" );
            query.addQueryExpression( new QueryExpression( "Number", (byte) 0, milestone.getValue( "Number" ) ) );
            // A second expression on this milestone's own Milestone value, with operator code 1,
            // narrows the match to the other milestones with the same Number.
            query.addQueryExpression( new QueryExpression(
                    "Milestone", (byte) 1, milestone.getValue( "Milestone" ) ) );
            CollectionDocument result = application.performQuery( query );
            if( result.getDocumentCount() > 0 ) {
                // Any hit invalidates Number at level 2. When the caller passed null, a level-0
                // validity is created first to carry the error.
                if( validity == null )
                    validity = new DocumentValidity( milestone, (byte) 0, null );
                validity.invalidateField( "Number", (byte) 2,
                        application.getCaption( "Validity", "The number chosen for this milestone is already being used by another milestone" ) );
            }
        }
        return validity;
    }

    /** Accepts every change, as no check is applied.
    */
    public boolean acceptChange() {
        DocumentValidity validity = null;
        if( validity != null ) {
            milestone.setValidity( validity );
            return false;
        }
        return true;
    }

    /** Advances this milestone to a different date.
        @param dateField calendar field to change, e.g. Calendar.DATE
    */
    public void move( int dateField, int amount ) throws DatastoreException, ApplicationException {
        // Adds amount to the given calendar field of Date; for example Calendar.MONTH with -1
        // moves the date one month back. The document is saved at once, and save errors propagate.
        DateTime date = milestone.dateTimeValue( "Date" );
        date.add( dateField, amount );
        milestone.setValue( "Date", date );
        milestone.save( true );
    }
}
