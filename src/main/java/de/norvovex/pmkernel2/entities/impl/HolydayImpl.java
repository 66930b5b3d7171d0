/*
 * Maps a holiday record onto the inherited keyed data object, using the same four-method pattern
 * per property as the other entity classes, under the HOLYDAY realm type. The constructors choose
 * the data source: a given store, a document, an empty store, or another entity's data. The id is
 * derived rather than stored; getId builds it from DateBegin and Filiale each time it is called.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;
import com.infodesire.v20.entity.util.EntityUtils;

import de.norvovex.pmkernel2.entities.Holyday;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

public class HolydayImpl extends AbstractEntityImpl
      implements Holyday {
  public HolydayImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.HOLYDAY, data, "" );
  }

  /**
   * As with the employee entity, the realm must be an AbstractEntityRealm for the cast to succeed,
   * or a ClassCastException is thrown before the superclass runs.
   */
  public HolydayImpl( EntityRealm realm, Document document ) {
    super( realm, PMKernelEntityRealmType.HOLYDAY,
           new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
           "" );
  }

  public HolydayImpl( EntityRealm realm ) {
    super( realm, PMKernelEntityRealmType.HOLYDAY,
           new SimpleNamedDataSupport(),
           "" );
  }

  public HolydayImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, PMKernelEntityRealmType.HOLYDAY, entity.getData(), "" );
  }

  /**
   * DateBegin and Filiale together feed getId, so setting either one changes the holiday's id,
   * while DateEnd has no part in it.
   */
  @Override
  public java.util.Date getDateBegin() {
    return data.dateValue( "DateBegin" );
  }
  @Override
  public void setDateBegin( java.util.Date value ) {
    data.setValue( "DateBegin", value );
  }
  @Override
  public boolean getNull_DateBegin() {
    return data.getNull( "DateBegin" );
  }
  @Override
  public void setNull_DateBegin() {
    data.setNull( "DateBegin" );
  }
  @Override
  public String getFiliale() {
    return data.stringValue( "Filiale" );
  }
  @Override
  public void setFiliale( java.lang.String value ) {
    data.setValue( "Filiale", value );
  }
  @Override
  public boolean getNull_Filiale() {
    return data.getNull( "Filiale" );
  }
  @Override
  public void setNull_Filiale() {
    data.setNull( "Filiale" );
  }
  @Override
  public String getDescription() {
    return data.stringValue( "Description" );
  }
  @Override
  public void setDescription( java.lang.String value ) {
    data.setValue( "Description", value );
  }
  @Override
  public boolean getNull_Description() {
    return data.getNull( "Description" );
  }
  @Override
  public void setNull_Description() {
    data.setNull( "Description" );
  }
  @Override
  public java.util.Date getDateEnd() {
    return data.dateValue( "DateEnd" );
  }
  @Override
  public void setDateEnd( java.util.Date value ) {
    data.setValue( "DateEnd", value );
  }
  @Override
  public boolean getNull_DateEnd() {
    return data.getNull( "DateEnd" );
  }
  @Override
  public void setNull_DateEnd() {
    data.setNull( "DateEnd" );
  }
  /**
   * HalfDay returns a primitive boolean, so getNull_HalfDay is the only way to see that the flag
   * was never set.
   */
  @Override
  public boolean getHalfDay() {
    return data.booleanValue( "HalfDay" );
  }
  @Override
  public void setHalfDay( boolean value ) {
    data.setValue( "HalfDay", value );
  }
  @Override
  public boolean getNull_HalfDay() {
    return data.getNull( "HalfDay" );
  }
  @Override
  public void setNull_HalfDay() {
    data.setNull( "HalfDay" );
  }
  @Override
  public String getNote() {
    return data.stringValue( "Note" );
  }
  @Override
  public void setNote( java.lang.String value ) {
    data.setValue( "Note", value );
  }
  @Override
  public boolean getNull_Note() {
    return data.getNull( "Note" );
  }
  @Override
  public void setNull_Note() {
    data.setNull( "Note" );
  }
  /**
   * Recomputes the id from the begin date and Filiale on every call, so it follows any later
   * change to either property. The try also covers the two getters, so an exception from them or
   * from EntityUtils.getId yields null, and callers must allow for a null id.
   */
  public String getId() {
    try {
      return EntityUtils.getId(getDateBegin(), getFiliale());
    } catch ( Exception e ) {
      return null;
    }
  }
  public void setId( String id ) {
  }
}
