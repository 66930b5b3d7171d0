/*
 * Builds an in-memory time tracker configuration document by running a script file that calls back
 * into this object. The constructor seeds the document with one visible table per presence plus
 * JOBS and BREAKS tables. getConfiguration then exports this object to the interpreter as "tt".
 * The script's calls add tables, set priorities and fill per-type restriction and attribute
 * documents held in two nested Hashtables. After the script stops, those documents are linked into
 * the Restrictions and Attributes collections and the document is returned.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.scripting.Interpreter;
import com.infodesire.v20.scripting.javascript.ObjectFactory;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.calendar.Calendar;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.config.TTScriptConfig;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Public methods are the callable surface for the script; element vectors mix presence name
 * strings with the Integer keys JOBS, BREAKS, PRESENCES and ALL, possibly nested.
 */
public class TimeTrackerScriptConfigurator implements TimeTrackerConstants, TTScriptConfig {

    protected Application application;
    protected File scriptFile;

    /**
     * Result document; Tables is filled by the constructor and script calls, while Restrictions
     * and Attributes are filled only at the end of getConfiguration.
     */
    protected Document config;
    /**
     * String values of the application's Presence collection in collection order, read once in the
     * constructor.
     */
    protected Vector allPresences;

    /**
     * Counters that give each new table and table item its Name; they only grow, so every document
     * made by this instance gets a distinct number.
     */
    protected int tableCount;
    protected int tableEntryCount;

    protected Calendar calendar;

    /**
     * Both map a TTType to a Hashtable from item string to its single Document, so repeated script
     * calls for the same type and item edit one shared document.
     */
    protected Hashtable restrictions;
    protected Hashtable attributes;

    /** Set once the script has run on this object's configuration. */
    private boolean scriptRun;

    /**
     * Integer keys rather than strings so they cannot clash with presence names; dispatch uses
     * equals, not identity.
     */
    public static final Integer JOBS = new Integer( 1 );
    public static final Integer BREAKS = new Integer( 2 );
    public static final Integer PRESENCES = new Integer( 3 );
    public static final Integer ALL = new Integer( 4 );

    /**
     * Field names of attribute documents; the first three name the look-up collections that
     * attributes(..., String) fills with parsed look-up documents.
     */
    public static final String DELETE        = "DeleteLookUp";
    public static final String MODIFY        = "ModifyLookUp";
    public static final String ADD           = "AddLookUp";
    public static final String AUTO_OVERWRITE = "AutoOverwrite";
    public static final String START_ICON    = "StartIcon";
    public static final String START_END_ICON = "StartEndIcon";
    public static final String END_ICON      = "EndIcon";
    public static final String SPLIT_TIMES   = "SplitTimes";

    /**
     * Day type strings; DayPeriods.add and sub store whatever type text they receive unchanged in
     * the day's Type field.
     */
    public static final String WORKDAY  = "WorkDay";
    public static final String ANYDAY   = "AnyDay";
    public static final String HOLIDAY  = "Holiday";
    public static final String MONDAY   = "Monday";
    public static final String TUESDAY  = "Tuesday";
    public static final String WEDNESDAY= "Wednesday";
    public static final String THURSDAY = "Thursday";
    public static final String FRIDAY   = "Friday";
    public static final String SATURDAY = "Saturday";
    public static final String SUNDAY   = "Sunday";

    public TimeTrackerScriptConfigurator(  Application application, 
                                           File scriptFile, 
                                           Calendar calendar ) {
        this.application = application;
        this.scriptFile = scriptFile;
        this.calendar = calendar;
        config = new DocumentImpl( application );
        config.setType( "TimeTrackerConfiguration" );
        // Fields go into a newly made document, so the duplicate-name exception is not expected
        // and is ignored.
        try {
            config.addValue( "Name", new Value( "default"), true );
            config.addValue( "Tables", new Value( new Collection( application ) ), false );
            config.addValue( "Restrictions", new Value( new Collection( application ) ), false );
            config.addValue( "Attributes", new Value( new Collection( application ) ), false );
            config.addValue( "Colors", new Value( new Collection( application ) ), false );
            config.addValue( "Charts", new Value( new Collection( application ) ), false );
        }
        catch ( DuplicateValueException ex ) {
        }
        // Presence names must be known before the loop below and before everyPresenceBut or
        // priority(PRESENCES) run.
        Collection presenceCollection = application.getCollectionManager().getCollection( "Presence" );
        allPresences = new Vector();
        for ( int i = 0; i < presenceCollection.size(); i++ )
            allPresences.add( presenceCollection.get( i ).stringValue() );
        restrictions = new Hashtable();
        attributes = new Hashtable();

        // Each presence gets its own visible table named after it; priority(String) later finds
        // tables by this Name, so these names must stay equal to the presence strings.
        for ( int i = 0; i < allPresences.size(); i++ ) {
            Vector elements = new Vector();
            String presence = (String) allPresences.elementAt( i );
            elements.add( presence );
            Document table = getTableFor( elements );
            table.setValue( "Visible", new Value( true ) );
            table.setValue( "Name", new Value( presence ) );
            config.collectionValue( "Tables" ).add( new Value( new DocumentLink( table ) ) );
        }
        // The JOBS and BREAKS tables are renamed to the literal strings that priority(Object)
        // passes on for the JOBS and BREAKS keys.
        Vector jobs = new Vector();
        jobs.add( JOBS );
        Document table = getTableFor( jobs );
        table.setValue( "Visible", new Value( true ) );
        table.setValue( "Name", new Value( "JOBS" ) );
        config.collectionValue( "Tables" ).add( new Value( new DocumentLink( table ) ) );

        Vector breaks = new Vector();
        breaks.add( BREAKS );
        table = getTableFor( breaks );
        table.setValue( "Visible", new Value( true ) );
        table.setValue( "Name", new Value( "BREAKS" ) );
        config.collectionValue( "Tables" ).add( new Value( new DocumentLink( table ) ) );
    }

    /**
     * As an application component: runs the script the time tracker configuration names
     * (ConfigurationScript, a path in the application folder).
     */
    public TimeTrackerScriptConfigurator( Application application, TTConfigAdapter configAdapter ) {
        // The calendar is passed as null here; the script path comes from the adapter's
        // ConfigurationScript resolved through application.fullname.
        this( application, new File( application.fullname( configAdapter.getConfig().getConfigurationScript() ) ), null );
    }

    /**
     * Turns a TIME look-up back into a date: for Specification DAYS it starts from a new DateTime
     * wrapped in a Value and read back with dateValue. It then adds Bonus2 days, negated when
     * Bonus1 is "<=". For example, Bonus1 "<=" and Bonus2 7 give the date moved back 7 days. Any
     * other type or specification yields null.
     */
    private DateTime getLookupDate( Document lookupDefinition ) {
        if ( ! lookupDefinition.stringValue( "Type" ).equals( "TIME" ) )
            return null;
        if ( lookupDefinition.stringValue( "Specification" ).equals( "DAYS" ) ) {
            DateTime date = new Value( new DateTime() ).dateValue();
            int amount = lookupDefinition.intValue( "Bonus2" );
            if ( lookupDefinition.stringValue( "Bonus1" ).equals( "<=" ) )
                amount *= -1;
            date.add( java.util.Calendar.DAY_OF_YEAR, amount );
            return date;
        }
        return null;
    }

    /**
     * Runs the script and returns the resulting configuration document.
     */
    public Document getConfiguration()
    throws Exception {
        // Each call gets a configuration of its own; the script fills the one it runs on.
        if ( scriptRun )
            return new TimeTrackerScriptConfigurator( application, scriptFile, calendar ).getConfiguration();
        // Set before the script runs, so even a failing run makes any later call build a fresh
        // configurator instead of running the script again on this half-filled document.
        scriptRun = true;
        Interpreter interpreter = application.getInterpreter();
        // The interpreter is stopped in the finally block even if reading or running the script
        // throws; the exception still propagates and the document is not returned.
        interpreter.start();
        try {

        new CollectionDocumentImpl( application, "" );
        // The script reaches this object's public methods through the name "tt" and creates
        // objects through "factory".
        interpreter.exportObject( "tt", this );
        interpreter.exportObject( "factory", new ObjectFactory() );
        StringBuffer script = FileUtils.readFile( scriptFile );


        interpreter.run( "timeTrackerScript", script.toString() );
        }
        finally {
            interpreter.stop();
        }

        // Hashtable key order is unspecified, so the order of entries in Restrictions and
        // Attributes is not defined. Add failures are swallowed per document, so one bad entry
        // does not stop the rest.
        Enumeration types = restrictions.keys();
        while ( types.hasMoreElements() ) {
            Hashtable itemMap = (Hashtable) restrictions.get( types.nextElement() );
            Enumeration items = itemMap.keys();
            while ( items.hasMoreElements() ) {
                Document doc = (Document) itemMap.get( items.nextElement() );
                try {
                    config.collectionValue( "Restrictions" ).add( new Value( new DocumentLink( doc ) ) );
                }
                catch ( Exception ex ) {
                }
            }
        }

        types = attributes.keys();
        while ( types.hasMoreElements() ) {
            Hashtable itemMap = (Hashtable) attributes.get( types.nextElement() );
            Enumeration items = itemMap.keys();
            while ( items.hasMoreElements() ) {
                Document doc = (Document) itemMap.get( items.nextElement() );
                try {
                    config.collectionValue( "Attributes" ).add( new Value( new DocumentLink( doc ) ) );
                }
                catch ( Exception ex ) {
                }
            }
        }

        // Returns the instance's own document, not a copy; calling methods on this object
        // afterwards would still change it.
        return config;
    }

    /**  Called from the script to return every presence but the given ones.
    *    @param presences  presences to exclude
    */
    public Vector everyPresenceBut( Vector presences ) {
        // Works on a copy of allPresences, so the stored list stays intact. For example, all [A,
        // B, C] and presences [B, X] give [A, C]. X is ignored because it is not present.
        // Vector.remove drops only the first equal entry per call.
        Vector allowedPresences = new Vector();
        for ( int j = 0; j < allPresences.size(); j++ )
            allowedPresences.addElement( allPresences.elementAt( j ) );
        for ( int i = 0; i < presences.size(); i++ )
            if  ( allowedPresences.contains( presences.elementAt( i ) ) )
                allowedPresences.remove( presences.elementAt( i ) );
        return allowedPresences;
    }

    /**
     * Every table starts invisible with empty priority fields, MaxTime 0 and an empty Elements
     * collection. Its Name is the counter value, which callers may overwrite.
     */
    protected Document createTable() {
        Document table = new DocumentImpl( application );
        try {
            table.addValue( "Name", new Value( tableCount++, (byte) 0 ), true );
            table.addValue( "SplitTimes", new Value( "" ), false );
            table.addValue( "Visible", new Value( false ), false );
            table.addValue( "Priority", new Value( "" ), false );
            table.addValue( "PriorityStart", new Value( "" ), false );
            table.addValue( "PriorityEnd", new Value( "" ), false );
            table.addValue( "MaxTime", new Value( (byte) 0 ), false );
            table.addValue( "Elements", new Value( new Collection( application ) ), false );
        }
        catch ( Exception ex ) {
        }
        return table;
    }

    /**  Called from the script to return a table for the given elements.
    */
    public Document getTableFor( Vector elements ) {
        // The table is not added to the configuration here; the constructor, doNotOverlap and
        // maxTimeIsPersonDay add it themselves.
        Document table = createTable();
        // Nested vectors are flattened first, so [A, [JOBS]] yields two items. An Integer other
        // than the four keys adds nothing.
        Vector localElements = getLinearVector( elements );

        for ( int i = 0; i < localElements.size(); i++ ) {
            Object element = localElements.elementAt( i );
            if ( element instanceof String )
                table.collectionValue( "Elements" ).add( new Value( new DocumentLink( createTableItem( true, "Presence", (String) element ) ) ) );
            else
            if ( element.equals( JOBS ) )
                table.collectionValue( "Elements" ).add( new Value( new DocumentLink( createTableItem( true, "JOBS", "*" ) ) ) );
            else
            if ( element.equals( BREAKS ) )
                table.collectionValue( "Elements" ).add( new Value( new DocumentLink( createTableItem( true, "Custom", "Break" ) ) ) );
            else
            if ( element.equals( PRESENCES ) )
                table.collectionValue( "Elements" ).add( new Value( new DocumentLink( createTableItem( true, "Presence", "*" ) ) ) );
            else
            if ( element.equals( ALL ) )
                table.collectionValue( "Elements" ).add( new Value( new DocumentLink( createTableItem( true, "*", "*" ) ) ) );
        }
        return table;
    }

    /**  Called from the script to set the given elements so that they do not overlap with each other.
    */
    public void doNotOverlap( Vector elements ) {
        // Groups the given elements into one extra table; it keeps its counter Name, so name-based
        // priority lookups reach it only if an element string equals that name.
        Document table = getTableFor( elements );
        config.collectionValue( "Tables" ).add( new Value( new DocumentLink( table ) ) );
    }

    /**
     * Items are numbered from tableEntryCount independently of tables; add errors are swallowed,
     * so a partly filled document can be returned.
     */
    public Document createTableItem( boolean allow, String type, String item ) {
        Document tableEntry = new DocumentImpl( application );
        try {
            tableEntry.addValue( "Name", new Value( tableEntryCount++ ), true );
            tableEntry.addValue( "Allow", new Value( allow ), false );
            tableEntry.addValue( "Type", new Value( type ), false );
            tableEntry.addValue( "Item", new Value( item ), false );
        }
        catch ( Exception ex ) {
        }
        return tableEntry;
    }

    /**
     * Recursive depth-first flatten that keeps order: [A, [JOBS, [B]], C] becomes [A, JOBS, B, C].
     * Anything that is neither String nor Integer is cast to Vector, so other object types throw
     * ClassCastException.
     */
    protected Vector getLinearVector( Vector original ) {
        Vector linear = new Vector();

        for ( int i = 0; i < original.size(); i++ ) {
            Object element = original.elementAt( i );
            if ( element instanceof String )
                linear.add( element );
            else
            if ( element instanceof Integer )
                linear.add( element );
            else {
                Vector temp = getLinearVector( (Vector) element );
                for ( int j = 0; j < temp.size(); j++ )
                    linear.add( temp.elementAt( j ) );
            }
        }
        return linear;
    }

    /**
     * Same as doNotOverlap but marks the new table with MaxTime -1.
     */
    public void maxTimeIsPersonDay( Vector elements ) {
        Document table = getTableFor( elements );
        table.setValue( "MaxTime", new Value( -1 ) );
        config.collectionValue( "Tables" ).add( new Value( new DocumentLink( table ) ) );
    }

    /**
     * Elements are taken as given, not flattened, so each must be a presence name or one of the
     * four Integer keys. Every allow and deny day document in periods is linked into that
     * element's shared restriction.
     */
    public void allow( Vector elements, DayPeriods periods ) {
        for ( int i = 0; i < elements.size(); i++ ) {
            // Restriction documents are shared per type and item, so calling allow twice for the
            // same element accumulates periods rather than replacing them.
            Document restriction = getRestrictionDocument( elements.elementAt( i ) );
            for ( int j = 0; j < periods.allowCount(); j++ )
                try {
                    restriction.collectionValue( "Allow" ).add( new Value( new DocumentLink( periods.getAllow( j ) ) ) );
                }
                catch ( Exception ex ) {
                }
            for ( int j = 0; j < periods.denyCount(); j++ )
                try {
                    restriction.collectionValue( "Deny" ).add( new Value( new DocumentLink( periods.getDeny( j ) ) ) );
                }
                catch ( Exception ex ) {
                }
        }
    }

    /**
     * The condition text is stored as is in the Special collection of each element's shared
     * restriction.
     */
    public void allowIf( Vector elements, String condition ) {
        for ( int i = 0; i < elements.size(); i++ ) {
            Document restriction = getRestrictionDocument( elements.elementAt( i ) );
            try {
                restriction.collectionValue( "Special" ).add( new Value( condition ) );
            }
            catch ( Exception ex ) {
            }
        }
    }

    /**
     * Same mapping as table items but onto TTType keys. It returns null for any other object,
     * which makes callers fail when they use the result.
     */
    protected Document getRestrictionDocument( Object element ) {
        Document restriction = null;
        if ( element instanceof String )
            restriction = getRestriction( TTType.PRESENCE, (String) element );
        else
        if ( element.equals( JOBS ) )
            restriction = getRestriction( TTType.JOB, "*" );
        else
        if ( element.equals( BREAKS ) )
            restriction = getRestriction( TTType.CUSTOM, "Break" );
        else
        if ( element.equals( ALL ) )
            restriction = getRestriction( TTType.ANY, "*" );
        else
        if ( element.equals( PRESENCES ) )
            restriction = getRestriction( TTType.PRESENCE, "*" );
        return restriction;
    }

    /**
     * Lazily creates both the per-type map and the item document, so the first request for a type
     * and item creates it and later requests return the same document.
     */
    protected Document getRestriction( TTType type, String item ) {
        Hashtable items = (Hashtable) restrictions.get( type );
        if ( items == null ) {
            items = new Hashtable();
            restrictions.put( type, items );
        }

        Document restriction = (Document) items.get( item );
        if ( restriction == null ) {
            restriction = new DocumentImpl( application );
            try {
                restriction.addValue( "Type", new Value( type.getName() ), true );
                restriction.addValue( "Item", new Value( item ), true );
                restriction.addValue( "Special", new Value( new Collection( application ) ), false );
                restriction.addValue( "Allow", new Value( new Collection( application ) ), false );
                restriction.addValue( "Deny", new Value( new Collection( application ) ), false );
            }
            catch ( Exception ex ) {
            }

            // Stored even if some addValue calls failed, so later calls reuse that document
            // instead of retrying.
            items.put( item, restriction );
        }

        return restriction;
    }

    /**
     * If the field holds a collection (type 7), the flag is appended. Otherwise the field is
     * overwritten, so for a plain field the last call wins.
     */
    public void attributes( Vector elements, String field, boolean value ) {
        for ( int i = 0; i < elements.size(); i++ ) {

            Document restriction = getAttributeDocument( elements.elementAt( i ) );
            // The field name comes from the script and should match a field made in getAttribute,
            // such as AutoOverwrite or StartIcon.
            Value documentValue = restriction.getValue( field );
            // type 7 is a collection value
            if ( documentValue.getType() == 7 )
                try	 {
                    documentValue.collectionValue().add( new Value( value ) );
                } catch ( Exception ex ) {
                }
            else
                restriction.setValue( field, new Value( value ) );
        }
    }

    /**
     * String variant: look-up collection fields get a parsed look-up document, other collection
     * fields get the raw string, and plain fields are overwritten.
     */
    public void attributes( Vector elements, String field, String value ) {
        for ( int i = 0; i < elements.size(); i++ ) {

            Document restriction = getAttributeDocument( elements.elementAt( i ) );
            Value documentValue = restriction.getValue( field );

            // type 7 is a collection value
            if ( documentValue.getType() == 7 ) {
                if ( field.equals( DELETE )
                ||   field.equals( MODIFY )
                ||   field.equals( ADD ) ) {

                    // Each call adds a new look-up document; the same text given twice produces
                    // two entries.
                    Document document = createLookUp( value );
                    try  {
                        documentValue.collectionValue().add( new Value( new DocumentLink( document ) ) );
                    } catch ( Exception ex ) {
                    }
                }
                else
                    try  {
                        documentValue.collectionValue().add( new Value( value ) );
                    } catch ( Exception ex ) {
                    }
            }
            else
                restriction.setValue( field, new Value( value ) );
        }
    }

    /**
     * Parses "TYPE: rest". The value must contain ':'; otherwise substring(0, -1) throws
     * StringIndexOutOfBoundsException. Types other than TIME and PROJECT keep an empty
     * specification.
     */
    protected Document createLookUp( String value ) {
        Document lookUp = new DocumentImpl( application );
        // The type is the text before the first colon, trimmed and upper-cased, so "time:" and "
        // TIME :" both give TIME.
        String type = value.substring( 0, value.indexOf( ":" ) ).trim().toUpperCase();
        String specification = "";
        String bonus1 = "";
        String bonus2 = "";
        if ( type.equals( "TIME" ) ) {
            // The last character is read as the unit, but both switch branches give DAYS, so any
            // unit letter is treated as days.
            char tmp = value.toUpperCase().charAt( value.length() - 1 );
            switch ( tmp ) {
            case 'D':
                specification = "DAYS"; break;
            default:
                specification="DAYS";
            }
            // For example, "TIME: +30d" gives rest "+30d", so Bonus1 becomes ">=" and Bonus2
            // becomes "30". "TIME:-7D" gives "<=" and "7".
            bonus1 = value.substring( value.indexOf( ":" ) + 1 ).trim();
            bonus2 = bonus1.substring( 1 );
            // Any first character other than '+' counts as a lower bound, so "7d" becomes "<="
            // with Bonus2 "" because the leading digit is dropped.
            if ( bonus1.charAt( 0 ) == '+' )
                bonus1 = ">=";
            else
                bonus1 = "<=";
            // Drops the unit letter; rest text shorter than two characters makes this substring
            // throw.
            bonus2 = bonus2.substring( 0, bonus2.length() - 1 ).trim();
        } else
        if ( type.equals( "PROJECT" ) )
            specification = value.substring( value.indexOf( ":" ) + 1 ).trim().toUpperCase();
        // All nine Bonus fields are created, even if unused, to give every look-up document the
        // same field set.
        try {
            lookUp.addValue( "Name", new Value( "" ), true );
            lookUp.addValue( "Type", new Value( type ), false );
            lookUp.addValue( "Specification", new Value( specification ), false );
            lookUp.addValue( "Bonus1", new Value( bonus1 ), false );
            lookUp.addValue( "Bonus2", new Value( bonus2 ), false );
            lookUp.addValue( "Bonus3", new Value( "" ), false );
            lookUp.addValue( "Bonus4", new Value( "" ), false );
            lookUp.addValue( "Bonus5", new Value( "" ), false );
            lookUp.addValue( "Bonus6", new Value( "" ), false );
            lookUp.addValue( "Bonus7", new Value( "" ), false );
            lookUp.addValue( "Bonus8", new Value( "" ), false );
            lookUp.addValue( "Bonus9", new Value( "" ), false );
        } catch ( Exception ex ) {
        }
        return lookUp;
    }

    /**
     * Mirrors getRestrictionDocument for attribute documents, including the null result for
     * unknown elements.
     */
    protected Document getAttributeDocument( Object element ) {
        Document restriction = null;
        if ( element instanceof String )
            restriction = getAttribute( TTType.PRESENCE, (String) element );
        else
        if ( element.equals( JOBS ) )
            restriction = getAttribute( TTType.JOB, "*" );
        else
        if ( element.equals( BREAKS ) )
            restriction = getAttribute( TTType.CUSTOM, "Break" );
        else
        if ( element.equals( ALL ) )
            restriction = getAttribute( TTType.ANY, "*" );
        else
        if ( element.equals( PRESENCES ) )
            restriction = getAttribute( TTType.PRESENCE, "*" );
        return restriction;
    }

    /**
     * The public order of the numbers is (startEnd, start, end), while the protected overloads
     * take (start, end, startEnd); the values are reordered here on purpose.
     */
    public void priority( Vector elements, int startEnd, int start, int end ) {
        Vector localElements = getLinearVector( elements );
        for ( int i = 0; i < localElements.size(); i++ )
            priority( localElements.elementAt( i ), start, end, startEnd );
    }

    /**
     * Maps keys to table names: JOBS goes to "JOBS", BREAKS to "BREAKS" and PRESENCES to every
     * presence name. ALL recurses into those three keys, so it touches the JOBS, BREAKS and every
     * presence table.
     */
    protected void priority( Object element, int start, int end, int startEnd ) {
        if ( element instanceof String )
            priority( (String) element, start, end, startEnd );
        else
        if ( element.equals( JOBS ) )
            priority( "JOBS", start, end, startEnd );
        else
        if ( element.equals( BREAKS ) )
            priority( "BREAKS", start, end, startEnd );
        else
        if ( element.equals( PRESENCES ) )
            for ( int i = 0; i < allPresences.size(); i++ )
                priority( allPresences.elementAt( i ), start, end, startEnd );
        else
        if ( element.equals( ALL ) ) {
            // Passing the Integer keys selects the Object overload again, so ALL expands through
            // the same branches.
            priority( JOBS, start, end, startEnd );
            priority( BREAKS, start, end, startEnd );
            priority( PRESENCES, start, end, startEnd );
        }
    }

    /**
     * Sets priority on every table whose Name equals element, so a name matching nothing changes
     * nothing, and duplicates all change.
     */
    protected void priority( String element, int start, int end, int startEnd ) {
        Collection tables = config.collectionValue( "Tables" );
        for ( int i = 0; i < tables.size(); i++ ) {
            Document table = tables.get( i ).documentLinkValue().getDocument();
            if ( table.stringValue( "Name" ).equals( element ) ) {
                table.setValue( "Priority", startEnd );
                table.setValue( "PriorityStart", start );
                table.setValue( "PriorityEnd", end );
            }
        }
    }

    /**
     * Defaults for a new attribute document: AutoOverwrite 3, empty DeleteLookUp, ModifyLookUp and
     * AddLookUp collections, and zero icon and SplitTimes bytes.
     */
    protected Document getAttribute( TTType type, String item ) {
        Hashtable items = (Hashtable) attributes.get( type );
        if ( items == null ) {
            items = new Hashtable();
            attributes.put( type, items );
        }

        Document attribute = (Document) items.get( item );
        if ( attribute == null ) {
            attribute = new DocumentImpl( application );
            try {
                attribute.addValue( "Type", new Value( type.getName() ), true );
                attribute.addValue( "Item", new Value( item ), true );
                attribute.addValue( "AutoOverwrite", new Value( (byte) 3 ), false );	// 3 == 0000 0011
                attribute.addValue( "DeleteLookUp", new Value( new Collection( application ) ), false );
                attribute.addValue( "ModifyLookUp", new Value( new Collection( application ) ), false );
                attribute.addValue( "AddLookUp", new Value( new Collection( application ) ), false );

                attribute.addValue( "StartIcon", new Value( (byte) 0 ), false );
                attribute.addValue( "EndIcon", new Value( (byte) 0 ), false );
                attribute.addValue( "StartEndIcon", new Value( (byte) 0 ), false );
                attribute.addValue( "SplitTimes", new Value( (byte) 0 ), false );

            }
            catch ( Exception ex ) {
            }

            // Cached even after a failed addValue, so a missing field stays missing for later
            // calls on this type and item.
            items.put( item, attribute );
        }

        return attribute;
    }

    /**
     * Gives the script a fresh, empty DayPeriods to fill with add and sub before passing it to
     * allow.
     */
    public DayPeriods newTime() {
        return new DayPeriods();
    }

    /**
     * Inner class because its documents need the outer application; allow and deny hold day
     * documents in call order.
     */
    public class DayPeriods {

        protected Vector allow = new Vector();
        protected Vector deny = new Vector();

        /**
         * Parses the period text with TimePeriods.parse and puts each period into a new day
         * document as a time entry. The day goes to the allow list, so calling add twice with the
         * same type creates two day documents.
         */
        public void add( String type, String timePeriods ) {
            TimePeriods periods = TimePeriods.parse( timePeriods );
            Document day = getDay( type );
            Collection times = day.collectionValue( "Periods" );
            for ( int i = 0; i < periods.periodCount(); i++ )
                try {
                    times.add( new Value( new DocumentLink( getTime( periods.getPeriod( i ) ) ) ) );
                }
                catch ( Exception ex ) {
                }
            allow.add( day );
        }

        /**
         * Same as add but the day goes to the deny list; a failure to link one period is skipped
         * and the rest are still added.
         */
        public void sub( String type, String timePeriods ) {
            TimePeriods periods = TimePeriods.parse( timePeriods );
            Document day = getDay( type );
            Collection times = day.collectionValue( "Periods" );
            for ( int i = 0; i < periods.periodCount(); i++ )
                try {
                    times.add( new Value( new DocumentLink( getTime( periods.getPeriod( i ) ) ) ) );
                }
                catch ( Exception ex ) {
                }
            deny.add( day );
        }

        /**
         * Each call makes a new day document with an empty Name and an empty Periods collection.
         */
        protected Document getDay( String type ) {
            Document day = new DocumentImpl( application );
            try {
                day.addValue( "Name", new Value( "" ), true );
                day.addValue( "Type", new Value( type ), false );
                day.addValue( "Periods", new Value( new Collection( application ) ), false );
            }
            catch ( Exception ex ) {
            }
            return day;
        }

        protected Document getTime( TimePeriod period ) {
            Document time = new DocumentImpl( application );
            // Begin and End come from the period's start and end via getTimeString, so their
            // format is whatever that method yields.
            String start = period.getStart().getTimeString();
            String end = period.getEnd().getTimeString();
            try {
                time.addValue( "Name", new Value( "" ), true );
                time.addValue( "Begin", new Value( start ), false );
                time.addValue( "End", new Value( end ), false );
            } catch ( Exception ex ) {
            }
            return time;
        }

        /**
         * Index-based access for allow(); valid indices run from zero to the count minus one.
         */
        protected int allowCount() {
            return allow.size();
        }
        protected int denyCount() {
            return deny.size();
        }
        protected Document getAllow( int i ) {
            return (Document) allow.elementAt( i );
        }
        protected Document getDeny( int i ) {
            return (Document) deny.elementAt( i );
        }
    }
}
