/*
 * Implements the Requirements entity by reading and writing four fields, Id, Name, ProductionUnit
 * and Text, through the inherited data object, using the key names from RequirementsFields. Each
 * constructor chooses where that data comes from and passes the same entity type and Id key to the
 * superclass. Every getter, setter and null accessor is a single call on data, so nothing is
 * cached in this class and each read goes back to data.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ProductionUnit;
import de.norvovex.pmkernel2.entities.Requirements;

public   class RequirementsImpl extends AbstractEntityImpl 

                                         implements Requirements

{
    



  public RequirementsImpl( 
    EntityRealm realm, 
    NamedDataSupport data )
  {
  
    super( realm, PMKernelEntityRealmType.REQUIREMENTS, data, RequirementsFields.FIELD_ID );
  }
  public RequirementsImpl(
    EntityRealm realm, 
    Document document )
  {
  
    // Wraps a stored document; the realm must be an AbstractEntityRealm, otherwise the cast throws
    // ClassCastException.
    super( realm, PMKernelEntityRealmType.REQUIREMENTS, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), RequirementsFields.FIELD_ID );
  }
  public RequirementsImpl(  
    EntityRealm realm )
  {
  
    // Starts from an empty SimpleNamedDataSupport, for an entity that has no stored data yet.
    super( realm, PMKernelEntityRealmType.REQUIREMENTS, new SimpleNamedDataSupport(), RequirementsFields.FIELD_ID );
  }
  public RequirementsImpl( 
    EntityRealm realm, 
    AbstractEntityImpl entity )
  {
  
    // Takes its data from entity.getData() instead of copying field by field, so it reads whatever
    // values that entity's data holds.
    super( realm, PMKernelEntityRealmType.REQUIREMENTS, entity.getData(), RequirementsFields.FIELD_ID );
  }



  public String getId() 

  {


    return data.stringValue( RequirementsFields.FIELD_ID );
  }
  public void setId( String value ) 

  {


    data.setValue( RequirementsFields.FIELD_ID, value );
  }


  public boolean getNull_Id() 

  {
    // Asks data whether Id is null, independent of what getId returns for that case.
    return data.getNull( RequirementsFields.FIELD_ID );
  }


  public void setNull_Id() 

  {
    data.setNull( RequirementsFields.FIELD_ID );
  }


  
  

  
  

  

  public String getName() 

  {


    return data.stringValue( RequirementsFields.FIELD_NAME );
  }
  public void setName( String value ) 

  {


    data.setValue( RequirementsFields.FIELD_NAME, value );
  }


  public boolean getNull_Name() 

  {
    return data.getNull( RequirementsFields.FIELD_NAME );
  }


  public void setNull_Name() 

  {
    data.setNull( RequirementsFields.FIELD_NAME );
  }


  
  

  
  

  

  public ProductionUnit getProductionUnit() 

    throws DataNotFoundException

  {


    // Resolves the stored reference through entityValue, which may throw DataNotFoundException;
    // the result is cast, so a stored entity of another type causes ClassCastException.
    return (ProductionUnit) data.entityValue( RequirementsFields.FIELD_PRODUCTION_UNIT );
  }
  public void setProductionUnit( ProductionUnit value ) 

  {


    // Stores the ProductionUnit object under the ProductionUnit key; getProductionUnit reads it
    // back through entityValue.
    data.setValue( RequirementsFields.FIELD_PRODUCTION_UNIT, value );
  }


  public boolean getNull_ProductionUnit() 

  {
    return data.getNull( RequirementsFields.FIELD_PRODUCTION_UNIT );
  }


  public void setNull_ProductionUnit() 

  {
    data.setNull( RequirementsFields.FIELD_PRODUCTION_UNIT );
  }


  
  

  
  

  

  public String getText() 

  {


    return data.stringValue( RequirementsFields.FIELD_TEXT );
  }
  public void setText( String value ) 

  {


    data.setValue( RequirementsFields.FIELD_TEXT, value );
  }


  public boolean getNull_Text() 

  {
    return data.getNull( RequirementsFields.FIELD_TEXT );
  }


  public void setNull_Text() 

  {
    data.setNull( RequirementsFields.FIELD_TEXT );
  }


  
  




}
