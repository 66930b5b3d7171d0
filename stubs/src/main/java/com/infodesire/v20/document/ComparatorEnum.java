// Stand-in for the host framework's ComparatorEnum: the comparisons of a value-based format, each with
// its operator code (as in QueryExpression).
package com.infodesire.v20.document;

public enum ComparatorEnum {

  EQUAL( (byte)0 ), NOT_EQUAL( (byte)1 ), LESS( (byte)2 ), LESS_EQUAL( (byte)3 ), GREATER( (byte)4 ),
  GREATER_EQUAL( (byte)5 ), CONTAINS( (byte)8 );

  private final byte operator;

  ComparatorEnum( byte operator ) {
    this.operator = operator;
  }

  public byte getOperator() {
    return operator;
  }

  /** Whether the value meets the comparison with the reference. */
  public boolean compare( Value value, Value reference ) {
    return value != null && value.compareTo( operator, reference );
  }

}
