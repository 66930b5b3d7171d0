/*
 * Static helpers that keep a call's State in step with its issues and turn an issue into a ticket.
 * calculateCallState folds the State of every linked issue through IssueState.add,
 * updateCallStateOfIssue writes that combined state onto the issue's Call, and
 * createTicketFromIssue copies issue fields into a new Ticket that it returns without calling
 * save.
 */
package de.norvovex.modules.callCenter;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

public class CallCenterUtilities {
    
    /**
     * Returns null for an empty collection. An issue whose link, document or State cannot be read
     * or resolved is silently skipped. Since add is order-independent, issues in Closed and
     * Processing give Processing in either order.
     */
    public static IssueState calculateCallState(
        Application app,
        Collection issues ) {
            
        IssueState result = null;
        for( int i=0; i<issues.size(); ++i ) {
            try {
                DocumentLink link = ( DocumentLink )issues.get( i ).documentLinkValue();
                link.setAccessControl( false );
                Document issueDocument = app.getDocument( link );
                if( result==null ) {
                    result = IssueState.forName( issueDocument.stringValue( "State" ) );
                }
                else {
                    result = IssueState.add( result, IssueState.forName( issueDocument.stringValue( "State" ) ) );       
                } 
            }
            catch( Exception ex ) {}
        }

        return( result );
    }
    
    /**
     * Any failure is swallowed. With no readable issues the combined state is null, getName
     * throws, and the call stays unchanged. The call is saved here only when getState() returns 2;
     * otherwise the new State is set but not saved.
     */
    public static void updateCallStateOfIssue( Document issue ) {
        
        try {
            Application app = issue.getApplication();
            Document call = issue.followLink( "Call", false );
            IssueState newState = calculateCallState( app, call.collectionValue( "Issues" ) );
            call.setValue( "State", newState.getName() );
            if( call.getState()==2 ) {
                call.save( true );
            }
        }
        catch( Exception ex ) {}
        
    }
    
    /**
     * Responsible goes into Developers, Testers, both or neither per the flags. A blank Priority
     * maps to NORMAL's severity; an unknown one is logged and Severity is left unset.
     */
    public static Document createTicketFromIssue( Document issue, boolean asDeveloper, boolean asTester ) {
        Application app = issue.getApplication();
        Document ticket = app.create( "Default", "Ticket" );
        ticket.setValue( "NameLong", issue.getValue( "Name" ) );
        ticket.setValue( "Description", issue.getValue( "Note" ) );
        if( asDeveloper ) {
            ticket.collectionValue( "Developers" ).add( issue.getValue( "Responsible" ) );
        }
        if( asTester ) {
            ticket.collectionValue( "Testers" ).add( issue.getValue( "Responsible" ) );
        }
        ticket.setValue( "FixedVersionDate", issue.getValue( "Deadline" ) );

        try {
            IssuePriority priority = IssuePriority.forName( issue.stringValue( "Priority" ) );
            ticket.setValue( "Severity", priority.getTicketSeverity() );
        }
        catch( ClassNotFoundException ex ) {
            app.log( ex, "Invalid issue priority" );
        }
        
        return( ticket );
    }
    
}
