// Stand-in for the host framework's TemplateBasedValueFormat: formats a value as a template field
// says (its "Precision" property for numbers); without a template a value prints as its text.
package com.infodesire.v20.document;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TemplateBasedValueFormat implements ValueFormat {

  private Document template;
  private String field;

  public TemplateBasedValueFormat() {
  }

  public TemplateBasedValueFormat( Document template, String field ) {
    this.template = template;
    this.field = field;
  }

  public String format( Value value ) {
    if( value == null || value.isNull() ) {
      return "";
    }
    Value precision = template == null ? null : template.getProperty( field, "Precision" );
    if( precision != null && !precision.isNull()
        && ( value.getType() == Value.DOUBLE || value.getType() == Value.INTEGER ) ) {
      return new BigDecimal( Double.toString( value.doubleValue() ) )
          .setScale( precision.intValue(), RoundingMode.HALF_UP ).toPlainString();
    }
    if( value.getType() == Value.DOCUMENTLINK ) {
      return value.documentLinkValue().getCaption();
    }
    return value.toString();
  }

}
