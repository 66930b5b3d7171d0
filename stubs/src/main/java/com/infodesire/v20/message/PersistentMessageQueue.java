// Stand-in for the host framework's PersistentMessageQueue: a message queue kept as "Message" documents
// (fields Queue, Sequence, Key, MessageType, Priority, Content) in a datastore, e.g. a file-backed
// XML datastore, so pending messages outlive the run.
package com.infodesire.v20.message;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.template.TemplateMetaContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersistentMessageQueue implements MessageQueue {

  public static final String DOCUMENT_TYPE = "Message";

  private final Datastore datastore;
  private final String name;

  public PersistentMessageQueue( Datastore datastore, String name ) {
    if ( datastore == null )
      throw new MessagingException( "No datastore for message queue " + name );
    this.datastore = datastore;
    this.name = name;
  }

  public PersistentMessageQueue( Datastore datastore, String name, MessageTemplatesAdapter messageTemplatesAdapter,
      TemplateMetaContainer rootTemplates ) {
    this( datastore, name );
  }

  public String getName() {
    return name;
  }

  public synchronized void send( Message message ) {
    Document document = datastore.createDocument( DOCUMENT_TYPE );
    document.setValue( "Queue", name );
    document.setValue( "Sequence", datastore.nextNumber( DOCUMENT_TYPE, "Sequence" ) );
    document.setValue( "Key", message.getKey() );
    document.setValue( "MessageType", message.getType() );
    document.setValue( "Priority", message.getPriority() );
    document.setValue( "Content", encode( message.getStrings() ) );
    datastore.insert( document );
  }

  public synchronized Iterator iterator() {
    CollectionDocument documents = datastore.query( query() );
    List<Message> messages = new ArrayList<Message>();
    for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
      Document document = documents.getDocument( i );
      messages.add( new StoredMessage( document.stringValue( "Key" ), decode( document.stringValue( "Content" ) ),
          document.stringValue( "MessageType" ), document.intValue( "Priority" ) ) );
    }
    return messages.iterator();
  }

  public synchronized void remove( Message message ) {
    Query query = query();
    query.add( new QueryExpression( "Key", (byte) 0, message.getKey() ) );
    CollectionDocument documents = datastore.query( query );
    for ( int i = 0; i < documents.getDocumentCount(); i++ )
      datastore.delete( documents.getDocument( i ) );
  }

  private Query query() {
    Query query = new Query();
    query.setDocumentType( DOCUMENT_TYPE );
    query.setAccessControl( false );
    query.add( new QueryExpression( "Queue", (byte) 0, name ) );
    query.sort( "Sequence", true );
    return query;
  }

  /** name=value lines; backslash, '=' and line breaks escaped. */
  static String encode( Map<String, String> strings ) {
    StringBuilder content = new StringBuilder();
    for ( Map.Entry<String, String> entry : strings.entrySet() )
      content.append( escape( entry.getKey() ) ).append( '=' ).append( escape( entry.getValue() ) ).append( '\n' );
    return content.toString();
  }

  static Map<String, String> decode( String content ) {
    Map<String, String> strings = new LinkedHashMap<String, String>();
    if ( content == null )
      return strings;
    for ( String line : content.split( "\n" ) ) {
      int eq = -1;
      for ( int i = 0; i < line.length(); i++ ) {
        if ( line.charAt( i ) == '\\' )
          i++;
        else if ( line.charAt( i ) == '=' ) {
          eq = i;
          break;
        }
      }
      if ( eq >= 0 )
        strings.put( unescape( line.substring( 0, eq ) ), unescape( line.substring( eq + 1 ) ) );
    }
    return strings;
  }

  private static String escape( String s ) {
    return s.replace( "\\", "\\\\" ).replace( "=", "\\=" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
  }

  private static String unescape( String s ) {
    StringBuilder out = new StringBuilder();
    for ( int i = 0; i < s.length(); i++ ) {
      char c = s.charAt( i );
      if ( c == '\\' && i + 1 < s.length() ) {
        char n = s.charAt( ++i );
        out.append( n == 'n' ? '\n' : n == 'r' ? '\r' : n );
      } else {
        out.append( c );
      }
    }
    return out.toString();
  }

  /** A message read back from the queue's datastore. */
  private static class StoredMessage extends MappedStringsMessage {

    StoredMessage( String key, Map values, String type, int priority ) {
      super( key, values, type, priority );
    }

  }

}
