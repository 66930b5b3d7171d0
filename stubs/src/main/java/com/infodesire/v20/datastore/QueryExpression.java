// Stand-in for the host framework's QueryExpression: one condition of a query. A field condition
// (field, operator, value), a join ("A.field" -> "B"), or a group of expressions joined by AND or OR
// (optionally negated). Operators by code and by text: 0 "=" "==", 1 "!=" "<>", 2 "<", 3 "<=",
// 4 ">", 5 ">=", 6 "~" (regular expression), 7 "~*" (ignoring case), 8 "like", 9 "contains"; "->" joins.
package com.infodesire.v20.datastore;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import java.util.Map;

public class QueryExpression implements java.io.Serializable {

  public static final byte JOIN = 10;

  private String field;
  private byte operator;
  private Value value;
  private String joinTarget;
  private boolean and;
  private QueryExpression[] parts;
  private boolean negate;

  /** A field condition; "->" with a value (a link) is the field referring to it, as "=". */
  public QueryExpression( String field, byte operator, Value value ) {
    this.field = field;
    this.operator = operator == JOIN ? 0 : operator;
    this.value = value == null ? new Value( (byte)0 ) : value;
  }

  public QueryExpression( String field, byte operator, String value ) {
    this( field, operator, new Value( value ) );
  }

  public QueryExpression( String field, String operator, Value value ) {
    this( field, operator( operator ), value );
  }

  /**
   * A field condition, or for "->" a join of field ("A.f", or f of the queried type) to the type
   * named by value ("B", or "B.k" with B's key field k); "=" with a value "B.k" joins as well.
   */
  public QueryExpression( String field, String operator, String value ) {
    this.field = field;
    this.operator = operator( operator );
    if( this.operator == 0 && value != null && value.matches( "[A-Z]\\w*\\.[A-Z]\\w*" ) ) {
      this.operator = JOIN;
    }
    if( this.operator == JOIN ) {
      this.joinTarget = value.indexOf( '.' ) < 0 ? value : value.substring( 0, value.indexOf( '.' ) );
    }
    else {
      this.value = new Value( value );
    }
  }

  public QueryExpression( boolean and, QueryExpression first, QueryExpression second ) {
    this( and, new QueryExpression[] { first, second } );
  }

  public QueryExpression( boolean and, QueryExpression[] parts ) {
    this( and, parts, false );
  }

  public QueryExpression( boolean and, QueryExpression[] parts, boolean negate ) {
    this.and = and;
    this.parts = parts == null ? new QueryExpression[0] : parts.clone();
    this.negate = negate;
  }

  public QueryExpression( QueryExpression other ) {
    this.field = other.field;
    this.operator = other.operator;
    this.value = other.value;
    this.joinTarget = other.joinTarget;
    this.and = other.and;
    this.parts = other.parts == null ? null : other.parts.clone();
    this.negate = other.negate;
  }

  /** The code of an operator text. */
  public static byte operator( String op ) {
    String o = op == null ? "" : op.trim().toLowerCase();
    if( o.equals( "=" ) || o.equals( "==" ) ) {
      return 0;
    }
    if( o.equals( "!=" ) || o.equals( "<>" ) ) {
      return 1;
    }
    if( o.equals( "<" ) ) {
      return 2;
    }
    if( o.equals( "<=" ) ) {
      return 3;
    }
    if( o.equals( ">" ) ) {
      return 4;
    }
    if( o.equals( ">=" ) ) {
      return 5;
    }
    if( o.equals( "~" ) ) {
      return 6;
    }
    if( o.equals( "~*" ) ) {
      return 7;
    }
    if( o.equals( "like" ) ) {
      return 8;
    }
    if( o.equals( "contains" ) ) {
      return 9;
    }
    if( o.equals( "->" ) ) {
      return JOIN;
    }
    throw new IllegalArgumentException( "Unknown query operator " + op );
  }

  public String getField() {
    return field;
  }

  public byte getOperator() {
    return operator;
  }

  public Value getValue() {
    return value;
  }

  public boolean isGroup() {
    return parts != null;
  }

  public boolean isAnd() {
    return and;
  }

  public QueryExpression[] getExpressions() {
    return parts;
  }

  public boolean isNegated() {
    return negate;
  }

  public boolean isJoin() {
    return parts == null && operator == JOIN;
  }

  /** The joined type the field belongs to; null for a field of the queried type. */
  String getJoinSourceType() {
    int dot = field.indexOf( '.' );
    return dot < 0 ? null : field.substring( 0, dot );
  }

  String getJoinSourceField() {
    int dot = field.indexOf( '.' );
    return dot < 0 ? field : field.substring( dot + 1 );
  }

  String getJoinTargetType() {
    return joinTarget;
  }

  /** Whether a single document meets this expression (joins and other types do not apply). */
  public boolean evaluate( Document document ) {
    if( isGroup() ) {
      boolean result = and;
      for( QueryExpression e : parts ) {
        if( e == null ) {
          continue;
        }
        boolean r = e.evaluate( document );
        if( and && !r ) {
          result = false;
          break;
        }
        if( !and && r ) {
          result = true;
          break;
        }
      }
      if( parts.length == 0 ) {
        result = true;
      }
      return negate != result;
    }
    if( isJoin() ) {
      return true;
    }
    String f = field;
    int dot = f.indexOf( '.' );
    if( dot >= 0 && f.substring( 0, dot ).equals( document.getType() ) ) {
      f = f.substring( dot + 1 );
    }
    return compare( document.getValue( f ) );
  }

  boolean evaluate( QueryEvaluator evaluator, Map<String, Document> binding ) {
    if( isGroup() ) {
      boolean result = and || parts.length == 0;
      for( QueryExpression e : parts ) {
        if( e == null ) {
          continue;
        }
        boolean r = e.evaluate( evaluator, binding );
        if( and && !r ) {
          result = false;
          break;
        }
        if( !and && r ) {
          result = true;
          break;
        }
      }
      return negate != result;
    }
    if( isJoin() ) {
      return true;
    }
    return compare( evaluator.fieldValue( binding, field ) );
  }

  private boolean compare( Value fieldValue ) {
    Value v = fieldValue == null ? new Value( value == null ? (byte)0 : value.getType() ) : fieldValue;
    return v.compareTo( operator, value );
  }

  public String toString() {
    if( isGroup() ) {
      StringBuilder b = new StringBuilder( negate ? "NOT (" : "(" );
      for( int i = 0; i < parts.length; i++ ) {
        if( i > 0 ) {
          b.append( and ? " AND " : " OR " );
        }
        b.append( parts[i] );
      }
      return b.append( ")" ).toString();
    }
    if( isJoin() ) {
      return field + " -> " + joinTarget;
    }
    return field + " " + operator + " \"" + value + "\"";
  }

}
