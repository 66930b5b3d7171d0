/*
 * Intro list plugin that builds the current user's schedule for the coming seven days.
 * reloadListData first takes the user's Action records as the base list. It then gathers
 * TimeEntry, WorkingTime, Milestone and Holyday records into one collection, orders those by a
 * date-and-type key and appends their links after the actions. getListData loads once lazily and
 * reuses the result until reloadListData runs again.
 */
package de.norvovex.intro.plugins;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.intro.my.impl.AbstractDocumentListPlugin;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class MySchedule extends AbstractDocumentListPlugin {
    
    
    public MySchedule( Application application ) {
        super( application, application.getCaption( "Intro", "My schedule" ) );
    }
    
    
    /**
     * Holds the Action query result with the sorted links of the other types appended; null until
     * the first load.
     */
    private ValueList listData;
        
    
    protected ValueList getListData() {
        
        if( listData == null )
            reloadListData();
        
        return listData;
        
    }
    
    
    protected void reloadListData() {
        
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
        Document employee = projectile.getUser();
        
        DateTime today = application.now();
        today.setMidnight( false );
        
        // A second now() call keeps today separate; sevenDays becomes the upper bound seven
        // calendar days ahead, and every query below includes both ends.
        DateTime sevenDays = application.now();
        sevenDays.setMidnight( true );
        sevenDays.add( Calendar.DATE, 7 );

        
        
        //  Merge actions, then sort and append time entries, working times, milestones and holydays
        
        
        CollectionDocument listDataDoc = new CollectionDocumentImpl( application );
        
        Query query = Query.create( false, "Action" );
        query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        query.add( Query.exp( "Date", ">=", new Value( today ) ) );
        query.add( Query.exp( "Date", "<=", new Value( sevenDays ) ) );
        
        // Actions form the start of the list and never pass through the sort map below, so they
        // stay ahead of all other entries in query order.
        listData = application.perform( query, application.getDefaultDatastore() ).getCollection();
        
        query = Query.create( false, "TimeEntry" );
        query.add( Query.exp( "Date", ">=", new Value( today ) ) );
        query.add( Query.exp( "Date", "<=", new Value( sevenDays ) ) );
        query.add( Query.exp( "Users", "contains", new Value( employee.createDocumentLink() ) ) );
        
        // Each result is merged into listDataDoc with the same arguments, so all four types end up
        // in one collection before sorting.
        listDataDoc.add( application.perform( query, application.getDefaultDatastore() ), false, (byte) 3 );
        
        query = Query.create( false, "WorkingTime" );
        query.add( Query.exp( "Date", ">=", new Value( today ) ) );
        query.add( Query.exp( "Date", "<=", new Value( sevenDays ) ) );
        // Plain presence and planned presence are left out, so only the remaining presence types
        // reach the schedule.
        query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
        query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
        query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        
        listDataDoc.add( application.perform( query, application.getDefaultDatastore() ), false, (byte) 3 );
        
        query = Query.create( false, "Milestone" );
        query.add( Query.exp( "Date", ">=", new Value( today ) ) );
        query.add( Query.exp( "Date", "<=", new Value( sevenDays ) ) );
        query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        
        listDataDoc.add( application.perform( query, application.getDefaultDatastore() ), false, (byte) 3 );
        
        query = Query.create( false, "Holyday" );
        query.add( Query.exp( "DateBegin", ">=", new Value( today ) ) );
        query.add( Query.exp( "DateBegin", "<=", new Value( sevenDays ) ) );
        // Holydays are matched by the employee's Filiale rather than by the employee, and are
        // filtered on DateBegin.
        query.add( Query.exp( "Filiale", "=", employee.getValue( "Filiale" ) ) );
        
        listDataDoc.add( application.perform( query, application.getDefaultDatastore() ), false, (byte) 3 );
        

        //  Create sort date value and insert in map
        SortedMap<String, Document> sortDateMap = new TreeMap<String, Document>();
        // The TreeMap compares keys as strings, so entries come out in date order only as far as
        // the stringValue form of the dates sorts that way; Holyday entries use DateBegin so they
        // fall in among the rest.
        for(int i = 0 ;i < listDataDoc.getDocumentCount() ;i++)
        {
          Document dataDoc = listDataDoc.getDocument(i);
          String date = null;
          // special calculation for sort Holiday in with other entries
          if (dataDoc.getType().equals("Holyday"))
          {
              // alternative sorting with DateBegin
              date = dataDoc.stringValue("DateBegin"); 
          }
          else
          {
              date = dataDoc.stringValue("Date"); 
          }
          String type = dataDoc.getType();
          final String KEY_SEPARATOR = "_"; 
          // index keeps entries of the same date and type apart
          String key = date + KEY_SEPARATOR + type + KEY_SEPARATOR + i;
          // For example, the fifth document, a Milestone with date D, gets the key D_Milestone_4;
          // the trailing index makes every key unique so no document overwrites another, while the
          // type orders entries sharing a date.
          sortDateMap.put(key, dataDoc);
        }
        
        // goes through the elements of the map sorted by date in ascending order
        Iterator iterator = sortDateMap.keySet().iterator();  
        while (iterator.hasNext()) {  
            String key = (String) iterator.next();  
            Document document = sortDateMap.get(key);
            // adds item to the listData for output
            listData.add( new Value( document.createDocumentLink() ) );
        } 
      
    }
    
    
}
