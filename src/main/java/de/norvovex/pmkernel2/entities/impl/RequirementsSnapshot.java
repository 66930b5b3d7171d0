/*
 * Holds a detached, in-memory copy of a Requirements entity's four field values, each wrapped in a
 * SnapshotValue. The copy constructor reads every field from another Requirements through its
 * getters and keeps no reference to that source afterwards. A field counts as null when its
 * SnapshotValue was never set or was cleared, or when the wrapped value reports isNull, and the
 * getters then return the interface defaults. The remaining Entity methods give fixed answers: no
 * type, realm, caption or view, persistence calls that do nothing, and read and update allowed but
 * removal not.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.ProductionUnit;
import de.norvovex.pmkernel2.entities.Requirements;

public   class RequirementsSnapshot extends AbstractSnapshotEntity 

                                      implements Requirements

{


  /**
   * Each field is a null reference until its setter runs; the setNull_ methods reset it to null,
   * which has() reports as absent.
   */
  private SnapshotValue id;
  private SnapshotValue name;
  private SnapshotValue productionUnit;
  private SnapshotValue text;


  /**
   * Leaves all four fields unset, so every getter returns its default until a setter runs.
   */
  public RequirementsSnapshot()
  {
  }


  public RequirementsSnapshot( Requirements original )
  {
    setId( original.getId() );
setName( original.getName() );
    // A production unit that cannot be found is skipped, leaving the field unset so
    // getNull_ProductionUnit returns true.
    try { setProductionUnit( original.getProductionUnit() ); } catch ( DataNotFoundException ex ) {}
setText( original.getText() );
  }



  public String getId()


  {


    // The null check comes first because id may be a null reference; without it stringValue would
    // throw NullPointerException on a fresh snapshot.
    if ( getNull_Id() )
    {
      return DEFAULT_Id;
    }






    return id.stringValue();
  }


  public void setId( String value )


  {


    // Always wraps the value, even a null one, so has("id") becomes true; whether getNull_Id then
    // reports null depends on SnapshotValue.isNull.
    id = new SnapshotValue( value );
  }


  public boolean getNull_Id()


  {
    return id == null || id.isNull();
  }


  public void setNull_Id()


  {
    // Drops the wrapper entirely, unlike setId(null), so has("id") returns false afterwards.
    id = null;


  }


  
  



  public String getName()


  {


    if ( getNull_Name() )
    {
      return DEFAULT_Name;
    }






    return name.stringValue();
  }


  public void setName( String value )


  {


    name = new SnapshotValue( value );
  }


  public boolean getNull_Name()


  {
    return name == null || name.isNull();
  }


  public void setNull_Name()


  {
    name = null;


  }


  
  

  
  public ProductionUnit getProductionUnit()
  throws DataNotFoundException

  {


    if ( getNull_ProductionUnit() )
    {
      return DEFAULT_ProductionUnit;
    }






    // Returns the entity held by the wrapper, cast to ProductionUnit.
    return (ProductionUnit) productionUnit.entityValue();
  }


  public void setProductionUnit( ProductionUnit value )


  {


    productionUnit = new SnapshotValue( value );
  }


  public boolean getNull_ProductionUnit()


  {
    return productionUnit == null || productionUnit.isNull();
  }


  public void setNull_ProductionUnit()


  {
    productionUnit = null;


  }


  
  



  public String getText()


  {


    if ( getNull_Text() )
    {
      return DEFAULT_Text;
    }






    return text.stringValue();
  }


  public void setText( String value )


  {


    text = new SnapshotValue( value );
  }


  public boolean getNull_Text()


  {
    return text == null || text.isNull();
  }


  public void setNull_Text()


  {
    text = null;


  }


  
  


  @Override
  public boolean has( String field )
  {
    // Matches lower-case field names and reports whether a SnapshotValue object is stored, not
    // whether its value is null; any other name gives false, and a null field name throws
    // NullPointerException.
    if ( field.equals( "id" ) ) return id != null;
    if ( field.equals( "name" ) ) return name != null;
    if ( field.equals( "productionUnit" ) ) return productionUnit != null;
    if ( field.equals( "text" ) ) return text != null;
    return false;
  }

  @Override
  public EntityType getEntityType() {
    return null;
  }

  @Override
  public EntityRealm getRealm() {
    return null;
  }

  @Override
  public DocumentValidity checkValid() {
    return null;
  }

  /**
   * Saving, removing and reloading do nothing, in line with isPersistent returning false.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {
  }

  @Override
  public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
  }

  @Override
  public void remove() throws ApplicationException, DatastoreException {
  }

  @Override
  public boolean getRemoveAllowed() {
    return false;
  }

  @Override
  public boolean getUpdateAllowed() {
    return true;
  }

  @Override
  public String getCaption( boolean includeType ) {
    return null;
  }

  @Override
  public void reload() throws DatastoreException {
  }

  /**
   * Reports no entity as equal, including this snapshot itself.
   */
  @Override
  public boolean equals( Entity entity ) {
    return false;
  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public boolean getReadAllowed() {
    return true;
  }

  @Override
  public View createView( Application application ) {
    return null;
  }

  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }

  @Override
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
  }

  @Override
  public boolean rightsHaveChanged() {
    return false;
  }
}
