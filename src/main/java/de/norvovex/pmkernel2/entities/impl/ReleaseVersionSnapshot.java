/*
 * Holds a detached copy of a release version in twenty-two SnapshotValue wrappers, one per field,
 * filled either by the copying constructor in one pass or by setters after the empty constructor.
 * Each field has a getter that falls back to its DEFAULT_ constant (0 for the int amount), a
 * setter that wraps the value, a getNull_ test and a setNull_ clearer, and has reports which
 * wrappers exist. The Entity lifecycle methods save, remove and reload return without touching any
 * datastore, and the descriptive methods return null or fixed booleans. All state is in the
 * wrappers, and no order of calls is required.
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

import de.norvovex.pmkernel2.entities.ReleaseVersion;

import java.util.Collection;
import java.util.Date;

/**
 * Detached, in-memory copy of a release version. Each field is kept in its own SnapshotValue. A
 * field counts as null in two cases: its reference is null, because it was never set or was
 * cleared with setNull_, or the wrapped value reports isNull.
 */
public   class ReleaseVersionSnapshot extends AbstractSnapshotEntity 

                                      implements ReleaseVersion

{


  /**
   * Each wrapper field is null until its setter runs; a null reference means unset, while a
   * non-null wrapper may still hold a null value.
   */
  private SnapshotValue id;
  /**
   * Its getter declares DataNotFoundException, which is why the copying constructor reads it from
   * original inside try/catch.
   */
  private SnapshotValue releaseHead;
  private SnapshotValue name;
  private SnapshotValue description;
  private SnapshotValue versionNumber;
  private SnapshotValue versionDate;
  private SnapshotValue validFrom;
  private SnapshotValue validTo;
  private SnapshotValue installationDate;
  /**
   * One of six raw Collection fields, alongside projects, jobs, include, exclude and
   * moduleVersions, all read back through collectionValue.
   */
  private SnapshotValue installationBy;
  private SnapshotValue installationType;
  /**
   * The only primitive field; it is wrapped through an int and read back with intValue.
   */
  private SnapshotValue licenceAmount;
  private SnapshotValue licenceBegin;
  private SnapshotValue licenceEnd;
  private SnapshotValue releaseIndex;
  private SnapshotValue patch;
  private SnapshotValue rules;
  private SnapshotValue projects;
  private SnapshotValue jobs;
  private SnapshotValue include;
  private SnapshotValue exclude;
  private SnapshotValue moduleVersions;


  /**
   * Leaves every wrapper null, so each getNull_ method returns true, has returns false for every
   * name, and each getter returns its default until a setter runs.
   */
  public ReleaseVersionSnapshot()
  {
  }


  /**
   * Copies every field from original once. Later changes to original are not read again through
   * this object.
   */
  public ReleaseVersionSnapshot( ReleaseVersion original )
  {
    // An unchecked exception from any getter of original ends construction at that point, and the
    // caller never receives the half-filled object.
    setId( original.getId() );
    // If the release head cannot be loaded, DataNotFoundException is dropped and the field stays
    // unset. getNull_ReleaseHead is then true and getReleaseHead returns DEFAULT_ReleaseHead. All
    // later fields are still copied.
    try { setReleaseHead( original.getReleaseHead() ); } catch ( DataNotFoundException ex ) {}
setName( original.getName() );
    setDescription( original.getDescription() );
    setVersionNumber( original.getVersionNumber() );
    setVersionDate( original.getVersionDate() );
    setValidFrom( original.getValidFrom() );
    setValidTo( original.getValidTo() );
    setInstallationDate( original.getInstallationDate() );
    setInstallationBy( original.getInstallationBy() );
    setInstallationType( original.getInstallationType() );
    // The amount always gets a wrapper here, because an int getter cannot report null; a source
    // whose amount is unset arrives as whatever int its getter returns, for example 0 when
    // original is another snapshot.
    setLicenceAmount( original.getLicenceAmount() );
    setLicenceBegin( original.getLicenceBegin() );
    setLicenceEnd( original.getLicenceEnd() );
    setReleaseIndex( original.getReleaseIndex() );
    setPatch( original.getPatch() );
    setRules( original.getRules() );
    setProjects( original.getProjects() );
    setJobs( original.getJobs() );
    setInclude( original.getInclude() );
    setExclude( original.getExclude() );
    // After this last setter every field except possibly releaseHead holds a wrapper, so has
    // returns true for twenty-one names, or all twenty-two when the release head was loaded.
    setModuleVersions( original.getModuleVersions() );
  }



  public String getId()


  {


    // Every getter in this class follows this pattern: an unset field or a wrapped null yields the
    // DEFAULT_ constant, so the value accessor is reached only with a non-null wrapper.
    if ( getNull_Id() )
    {
      return DEFAULT_Id;
    }






    return id.stringValue();
  }


  public void setId( String value )


  {


    // setId(null) still creates a wrapper, and getNull_Id then depends on that wrapper's isNull.
    // setNull_Id instead removes the wrapper altogether.
    id = new SnapshotValue( value );
  }


  public boolean getNull_Id()


  {
    // The reference test must come first: after setNull_Id the short-circuit keeps isNull from
    // being called on null.
    return id == null || id.isNull();
  }


  /**
   * Clears by dropping the wrapper, which is also what has("id") checks for.
   */
  public void setNull_Id()


  {
    id = null;


  }


  
  

  
  /**
   * Callers must handle DataNotFoundException because of this signature, even when reading from
   * this snapshot.
   */
  public Entity getReleaseHead()
  throws DataNotFoundException

  {


    if ( getNull_ReleaseHead() )
    {
      return DEFAULT_ReleaseHead;
    }






    // entityValue already returns Entity, so no cast is needed here, unlike getProductionUnit in
    // the requirements snapshot.
    return releaseHead.entityValue();
  }


  public void setReleaseHead( Entity value )


  {


    // A null Entity is still wrapped, so has("releaseHead") becomes true while getNull_ReleaseHead
    // follows the wrapper's isNull.
    releaseHead = new SnapshotValue( value );
  }


  /**
   * True both after a failed load in the copying constructor and after setReleaseHead(null) if the
   * wrapper reports isNull.
   */
  public boolean getNull_ReleaseHead()


  {
    return releaseHead == null || releaseHead.isNull();
  }


  public void setNull_ReleaseHead()


  {
    // Returns the field to the same state as a failed load in the copying constructor.
    releaseHead = null;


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


  
  



  public String getDescription()


  {


    if ( getNull_Description() )
    {
      return DEFAULT_Description;
    }






    return description.stringValue();
  }


  public void setDescription( String value )


  {


    description = new SnapshotValue( value );
  }


  public boolean getNull_Description()


  {
    return description == null || description.isNull();
  }


  public void setNull_Description()


  {
    description = null;


  }


  
  



  public String getVersionNumber()


  {


    if ( getNull_VersionNumber() )
    {
      return DEFAULT_VersionNumber;
    }






    return versionNumber.stringValue();
  }


  public void setVersionNumber( String value )


  {


    versionNumber = new SnapshotValue( value );
  }


  public boolean getNull_VersionNumber()


  {
    return versionNumber == null || versionNumber.isNull();
  }


  public void setNull_VersionNumber()


  {
    versionNumber = null;


  }


  
  



  /**
   * First of the six Date fields; each reads back through dateValue and falls back to its own
   * DEFAULT_ constant when null.
   */
  public Date getVersionDate()


  {


    if ( getNull_VersionDate() )
    {
      return DEFAULT_VersionDate;
    }






    return versionDate.dateValue();
  }


  public void setVersionDate( Date value )


  {


    versionDate = new SnapshotValue( value );
  }


  public boolean getNull_VersionDate()


  {
    return versionDate == null || versionDate.isNull();
  }


  public void setNull_VersionDate()


  {
    versionDate = null;


  }


  
  



  public Date getValidFrom()


  {


    if ( getNull_ValidFrom() )
    {
      return DEFAULT_ValidFrom;
    }






    return validFrom.dateValue();
  }


  /**
   * No check relates validFrom to validTo; any pair is accepted, including a start later than the
   * end, and either may be cleared alone.
   */
  public void setValidFrom( Date value )


  {


    validFrom = new SnapshotValue( value );
  }


  public boolean getNull_ValidFrom()


  {
    return validFrom == null || validFrom.isNull();
  }


  public void setNull_ValidFrom()


  {
    validFrom = null;


  }


  
  



  public Date getValidTo()


  {


    if ( getNull_ValidTo() )
    {
      return DEFAULT_ValidTo;
    }






    return validTo.dateValue();
  }


  public void setValidTo( Date value )


  {


    validTo = new SnapshotValue( value );
  }


  public boolean getNull_ValidTo()


  {
    return validTo == null || validTo.isNull();
  }


  public void setNull_ValidTo()


  {
    validTo = null;


  }


  
  



  public Date getInstallationDate()


  {


    if ( getNull_InstallationDate() )
    {
      return DEFAULT_InstallationDate;
    }






    return installationDate.dateValue();
  }


  public void setInstallationDate( Date value )


  {


    installationDate = new SnapshotValue( value );
  }


  public boolean getNull_InstallationDate()


  {
    return installationDate == null || installationDate.isNull();
  }


  public void setNull_InstallationDate()


  {
    installationDate = null;


  }


  
  

  
  /**
   * The raw Collection carries no element type, so callers cast the elements themselves.
   */
  public Collection getInstallationBy()


  {


    if ( getNull_InstallationBy() )
    {
      return DEFAULT_InstallationBy;
    }






    return installationBy.collectionValue();
  }


  public void setInstallationBy( Collection value )


  {


    // setInstallationBy(null) still makes has("installationBy") true; only setNull_InstallationBy
    // removes the wrapper.
    installationBy = new SnapshotValue( value );
  }


  public boolean getNull_InstallationBy()


  {
    return installationBy == null || installationBy.isNull();
  }


  public void setNull_InstallationBy()


  {
    installationBy = null;


  }


  
  



  public String getInstallationType()


  {


    if ( getNull_InstallationType() )
    {
      return DEFAULT_InstallationType;
    }






    return installationType.stringValue();
  }


  public void setInstallationType( String value )


  {


    installationType = new SnapshotValue( value );
  }


  public boolean getNull_InstallationType()


  {
    return installationType == null || installationType.isNull();
  }


  public void setNull_InstallationType()


  {
    installationType = null;


  }


  
  



  /**
   * Unlike the other getters there is no DEFAULT_ constant here, because an int cannot be null. An
   * unset amount reads as 0, so a stored 0 and a missing amount look the same. Use
   * getNull_LicenceAmount to tell them apart.
   */
  public int getLicenceAmount()


  {


    if ( getNull_LicenceAmount() )
    {
      return 0;
    }






    // intValue is reached only after the null test, so a wrapped null is never turned into an int
    // here.
    return licenceAmount.intValue();
  }


  public void setLicenceAmount( int value )


  {


    // Any int, including 0, is wrapped, so after this call the field is no longer unset.
    licenceAmount = new SnapshotValue( value );
  }


  public boolean getNull_LicenceAmount()


  {
    return licenceAmount == null || licenceAmount.isNull();
  }


  public void setNull_LicenceAmount()


  {
    // After this, getNull_LicenceAmount returns true and getLicenceAmount returns 0.
    licenceAmount = null;


  }


  
  



  public Date getLicenceBegin()


  {


    if ( getNull_LicenceBegin() )
    {
      return DEFAULT_LicenceBegin;
    }






    return licenceBegin.dateValue();
  }


  /**
   * As with the validity dates, nothing ties licenceBegin to licenceEnd or to licenceAmount; each
   * is set and cleared on its own.
   */
  public void setLicenceBegin( Date value )


  {


    licenceBegin = new SnapshotValue( value );
  }


  public boolean getNull_LicenceBegin()


  {
    return licenceBegin == null || licenceBegin.isNull();
  }


  public void setNull_LicenceBegin()


  {
    licenceBegin = null;


  }


  
  



  public Date getLicenceEnd()


  {


    if ( getNull_LicenceEnd() )
    {
      return DEFAULT_LicenceEnd;
    }






    return licenceEnd.dateValue();
  }


  public void setLicenceEnd( Date value )


  {


    licenceEnd = new SnapshotValue( value );
  }


  public boolean getNull_LicenceEnd()


  {
    return licenceEnd == null || licenceEnd.isNull();
  }


  public void setNull_LicenceEnd()


  {
    licenceEnd = null;


  }


  
  



  /**
   * The release index is a String, so any ordering between indexes is decided by callers, not
   * here.
   */
  public String getReleaseIndex()


  {


    if ( getNull_ReleaseIndex() )
    {
      return DEFAULT_ReleaseIndex;
    }






    return releaseIndex.stringValue();
  }


  public void setReleaseIndex( String value )


  {


    releaseIndex = new SnapshotValue( value );
  }


  public boolean getNull_ReleaseIndex()


  {
    return releaseIndex == null || releaseIndex.isNull();
  }


  public void setNull_ReleaseIndex()


  {
    releaseIndex = null;


  }


  
  



  public String getPatch()


  {


    if ( getNull_Patch() )
    {
      return DEFAULT_Patch;
    }






    return patch.stringValue();
  }


  public void setPatch( String value )


  {


    patch = new SnapshotValue( value );
  }


  public boolean getNull_Patch()


  {
    return patch == null || patch.isNull();
  }


  public void setNull_Patch()


  {
    patch = null;


  }


  
  



  /**
   * rules is stored as plain text; nothing here parses or checks it.
   */
  public String getRules()


  {


    if ( getNull_Rules() )
    {
      return DEFAULT_Rules;
    }






    return rules.stringValue();
  }


  public void setRules( String value )


  {


    rules = new SnapshotValue( value );
  }


  public boolean getNull_Rules()


  {
    return rules == null || rules.isNull();
  }


  public void setNull_Rules()


  {
    rules = null;


  }


  
  

  
  public Collection getProjects()


  {


    if ( getNull_Projects() )
    {
      return DEFAULT_Projects;
    }






    return projects.collectionValue();
  }


  /**
   * Replaces the whole wrapper; there is no way to add or remove single elements of the stored
   * collection through this class.
   */
  public void setProjects( Collection value )


  {


    projects = new SnapshotValue( value );
  }


  public boolean getNull_Projects()


  {
    return projects == null || projects.isNull();
  }


  public void setNull_Projects()


  {
    projects = null;


  }


  
  

  
  public Collection getJobs()


  {


    if ( getNull_Jobs() )
    {
      return DEFAULT_Jobs;
    }






    return jobs.collectionValue();
  }


  public void setJobs( Collection value )


  {


    jobs = new SnapshotValue( value );
  }


  public boolean getNull_Jobs()


  {
    return jobs == null || jobs.isNull();
  }


  public void setNull_Jobs()


  {
    jobs = null;


  }


  
  

  
  public Collection getInclude()


  {


    if ( getNull_Include() )
    {
      return DEFAULT_Include;
    }






    return include.collectionValue();
  }


  public void setInclude( Collection value )


  {


    include = new SnapshotValue( value );
  }


  public boolean getNull_Include()


  {
    return include == null || include.isNull();
  }


  public void setNull_Include()


  {
    include = null;


  }


  
  

  
  public Collection getExclude()


  {


    if ( getNull_Exclude() )
    {
      return DEFAULT_Exclude;
    }






    return exclude.collectionValue();
  }


  public void setExclude( Collection value )


  {


    exclude = new SnapshotValue( value );
  }


  public boolean getNull_Exclude()


  {
    return exclude == null || exclude.isNull();
  }


  public void setNull_Exclude()


  {
    exclude = null;


  }


  
  

  
  /**
   * Last field accessor group; the same twenty-two names appear in has in declaration order, and a
   * new field needs a wrapper, four accessors, a copying line and a has entry.
   */
  public Collection getModuleVersions()


  {


    if ( getNull_ModuleVersions() )
    {
      return DEFAULT_ModuleVersions;
    }






    return moduleVersions.collectionValue();
  }


  public void setModuleVersions( Collection value )


  {


    moduleVersions = new SnapshotValue( value );
  }


  public boolean getNull_ModuleVersions()


  {
    return moduleVersions == null || moduleVersions.isNull();
  }


  public void setNull_ModuleVersions()


  {
    moduleVersions = null;


  }


  
  


  /**
   * Field names must match exactly in lowerCamelCase; any other name, including one with different
   * case, gives false. A null field throws NullPointerException from equals. The result reflects
   * only whether the wrapper reference is null, not whether it holds a null value.
   */
  @Override
  public boolean has( String field )
  {
    // Each name is compared in turn, so a name not in the list runs through all twenty-two
    // comparisons before the final false.
    if ( field.equals( "id" ) ) return id != null;
    if ( field.equals( "releaseHead" ) ) return releaseHead != null;
    if ( field.equals( "name" ) ) return name != null;
    if ( field.equals( "description" ) ) return description != null;
    if ( field.equals( "versionNumber" ) ) return versionNumber != null;
    if ( field.equals( "versionDate" ) ) return versionDate != null;
    if ( field.equals( "validFrom" ) ) return validFrom != null;
    if ( field.equals( "validTo" ) ) return validTo != null;
    if ( field.equals( "installationDate" ) ) return installationDate != null;
    if ( field.equals( "installationBy" ) ) return installationBy != null;
    if ( field.equals( "installationType" ) ) return installationType != null;
    if ( field.equals( "licenceAmount" ) ) return licenceAmount != null;
    if ( field.equals( "licenceBegin" ) ) return licenceBegin != null;
    if ( field.equals( "licenceEnd" ) ) return licenceEnd != null;
    if ( field.equals( "releaseIndex" ) ) return releaseIndex != null;
    if ( field.equals( "patch" ) ) return patch != null;
    if ( field.equals( "rules" ) ) return rules != null;
    if ( field.equals( "projects" ) ) return projects != null;
    if ( field.equals( "jobs" ) ) return jobs != null;
    if ( field.equals( "include" ) ) return include != null;
    if ( field.equals( "exclude" ) ) return exclude != null;
    if ( field.equals( "moduleVersions" ) ) return moduleVersions != null;
    return false;
  }

  /**
   * These descriptive methods return null, so callers must check before using the entity type,
   * realm, validity, caption, view or access rights of a snapshot.
   */
  @Override
  public EntityType getEntityType() {
    return null;
  }

  @Override
  public EntityRealm getRealm() {
    return null;
  }

  /**
   * No DocumentValidity is built, so the copied fields are never validated here.
   */
  @Override
  public DocumentValidity checkValid() {
    return null;
  }

  /**
   * Saving does nothing, so changes stay in this object only. This matches isPersistent returning
   * false.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {
  }

  /**
   * The hints are ignored; this overload does nothing, just like save().
   */
  @Override
  public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
  }

  /**
   * Returns without effect, so every wrapper stays as it was and the snapshot remains readable
   * afterwards.
   */
  @Override
  public void remove() throws ApplicationException, DatastoreException {
  }

  /**
   * A snapshot cannot be removed but may be updated. Updates go through the setters and never
   * reach a datastore.
   */
  @Override
  public boolean getRemoveAllowed() {
    return false;
  }

  @Override
  public boolean getUpdateAllowed() {
    return true;
  }

  /**
   * includeType is ignored; the result is null either way.
   */
  @Override
  public String getCaption( boolean includeType ) {
    return null;
  }

  /**
   * Does not re-read the source entity; values copied at construction or set later stay as they
   * are.
   */
  @Override
  public void reload() throws DatastoreException {
  }

  /**
   * Returns false even for this same object; this overload takes Entity and is separate from
   * equals(Object).
   */
  @Override
  public boolean equals( Entity entity ) {
    return false;
  }

  @Override
  public boolean isPersistent() {
    // Fixed false: the snapshot is never stored, whatever setters or save calls have run.
    return false;
  }

  /**
   * Fixed true, independent of any access rights, which this class never stores.
   */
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

  /**
   * The argument is discarded, so getIndividualAccessRights still returns null afterwards and
   * rightsHaveChanged stays false.
   */
  @Override
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
  }

  @Override
  public boolean rightsHaveChanged() {
    // Always false, since access rights can never be set on this object.
    return false;
  }
}
