/*
 * Implements ReleaseHead as a live entity: every property is read from and written to the
 * inherited data object under a capitalized string key, such as "Name" or "Customer". The four
 * constructors differ only in where that data object comes from, and each passes RELEASE_HEAD as
 * the type and "Id" as the last argument. Every property has four accessors (a getter, a setter, a
 * null test and a null setter), and all four delegate to data with the same key. If one of them
 * uses a mistyped key, it reads or writes a different field from its siblings.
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

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ReleaseHead;

import java.util.Collection;

public class ReleaseHeadImpl extends AbstractEntityImpl implements ReleaseHead {
  
  
  /**
   * Passes the supplied data object straight to the superclass, with no wrapping.
   */
  public ReleaseHeadImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.RELEASE_HEAD, data, "Id" );
  }
  
  /**
   * The realm must be an AbstractEntityRealm. The cast throws ClassCastException for any other
   * EntityRealm implementation, before the superclass constructor runs.
   */
  public ReleaseHeadImpl( EntityRealm realm, Document document ) {
    super( 
      realm, 
      PMKernelEntityRealmType.RELEASE_HEAD, 
      new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), 
      "Id" );
  }
  
  /**
   * Starts from a new SimpleNamedDataSupport instead of a document, for an entity built up through
   * the setters.
   */
  public ReleaseHeadImpl( EntityRealm realm ) {
    super( 
      realm, 
      PMKernelEntityRealmType.RELEASE_HEAD, 
      new SimpleNamedDataSupport(), 
      "Id" );
  }
  
  /**
   * Uses whatever getData returns for the given entity. Nothing checks that the other entity is a
   * ReleaseHead.
   */
  public ReleaseHeadImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, PMKernelEntityRealmType.RELEASE_HEAD, entity.getData(), "Id" );
  }
  
  
  /**
   * Reads the "Id" key, which is the same string the constructors pass to the superclass as their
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
  
  /**
   * The null test asks data about the same key the getter reads. Callers should check it before
   * trusting what stringValue returns for an absent field.
   */
  @Override
  public boolean getNull_Id() {
    return data.getNull( "Id" );
  }
  
  @Override
  public void setNull_Id() {
    data.setNull( "Id" );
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
   * The stored entity is cast to Customer, so a reference of another type under "Customer" fails
   * with ClassCastException. DataNotFoundException from entityValue propagates to the caller.
   */
  @Override
  public Customer getCustomer ( ) throws DataNotFoundException {
    return (Customer) data.entityValue( "Customer" );
  }
  
  @Override
  public void setCustomer( Customer value ) {
    data.setValue( "Customer", value );
  }
  
  @Override
  public boolean getNull_Customer() {
    return data.getNull( "Customer" );
  }
  
  @Override
  public void setNull_Customer() {
    data.setNull( "Customer" );
  }
  
  
  /**
   * Parent refers to another ReleaseHead. Setting it does not touch the parent's "SubReleases"
   * key, because the two keys are written independently.
   */
  @Override
  public ReleaseHead getParent ( ) throws DataNotFoundException {
    return (ReleaseHead) data.entityValue( "Parent" );
  }
  
  @Override
  public void setParent( ReleaseHead value ) {
    data.setValue( "Parent", value );
  }
  
  @Override
  public boolean getNull_Parent() {
    return data.getNull( "Parent" );
  }
  
  @Override
  public void setNull_Parent() {
    data.setNull( "Parent" );
  }
  
  
  /**
   * Collections here are raw types. setInclude passes whatever Collection it gets to setValue, and
   * nothing in this class checks the element types.
   */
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
   * SubReleases holds the downward side of the Parent relation, and it is maintained separately
   * from it.
   */
  @Override
  public Collection getSubReleases ( ) {
    return data.collectionValue( "SubReleases" );
  }
  
  @Override
  public void setSubReleases( Collection value ) {
    data.setValue( "SubReleases", value );
  }
  
  @Override
  public boolean getNull_SubReleases() {
    return data.getNull( "SubReleases" );
  }
  
  @Override
  public void setNull_SubReleases() {
    data.setNull( "SubReleases" );
  }
  
  
  /**
   * OperatingSystem and Database are plain strings. Nothing here restricts or validates their
   * values.
   */
  @Override
  public String getOperatingSystem ( ) {
    return data.stringValue( "OperatingSystem" );
  }
  
  @Override
  public void setOperatingSystem( String value ) {
    data.setValue( "OperatingSystem", value );
  }
  
  @Override
  public boolean getNull_OperatingSystem() {
    return data.getNull( "OperatingSystem" );
  }
  
  @Override
  public void setNull_OperatingSystem() {
    data.setNull( "OperatingSystem" );
  }
  
  
  @Override
  public String getDatabase ( ) {
    return data.stringValue( "Database" );
  }
  
  @Override
  public void setDatabase( String value ) {
    data.setValue( "Database", value );
  }
  
  @Override
  public boolean getNull_Database() {
    return data.getNull( "Database" );
  }
  
  @Override
  public void setNull_Database() {
    data.setNull( "Database" );
  }
  
  
  /**
   * Projects, Jobs and Versions follow the same raw Collection pattern, each under its own key.
   * Clearing one through its setNull method calls data.setNull rather than storing an empty
   * collection.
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
  public Collection getVersions ( ) {
    return data.collectionValue( "Versions" );
  }
  
  @Override
  public void setVersions( Collection value ) {
    data.setValue( "Versions", value );
  }
  
  @Override
  public boolean getNull_Versions() {
    return data.getNull( "Versions" );
  }
  
  @Override
  public void setNull_Versions() {
    data.setNull( "Versions" );
  }
  
}
