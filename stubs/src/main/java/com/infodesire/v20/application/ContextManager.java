// Stand-in for the host framework's ContextManager: the contexts of a session by name.
package com.infodesire.v20.application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContextManager {

  private final Map<String, Context> contexts = new LinkedHashMap<String, Context>();

  public synchronized void addContext( Context context ) {
    contexts.put( context.getName(), context );
  }

  public synchronized Context getContext( String name ) {
    return contexts.get( name );
  }

  public synchronized List<Context> getContexts() {
    return new ArrayList<Context>( contexts.values() );
  }

  /** Whether the named context holds in the session; an unknown context does not. */
  public boolean isActive( String name, Application application ) {
    Context context = getContext( name );
    return context != null && context.evaluate( application );
  }

}
