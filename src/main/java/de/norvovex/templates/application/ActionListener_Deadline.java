/*
 * Maintains deadline documents that belong to a milestone. On creation it sets the report date to
 * the current time and links the logged-in employee. Before an insert or update with a linked
 * milestone, it builds a Deadline for the document and calls createRights(false). After an insert,
 * update or delete, it recalculates the milestone's LastDeadlineDate as the latest MilestoneDate
 * among the milestone's deadlines and saves the milestone. After an insert it also refreshes any
 * open view of that milestone. Validation rejects a report date that is later than the milestone
 * date.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Deadline;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Deadline implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = ( Document )e.getSource();
        Application application = document.getApplication();

        if ( e.getActionCommand().equals( "AfterCreate" ) ) {
            DateTime now = application.now();

            document.setValue( "ReportDate", new Value( now, ( byte )4 ) );

            // Set logged Employee as employee for the deadline
            Projectile projectile
                    = ( Projectile )application.getComponentOfType( Projectile.class );
            Document employee = projectile.getUser();

            // Without a logged-in user, Employee is left as the new document had it.
            if ( employee != null ) {
                document.setValue( "Employee", new DocumentLink( employee ) );
            }
        }
        else if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );
        }
        else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );
        }
        else if ( e.getActionCommand().equals( "BeforeInsert" ) ) {
            // Rights are created only when the Milestone field holds a link.
            if ( document.getValue( "Milestone" ).documentLinkValue() != null ) {
                Deadline deadline = null;

                // A DataNotFoundException is silently ignored. Other datastore errors are passed
                // to the application handler, so the insert is not aborted here.
                try {
                    deadline = new Deadline( document );

                    deadline.createRights( false );
                }
                catch ( DataNotFoundException e2 ) {
                }
                catch ( DatastoreException e2 ) {
                    application.handleException( e2 );
                }
            }
        }
        else if ( e.getActionCommand().equals( "BeforeUpdate" ) ) {
            if ( document.getValue( "Milestone" ).documentLinkValue() != null ) {
                Deadline deadline = null;

                try {
                    // This is the same rights step as before an insert, so an update that changes
                    // the milestone link recreates the rights for the current link.
                    deadline = new Deadline( document );

                    deadline.createRights( false );
                }
                catch ( DataNotFoundException e2 ) {
                }
                catch ( DatastoreException e2 ) {
                    application.handleException( e2 );
                }
            }
        }
        else if ( e.getActionCommand().equals( "AfterInsert" ) ) {

            // Milestone must be reloaded to actualiz the deadline GUI element
            DocumentLink msLink = document.documentLinkValue( "Milestone" );

            // Only a milestone that is currently shown in a view gets the AfterReload action,
            // which brings its deadline list up to date. When no view is open, nothing is
            // refreshed.
            View view = application.getViewManager().getViewForDocument( msLink );
            if ( view != null ) {
                application.performViewAction( view, "actionEvent:AfterReload" );
            }

            // Find last Deadline and set it in the milestone if necessary
            findAndSetLastDeadline( document );
        }
        else if ( e.getActionCommand().equals( "AfterUpdate" ) ) {
            // Find last Deadline and set it in the milestone if necessary
            findAndSetLastDeadline( document );
        }
        else if ( e.getActionCommand().equals( "AfterDelete" ) ) {
            // Find last Deadline and set it in the milestone if necessary
            findAndSetLastDeadline( document );
        }
    }

    protected boolean valid( Document document ) {
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( document );

        acceptChange( document );

        if ( validity == null ) {
            validity = document.getValidity();
        }
        else {
            validity.add( document.getValidity() );
        }

        // Both dates are copied into DateTime objects so they can be compared with compare.
        DateTime dtReport = new DateTime( document.getValue( "ReportDate" ).dateValue() );
        DateTime dtMilestone = new DateTime( document.getValue( "MilestoneDate" ).dateValue() );

        // Example: a report date two days after the milestone date makes compare return a positive
        // value, so ReportDate is marked invalid. Equal dates return 0 and pass. The check applies
        // only when no earlier problem was recorded.
        if ( dtReport.compare( dtMilestone ) > 0 && validity == null ) {
            String errorText
                    = "Date of milestone must be later than report date";

            validity = new DocumentValidity( document, ( byte )2, null );

            validity.invalidateField( "ReportDate", ( byte )2, errorText );
        }

        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        }
        else {
            return true;
        }
    }

    protected boolean acceptChange( Document document ) {
        DocumentValidity validity = null;
        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Loads the linked milestone, reads each deadline in its Deadlines collection, keeps the
     * latest MilestoneDate found, writes it into LastDeadlineDate and saves the milestone.
     */
    protected void findAndSetLastDeadline( Document document ) {
        Value lastDeadline = null;

        Application application = document.getApplication();

        // check if milestone has LastDeadlineDate field
        DocumentTemplate template = application.getTemplate( "Milestone" );
        // Milestone templates without LastDeadlineDate are left alone, so this listener also works
        // with templates that lack that field.
        if ( !template.hasValue( "LastDeadlineDate" ) ) {
            return;
        }

        lastDeadline = new Value( "" );

        // Get reference of milestone
        if ( !document.getValue( "Milestone" ).isNull() ) {
            DocumentLink msLink = document.documentLinkValue( "Milestone" );
            // Access control is turned off on this link and on each deadline link, so loading is
            // not limited by the current user's rights.
            msLink.setAccessControl( false );

            // Get milestone
            Document milestone = null;
            try {
                // An AccessException leaves milestone null without any message, while datastore
                // errors are logged. In both cases no update is made.
                milestone = application.getDocument( msLink );
            }
            catch ( AccessException e1 ) {
            }
            catch ( DatastoreException e1 ) {
                application.log( e1 );
            }

            if ( milestone != null ) {
                // Get deadlines collection from milestone
                ValueList deadlines = milestone.collectionValue( "Deadlines" );

                DateTime dtRef = null;
                // iterate through the deadlines
                for ( int i = 0; i < deadlines.size(); i++ ) {
                    DocumentLink dlLink
                            = deadlines.get( i ).documentLinkValue();
                    // A deadline that cannot be loaded stays null and is skipped, so it does not
                    // count toward the latest date.
                    dlLink.setAccessControl( false );

                    Document deadline = null;
                    try {
                        // get deadline
                        deadline = application.getDocument( dlLink );
                    }
                    catch ( AccessException e1 ) {
                    }
                    catch ( DatastoreException e1 ) {
                        application.log( e1 );
                    }

                    if ( deadline != null ) {
                        // The first deadline that loads sets dtRef. Each later deadline replaces
                        // dtRef only when its MilestoneDate is later. Example: dates on days 2, 5
                        // and 3 give dtRef 2, then 5, and it stays 5.
                        if ( dtRef == null ) {
                            dtRef = deadline.dateValue( "MilestoneDate" );
                        }
                        else {
                            DateTime milestoneDate = deadline.dateValue( "MilestoneDate" );
                            if ( dtRef.compare( milestoneDate ) < 0 ) {
                                dtRef = new DateTime( milestoneDate );
                            }
                        }
                    }
                }

                // If the collection is empty or no deadline loaded, dtRef is still null and is
                // wrapped unchanged into the value written to the milestone.
                lastDeadline = new Value( dtRef );

                milestone.setValue( "LastDeadlineDate", lastDeadline );

                try {
                    // A failed save is only logged, so the event that triggered the recalculation
                    // still completes.
                    milestone.save( true );
                }
                catch ( DatastoreException e1 ) {
                    application.log( e1 );
                }
                catch ( ApplicationException e1 ) {
                    application.log( e1 );
                }
            }
        }
    }
}
