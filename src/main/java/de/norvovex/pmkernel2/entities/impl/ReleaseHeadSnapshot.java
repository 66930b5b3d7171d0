/*
 * Holds a detached, in-memory copy of a ReleaseHead: each of the thirteen properties sits in its
 * own SnapshotValue field instead of in a data store. A field is in one of three states: a null
 * reference (never set, or cleared by setNull_X), a SnapshotValue whose isNull reports true, or a
 * SnapshotValue with a value. getNull_X treats the first two states alike, while has separates
 * only the first. Getters return the matching DEFAULT_ constant whenever getNull_X is true, so
 * they never dereference a null field.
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

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.ReleaseHead;

import java.util.Collection;

public class ReleaseHeadSnapshot extends AbstractSnapshotEntity implements ReleaseHead {
  
  
  /**
   * Each field stays null until its setter runs. That null reference is what has reports as
   * absent, which is distinct from a SnapshotValue that wraps a null value.
   */
  private SnapshotValue id;
  private SnapshotValue name;
  private SnapshotValue description;
  private SnapshotValue customer;
  private SnapshotValue parent;
  private SnapshotValue include;
  private SnapshotValue exclude;
  private SnapshotValue subReleases;
  private SnapshotValue operatingSystem;
  private SnapshotValue database;
  private SnapshotValue projects;
  private SnapshotValue jobs;
  private SnapshotValue versions;
  
  
  /**
   * Leaves all thirteen fields null. Until a setter is called, every getter returns its DEFAULT_
   * constant and has returns false for every name.
   */
  public ReleaseHeadSnapshot ( ) {
  }
  
  /**
   * Copies through the setters, so each field gets a SnapshotValue even when the original's value
   * is null, and has then reports that field as present. Collections are handed to SnapshotValue
   * exactly as the original's getters return them.
   */
  public ReleaseHeadSnapshot ( ReleaseHead original ) {
    setId( original.getId() );
    setName( original.getName() );
    setDescription( original.getDescription() );
    // If the original cannot resolve its Customer, the DataNotFoundException is swallowed and
    // customer stays null. The snapshot then answers getCustomer with DEFAULT_Customer and
    // has("customer") with false, and construction continues instead of failing.
    try {
      setCustomer( original.getCustomer() );
    }
    catch ( DataNotFoundException ex ) {
    }
    // Parent is handled the same way: a parent that cannot be found leaves parent null and does
    // not abort the copy.
    try {
      setParent( original.getParent() );
    }
    catch ( DataNotFoundException ex ) {
    }
    setInclude( original.getInclude() );
    setExclude( original.getExclude() );
    setSubReleases( original.getSubReleases() );
    setOperatingSystem( original.getOperatingSystem() );
    setDatabase( original.getDatabase() );
    setProjects( original.getProjects() );
    setJobs( original.getJobs() );
    setVersions( original.getVersions() );
  }
  
  
  /**
   * Example: after setId("R1"), getNull_Id is false and this returns "R1". After setNull_Id, id is
   * null and this returns DEFAULT_Id.
   */
  @Override
  public String getId ( ) {
    if ( getNull_Id() ) {
      return DEFAULT_Id;
    } 
    return id.stringValue();
  }
  
  /**
   * Always replaces the field with a new SnapshotValue, even for a null argument. So setId(null)
   * and setNull_Id differ in what has("id") reports: true after the first, false after the second.
   */
  @Override
  public void setId( String value ) {
    id = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Id() {
    return id == null || id.isNull();
  }
  
  /**
   * Drops the SnapshotValue itself, which returns the field to the unset state the no-argument
   * constructor starts with.
   */
  @Override
  public void setNull_Id() {
    id = null;
  }
  
  
  @Override
  public String getName ( ) {
    if ( getNull_Name() ) {
      return DEFAULT_Name;
    } 
    return name.stringValue();
  }
  
  @Override
  public void setName( String value ) {
    name = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Name() {
    return name == null || name.isNull();
  }
  
  @Override
  public void setNull_Name() {
    name = null;
  }
  
  
  @Override
  public String getDescription ( ) {
    if ( getNull_Description() ) {
      return DEFAULT_Description;
    } 
    return description.stringValue();
  }
  
  @Override
  public void setDescription( String value ) {
    description = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Description() {
    return description == null || description.isNull();
  }
  
  @Override
  public void setNull_Description() {
    description = null;
  }
  
  
  /**
   * Returns the entity held by the SnapshotValue, cast to Customer. setCustomer only accepts a
   * Customer, so the cast matches any value stored through it.
   */
  @Override
  public Customer getCustomer ( ) throws DataNotFoundException {
    if ( getNull_Customer() ) {
      return DEFAULT_Customer;
    } 
    return (Customer) customer.entityValue();
  }
  
  @Override
  public void setCustomer( Customer value ) {
    customer = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Customer() {
    return customer == null || customer.isNull();
  }
  
  @Override
  public void setNull_Customer() {
    customer = null;
  }
  
  
  /**
   * Like customer, setParent only accepts a ReleaseHead, so the cast back matches what was stored.
   */
  @Override
  public ReleaseHead getParent ( ) throws DataNotFoundException {
    if ( getNull_Parent() ) {
      return DEFAULT_Parent;
    } 
    return (ReleaseHead) parent.entityValue();
  }
  
  @Override
  public void setParent( ReleaseHead value ) {
    parent = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Parent() {
    return parent == null || parent.isNull();
  }
  
  @Override
  public void setNull_Parent() {
    parent = null;
  }
  
  
  /**
   * For a set field, returns whatever collectionValue gives back from the stored SnapshotValue.
   * For an unset or null field, returns DEFAULT_Include instead.
   */
  @Override
  public Collection getInclude ( ) {
    if ( getNull_Include() ) {
      return DEFAULT_Include;
    } 
    return include.collectionValue();
  }
  
  @Override
  public void setInclude( Collection value ) {
    include = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Include() {
    return include == null || include.isNull();
  }
  
  @Override
  public void setNull_Include() {
    include = null;
  }
  
  
  @Override
  public Collection getExclude ( ) {
    if ( getNull_Exclude() ) {
      return DEFAULT_Exclude;
    } 
    return exclude.collectionValue();
  }
  
  @Override
  public void setExclude( Collection value ) {
    exclude = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Exclude() {
    return exclude == null || exclude.isNull();
  }
  
  @Override
  public void setNull_Exclude() {
    exclude = null;
  }
  
  
  @Override
  public Collection getSubReleases ( ) {
    if ( getNull_SubReleases() ) {
      return DEFAULT_SubReleases;
    } 
    return subReleases.collectionValue();
  }
  
  @Override
  public void setSubReleases( Collection value ) {
    subReleases = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_SubReleases() {
    return subReleases == null || subReleases.isNull();
  }
  
  @Override
  public void setNull_SubReleases() {
    subReleases = null;
  }
  
  
  @Override
  public String getOperatingSystem ( ) {
    if ( getNull_OperatingSystem() ) {
      return DEFAULT_OperatingSystem;
    } 
    return operatingSystem.stringValue();
  }
  
  @Override
  public void setOperatingSystem( String value ) {
    operatingSystem = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_OperatingSystem() {
    return operatingSystem == null || operatingSystem.isNull();
  }
  
  @Override
  public void setNull_OperatingSystem() {
    operatingSystem = null;
  }
  
  
  @Override
  public String getDatabase ( ) {
    if ( getNull_Database() ) {
      return DEFAULT_Database;
    } 
    return database.stringValue();
  }
  
  @Override
  public void setDatabase( String value ) {
    database = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Database() {
    return database == null || database.isNull();
  }
  
  @Override
  public void setNull_Database() {
    database = null;
  }
  
  
  @Override
  public Collection getProjects ( ) {
    if ( getNull_Projects() ) {
      return DEFAULT_Projects;
    } 
    return projects.collectionValue();
  }
  
  @Override
  public void setProjects( Collection value ) {
    projects = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Projects() {
    return projects == null || projects.isNull();
  }
  
  @Override
  public void setNull_Projects() {
    projects = null;
  }
  
  
  @Override
  public Collection getJobs ( ) {
    if ( getNull_Jobs() ) {
      return DEFAULT_Jobs;
    } 
    return jobs.collectionValue();
  }
  
  @Override
  public void setJobs( Collection value ) {
    jobs = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Jobs() {
    return jobs == null || jobs.isNull();
  }
  
  @Override
  public void setNull_Jobs() {
    jobs = null;
  }
  
  
  @Override
  public Collection getVersions ( ) {
    if ( getNull_Versions() ) {
      return DEFAULT_Versions;
    } 
    return versions.collectionValue();
  }
  
  @Override
  public void setVersions( Collection value ) {
    versions = new SnapshotValue( value );
  }
  
  @Override
  public boolean getNull_Versions() {
    return versions == null || versions.isNull();
  }
  
  @Override
  public void setNull_Versions() {
    versions = null;
  }
  
  
  /**
   * Takes lower camel case field names, not the capitalized keys ReleaseHeadImpl uses: has("name")
   * is answered, while has("Name") falls through to false. It only tests whether the SnapshotValue
   * exists, so after setName(null) it returns true even though getNull_Name may report null. A
   * null argument throws NullPointerException at the first equals call, and an unknown name
   * returns false.
   */
  @Override
  public boolean has ( String field ) {
    if ( field.equals( "id" ) ) {
      return id != null;
    }
    if ( field.equals( "name" ) ) {
      return name != null;
    }
    if ( field.equals( "description" ) ) {
      return description != null;
    }
    if ( field.equals( "customer" ) ) {
      return customer != null;
    }
    if ( field.equals( "parent" ) ) {
      return parent != null;
    }
    if ( field.equals( "include" ) ) {
      return include != null;
    }
    if ( field.equals( "exclude" ) ) {
      return exclude != null;
    }
    if ( field.equals( "subReleases" ) ) {
      return subReleases != null;
    }
    if ( field.equals( "operatingSystem" ) ) {
      return operatingSystem != null;
    }
    if ( field.equals( "database" ) ) {
      return database != null;
    }
    if ( field.equals( "projects" ) ) {
      return projects != null;
    }
    if ( field.equals( "jobs" ) ) {
      return jobs != null;
    }
    if ( field.equals( "versions" ) ) {
      return versions != null;
    }
    return false;
  }
  
  /**
   * The Entity methods from here on do not read the snapshot fields. Most return null or false,
   * and the void ones have empty bodies, so callers asking for a type, realm, caption or view must
   * handle null.
   */
  @Override
  public EntityType getEntityType ( ) {
    return null;
  }
  
  @Override
  public EntityRealm getRealm ( ) {
    return null;
  }
  
  @Override
  public DocumentValidity checkValid ( ) {
    return null;
  }
  
  @Override
  public void save ( ) throws ApplicationException,
                                       DatastoreException {
  }
  
  @Override
  public void save ( UpdateHints updateHints ) throws ApplicationException,
                                       DatastoreException {
  }
  
  @Override
  public void remove ( ) throws ApplicationException,
                                       DatastoreException {
  }
  
  /**
   * Removal is reported as not allowed, while update and read are reported as allowed. This
   * matches the setters being usable while remove has no effect.
   */
  @Override
  public boolean getRemoveAllowed ( ) {
    return false;
  }
  
  @Override
  public boolean getUpdateAllowed ( ) {
    return true;
  }
  
  @Override
  public String getCaption ( boolean includeType ) {
    return null;
  }
  
  @Override
  public void reload ( ) throws DatastoreException {
  }
  
  /**
   * Returns false for every argument, including this same object. Because it takes an Entity
   * parameter, it does not replace equals(Object) inherited from Object.
   */
  @Override
  public boolean equals ( Entity entity ) {
    return false;
  }
  
  /**
   * Reports false for every snapshot, since no field here is bound to a store.
   */
  @Override
  public boolean isPersistent ( ) {
    return false;
  }
  
  @Override
  public boolean getReadAllowed ( ) {
    return true;
  }
  
  @Override
  public View createView ( Application application ) {
    return null;
  }
  
  @Override
  public IndividualAccessRights getIndividualAccessRights ( ) {
    return null;
  }
  
  @Override
  public void setIndividualAccessRights ( IndividualAccessRights individualAccessRights ) {
  }
  
  @Override
  public boolean rightsHaveChanged ( ) {
    return false;
  }
  
}
