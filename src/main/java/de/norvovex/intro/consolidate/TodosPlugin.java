package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.appointments.TodoState;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Todo;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TodosPlugin implements ConsolidatePlugin, ApplicationComponent {
    
    
    private Application application;
    private PMEntityRealm entityRealm;
    
    
    public TodosPlugin( Application application, PMEntityRealm entityRealm ) {
        this.application = application;
        this.entityRealm = entityRealm;
    }

    
    public String getName() {
        return "Todos";
    }
    
    
    public List loadEntries( Date start, Date end, boolean loadClosed ) {
        
        Document employeeDocument = getProjectile().getUser();
        if( employeeDocument == null )
            return Collections.EMPTY_LIST;
        
        List result = new ArrayList();
        
        Query query = Query.create( true, "Todo" );
        query.add( Query.exp( "Employee", "=", new Value( employeeDocument.createDocumentLink() ) ) );
        query.add( "Date", ">=", new Value( new DateTime( start ) ) );
        query.add( "Date", "<", new Value( new DateTime( end ) ) );
        if( !loadClosed ) {
            query.add( "State", "!=", new Value( TodoState.CANCELLED.getName() ) );
            query.add( "State", "!=", new Value( TodoState.FINISHED.getName() ) );
        }
        query.sort( "Date", true );

        CollectionDocument documents = application.perform( query, "Default" );
        for( int i=0; i<documents.getDocumentCount(); i++ ) {
            
            Document document = documents.getDocument( i );
            
            Todo todo = (Todo)entityRealm.create( document );
            
            result.add( TodosEntry.createEntry(this, todo) );
            
        }
        
        return result;
        
    }
    
    
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        
        String entryId = actionEvent.getActionCommand();
        
        DocumentLink link = new DocumentLink( ".", "Default", "Todo", new Value( entryId ) );
        try {
            application.show( application.getDocument( link ) );
        } catch (DataNotFoundException ex) {
            application.getCurrentView().show( ex );
        }
        
    }
    
    
    public Date findEarliestOverdue() {
        
        Document employeeDocument = getProjectile().getUser();
        if( employeeDocument == null )
            return null;

        Query query = Query.create( true, "Todo" );
        query.add( Query.exp( "Employee", "=", new Value( employeeDocument.createDocumentLink() ) ) );
        // The cutoff is the application's local time, so overdue means dated before now.
        query.add( "Date", "<", new Value( application.getLocalTime().now() ) );
        query.add( "State", "!=", new Value( TodoState.CANCELLED.getName() ) );
        query.add( "State", "!=", new Value( TodoState.FINISHED.getName() ) );
        // Ascending order plus a result size of 1 makes the single row the earliest one.
        query.sort( "Date", true );
        query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );

        CollectionDocument documents = application.perform( query, "Default" );

        // Null is returned both when there is no user and when nothing is overdue, so callers
        // cannot tell these cases apart.
        if( documents.getDocumentCount() == 0 )
            return null;

        Document document = documents.getDocument( 0 );

        DateTime result = document.dateValue( "Date" );
        return result == null ? null : result.getTime();

    }

    
    private Projectile getProjectile() {
        return (Projectile)application.getComponentOfType( Projectile.class );
    }

    
    public boolean getSupportsNewEntry() {
        return true;
    }

    
    public void createNew( DateTime date, String text ) {
        
        // Date and text are stored as given. Employee stays unset when Projectile reports no user.
        Document document = application.create( "Todo" );
        document.setValue( "Date", date );
        document.setValue( "Name", text );
        Document employeeDocument = getProjectile().getUser();
        if( employeeDocument != null )
            document.setValue( "Employee", employeeDocument.createDocumentLink() );
        
        try {
            // This method only shows the new document and does not store it itself. An
            // ApplicationException from show is reported through the application instead of being
            // propagated.
            application.show( document );
        }
        catch( ApplicationException ex ) {
            application.show( ex );
        }
        
    }

    
    public boolean getSupportsAutoClose() {
        return true;
    }

}
