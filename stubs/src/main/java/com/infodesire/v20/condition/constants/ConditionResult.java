// Stand-in for the host framework's ConditionResult: the three answers of a condition.
package com.infodesire.v20.condition.constants;

public final class ConditionResult {

  public static final ConditionResult TRUE = new ConditionResult( "TRUE" );
  public static final ConditionResult FALSE = new ConditionResult( "FALSE" );
  public static final ConditionResult UNDECIDED = new ConditionResult( "UNDECIDED" );

  private final String name;

  private ConditionResult( String name ) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

}
