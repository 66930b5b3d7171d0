package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.intro.consolidate.AbstractConsolidateEntry;
import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;
import com.infodesire.v20.intro.consolidate.EntryPriority;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.appointments.TodoState;
import de.norvovex.pmkernel2.entities.Todo;

import java.util.Calendar;
import java.util.Date;

public class TodosEntry extends AbstractConsolidateEntry {
    
    
    private Todo entity;
    
    
    public TodosEntry( Todo entity, ConsolidatePlugin plugin, Date time, Date endTime, boolean hasTime, Action action, EntryPriority priority, boolean closed ) {
        
        // The permission arguments after closed all come from the entity's own allowed flags, with
        // getUpdateAllowed passed for two of them.
        super( plugin, time, endTime, hasTime, action, priority, closed, entity.getUpdateAllowed(), entity.getUpdateAllowed(), entity.getRemoveAllowed(), entity.getReadAllowed() );
        
        this.entity = entity;
        
    }

    
    public static TodosEntry createEntry( ConsolidatePlugin plugin, Todo entity ) {
        
        Date time = entity.getDate();
        
        DateTime dateTime = new DateTime( time );
        boolean hasTime = dateTime.get( Calendar.HOUR_OF_DAY ) != 0 || dateTime.get( Calendar.MINUTE ) != 0;
        
        LocalizedString caption = new LocalizedString( null, entity.getCaption( false ) );
        
        Action action = new Action( entity.getId(), caption, entity.getId(), true, true, null, null, null, null, "todo_i1_16.gif", null, (byte) 5 );
        
        TodoState state = TodoState.DEFAULT;
        try {
            // A state name that forName cannot resolve throws ClassNotFoundException, which leaves
            // DEFAULT in place instead of failing the whole entry.
            state = TodoState.forName( entity.getState() );
        } catch (ClassNotFoundException ex) {
            //  keep default state
        }
        
        return new TodosEntry( entity, plugin, time, null, hasTime, action, EntryPriority.PRIORITY_DEFAULT, state == TodoState.CANCELLED || state == TodoState.FINISHED );
        
    }
    
    
    public void close() throws ApplicationException, DatastoreException {
        
        entity.setState( TodoState.FINISHED.getName() );
        
        entity.save();
        
    }
    
    
    public void reopen() throws ApplicationException, DatastoreException {
        
        entity.setState( TodoState.PROCESSING.getName() );
        
        entity.save();
        
    }
    
    
    public void remove() throws ApplicationException, DatastoreException {
        
        entity.remove();
        
    }
    

}
