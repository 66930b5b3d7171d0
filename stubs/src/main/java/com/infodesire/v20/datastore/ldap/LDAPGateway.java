// Stand-in for the host framework's LDAP gateway: the connection of an LdapDatastore to the directory,
// over the UnboundID LDAP SDK. Search results are cached until clearCache; dispose closes the connection
// (the next search opens a new one).
package com.infodesire.v20.datastore.ldap;

import com.infodesire.v20.datastore.DatastoreException;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LDAPGateway {

  /** One directory entry: its DN and its attributes (name to values). */
  public static class Entry {

    private final String dn;
    private final Map<String, List<String>> attributes = new LinkedHashMap<String, List<String>>();

    public Entry( String dn ) {
      this.dn = dn;
    }

    public String getDN() {
      return dn;
    }

    public Map<String, List<String>> getAttributes() {
      return attributes;
    }

  }

  private final String host;
  private final int port;
  private final String bindDN;
  private final String password;
  private final String baseDN;
  private LDAPConnection connection;
  private final Map<String, List<Entry>> cache = new LinkedHashMap<String, List<Entry>>();

  public LDAPGateway( String host, int port, String bindDN, String password, String baseDN ) {
    this.host = host;
    this.port = port;
    this.bindDN = bindDN;
    this.password = password;
    this.baseDN = baseDN;
  }

  public String getBaseDN() {
    return baseDN;
  }

  /** The entries below the base DN that match the LDAP filter, e.g. "(objectClass=person)". */
  public synchronized List<Entry> search( String filter ) {
    List<Entry> result = cache.get( filter );
    if ( result == null ) {
      try {
        SearchResult searchResult = connection().search( baseDN, SearchScope.SUB, filter, "*" );
        result = new ArrayList<Entry>();
        for ( SearchResultEntry searchEntry : searchResult.getSearchEntries() ) {
          Entry entry = new Entry( searchEntry.getDN() );
          for ( Attribute attribute : searchEntry.getAttributes() ) {
            List<String> values = new ArrayList<String>();
            Collections.addAll( values, attribute.getValues() );
            entry.getAttributes().put( attribute.getBaseName(), values );
          }
          result.add( entry );
        }
        result = Collections.unmodifiableList( result );
        cache.put( filter, result );
      } catch ( LDAPException ex ) {
        throw new DatastoreException( "LDAP search " + filter + " below " + baseDN + " failed: " + ex.getMessage(), ex );
      }
    }
    return result;
  }

  public synchronized void clearCache() {
    cache.clear();
  }

  public synchronized void dispose() {
    if ( connection != null ) {
      connection.close();
      connection = null;
    }
  }

  private LDAPConnection connection() throws LDAPException {
    if ( connection == null || !connection.isConnected() ) {
      connection = bindDN == null ? new LDAPConnection( host, port )
          : new LDAPConnection( host, port, bindDN, password );
    }
    return connection;
  }

}
