/*
 * Base for consolidate plugins that list the current user's WorkingTime records. loadEntries
 * queries the datastore and hands each found document to the subclass's createEntry. The subclass
 * also decides, through getExcludedPresences, which presence types are left out. New entries,
 * auto-close, overdue lookup and actions are not supported here.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.intro.consolidate.ConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

abstract public class WorkingTimePlugin implements ConsolidatePlugin, ApplicationComponent {
    
    
    protected Application application;
    protected PMEntityRealm entityRealm;
    
    
    public WorkingTimePlugin( Application application, PMEntityRealm entityRealm ) {
        this.application = application;
        this.entityRealm = entityRealm;
    }
    

    /**
     * Returns an empty list when Projectile has no current user. Without loadClosed, a start
     * before today is moved up to today, so past records are dropped: for a window from three days
     * ago to next week, only today onward is queried. The range includes start and excludes end.
     */
    public List loadEntries( Date start, Date end, boolean loadClosed ) {
        
        Document employeeDocument = getProjectile().getUser();
        if( employeeDocument == null )
            return Collections.EMPTY_LIST;
        
        DateTime today = application.now();
        today.setMidnight( false );
        
        if( !loadClosed && start.before( today.getTime() ) )
            start = today.getTime();
        
        List result = new ArrayList();
        
        Query query = Query.create( true, "WorkingTime" );
        query.add( "Employee", "=", new Value( employeeDocument.createDocumentLink() ) );
        query.add( "Date", ">=", new Value( new DateTime( start ) ) );
        query.add( "Date", "<", new Value( new DateTime( end ) ) );

        // Each excluded type adds its own != condition, so a record is kept only if its Presence
        // differs from all of them; an empty collection excludes nothing.
        for( Iterator iterator=getExcludedPresences().iterator(); iterator.hasNext(); ) {
            WorkingTimeType type = (WorkingTimeType)iterator.next();
            query.add( "Presence", "!=", new Value( type.getName() ) );
        }
        
        query.sort( "Date", true );
        
        CollectionDocument documents = application.perform( query, "Default" );
        for( int i=0; i<documents.getDocumentCount(); i++ ) {
            
            Document document = documents.getDocument( i );
            
            // Every entry gets the same today date, computed once before the query.
            result.add( createEntry( document, today.getTime() ) );
            
        }
        
        return result;
        
    }
    
    
    /**
     * Called once per found WorkingTime document, with today's date as the second argument.
     */
    protected abstract ConsolidateEntry createEntry( Document document, Date date );

    
    protected abstract Collection getExcludedPresences();
    

    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        //  no action
    }

    
    public Date findEarliestOverdue() {
        return null;
    }

    
    private Projectile getProjectile() {
        return (Projectile)application.getComponentOfType( Projectile.class );
    }

    
    public boolean getSupportsNewEntry() {
        return false;
    }

    
    public void createNew( DateTime date, String text ) {
        // N/A
    }

    
    public boolean getSupportsAutoClose() {
        return false;
    }

}
