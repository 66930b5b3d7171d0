/*
 * Maps the ModuleVersion attributes onto the named data object inherited from AbstractEntityImpl:
 * each getter, setter and getNull_/setNull_ pair passes one ModuleVersionFields key to that object
 * and keeps no state of its own. The four constructors differ only in where the data object comes
 * from: a given NamedDataSupport, a Document wrapped in DocumentNamedDataSupport, an empty
 * SimpleNamedDataSupport, or another entity's getData(). Each passes the MODULE_VERSION type and
 * FIELD_ID as the identifying key. Type conversion and null handling happen inside the data
 * object, not here.
 */
package de.norvovex.pmkernel2.entities.impl;

import static de.norvovex.pmkernel2.entities.impl.ModuleVersionFields.*;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.ModuleVersion;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

public class ModuleVersionImpl extends AbstractEntityImpl implements ModuleVersion {

  public ModuleVersionImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.MODULE_VERSION, data, FIELD_ID );
  }

  public ModuleVersionImpl( EntityRealm realm, Document document ) {
    // The realm is cast to AbstractEntityRealm for the document wrapper, so a realm of any other
    // class throws ClassCastException before the base constructor runs.
    super( realm, PMKernelEntityRealmType.MODULE_VERSION, new DocumentNamedDataSupport((AbstractEntityRealm) realm, document), FIELD_ID );
  }

  public ModuleVersionImpl( EntityRealm realm ) {
    // Starts from an empty SimpleNamedDataSupport, so values appear only once setters write them.
    super( realm, PMKernelEntityRealmType.MODULE_VERSION, new SimpleNamedDataSupport(), FIELD_ID );
  }

  public ModuleVersionImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    // Takes its data from the other entity's getData() and gives it the module version type and
    // accessors; the other entity's own realm and type are not used.
    super( realm, PMKernelEntityRealmType.MODULE_VERSION, entity.getData(), FIELD_ID );
  }


  /**
   * Returns whatever stringValue yields for the key. Unlike ModuleHeadSnapshot, this class
   * substitutes no default when the value is null.
   */
  public String getId() {                                       // Id, java.lang.String
    return data.stringValue( FIELD_ID );
  }

  public void setId( String value ) {
    data.setValue( FIELD_ID, value );
  }

  public boolean getNull_Id() {
    return data.getNull( FIELD_ID );
  }

  /**
   * Each setNull_ marks its key null through data.setNull, and the matching getNull_ then reports
   * it through data.getNull.
   */
  public void setNull_Id() {
    data.setNull( FIELD_ID );
  }

  /**
   * Returns the referenced entity untyped, as Entity; DataNotFoundException from entityValue
   * passes to the caller.
   */
  public Entity getModuleHead() throws DataNotFoundException {  // ModuleHead, com.infodesire.v20.entity.Entity
    return data.entityValue( FIELD_MODULE_HEAD );
  }

  /**
   * Every setter uses the same setValue call with a different value type, and the data object
   * decides how each is stored.
   */
  public void setModuleHead( Entity value ) {
    data.setValue( FIELD_MODULE_HEAD, value );
  }

  public boolean getNull_ModuleHead() {
    return data.getNull( FIELD_MODULE_HEAD );
  }

  public void setNull_ModuleHead() {
    data.setNull( FIELD_MODULE_HEAD );
  }

  public String getName() {                                       // Name, java.lang.String
    return data.stringValue( FIELD_NAME );
  }

  public void setName( String value ) {
    data.setValue( FIELD_NAME, value );
  }

  public boolean getNull_Name() {
    return data.getNull( FIELD_NAME );
  }

  public void setNull_Name() {
    data.setNull( FIELD_NAME );
  }

  public String getVersionNumber() {                                       // VersionNumber, java.lang.String
    return data.stringValue( FIELD_VERSION_NUMBER );
  }

  public void setVersionNumber( String value ) {
    data.setValue( FIELD_VERSION_NUMBER, value );
  }

  public boolean getNull_VersionNumber() {
    return data.getNull( FIELD_VERSION_NUMBER );
  }

  public void setNull_VersionNumber() {
    data.setNull( FIELD_VERSION_NUMBER );
  }

  public Date getVersionDate() {                                       // VersionDate, java.util.Date
    return data.dateValue( FIELD_VERSION_DATE );
  }

  public void setVersionDate( Date value ) {
    data.setValue( FIELD_VERSION_DATE, value );
  }

  public boolean getNull_VersionDate() {
    return data.getNull( FIELD_VERSION_DATE );
  }

  public void setNull_VersionDate() {
    data.setNull( FIELD_VERSION_DATE );
  }

  /**
   * Reads through dateTimeValue, while the version, valid-from and valid-to dates use dateValue,
   * so this is the one date read with the date-time accessor.
   */
  public Date getReleaseDate() {                                       // ReleaseDate, java.util.Date
    return data.dateTimeValue( FIELD_RELEASE_DATE );
  }

  public void setReleaseDate( Date value ) {
    data.setValue( FIELD_RELEASE_DATE, value );
  }

  public boolean getNull_ReleaseDate() {
    return data.getNull( FIELD_RELEASE_DATE );
  }

  public void setNull_ReleaseDate() {
    data.setNull( FIELD_RELEASE_DATE );
  }

  public String getDescription() {                                       // Description, java.lang.String
    return data.stringValue( FIELD_DESCRIPTION );
  }

  public void setDescription( String value ) {
    data.setValue( FIELD_DESCRIPTION, value );
  }

  public boolean getNull_Description() {
    return data.getNull( FIELD_DESCRIPTION );
  }

  public void setNull_Description() {
    data.setNull( FIELD_DESCRIPTION );
  }

  public String getVersionState() {                                       // VersionState, java.lang.String
    return data.stringValue( FIELD_VERSION_STATE );
  }

  public void setVersionState( String value ) {
    data.setValue( FIELD_VERSION_STATE, value );
  }

  public boolean getNull_VersionState() {
    return data.getNull( FIELD_VERSION_STATE );
  }

  public void setNull_VersionState() {
    data.setNull( FIELD_VERSION_STATE );
  }

  public Date getValidFrom() {                                       // ValidFrom, java.util.Date
    return data.dateValue( FIELD_VALID_FROM );
  }

  public void setValidFrom( Date value ) {
    data.setValue( FIELD_VALID_FROM, value );
  }

  public boolean getNull_ValidFrom() {
    return data.getNull( FIELD_VALID_FROM );
  }

  public void setNull_ValidFrom() {
    data.setNull( FIELD_VALID_FROM );
  }

  public Date getValidTo() {                                       // ValidTo, java.util.Date
    return data.dateValue( FIELD_VALID_TO );
  }

  public void setValidTo( Date value ) {
    data.setValue( FIELD_VALID_TO, value );
  }

  public boolean getNull_ValidTo() {
    return data.getNull( FIELD_VALID_TO );
  }

  public void setNull_ValidTo() {
    data.setNull( FIELD_VALID_TO );
  }

  public String getReleaseIndex() {                                       // ReleaseIndex, java.lang.String
    return data.stringValue( FIELD_RELEASE_INDEX );
  }

  public void setReleaseIndex( String value ) {
    data.setValue( FIELD_RELEASE_INDEX, value );
  }

  public boolean getNull_ReleaseIndex() {
    return data.getNull( FIELD_RELEASE_INDEX );
  }

  public void setNull_ReleaseIndex() {
    data.setNull( FIELD_RELEASE_INDEX );
  }

  public String getPatch() {                                       // Patch, java.lang.String
    return data.stringValue( FIELD_PATCH );
  }

  public void setPatch( String value ) {
    data.setValue( FIELD_PATCH, value );
  }

  public boolean getNull_Patch() {
    return data.getNull( FIELD_PATCH );
  }

  public void setNull_Patch() {
    data.setNull( FIELD_PATCH );
  }

  public String getRules() {                                       // Rules, java.lang.String
    return data.stringValue( FIELD_RULES );
  }

  public void setRules( String value ) {
    data.setValue( FIELD_RULES, value );
  }

  public boolean getNull_Rules() {
    return data.getNull( FIELD_RULES );
  }

  public void setNull_Rules() {
    data.setNull( FIELD_RULES );
  }

/**
 * Returns a primitive int from intValue, so a null count can only be seen through
 * getNull_NumberOfFiles.
 */
public int getNumberOfFiles() {                                   // NumberOfFiles, java.lang.Integer
    return data.intValue( FIELD_NUMBER_OF_FILES );
  }

  /**
   * An int argument can't carry null; clearing the count goes through setNull_NumberOfFiles.
   */
  public void setNumberOfFiles( int value ) {
    data.setValue( FIELD_NUMBER_OF_FILES, value );
  }

  public boolean getNull_NumberOfFiles() {
    return data.getNull( FIELD_NUMBER_OF_FILES );
  }

  public void setNull_NumberOfFiles() {
    data.setNull( FIELD_NUMBER_OF_FILES );
  }

  public String getNote() {                                       // Note, java.lang.String
    return data.stringValue( FIELD_NOTE );
  }

  public void setNote( String value ) {
    data.setValue( FIELD_NOTE, value );
  }

  /**
   * Like every getNull_ here, this answers from data.getNull for its key, not from what getNote
   * returns.
   */
  public boolean getNull_Note() {
    return data.getNull( FIELD_NOTE );
  }

  public void setNull_Note() {
    data.setNull( FIELD_NOTE );
  }

  
}
