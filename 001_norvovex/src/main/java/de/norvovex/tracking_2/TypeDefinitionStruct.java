/*
 * Collects, for each name, the tables explicitly allowed and denied for it, and resolves them into
 * one list of tables. Entries allowed under the name "*" apply to every name, while denials apply
 * only to the name they were given for.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.util.ItemString;

import java.util.Hashtable;
import java.util.Vector;

class TypeDefinitionStruct {

    /**
     * Both maps are keyed by name and map it to a Vector of table names without duplicates; note
     * that the methods take the table first and the name second.
     */
    private Hashtable allow = new Hashtable();
    private Hashtable deny = new Hashtable();

    public void allow( String table, String name ) {

        Vector tables = ( Vector ) allow.get( name );
        if ( tables == null ) {
            tables = new Vector();
            allow.put( name, tables );
        }

        if ( !tables.contains( table ) ) {
            tables.addElement( table );
        }
    }

    public void deny( String table, String name ) {

        Vector tables = ( Vector ) deny.get( name );
        if ( tables == null ) {
            tables = new Vector();
            deny.put( name, tables );
        }

        if ( !tables.contains( table ) ) {
            tables.addElement( table );
        }
    }

    /**
     * Returns the name's own allowed tables first, then "*" tables not already listed, with the
     * name's denied tables removed. Example: allow("A","*"), allow("B","x"), deny("A","x") gives
     * getTables("x") = [B]. An unknown name with no "*" entries gives an empty Vector, never null.
     */
    public Vector getTables( String name ) {

        Vector denied, allAllowed, allowed;

        allAllowed = ( Vector ) allow.get( "*" );

        allowed = ( Vector ) allow.get( name );

        denied = ( Vector ) deny.get( name );

        if ( allAllowed == null ) {
            allAllowed = new Vector();
        }
        if ( allowed == null ) {
            allowed = new Vector();
        } else {
            // The stored list is copied here, so adding the "*" tables below does not change what
            // allow() recorded.
            allowed = new Vector( allowed );
        }
        if ( denied == null ) {
            denied = new Vector();
        }

        for ( int i = 0; i < allAllowed.size(); i++ ) {
            String s = ( String ) allAllowed.elementAt( i );
            boolean take = true;
            for ( int j = 0; j < allowed.size(); j++ ) {
                String t = ( String ) allowed.elementAt( j );
                if ( t.equals( s ) ) {
                    take = false;
                    break;
                }
            }
            if ( take ) {
                allowed.addElement( s );
            }
        }

        // A table denied only under "*" is not removed here, because only the name's own deny list
        // is checked.
        Vector result = new Vector();
        for ( int i = 0; i < allowed.size(); i++ ) {
            String t = ( String ) allowed.elementAt( i );
            boolean take = true;
            for ( int j = 0; j < denied.size(); j++ ) {
                String s = ( String ) denied.elementAt( j );
                if ( s.equals( t ) ) {
                    take = false;
                    break;
                }
            }
            if ( take ) {
                result.addElement( t );
            }
        }

        return result;
    }

    public String toString() {
        ItemString is = new ItemString( "\n" );
        is.add( "" );
        is.add( "---------------------------------------------------" );
        is.add( "TypeDefinitionStruct:" );
        is.add( "" );
        is.add( "allow = " + allow );
        is.add( "" );
        is.add( "deny = " + deny );
        is.add( "---------------------------------------------------" );
        return is.toString();
    }
}
