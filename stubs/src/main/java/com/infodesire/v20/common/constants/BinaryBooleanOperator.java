// Stand-in for the host framework's BinaryBooleanOperator: AND / OR, by name.
package com.infodesire.v20.common.constants;

import java.io.Serializable;

public final class BinaryBooleanOperator implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final BinaryBooleanOperator AND = new BinaryBooleanOperator( "AND" );
  public static final BinaryBooleanOperator OR = new BinaryBooleanOperator( "OR" );

  private final String name;

  private BinaryBooleanOperator( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean apply( boolean a, boolean b ) {
    return this == AND ? a && b : a || b;
  }

  public static BinaryBooleanOperator forName( String name ) throws ClassNotFoundException {
    if( AND.name.equalsIgnoreCase( name ) ) {
      return AND;
    }
    if( OR.name.equalsIgnoreCase( name ) ) {
      return OR;
    }
    throw new ClassNotFoundException( "No BinaryBooleanOperator named " + name );
  }

  private Object readResolve() {
    return AND.name.equals( name ) ? AND : OR;
  }

  public String toString() {
    return name;
  }

}
