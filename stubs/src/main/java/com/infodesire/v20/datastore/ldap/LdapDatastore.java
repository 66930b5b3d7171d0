// Stand-in for the host framework's LdapDatastore: a read-only datastore over an LDAP directory
// (through LDAPGateway, e.g. UnboundID's in-memory directory server on 127.0.0.1). Each mapped document
// type is an object class; an entry becomes a document whose fields are its attributes with the first
// letter upper-cased (uid -> Uid), keyed by the key attribute. Its TemplateMappingProcessor maps these
// documents to those of the application's default datastore.
package com.infodesire.v20.datastore.ldap;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.MappingEnabledDatastore;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.mapping.action.Action_UpdateDefaultDSDocument;
import com.infodesire.v20.document.mapping.processor.TemplateMappingProcessor;
import com.infodesire.v20.document.mapping.processor.TemplateMappingProcessorException;
import com.infodesire.v20.datastore.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LdapDatastore extends MappingEnabledDatastore {

  private final LDAPGateway gateway;
  /** Document type to { object class, key attribute }. */
  private final Map<String, String[]> types;
  private TemplateMappingProcessor processor;

  public LdapDatastore( String name, Application application, LDAPGateway gateway ) {
    this( name, application, gateway, new LinkedHashMap<String, String[]>(), null );
  }

  private LdapDatastore( String name, Application application, LDAPGateway gateway, Map<String, String[]> types,
      TemplateMappingProcessor processor ) {
    super( name, application );
    this.gateway = gateway;
    this.types = types;
    this.processor = processor;
  }

  /** Entries of the object class are documents of the type, keyed by the attribute (by DN if null). */
  public void mapType( String documentType, String objectClass, String keyAttribute ) {
    types.put( documentType, new String[] { objectClass, keyAttribute } );
  }

  public LDAPGateway getLDAPGateway() {
    return gateway;
  }

  /** The mappings between this directory's documents and the application's default datastore. */
  public synchronized TemplateMappingProcessor getTemplateMappingProcessor() {
    if ( processor == null )
      processor = new TemplateMappingProcessor( getApplication().getDefaultDatastore(), this );
    return processor;
  }

  /** Fills the default datastore document from its directory entry along the mapping. */
  public void load( Document defaultDSDocument, TemplateMappingProcessor processor ) {
    String customType = processor.getMappingEntity( defaultDSDocument.getType(), false ).getCustomDSTemplateName();
    Query query = new Query();
    query.setDocumentType( customType );
    CollectionDocument entries = query( query );
    Document entry = processor.findCustomDSDocument( defaultDSDocument, entries );
    if ( entry == null )
      throw new TemplateMappingProcessorException( "No directory entry for " + defaultDSDocument );
    new Action_UpdateDefaultDSDocument( entry, defaultDSDocument, processor ).execute();
  }

  /** The field name of an attribute: first letter upper-cased. */
  public static String fieldName( String attribute ) {
    return attribute.length() == 0 ? attribute : Character.toUpperCase( attribute.charAt( 0 ) ) + attribute.substring( 1 );
  }

  protected List<Document> all( String type ) {
    List<Document> documents = new ArrayList<Document>();
    String[] mapping = types.get( type );
    if ( mapping == null )
      return documents;
    for ( LDAPGateway.Entry entry : gateway.search( "(objectClass=" + mapping[ 0 ] + ")" ) ) {
      DocumentImpl document = new DocumentImpl( getApplication(), type );
      String keyAttribute = mapping[ 1 ];
      if ( keyAttribute == null )
        document.addValue( "DN", new Value( entry.getDN() ), true );
      for ( Map.Entry<String, List<String>> attribute : entry.getAttributes().entrySet() ) {
        if ( attribute.getKey().equalsIgnoreCase( "objectClass" ) || attribute.getValue().isEmpty() )
          continue;
        document.addValue( fieldName( attribute.getKey() ), new Value( attribute.getValue().get( 0 ) ),
            attribute.getKey().equalsIgnoreCase( keyAttribute ) );
      }
      document.setDatastore( this );
      documents.add( document );
    }
    return documents;
  }

  protected Document find( String type, String key ) {
    String[] mapping = types.get( type );
    if ( mapping == null || key == null )
      return null;
    String field = mapping[ 1 ] == null ? "DN" : fieldName( mapping[ 1 ] );
    for ( Document document : all( type ) ) {
      if ( key.equals( document.stringValue( field ) ) )
        return document;
    }
    return null;
  }

  protected void write( Document document, String key ) {
    throw new DatastoreException( "The LDAP datastore " + getName() + " is read-only" );
  }

  protected void erase( String type, String key ) {
    throw new DatastoreException( "The LDAP datastore " + getName() + " is read-only" );
  }

  public Set<String> getTypes() {
    return types.keySet();
  }

  public Datastore copy() {
    return new LdapDatastore( getName(), getApplication(), gateway, types, processor );
  }

}
