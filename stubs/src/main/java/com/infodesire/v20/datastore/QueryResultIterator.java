// Stand-in for the host framework's QueryResultIterator: receives the documents a query finds one
// by one (Datastore.query(query, iterator)); iterateImpl returns false to stop.
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

public abstract class QueryResultIterator {

  protected Application application;
  protected Query query;
  protected boolean accessControl;
  private int count;

  public QueryResultIterator( Application application, Query query ) {
    this.application = application;
    this.query = query;
    this.accessControl = query == null || query.getAccessControl();
  }

  public QueryResultIterator( Application application, boolean accessControl ) {
    this.application = application;
    this.accessControl = accessControl;
  }

  public abstract boolean iterateImpl( Document document );

  /** Passes one document on; false stops the iteration. */
  public boolean iterate( Document document ) {
    count++;
    return iterateImpl( document );
  }

  public int getCount() {
    return count;
  }

  /** The index of the document being passed on (0 for the first). */
  public int getIndex() {
    return count - 1;
  }

  public Query getQuery() {
    return query;
  }

  void setQuery( Query query ) {
    if( this.query == null ) {
      this.query = query;
    }
  }

  public Application getApplication() {
    return application;
  }

}
