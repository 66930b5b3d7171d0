/*
 * Keeps a detached copy of one ModuleHead: every attribute lives in its own SnapshotValue field,
 * filled either by the copy constructor, which calls each getter of the original once, or by the
 * setters. Each getter first asks its getNull_ method and returns the matching DEFAULT_ constant,
 * or 0 for the version number, when the field is unset or wraps a null; otherwise it unwraps the
 * value. The setNull_ methods drop the wrapper, and that dropped wrapper is what has() checks. The
 * Entity methods at the end return fixed values or do nothing, so saving, removing or reloading a
 * snapshot changes no stored data.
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
import de.norvovex.pmkernel2.entities.ModuleHead;

import java.util.Collection;

public class ModuleHeadSnapshot extends AbstractSnapshotEntity implements ModuleHead {
  
  /**
   * All twenty fields follow one rule: a null reference means the field was never set or was
   * cleared by setNull_, while a non-null wrapper may still hold a null value. getNull_ treats
   * both cases as null; has() treats only the first as absent.
   */
  private SnapshotValue id;
     
  private SnapshotValue name;
     
  private SnapshotValue description;
     
  private SnapshotValue type;
     
  private SnapshotValue keywords;
     
  private SnapshotValue parent;
     
  private SnapshotValue subModules;
     
  private SnapshotValue informed;
     
  private SnapshotValue developers;
     
  private SnapshotValue testers;
     
  private SnapshotValue approvers;
     
  private SnapshotValue projects;
     
  private SnapshotValue dependentModuleHeads;
     
  private SnapshotValue dependsOnModuleHeads;
     
  private SnapshotValue jobs;
     
  private SnapshotValue tickets;
     
  private SnapshotValue obtainingMode;
     
  private SnapshotValue supplier;
     
  private SnapshotValue currentVersionNumber;
     
  private SnapshotValue versions;
     

  /**
   * Leaves all twenty fields null, so each getter returns its default and has() returns false for
   * every name until a setter runs.
   */
  public ModuleHeadSnapshot() {
  }
  
  /**
   * Copies by calling each getter of the original in declaration order and storing the result
   * through the matching setter. Values the original reports as defaults are therefore stored as
   * real wrapped values, and has() returns true for them. Any exception other than the two caught
   * DataNotFoundExceptions escapes and aborts construction.
   */
  public ModuleHeadSnapshot( ModuleHead original ) {
    
    setId( original.getId() );
    
    setName( original.getName() );
    
    setDescription( original.getDescription() );
    
    setType( original.getType() );
    
    setKeywords( original.getKeywords() );
    
    // An unresolvable parent is skipped rather than failing the copy: parent stays null, getParent
    // returns DEFAULT_Parent and has("parent") is false.
    try {
      setParent( original.getParent() );
    } catch ( DataNotFoundException ex ) {}
    
    setSubModules( original.getSubModules() );
    
    setInformed( original.getInformed() );
    
    setDevelopers( original.getDevelopers() );
    
    setTesters( original.getTesters() );
    
    setApprovers( original.getApprovers() );
    
    setProjects( original.getProjects() );
    
    setDependentModuleHeads( original.getDependentModuleHeads() );
    
    setDependsOnModuleHeads( original.getDependsOnModuleHeads() );
    
    setJobs( original.getJobs() );
    
    setTickets( original.getTickets() );
    
    setObtainingMode( original.getObtainingMode() );
    
    // As with the parent, a supplier that can't be found leaves supplier null instead of aborting
    // the copy.
    try {
      setSupplier( original.getSupplier() );
    } catch ( DataNotFoundException ex ) {}
    
    // The original's getter returns a primitive int, so a null version number on the original
    // can't be carried over as null; whatever int it returns gets wrapped.
    setCurrentVersionNumber( original.getCurrentVersionNumber() );
    
    setVersions( original.getVersions() );
    
  }

  /**
   * Every String and Collection getter follows this pattern: when getNull_Id is true the
   * DEFAULT_Id constant comes back, so an unset id and one equal to the default look alike to
   * callers. Use getNull_Id or has() to tell them apart.
   */
  public String getId() {                                       // Id, java.lang.String
    if ( getNull_Id() ) return DEFAULT_Id;
    return id.stringValue();
  }
  
  /**
   * Wraps even a null argument, so after setId(null) has("id") is true even though the stored
   * value is null.
   */
  public void setId( String value ) {
    id = new SnapshotValue( value ); 
  }
  
  /**
   * True both for a missing wrapper and for a wrapper whose isNull reports true.
   */
  public boolean getNull_Id() {
    return id == null || id.isNull(); 
  }
  
  /**
   * Drops the wrapper instead of wrapping null, which is what makes has("id") return false
   * afterwards.
   */
  public void setNull_Id() {
    id = null; 
  }
  
  public String getName() {                                       // Name, java.lang.String
    if ( getNull_Name() ) return DEFAULT_Name;
    return name.stringValue();
  }
  
  public void setName( String value ) {
    name = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Name() {
    return name == null || name.isNull(); 
  }
  
  public void setNull_Name() {
    name = null; 
  }
  
  public String getDescription() {                                       // Description, java.lang.String
    if ( getNull_Description() ) return DEFAULT_Description;
    return description.stringValue();
  }
  
  public void setDescription( String value ) {
    description = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Description() {
    return description == null || description.isNull(); 
  }
  
  public void setNull_Description() {
    description = null; 
  }
  
  public String getType() {                                       // Type, java.lang.String
    if ( getNull_Type() ) return DEFAULT_Type;
    return type.stringValue();
  }
  
  public void setType( String value ) {
    type = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Type() {
    return type == null || type.isNull(); 
  }
  
  public void setNull_Type() {
    type = null; 
  }
  
  /**
   * Collection getters return a raw Collection from collectionValue; element types are not checked
   * here.
   */
  public Collection getKeywords() {                                       // Keywords, java.util.Collection
    if ( getNull_Keywords() ) return DEFAULT_Keywords;
    return keywords.collectionValue();
  }
  
  public void setKeywords( Collection value ) {
    keywords = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Keywords() {
    return keywords == null || keywords.isNull(); 
  }
  
  public void setNull_Keywords() {
    keywords = null; 
  }
  
  /**
   * Casts the stored entity back to ModuleHead, which holds for any value given to setParent.
   * DataNotFoundException from entityValue passes on to the caller.
   */
  public ModuleHead getParent() throws DataNotFoundException {  // Parent, de.norvovex.pmkernel2.entities.ModuleHead
    if ( getNull_Parent() ) return DEFAULT_Parent;
    return (ModuleHead) parent.entityValue(); 
  }
  
  public void setParent( ModuleHead value ) {
    parent = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Parent() {
    return parent == null || parent.isNull(); 
  }
  
  public void setNull_Parent() {
    parent = null; 
  }
  
  public Collection getSubModules() {                                       // SubModules, java.util.Collection
    if ( getNull_SubModules() ) return DEFAULT_SubModules;
    return subModules.collectionValue();
  }
  
  public void setSubModules( Collection value ) {
    subModules = new SnapshotValue( value ); 
  }
  
  public boolean getNull_SubModules() {
    return subModules == null || subModules.isNull(); 
  }
  
  public void setNull_SubModules() {
    subModules = null; 
  }
  
  public Collection getInformed() {                                       // Informed, java.util.Collection
    if ( getNull_Informed() ) return DEFAULT_Informed;
    return informed.collectionValue();
  }
  
  public void setInformed( Collection value ) {
    informed = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Informed() {
    return informed == null || informed.isNull(); 
  }
  
  public void setNull_Informed() {
    informed = null; 
  }
  
  public Collection getDevelopers() {                                       // Developers, java.util.Collection
    if ( getNull_Developers() ) return DEFAULT_Developers;
    return developers.collectionValue();
  }
  
  public void setDevelopers( Collection value ) {
    developers = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Developers() {
    return developers == null || developers.isNull(); 
  }
  
  public void setNull_Developers() {
    developers = null; 
  }
  
  public Collection getTesters() {                                       // Testers, java.util.Collection
    if ( getNull_Testers() ) return DEFAULT_Testers;
    return testers.collectionValue();
  }
  
  public void setTesters( Collection value ) {
    testers = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Testers() {
    return testers == null || testers.isNull(); 
  }
  
  public void setNull_Testers() {
    testers = null; 
  }
  
  public Collection getApprovers() {                                       // Approvers, java.util.Collection
    if ( getNull_Approvers() ) return DEFAULT_Approvers;
    return approvers.collectionValue();
  }
  
  public void setApprovers( Collection value ) {
    approvers = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Approvers() {
    return approvers == null || approvers.isNull(); 
  }
  
  public void setNull_Approvers() {
    approvers = null; 
  }
  
  public Collection getProjects() {                                       // Projects, java.util.Collection
    if ( getNull_Projects() ) return DEFAULT_Projects;
    return projects.collectionValue();
  }
  
  public void setProjects( Collection value ) {
    projects = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Projects() {
    return projects == null || projects.isNull(); 
  }
  
  public void setNull_Projects() {
    projects = null; 
  }
  
  public Collection getDependentModuleHeads() {                                       // DependentModuleHeads, java.util.Collection
    if ( getNull_DependentModuleHeads() ) return DEFAULT_DependentModuleHeads;
    return dependentModuleHeads.collectionValue();
  }
  
  public void setDependentModuleHeads( Collection value ) {
    dependentModuleHeads = new SnapshotValue( value ); 
  }
  
  public boolean getNull_DependentModuleHeads() {
    return dependentModuleHeads == null || dependentModuleHeads.isNull(); 
  }
  
  public void setNull_DependentModuleHeads() {
    dependentModuleHeads = null; 
  }
  
  public Collection getDependsOnModuleHeads() {                                       // DependsOnModuleHeads, java.util.Collection
    if ( getNull_DependsOnModuleHeads() ) return DEFAULT_DependsOnModuleHeads;
    return dependsOnModuleHeads.collectionValue();
  }
  
  public void setDependsOnModuleHeads( Collection value ) {
    dependsOnModuleHeads = new SnapshotValue( value ); 
  }
  
  public boolean getNull_DependsOnModuleHeads() {
    return dependsOnModuleHeads == null || dependsOnModuleHeads.isNull(); 
  }
  
  public void setNull_DependsOnModuleHeads() {
    dependsOnModuleHeads = null; 
  }
  
  public Collection getJobs() {                                       // Jobs, java.util.Collection
    if ( getNull_Jobs() ) return DEFAULT_Jobs;
    return jobs.collectionValue();
  }
  
  public void setJobs( Collection value ) {
    jobs = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Jobs() {
    return jobs == null || jobs.isNull(); 
  }
  
  public void setNull_Jobs() {
    jobs = null; 
  }
  
  public Collection getTickets() {                                       // Tickets, java.util.Collection
    if ( getNull_Tickets() ) return DEFAULT_Tickets;
    return tickets.collectionValue();
  }
  
  public void setTickets( Collection value ) {
    tickets = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Tickets() {
    return tickets == null || tickets.isNull(); 
  }
  
  public void setNull_Tickets() {
    tickets = null; 
  }
  
  public String getObtainingMode() {                                       // ObtainingMode, java.lang.String
    if ( getNull_ObtainingMode() ) return DEFAULT_ObtainingMode;
    return obtainingMode.stringValue();
  }
  
  public void setObtainingMode( String value ) {
    obtainingMode = new SnapshotValue( value ); 
  }
  
  public boolean getNull_ObtainingMode() {
    return obtainingMode == null || obtainingMode.isNull(); 
  }
  
  public void setNull_ObtainingMode() {
    obtainingMode = null; 
  }
  
  /**
   * Works like getParent but casts to Customer; DataNotFoundException from entityValue reaches the
   * caller.
   */
  public Customer getSupplier() throws DataNotFoundException {  // Supplier, de.norvovex.pmkernel2.entities.Customer
    if ( getNull_Supplier() ) return DEFAULT_Supplier;
    return (Customer) supplier.entityValue(); 
  }
  
  public void setSupplier( Customer value ) {
    supplier = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Supplier() {
    return supplier == null || supplier.isNull(); 
  }
  
  public void setNull_Supplier() {
    supplier = null; 
  }
  
/**
 * Unlike the other getters this returns the literal 0, not a DEFAULT_ constant. A new snapshot and
 * one set to 0 both give 0; only getNull_CurrentVersionNumber tells them apart.
 */
public int getCurrentVersionNumber() {                                   // CurrentVersionNumber, java.lang.Integer
    if ( getNull_CurrentVersionNumber() ) return 0;
    return currentVersionNumber.intValue();
  }
  
  /**
   * Takes a primitive int, so it can't clear the field; setNull_CurrentVersionNumber does that.
   */
  public void setCurrentVersionNumber( int value ) {
    currentVersionNumber = new SnapshotValue( value ); 
  }
  
  public boolean getNull_CurrentVersionNumber() {
    return currentVersionNumber == null || currentVersionNumber.isNull(); 
  }
  
  public void setNull_CurrentVersionNumber() {
    currentVersionNumber = null; 
  }
  
  public Collection getVersions() {                                       // Versions, java.util.Collection
    if ( getNull_Versions() ) return DEFAULT_Versions;
    return versions.collectionValue();
  }
  
  public void setVersions( Collection value ) {
    versions = new SnapshotValue( value ); 
  }
  
  public boolean getNull_Versions() {
    return versions == null || versions.isNull(); 
  }
  
  public void setNull_Versions() {
    versions = null; 
  }
  
  

  /**
   * Takes the lower-camel field name, case-sensitive. Returns true only while that field reference
   * is non-null, meaning it was set and not cleared with setNull_. A field holding a wrapped null
   * value returns true. A null argument throws NullPointerException.
   */
  public boolean has( String field ) {
    if ( field.equals( "id" ) ) return id != null;
    if ( field.equals( "name" ) ) return name != null;
    if ( field.equals( "description" ) ) return description != null;
    if ( field.equals( "type" ) ) return type != null;
    if ( field.equals( "keywords" ) ) return keywords != null;
    if ( field.equals( "parent" ) ) return parent != null;
    if ( field.equals( "subModules" ) ) return subModules != null;
    if ( field.equals( "informed" ) ) return informed != null;
    if ( field.equals( "developers" ) ) return developers != null;
    if ( field.equals( "testers" ) ) return testers != null;
    if ( field.equals( "approvers" ) ) return approvers != null;
    if ( field.equals( "projects" ) ) return projects != null;
    if ( field.equals( "dependentModuleHeads" ) ) return dependentModuleHeads != null;
    if ( field.equals( "dependsOnModuleHeads" ) ) return dependsOnModuleHeads != null;
    if ( field.equals( "jobs" ) ) return jobs != null;
    if ( field.equals( "tickets" ) ) return tickets != null;
    if ( field.equals( "obtainingMode" ) ) return obtainingMode != null;
    if ( field.equals( "supplier" ) ) return supplier != null;
    if ( field.equals( "currentVersionNumber" ) ) return currentVersionNumber != null;
    if ( field.equals( "versions" ) ) return versions != null;
    
    // Any other name, such as the upper-camel "Id", ends here with false even when that field is
    // set.
    return false;
    
  }
  
  
  /**
   * Returns null, as do getIndividualAccessRights, getRealm, checkValid, getCaption and
   * createView. Code that handles a snapshot as an Entity must expect null from each.
   */
  @Override
  public EntityType getEntityType() {
    return null;
  }

  @Override
  public IndividualAccessRights getIndividualAccessRights() {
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
   * Ignores its argument, so getIndividualAccessRights keeps returning null and rightsHaveChanged
   * stays false.
   */
  @Override
  public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {
  }

  @Override
  public boolean rightsHaveChanged() {
    return false;
  }

  /**
   * Both save overloads do nothing and throw nothing; values set on a snapshot stay in this object
   * only.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {
  }

  @Override
  public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {
  }

  /**
   * Does nothing, and getRemoveAllowed below reports false.
   */
  @Override
  public void remove() throws ApplicationException, DatastoreException {
  }

  /**
   * Removal is reported as not allowed, and updates and reads as allowed, as fixed answers that
   * don't depend on any access rights.
   */
  @Override
  public boolean getRemoveAllowed() {
    return false;
  }

  @Override
  public boolean getUpdateAllowed() {
    return true;
  }

  @Override
  public String getCaption(boolean includeType) {
    return null;
  }

  /**
   * Does nothing, so the fields keep the values copied or set earlier.
   */
  @Override
  public void reload() throws DatastoreException {
  }

  /**
   * Returns false for every argument, this object included. Because the parameter type is Entity,
   * this overload doesn't replace equals(Object).
   */
  @Override
  public boolean equals(Entity entity) {
    return false;
  }

  /**
   * A snapshot is never reported as stored, which matches save doing nothing.
   */
  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public boolean getReadAllowed() {
    return true;
  }

  @Override
  public View createView(Application application) {
    return null;
  }
}
