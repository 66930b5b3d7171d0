/*
 * Holds a currency entity with an id and a print constant, typed CURRENCY, with the same
 * EntityAddress-based caption, hashing and equality as the other entity data classes.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;

public abstract class CurrencyData
  implements Currency {

  private String id; 
  private String printConstant;

 
  public EntityType getEntityType() {
    return EntityType.CURRENCY;
  }
  
  public String getId() {
    return id;
  }

  public void setId( String arg ) {
    id = arg;
  }

  public String getPrintConstant() {
    return printConstant;
  }
  
  public void setPrintConstant( String arg ) {
    printConstant = arg;
  }

  /**
   * With includeType false the result still starts with a space, e.g. " EUR" for id "EUR".
   */
  public String getCaption( boolean includeType ) {
    return new StringBuffer()
      .append( includeType ? getEntityType().toString() : "" )
      .append( " " )
      .append( getId() )
      .toString();
  }

  
  public int hashCode() {
    return new EntityAddress( this ).hashCode();
  }
  
  
  /**
   * An argument that is not an Entity fails the cast with ClassCastException.
   */
  public boolean equals( Object obj ) {
    return new EntityAddress( this ).equals( new EntityAddress( (Entity) obj ) );
  }
  
  
  public String toString() {
    return getCaption( true );
  }

}
