// Stand-in for the host framework's AbstractComponentRepository: a list of component classes the
// host registers in the server's container (server context) or in each session's container.
package com.infodesire.v20.application.components.impl;

import com.infodesire.v20.application.components.InstantiatingComponent;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.ConstructorInjectionComponentAdapter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractComponentRepository {

  protected abstract void addClasses( Set<Class> classes );

  /** True for a server repository, false for a session repository. */
  public abstract boolean isServerContext();

  public Set<Class> getClasses() {
    Set<Class> classes = new LinkedHashSet<Class>();
    addClasses( classes );
    return classes;
  }

  /**
   * Registers every class (keyed by itself) that the container does not hold yet itself (its parent may);
   * an instantiating component is made anew each time it is asked for.
   */
  public void registerIn( MutablePicoContainer container ) {
    Set<Object> held = new HashSet<Object>();
    for( Iterator i = container.getComponentAdapters().iterator(); i.hasNext(); ) {
      held.add( ( (ComponentAdapter) i.next() ).getComponentKey() );
    }
    for( Iterator<Class> i = getClasses().iterator(); i.hasNext(); ) {
      Class type = i.next();
      if( held.add( type ) ) {
        if( InstantiatingComponent.class.isAssignableFrom( type ) ) {
          container.registerComponent( new ConstructorInjectionComponentAdapter( type, type ) );
        }
        else {
          container.registerComponentImplementation( type );
        }
      }
    }
  }

}
