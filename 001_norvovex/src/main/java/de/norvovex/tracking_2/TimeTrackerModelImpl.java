/*
 * Keeps the time tracker's table templates and the allow/deny rules that decide which entries each
 * table handles. createTemplates reads table documents and builds one TableTemplate per table,
 * copying its string fields as attributes. It feeds each element's Allow/Type/Item into allowDeny
 * for both the table and an invisible "Shadow_" twin. handles checks a (table, type, name) key
 * against those rules, and findTables reuses a cached list of matching table names per (type,
 * name). allNames records the type of each known item name.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.CompoundKey;
import com.infodesire.v20.util.IncludeExclude;
import com.infodesire.v20.util.SimpleCompoundKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimeTrackerModelImpl implements TimeTrackerModel, TimeTrackerConstants {

    // ...........................................................................
    private Map             templates       = new HashMap();
    /**
     * Item name to TTType; a later addName for the same name replaces the stored type.
     */
    private Map             allNames        = new HashMap();
    /**
     * Rules keyed by (table, type, name), where IncludeExclude.ANY stands for a "*" table or name
     * or for TTType.ANY.
     */
    private IncludeExclude  allowDeny       = new IncludeExclude();
    /**
     * Every concrete type given to allowDeny; TTType.ANY is never added.
     */
    private Set             allDefinedTypes = new HashSet();
    /**
     * (type, name) to the list of table names whose rules accept it; each list is computed on
     * first lookup and then reused.
     */
    private Map             tablesCache     = new HashMap();
    private Colorization    colorization;

    // ...........................................................................
    public void setTableAttribute( String tableName, 
                                   String attribute, 
                                   String value ) {
        // The table must already have a template: for an unknown name get returns null and the set
        // call throws a NullPointerException.
        TableTemplate      template  = (TableTemplate)templates.get( tableName );
        template.set( attribute, value );
    }


    // ...........................................................................
    public String getTableAttribute( String tableName, 
                                     String attribute ) {
        TableTemplate      template  = (TableTemplate)templates.get( tableName );
        if ( template == null ) {
            return null;
        }
        return template.get( attribute );
    }


    // ...........................................................................
    public boolean getIsTableVisible( String tableName ) {
        // Only the exact value "0" hides a table; a missing attribute, "1" or any other text
        // counts as visible.
        String visible  = getTableAttribute( tableName, "Visible" );
        return visible == null  ||  !visible.equals( "0" );
    }


    // ...........................................................................
    public Integer getPriorityForTimeMode( String tableName, byte timeMode ) {
        TableTemplate      template  = (TableTemplate)templates.get( tableName );
        if ( template == null ) {
            // Unknown tables get priority 0 rather than null.
            return new Integer( 0 );
        }
        return template.getPriorityForTimeMode( timeMode );
    }


	// ...........................................................................
	public Collection getTemplates() {
		// Returns the map's live values view, so shadow templates are included and later puts show
		// up in it.
		return templates.values();
	}
	
	
    // ...........................................................................
    public String toString() {
        return "TimeTrackerModel: " + templates;
    }


    // ...........................................................................
    public void allowDeny( boolean  allow,
                           String   tableName,
                           TTType   type,
                           String   entryName ) {

        Object          tableKey  = tableName;
        // tableName and entryName must not be null; "*" in either becomes the wildcard key.
        if ( tableName.equals( "*" ) ) {
            tableKey = IncludeExclude.ANY;
        }
        Object          typeKey   = type;
        if ( typeKey == TTType.ANY ) {
            typeKey = IncludeExclude.ANY;
        }
        Object         nameKey    = entryName;
        if ( entryName.equals( "*" ) ) {
            nameKey = IncludeExclude.ANY;
        }
        CompoundKey     allowDenyKey = new SimpleCompoundKey( tableKey,
                                                              typeKey,
                                                              nameKey );

        if ( allow ) {
            allowDeny.include( allowDenyKey );
        } else {
            allowDeny.exclude( allowDenyKey );
        }

        // Only concrete types are remembered, so a rule for any type does not appear in
        // getAllDefinedTypes.
        if ( type != TTType.ANY ) {
            allDefinedTypes.add( type );
        }
    }


    // ...........................................................................
    public List findTables( TTType type, String entryName ) {
        // The key leaves out the table, because the result covers every template.
        CompoundKey     key     = new SimpleCompoundKey( type, entryName );
        List            result  = (List)tablesCache.get( key );
        if ( result == null ) {
            result = new ArrayList();
            Iterator        i   = templates.values().iterator();
            while ( i.hasNext() ) {
                TableTemplate      template  = (TableTemplate)i.next();
                // Shadow templates are tested like any other, so the result can list "Shadow_"
                // names.
                if ( handles( template.getName(), type, entryName ) ) {
                    result.add( template.getName() );
                }
            }
            tablesCache.put( key, result );
        }
        return result;
    }


    // ...........................................................................
    public boolean handles( String tableName, TTType type, String name ) {
        // The key uses the type and name as given; any wildcard matching is done by
        // IncludeExclude.
        return allowDeny.evaluate( new SimpleCompoundKey( tableName, type, name ) );
    }


    // ...........................................................................
    public void createTemplates( Application              application,
                                 com.infodesire.v20.document.Collection  allTables ) {

        //for all tables, create the template
        for ( int i = 0; i < allTables.size(); i ++ ) {
            // Entries without a document link are skipped.
            DocumentLink    tableLink  = allTables.get( i ).documentLinkValue();

            if ( tableLink != null ) {
    
                //ensure access control is not applied
                tableLink.setAccessControl( false );

                Document        table   = tableLink.getDocument();

                // A ClassNotFoundException is logged and the loop goes on with the next table. The
                // template was put before its elements were read, so it stays registered with only
                // the rules read up to the failing element.
                try {
                    createTemplate( table );
                } catch ( ClassNotFoundException ex ) {
                    application.log( ex, "Problem in table definition: " + table.debug() );
                }
            }
        }

        //make sure "Existence_<table>" and "Hidden_<table>" is always available. Also add shadow tables
        Set                 templateNames   = new HashSet( templates.keySet() );
        Iterator            i               = templateNames.iterator();
        while ( i.hasNext() ) {
            String        tableName       = (String)i.next();
            // For a table "Work" this allows (Work, CUSTOM, Existence_Work); its shadow then also
            // gets (Shadow_Work, CUSTOM, Existence_Work) and (Shadow_Work, CUSTOM, Hidden_Work).
            allowDeny(   true, 
                         tableName, 
                         TTType.CUSTOM, 
                         "Existence_" + tableName );

            // createTemplate already gave "Shadow_" rules to each table's elements; the shadow
            // template itself is only created here, replacing any earlier one with that name.
            TableTemplate template        = new TableTemplate( "Shadow_" + tableName );
            templates.put( "Shadow_" + tableName, template );
            allowDeny(   true, 
                         "Shadow_" + tableName, 
                         TTType.CUSTOM, 
                         "Existence_" + tableName );
            allowDeny(   true, 
                         "Shadow_" + tableName, 
                         TTType.CUSTOM, 
                         "Hidden_" + tableName );

            // Registers both generated names as CUSTOM; a name already stored with another type is
            // logged and then overwritten.
            addName( application,
                     "Existence_" + tableName,
                     TTType.CUSTOM );

            addName( application,
                     "Hidden_" + tableName,
                     TTType.CUSTOM );

            //Shadow tables are invisible
            setTableAttribute( "Shadow_" + tableName, "Visible", "0" );
        }
    }


    // ...........................................................................
    private void createTemplate( Document table ) throws ClassNotFoundException {

        //create the template
        String          tableName = table.stringValue( "Name" );
        // The template is put in the map first because setTableAttribute below looks it up by
        // name.
        TableTemplate   template  = new TableTemplate( tableName );
        templates.put( tableName, template );

        //copy all known attributes if they are of type string
        for ( int i = 0; i < table.size(); i++ ) {
            String          fieldName = table.getName( i );
            // "Name" is the map key and "Elements" is read as a collection below, so neither is
            // copied as an attribute.
            if ( !fieldName.equals( "Name" ) && !fieldName.equals( "Elements" ) ) {
                // Fields whose string value is null are not copied.
                String          value     = table.stringValue( i );
                if ( value != null ) {
				    	setTableAttribute( tableName, fieldName, value );
                }
            }

        }

        //then create the elements
        com.infodesire.v20.document.Collection  elements    = table.collectionValue( "Elements" );
        for ( int i = 0; i < elements.size(); i ++ ) {
            // Elements without a document link are skipped.
            DocumentLink    elementLink = elements.get( i ).documentLinkValue();

            if ( elementLink != null ) {

                //ensure access control is not applied
                elementLink.setAccessControl( false );

                Document        element = elementLink.getDocument();
                boolean         allow   = element.booleanValue( "Allow" );
                // TTType.forName is where a ClassNotFoundException can come from; it stops the
                // remaining elements of this table.
                TTType          type    = TTType.forName( element.stringValue( "Type" ) );
                String          item    = element.stringValue( "Item" );
                // Each rule goes to both the table and its shadow, so the shadow handles the same
                // entries plus its own Existence_ and Hidden_ names.
                allowDeny( allow, tableName, type, item );
                allowDeny( allow, "Shadow_" + tableName, type, item );
            }
        }
    }


    // ...........................................................................
    public void addName( Application  application, 
                         String       name, 
                         TTType       type ) {

        TTType          storedType      
            = (TTType)allNames.get( name );

        // Registering a name again with the same type is silent; a different type is only logged,
        // and the new type is still stored.
        if ( storedType != null  &&  storedType != type ) {
            application.log( new Exception( "TimeTracker: item \"" + name 
                                            + "\" of type \"" + type 
                                            + "\" is also of type \"" 
                                            + storedType + "\"" ) );
        }

        allNames.put( name, type );
    }


    // ...........................................................................
    public TTType getType( String  name ) {
        // A null name gives null without touching the map.
        if ( name == null ) {
            return null;
        }
        return (TTType)allNames.get( name );
    }


    // ...........................................................................
    public Set getAllDefinedTypes() {
        // The live set is returned, so callers see types added by later allowDeny calls.
        return allDefinedTypes;
    }


    // ...........................................................................
    public Colorization getColorization() {
        return colorization;
    }


    // ...........................................................................
    public void setColorization( Colorization colorization ) {
        this.colorization = colorization;
    }
}


/* END OF FILE */
