// Stand-in for the host framework's UserPreferences: the logged-in user's preferences, each name
// holding one or more values. They outlast a start: each user's are kept in the application's
// datastore UserPreferences (as the host keeps its other data) as one document UserPreferences, keyed
// by the user's name, whose field of a preference's name holds its values (a collection).
package com.infodesire.v20.userpref;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;

public class UserPreferences {

  /** The datastore that keeps the users' preferences (without it they are held for the session only). */
  public static final String DATASTORE = "UserPreferences";

  private final Application application;
  private final Document held;

  public UserPreferences( Application application ) {
    this.application = application;
    held = new DocumentImpl( application, DATASTORE );
  }

  public synchronized boolean has( String name ) {
    return count( name ) > 0;
  }

  /** The first value of the name, or null. */
  public synchronized Value get( String name ) {
    return get( name, 0 );
  }

  /** The value at the index, or null. */
  public synchronized Value get( String name, int index ) {
    Collection values = values( preferences(), name );
    return index < 0 || index >= values.size() ? null : values.get( index );
  }

  public synchronized int count( String name ) {
    return values( preferences(), name ).size();
  }

  /** Makes the value the only one of the name. */
  public synchronized void set( String name, Value value ) {
    Document preferences = preferences();
    Collection values = new Collection();
    values.add( new Value( value ) );
    preferences.setValue( name, values );
    keep( preferences );
  }

  public synchronized void add( String name, Value value ) {
    Document preferences = preferences();
    Collection values = new Collection( values( preferences, name ) );
    values.add( new Value( value ) );
    preferences.setValue( name, values );
    keep( preferences );
  }

  public synchronized void remove( String name ) {
    Document preferences = preferences();
    preferences.removeValue( name );
    keep( preferences );
  }

  /** The values of the name (none if the field is missing). */
  private static Collection values( Document preferences, String name ) {
    Collection values = preferences.hasValue( name ) ? preferences.collectionValue( name ) : null;
    return values == null ? new Collection() : values;
  }

  /** The datastore that keeps the logged-in user's preferences, or null. */
  private Datastore kept() {
    return application.getUser() == null ? null : application.getDatastore( DATASTORE );
  }

  /** The user's preferences as kept, else new ones (held for the session when nothing keeps them). */
  private Document preferences() {
    Datastore kept = kept();
    if( kept == null ) {
      return held;
    }
    String user = application.getUser().getName();
    if( kept.exists( DATASTORE, user ) ) {
      return kept.load( DATASTORE, user );
    }
    Document preferences = kept.createDocument( DATASTORE );
    preferences.setValue( DATASTORE, user );
    return preferences;
  }

  private void keep( Document preferences ) {
    Datastore kept = kept();
    if( kept != null ) {
      kept.update( preferences );
    }
  }

}
