/*
 * Holds one cost entity: its name, description, accounting reference and note in plain fields,
 * plus a parent cost and a list of subcosts. The parent and subcosts are fetched lazily through
 * abstract loaders that a subclass implements. Caption, hashing and equality follow the same
 * EntityAddress-based pattern as the other entity data classes.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;

public abstract class CostData
  implements Cost {

  private String     cost;
  private String     description;
  private Cost       parentCost;
  private EntityList subcosts;
  private String     datevCostAccount;
  private String     note;
  private String     id;

  public String getCost() {
    return cost;
  }

  public void setCost( String cost ) {
    this.cost = cost;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( String description ) {
    this.description = description;
  }

  /**
   * If loadParentCost leaves the field null, each later call runs it again, so a cost without a
   * parent is reloaded every time.
   */
  public Cost getParentCost() {
    if( parentCost == null ) {
      loadParentCost();
    }
    return parentCost;
  }

  public void setParentCost( Cost parentCost ) {
    this.parentCost = parentCost;
  }

  protected abstract void loadParentCost();

  /**
   * Same lazy pattern: the loader fills the field through setSubcosts. An empty list, unlike null,
   * stops any further loads.
   */
  public EntityList getSubcosts() {
    if( subcosts == null ) {
      loadSubcosts();
    }
    return subcosts;
  }

  public void setSubcosts( EntityList arg ) {
    this.subcosts = arg;
  }

  protected abstract void loadSubcosts();

  public String getDatevCostAccount() {
    return datevCostAccount;
  }

  public void setDatevCostAccount( String datevCostAccount ) {
    this.datevCostAccount = datevCostAccount;
  }

  public String getNote() {
    return note;
  }

  public void setNote( String note ) {
    this.note = note;
  }

  public EntityType getEntityType() {
    return EntityType.COST;
  }

  public String getId() {
    return id;
  }

  public void setId( String id ) {
    this.id = id;
  }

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
   * Casts the argument to Entity, so an argument that is not an Entity throws ClassCastException.
   */
  public boolean equals( Object obj ) {
    return new EntityAddress( this ).equals( new EntityAddress( (Entity) obj ) );
  }
  
  public String toString() {
    return getCaption( true );
  }
}
