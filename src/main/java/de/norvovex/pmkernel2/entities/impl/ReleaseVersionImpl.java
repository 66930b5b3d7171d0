/*
 * Implements ReleaseVersion as a live entity, built the same way as ReleaseHeadImpl. Every
 * property has a getter, setter, null test and null setter that delegate to the inherited data
 * object under one capitalized key. The four constructors only choose where that data comes from,
 * and each passes RELEASE_VERSION as the type and "Id" as the last argument. The properties are
 * plain strings, dates, one int, raw collections and a single entity reference, ReleaseHead. Each
 * accessor touches only its own key, so no setter checks or adjusts another field.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ReleaseVersion;

import java.util.Collection;
import java.util.Date;

public class ReleaseVersionImpl extends AbstractEntityImpl implements ReleaseVersion {
  
  
  /**
   * All four constructors end in the same superclass call and differ only in the data argument.
   * This one passes the supplied object with no wrapping.
   */
  public ReleaseVersionImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.RELEASE_VERSION, data, "Id" );
  }
  
  /**
   * The realm must be an AbstractEntityRealm, otherwise the cast throws ClassCastException before
   * the superclass constructor runs.
   */
  public ReleaseVersionImpl( EntityRealm realm, Document document ) {
    super( 
      realm, 
      PMKernelEntityRealmType.RELEASE_VERSION, 
      new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), 
      "Id" );
  }
  
  /**
   * Starts from a new SimpleNamedDataSupport instead of a document, for a version assembled
   * through the setters.
   */
  public ReleaseVersionImpl( EntityRealm realm ) {
    super( 
      realm, 
      PMKernelEntityRealmType.RELEASE_VERSION, 
      new SimpleNamedDataSupport(), 
      "Id" );
  }
  
  /**
   * Nothing checks that the other entity is a ReleaseVersion. Its getData result is used as it is.
   */
  public ReleaseVersionImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, PMKernelEntityRealmType.RELEASE_VERSION, entity.getData(), "Id" );
  }
  
  
  /**
   * Reads the "Id" key, which is the same string passed to the superclass as the constructors'
   * last argument.
   */
  @Override
  public String getId ( ) {
    return data.stringValue( "Id" );
  }
  
  @Override
  public void setId( String value ) {
    data.setValue( "Id", value );
  }
  
  @Override
  public boolean getNull_Id() {
    return data.getNull( "Id" );
  }
  
  @Override
  public void setNull_Id() {
    data.setNull( "Id" );
  }
  
  
  /**
   * Unlike ReleaseHeadImpl's typed references, this returns the plain Entity with no cast, and
   * setReleaseHead accepts any Entity. Callers must therefore check the type themselves.
   * DataNotFoundException from entityValue propagates.
   */
  @Override
  public Entity getReleaseHead ( ) throws DataNotFoundException {
    return data.entityValue( "ReleaseHead" );
  }
  
  @Override
  public void setReleaseHead( Entity value ) {
    data.setValue( "ReleaseHead", value );
  }
  
  @Override
  public boolean getNull_ReleaseHead() {
    return data.getNull( "ReleaseHead" );
  }
  
  @Override
  public void setNull_ReleaseHead() {
    data.setNull( "ReleaseHead" );
  }
  
  
  @Override
  public String getName ( ) {
    return data.stringValue( "Name" );
  }
  
  @Override
  public void setName( String value ) {
    data.setValue( "Name", value );
  }
  
  @Override
  public boolean getNull_Name() {
    return data.getNull( "Name" );
  }
  
  @Override
  public void setNull_Name() {
    data.setNull( "Name" );
  }
  
  
  @Override
  public String getDescription ( ) {
    return data.stringValue( "Description" );
  }
  
  @Override
  public void setDescription( String value ) {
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
  
  
  /**
   * VersionNumber, ReleaseIndex and Patch are separate string keys. Nothing here parses, compares
   * or orders them.
   */
  @Override
  public String getVersionNumber ( ) {
    return data.stringValue( "VersionNumber" );
  }
  
  @Override
  public void setVersionNumber( String value ) {
    data.setValue( "VersionNumber", value );
  }
  
  @Override
  public boolean getNull_VersionNumber() {
    return data.getNull( "VersionNumber" );
  }
  
  @Override
  public void setNull_VersionNumber() {
    data.setNull( "VersionNumber" );
  }
  
  
  /**
   * Dates pass through dateValue and setValue as java.util.Date. Each date setter writes only its
   * own key.
   */
  @Override
  public Date getVersionDate ( ) {
    return data.dateValue( "VersionDate" );
  }
  
  @Override
  public void setVersionDate( Date value ) {
    data.setValue( "VersionDate", value );
  }
  
  @Override
  public boolean getNull_VersionDate() {
    return data.getNull( "VersionDate" );
  }
  
  @Override
  public void setNull_VersionDate() {
    data.setNull( "VersionDate" );
  }
  
  
  /**
   * ValidFrom and ValidTo are written independently, and nothing here compares them. Any ordering
   * between the two must be ensured by the caller.
   */
  @Override
  public Date getValidFrom ( ) {
    return data.dateValue( "ValidFrom" );
  }
  
  @Override
  public void setValidFrom( Date value ) {
    data.setValue( "ValidFrom", value );
  }
  
  @Override
  public boolean getNull_ValidFrom() {
    return data.getNull( "ValidFrom" );
  }
  
  @Override
  public void setNull_ValidFrom() {
    data.setNull( "ValidFrom" );
  }
  
  
  @Override
  public Date getValidTo ( ) {
    return data.dateValue( "ValidTo" );
  }
  
  @Override
  public void setValidTo( Date value ) {
    data.setValue( "ValidTo", value );
  }
  
  @Override
  public boolean getNull_ValidTo() {
    return data.getNull( "ValidTo" );
  }
  
  @Override
  public void setNull_ValidTo() {
    data.setNull( "ValidTo" );
  }
  
  
  @Override
  public Date getInstallationDate ( ) {
    return data.dateValue( "InstallationDate" );
  }
  
  @Override
  public void setInstallationDate( Date value ) {
    data.setValue( "InstallationDate", value );
  }
  
  @Override
  public boolean getNull_InstallationDate() {
    return data.getNull( "InstallationDate" );
  }
  
  @Override
  public void setNull_InstallationDate() {
    data.setNull( "InstallationDate" );
  }
  
  
  /**
   * InstallationBy is a raw Collection, unlike the InstallationType string that follows. Its
   * element types are not checked here.
   */
  @Override
  public Collection getInstallationBy ( ) {
    return data.collectionValue( "InstallationBy" );
  }
  
  @Override
  public void setInstallationBy( Collection value ) {
    data.setValue( "InstallationBy", value );
  }
  
  @Override
  public boolean getNull_InstallationBy() {
    return data.getNull( "InstallationBy" );
  }
  
  @Override
  public void setNull_InstallationBy() {
    data.setNull( "InstallationBy" );
  }
  
  
  @Override
  public String getInstallationType ( ) {
    return data.stringValue( "InstallationType" );
  }
  
  @Override
  public void setInstallationType( String value ) {
    data.setValue( "InstallationType", value );
  }
  
  @Override
  public boolean getNull_InstallationType() {
    return data.getNull( "InstallationType" );
  }
  
  @Override
  public void setNull_InstallationType() {
    data.setNull( "InstallationType" );
  }
  
  
  /**
   * An int getter cannot return null, so getNull_LicenceAmount is the way to tell a null field
   * from a stored number. What intValue yields for a null field is decided by the data object.
   */
  @Override
  public int getLicenceAmount ( ) {
    return data.intValue( "LicenceAmount" );
  }
  
  /**
   * A primitive argument cannot express null, so clearing the field needs setNull_LicenceAmount.
   */
  @Override
  public void setLicenceAmount( int value ) {
    data.setValue( "LicenceAmount", value );
  }
  
  @Override
  public boolean getNull_LicenceAmount() {
    return data.getNull( "LicenceAmount" );
  }
  
  @Override
  public void setNull_LicenceAmount() {
    data.setNull( "LicenceAmount" );
  }
  
  
  /**
   * LicenceBegin and LicenceEnd, like the validity pair, are stored separately and never compared
   * here.
   */
  @Override
  public Date getLicenceBegin ( ) {
    return data.dateValue( "LicenceBegin" );
  }
  
  @Override
  public void setLicenceBegin( Date value ) {
    data.setValue( "LicenceBegin", value );
  }
  
  @Override
  public boolean getNull_LicenceBegin() {
    return data.getNull( "LicenceBegin" );
  }
  
  @Override
  public void setNull_LicenceBegin() {
    data.setNull( "LicenceBegin" );
  }
  
  
  @Override
  public Date getLicenceEnd ( ) {
    return data.dateValue( "LicenceEnd" );
  }
  
  @Override
  public void setLicenceEnd( Date value ) {
    data.setValue( "LicenceEnd", value );
  }
  
  @Override
  public boolean getNull_LicenceEnd() {
    return data.getNull( "LicenceEnd" );
  }
  
  @Override
  public void setNull_LicenceEnd() {
    data.setNull( "LicenceEnd" );
  }
  
  
  @Override
  public String getReleaseIndex ( ) {
    return data.stringValue( "ReleaseIndex" );
  }
  
  @Override
  public void setReleaseIndex( String value ) {
    data.setValue( "ReleaseIndex", value );
  }
  
  @Override
  public boolean getNull_ReleaseIndex() {
    return data.getNull( "ReleaseIndex" );
  }
  
  @Override
  public void setNull_ReleaseIndex() {
    data.setNull( "ReleaseIndex" );
  }
  
  
  @Override
  public String getPatch ( ) {
    return data.stringValue( "Patch" );
  }
  
  @Override
  public void setPatch( String value ) {
    data.setValue( "Patch", value );
  }
  
  @Override
  public boolean getNull_Patch() {
    return data.getNull( "Patch" );
  }
  
  @Override
  public void setNull_Patch() {
    data.setNull( "Patch" );
  }
  
  
  /**
   * Rules is stored as a single string. This class neither interprets nor validates its content.
   */
  @Override
  public String getRules ( ) {
    return data.stringValue( "Rules" );
  }
  
  @Override
  public void setRules( String value ) {
    data.setValue( "Rules", value );
  }
  
  @Override
  public boolean getNull_Rules() {
    return data.getNull( "Rules" );
  }
  
  @Override
  public void setNull_Rules() {
    data.setNull( "Rules" );
  }
  
  
  /**
   * Projects, Jobs, Include and Exclude use the same key names as ReleaseHeadImpl's properties,
   * but they are fields of this entity's own data. Nothing copies them from, or syncs them with,
   * the ReleaseHead.
   */
  @Override
  public Collection getProjects ( ) {
    return data.collectionValue( "Projects" );
  }
  
  @Override
  public void setProjects( Collection value ) {
    data.setValue( "Projects", value );
  }
  
  @Override
  public boolean getNull_Projects() {
    return data.getNull( "Projects" );
  }
  
  @Override
  public void setNull_Projects() {
    data.setNull( "Projects" );
  }
  
  
  @Override
  public Collection getJobs ( ) {
    return data.collectionValue( "Jobs" );
  }
  
  @Override
  public void setJobs( Collection value ) {
    data.setValue( "Jobs", value );
  }
  
  @Override
  public boolean getNull_Jobs() {
    return data.getNull( "Jobs" );
  }
  
  @Override
  public void setNull_Jobs() {
    data.setNull( "Jobs" );
  }
  
  
  @Override
  public Collection getInclude ( ) {
    return data.collectionValue( "Include" );
  }
  
  @Override
  public void setInclude( Collection value ) {
    data.setValue( "Include", value );
  }
  
  @Override
  public boolean getNull_Include() {
    return data.getNull( "Include" );
  }
  
  @Override
  public void setNull_Include() {
    data.setNull( "Include" );
  }
  
  
  @Override
  public Collection getExclude ( ) {
    return data.collectionValue( "Exclude" );
  }
  
  @Override
  public void setExclude( Collection value ) {
    data.setValue( "Exclude", value );
  }
  
  @Override
  public boolean getNull_Exclude() {
    return data.getNull( "Exclude" );
  }
  
  @Override
  public void setNull_Exclude() {
    data.setNull( "Exclude" );
  }
  
  
  /**
   * ModuleVersions follows the same raw Collection pattern. setNull_ModuleVersions clears it
   * through data.setNull rather than storing an empty collection.
   */
  @Override
  public Collection getModuleVersions ( ) {
    return data.collectionValue( "ModuleVersions" );
  }
  
  @Override
  public void setModuleVersions( Collection value ) {
    data.setValue( "ModuleVersions", value );
  }
  
  @Override
  public boolean getNull_ModuleVersions() {
    return data.getNull( "ModuleVersions" );
  }
  
  @Override
  public void setNull_ModuleVersions() {
    data.setNull( "ModuleVersions" );
  }
  
}
