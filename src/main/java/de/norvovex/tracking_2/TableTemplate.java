/*
 * Describes a kind of table by a name, string attributes and allow/deny rules that map an entry
 * name to table names. allow and deny record these rules, and _getTables resolves them for one
 * name. The allow list under "*" is added for every name, and deny wins over allow. Priorities for
 * the three time modes are read from the attributes once and then cached.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableTemplate implements TimeTrackerConstants {

      /**
       * allow and deny map an entry name to a raw List of table-name strings; attributes holds
       * plain string settings.
       */
      private Map allow = new HashMap (),
            deny  = new HashMap (),
            attributes = new HashMap ();

      /**
       * Set by the first priority lookup; later set calls do not refresh the three cached
       * priorities.
       */
      private boolean               timeModesCaches = false;
      private Integer               priorityStartEnd, priorityStart, priorityEnd;

      private String name;

  public TableTemplate ( String name ) {

        this.name=name;

  }

  /**
   * Adds table to the allow list for name and creates that list on first use. A table that is
   * already listed is not added again.
   */
  public void allow ( String table, String name ) {

    String key = name;

    List tables = (List) allow.get ( key );

    if ( tables == null ) {

        tables = new ArrayList();

        allow.put ( key, tables );

    }

    if ( !tables.contains ( table ) ) {

        tables.add ( table );

    }

  }

  /**
   * Does the same bookkeeping as allow, on the deny map.
   */
  public void deny ( String table, String name ) {

    String key =  name;

    List tables = (List) deny.get ( key );

    if ( tables == null ) {

        tables = new ArrayList();

        deny.put ( key, tables );

    }

    if ( !tables.contains ( table ) ) {

        tables.add ( table );

    }

  }

  /**
   * For example, allow("A","x"), allow("B","*") and deny("A","x") give allowed [A, B] for x and
   * the result [B]. Tables for the name come first, then wildcard tables not already present. Only
   * the deny list of the exact name is applied.
   */
  public List _getTables ( String name ) {

    String key =  name;

    List allAllowed = (List) allow.get ( "*" );

    // The name's list is copied because wildcard tables are appended to it below; appending to the
    // stored list would change the allow rules.
    List allowed = allow.get ( key ) == null ? null : new ArrayList ( (List) allow.get ( key ) );
    List denied  = (List) deny.get  ( key );

    if ( allAllowed == null )   allAllowed  = new ArrayList();
    if ( allowed    == null )   allowed     = new ArrayList();
    if ( denied     == null )   denied      = new ArrayList ();

    for ( int i=0; i<allAllowed.size(); i++ ) {

        String table = (String) allAllowed.get(i);

        boolean ok = true;

        for ( int j=0; j<allowed.size(); j++ ) {

            String allowTable = (String) allowed.get (j);

            if ( allowTable.equals ( table ) ) {

                ok  = false;
                break;

            }

        }


        if ( ok ) allowed.add ( table );

    }

    // denied have priority ...

    List result = new ArrayList ();

    for ( int i=0; i<allowed.size(); i++ ) {

        String table = (String) allowed.get(i);

        boolean ok = true;

        for ( int j=0; j<denied.size(); j++ ) {

            String denyTable = (String) denied.get (j);

            if ( denyTable.equals ( table ) ) {

                ok = false;
                break;

            }

        }

        if ( ok ) result.add ( table );

    }


    return result;

  }


  public String toString () {

    return
            "---------------------------------------------------" +
            "TableTemplate:\n" +
            "allow = " + allow + "\n" +
            "deny = " + deny + "\n" +
            "attributes = " + attributes + "\n" +
            "---------------------------------------------------\n";


  }


  public String get ( String name ) {

    return (String) attributes.get ( name );

  }

  public void set ( String name, String value ) {

    attributes.put ( name, value );

  }

  /**
   * Mode 0 maps to Priority, 2 to PriorityStart and 1 to PriorityEnd. A missing attribute gives 0,
   * and any other mode returns null.
   */
  public Integer getPriorityForTimeMode ( byte timeMode ) {

      if ( !timeModesCaches ) {

          String priorityString = get ( "Priority" );

          if ( priorityString != null )

              priorityStartEnd = new Integer ( Value.toInt(priorityString) );

          else

              priorityStartEnd = new Integer ( 0 );

          priorityString = get ( "PriorityStart" );

          if ( priorityString != null )

              priorityStart = new Integer ( Value.toInt(priorityString) );

          else

              priorityStart = new Integer ( 0 );


          priorityString = get ( "PriorityEnd" );

          if ( priorityString != null )

              priorityEnd = new Integer ( Value.toInt(priorityString) );

          else

              priorityEnd = new Integer ( 0 );

          timeModesCaches = true;

     }

     if ( timeMode == 0 ) return priorityStartEnd;
     if ( timeMode == 2 ) return priorityStart;

     if ( timeMode == 1 ) return priorityEnd;

     return null;

   }


  public String getName () { return name; }

}
