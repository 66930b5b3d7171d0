/*
 * Holds a detached, in-memory copy of the settings of a ticket-import module behind the Module
 * interface. Each of the 23 settings lives in its own SnapshotValue field, and all follow one
 * pattern: the getter returns a fixed default while the field is unset, the setter wraps the new
 * value in a fresh SnapshotValue, getNull_ reports whether it is unset, and setNull_ clears it.
 * The copy constructor fills every field from another Module through its getters. The Entity
 * methods at the end only return constants or do nothing, so this object is never stored or
 * reloaded, and getId/setId read and write the name setting.
 */
package de.norvovex.projectile.modules.ticketImport.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.condition.ConditionConfig;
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

import de.norvovex.projectile.modules.ticketImport.Module;

import java.util.Collection;

/**
 * Nothing in this class writes anything to a datastore; changes live only in the fields of this
 * instance.
 */
public class ModuleSnapshot
    extends AbstractSnapshotEntity implements Module {

  /**
   * Each setting is "unset" in two ways: a null reference, or a SnapshotValue whose isNull() is
   * true. Getters and getNull_ treat both the same, but has() only sees the first.
   */
  private SnapshotValue name;
  private SnapshotValue inServer;
  private SnapshotValue inClient;
  private SnapshotValue classname;
  private SnapshotValue cronExpression;
  private SnapshotValue startCondition;
  private SnapshotValue deleteAction;
  private SnapshotValue employeeReference;
  private SnapshotValue moduleReference;
  private SnapshotValue customerReference;
  private SnapshotValue mappingType;
  private SnapshotValue mappingSeverity;
  private SnapshotValue mappingStatus;
  private SnapshotValue defaultTicketValues;
  private SnapshotValue fixedTicketValues;
  private SnapshotValue ticketFieldDuplicates;
  private SnapshotValue ticketFieldRenames;
  private SnapshotValue assignJobs;
  private SnapshotValue projectReference;
  private SnapshotValue defaultJobValues;
  private SnapshotValue fixedJobValues;
  private SnapshotValue jobFieldDuplicates;
  private SnapshotValue jobFieldRenames;

  /**
   * Leaves all fields null, so every getter returns its default until a setter runs.
   */
  public ModuleSnapshot() {
  }

  /**
   * Copies by calling getters, so a setting left unset on the source arrives here as whatever that
   * getter returned, typically its default, and counts as set.
   */
  public ModuleSnapshot( Module original ) {
    setName( original.getName() );
    setInServer( original.getInServer() );
    setInClient( original.getInClient() );
    setClassname( original.getClassname() );
    setCronExpression( original.getCronExpression() );
    // Only the start condition getter declares DataNotFoundException. If it throws, startCondition
    // stays null, the snapshot later reports DEFAULT_StartCondition, and the copying of the fields
    // after it still goes on.
    try {
      setStartCondition( original.getStartCondition() );
    } catch ( DataNotFoundException ex ) {}
    // The remaining settings are copied unconditionally; none of these getters declares a checked
    // exception.
    setDeleteAction( original.getDeleteAction() );
    setEmployeeReference( original.getEmployeeReference() );
    setModuleReference( original.getModuleReference() );
    setCustomerReference( original.getCustomerReference() );
    setMappingType( original.getMappingType() );
    setMappingSeverity( original.getMappingSeverity() );
    setMappingStatus( original.getMappingStatus() );
    setDefaultTicketValues( original.getDefaultTicketValues() );
    setFixedTicketValues( original.getFixedTicketValues() );
    setTicketFieldDuplicates( original.getTicketFieldDuplicates() );
    setTicketFieldRenames( original.getTicketFieldRenames() );
    setAssignJobs( original.getAssignJobs() );
    setProjectReference( original.getProjectReference() );
    setDefaultJobValues( original.getDefaultJobValues() );
    setFixedJobValues( original.getFixedJobValues() );
    setJobFieldDuplicates( original.getJobFieldDuplicates() );
    setJobFieldRenames( original.getJobFieldRenames() );
  }

  /**
   * Example: on a new ModuleSnapshot() this returns "TicketImport"; after setName("X") it returns
   * "X"; after setNull_Name() it returns "TicketImport" again.
   */
  public String getName() {
    if ( getNull_Name() ) {
      return "TicketImport";
    } else {
      return name.stringValue();
    }
  }

  /**
   * Always stores a new SnapshotValue, even for a null argument, so has("name") becomes true
   * afterwards; whether getNull_Name() then reports null depends on SnapshotValue.isNull().
   */
  public void setName( String value ) {
    name = new SnapshotValue( value );
  }

  /**
   * The null check on the reference must come first; without it, reading an unset field would
   * throw NullPointerException on isNull().
   */
  public boolean getNull_Name() {
    return ( name == null || name.isNull() );
  }

  /**
   * Clears the reference itself rather than storing a null-valued SnapshotValue, so has("name")
   * turns false.
   */
  public void setNull_Name() {
    name = null;
  }
  /**
   * Boolean settings default to true. Example: new ModuleSnapshot().getInServer() is true,
   * setInServer(false) makes it false, and setNull_InServer() brings back true.
   */
  public boolean getInServer() {
    if ( getNull_InServer() ) {
      return true;
    } else {
      return inServer.booleanValue();
    }
  }
  /**
   * The primitive argument can never be null, so after this call the setting always reads as the
   * given value.
   */
  public void setInServer( boolean value ) {
    inServer = new SnapshotValue( value );
  }
  public boolean getNull_InServer() {
    return ( inServer == null || inServer.isNull() );
  }
  public void setNull_InServer() {
    inServer = null;
  }
  /**
   * Same default-true rule as getInServer.
   */
  public boolean getInClient() {
    if ( getNull_InClient() ) {
      return true;
    } else {
      return inClient.booleanValue();
    }
  }
  public void setInClient( boolean value ) {
    inClient = new SnapshotValue( value );
  }
  public boolean getNull_InClient() {
    return ( inClient == null || inClient.isNull() );
  }
  public void setNull_InClient() {
    inClient = null;
  }
  /**
   * When unset, this returns the fixed class name shown, not a value derived from any other
   * setting.
   */
  public String getClassname() {
    if ( getNull_Classname() ) {
      return "de.norvovex.modules.productManagement.ProductManagementModule";
    } else {
      return classname.stringValue();
    }
  }
  public void setClassname( String value ) {
    classname = new SnapshotValue( value );
  }
  public boolean getNull_Classname() {
    return ( classname == null || classname.isNull() );
  }
  public void setNull_Classname() {
    classname = null;
  }
  /**
   * When unset, the literal expression shown is returned unchanged; it is not parsed or checked
   * here.
   */
  public String getCronExpression() {
    if ( getNull_CronExpression() ) {
      return "0 2/10 * * * ?";
    } else {
      return cronExpression.stringValue();
    }
  }
  public void setCronExpression( String value ) {
    cronExpression = new SnapshotValue( value );
  }
  public boolean getNull_CronExpression() {
    return ( cronExpression == null || cronExpression.isNull() );
  }
  public void setNull_CronExpression() {
    cronExpression = null;
  }
  /**
   * When unset, returns the DEFAULT_StartCondition constant, the same object for every caller.
   */
  public ConditionConfig getStartCondition()
      throws DataNotFoundException {
    if ( getNull_StartCondition() ) {
      return DEFAULT_StartCondition;
    } else {
      // The stored entity is cast, so a SnapshotValue holding any entity other than a
      // ConditionConfig throws ClassCastException here.
      return (ConditionConfig)startCondition.entityValue();
    }
  }
  public void setStartCondition( ConditionConfig value ) {
    startCondition = new SnapshotValue( value );
  }
  public boolean getNull_StartCondition() {
    return ( startCondition == null || startCondition.isNull() );
  }
  public void setNull_StartCondition() {
    startCondition = null;
  }
  /**
   * String settings from here to getCustomerReference follow the same rule: the literal shown is
   * the fallback while unset.
   */
  public String getDeleteAction() {
    if ( getNull_DeleteAction() ) {
      return "Mark";
    } else {
      return deleteAction.stringValue();
    }
  }
  public void setDeleteAction( String value ) {
    deleteAction = new SnapshotValue( value );
  }
  public boolean getNull_DeleteAction() {
    return ( deleteAction == null || deleteAction.isNull() );
  }
  public void setNull_DeleteAction() {
    deleteAction = null;
  }
  public String getEmployeeReference() {
    if ( getNull_EmployeeReference() ) {
      return "PersonalNumber";
    } else {
      return employeeReference.stringValue();
    }
  }
  public void setEmployeeReference( String value ) {
    employeeReference = new SnapshotValue( value );
  }
  public boolean getNull_EmployeeReference() {
    return ( employeeReference == null || employeeReference.isNull() );
  }
  public void setNull_EmployeeReference() {
    employeeReference = null;
  }
  public String getModuleReference() {
    if ( getNull_ModuleReference() ) {
      return "Name";
    } else {
      return moduleReference.stringValue();
    }
  }
  public void setModuleReference( String value ) {
    moduleReference = new SnapshotValue( value );
  }
  public boolean getNull_ModuleReference() {
    return ( moduleReference == null || moduleReference.isNull() );
  }
  public void setNull_ModuleReference() {
    moduleReference = null;
  }
  public String getCustomerReference() {
    if ( getNull_CustomerReference() ) {
      return "Customer1";
    } else {
      return customerReference.stringValue();
    }
  }
  public void setCustomerReference( String value ) {
    customerReference = new SnapshotValue( value );
  }
  public boolean getNull_CustomerReference() {
    return ( customerReference == null || customerReference.isNull() );
  }
  public void setNull_CustomerReference() {
    customerReference = null;
  }
  /**
   * When unset, returns the DEFAULT_MappingType object itself rather than a copy, so if a caller
   * changes that collection, every snapshot with this setting unset sees the change.
   */
  public Collection getMappingType() {
    if ( getNull_MappingType() ) {
      return DEFAULT_MappingType;
    } else {
      return mappingType.collectionValue();
    }
  }
  /**
   * The raw Collection is wrapped as given; no element types are checked here.
   */
  public void setMappingType( Collection value ) {
    mappingType = new SnapshotValue( value );
  }
  public boolean getNull_MappingType() {
    return ( mappingType == null || mappingType.isNull() );
  }
  public void setNull_MappingType() {
    mappingType = null;
  }
  public Collection getMappingSeverity() {
    if ( getNull_MappingSeverity() ) {
      return DEFAULT_MappingSeverity;
    } else {
      return mappingSeverity.collectionValue();
    }
  }
  public void setMappingSeverity( Collection value ) {
    mappingSeverity = new SnapshotValue( value );
  }
  public boolean getNull_MappingSeverity() {
    return ( mappingSeverity == null || mappingSeverity.isNull() );
  }
  public void setNull_MappingSeverity() {
    mappingSeverity = null;
  }
  public Collection getMappingStatus() {
    if ( getNull_MappingStatus() ) {
      return DEFAULT_MappingStatus;
    } else {
      return mappingStatus.collectionValue();
    }
  }
  public void setMappingStatus( Collection value ) {
    mappingStatus = new SnapshotValue( value );
  }
  public boolean getNull_MappingStatus() {
    return ( mappingStatus == null || mappingStatus.isNull() );
  }
  public void setNull_MappingStatus() {
    mappingStatus = null;
  }
  /**
   * The ticket and job value collections below follow the same shared-default rule as
   * getMappingType.
   */
  public Collection getDefaultTicketValues() {
    if ( getNull_DefaultTicketValues() ) {
      return DEFAULT_DefaultTicketValues;
    } else {
      return defaultTicketValues.collectionValue();
    }
  }
  public void setDefaultTicketValues( Collection value ) {
    defaultTicketValues = new SnapshotValue( value );
  }
  public boolean getNull_DefaultTicketValues() {
    return ( defaultTicketValues == null || defaultTicketValues.isNull() );
  }
  public void setNull_DefaultTicketValues() {
    defaultTicketValues = null;
  }
  public Collection getFixedTicketValues() {
    if ( getNull_FixedTicketValues() ) {
      return DEFAULT_FixedTicketValues;
    } else {
      return fixedTicketValues.collectionValue();
    }
  }
  public void setFixedTicketValues( Collection value ) {
    fixedTicketValues = new SnapshotValue( value );
  }
  public boolean getNull_FixedTicketValues() {
    return ( fixedTicketValues == null || fixedTicketValues.isNull() );
  }
  public void setNull_FixedTicketValues() {
    fixedTicketValues = null;
  }
  public Collection getTicketFieldDuplicates() {
    if ( getNull_TicketFieldDuplicates() ) {
      return DEFAULT_TicketFieldDuplicates;
    } else {
      return ticketFieldDuplicates.collectionValue();
    }
  }
  public void setTicketFieldDuplicates( Collection value ) {
    ticketFieldDuplicates = new SnapshotValue( value );
  }
  public boolean getNull_TicketFieldDuplicates() {
    return ( ticketFieldDuplicates == null || ticketFieldDuplicates.isNull() );
  }
  public void setNull_TicketFieldDuplicates() {
    ticketFieldDuplicates = null;
  }
  public Collection getTicketFieldRenames() {
    if ( getNull_TicketFieldRenames() ) {
      return DEFAULT_TicketFieldRenames;
    } else {
      return ticketFieldRenames.collectionValue();
    }
  }
  public void setTicketFieldRenames( Collection value ) {
    ticketFieldRenames = new SnapshotValue( value );
  }
  public boolean getNull_TicketFieldRenames() {
    return ( ticketFieldRenames == null || ticketFieldRenames.isNull() );
  }
  public void setNull_TicketFieldRenames() {
    ticketFieldRenames = null;
  }
  /**
   * Defaults to true like the other boolean settings, so a fresh snapshot reports that jobs are
   * assigned.
   */
  public boolean getAssignJobs() {
    if ( getNull_AssignJobs() ) {
      return true;
    } else {
      return assignJobs.booleanValue();
    }
  }
  public void setAssignJobs( boolean value ) {
    assignJobs = new SnapshotValue( value );
  }
  public boolean getNull_AssignJobs() {
    return ( assignJobs == null || assignJobs.isNull() );
  }
  public void setNull_AssignJobs() {
    assignJobs = null;
  }
  /**
   * Falls back to "Number" while unset.
   */
  public String getProjectReference() {
    if ( getNull_ProjectReference() ) {
      return "Number";
    } else {
      return projectReference.stringValue();
    }
  }
  public void setProjectReference( String value ) {
    projectReference = new SnapshotValue( value );
  }
  public boolean getNull_ProjectReference() {
    return ( projectReference == null || projectReference.isNull() );
  }
  public void setNull_ProjectReference() {
    projectReference = null;
  }
  /**
   * Same shared DEFAULT_ object rule as the other collection getters.
   */
  public Collection getDefaultJobValues() {
    if ( getNull_DefaultJobValues() ) {
      return DEFAULT_DefaultJobValues;
    } else {
      return defaultJobValues.collectionValue();
    }
  }
  public void setDefaultJobValues( Collection value ) {
    defaultJobValues = new SnapshotValue( value );
  }
  public boolean getNull_DefaultJobValues() {
    return ( defaultJobValues == null || defaultJobValues.isNull() );
  }
  public void setNull_DefaultJobValues() {
    defaultJobValues = null;
  }
  public Collection getFixedJobValues() {
    if ( getNull_FixedJobValues() ) {
      return DEFAULT_FixedJobValues;
    } else {
      return fixedJobValues.collectionValue();
    }
  }
  public void setFixedJobValues( Collection value ) {
    fixedJobValues = new SnapshotValue( value );
  }
  public boolean getNull_FixedJobValues() {
    return ( fixedJobValues == null || fixedJobValues.isNull() );
  }
  public void setNull_FixedJobValues() {
    fixedJobValues = null;
  }
  public Collection getJobFieldDuplicates() {
    if ( getNull_JobFieldDuplicates() ) {
      return DEFAULT_JobFieldDuplicates;
    } else {
      return jobFieldDuplicates.collectionValue();
    }
  }
  public void setJobFieldDuplicates( Collection value ) {
    jobFieldDuplicates = new SnapshotValue( value );
  }
  public boolean getNull_JobFieldDuplicates() {
    return ( jobFieldDuplicates == null || jobFieldDuplicates.isNull() );
  }
  public void setNull_JobFieldDuplicates() {
    jobFieldDuplicates = null;
  }
  public Collection getJobFieldRenames() {
    if ( getNull_JobFieldRenames() ) {
      return DEFAULT_JobFieldRenames;
    } else {
      return jobFieldRenames.collectionValue();
    }
  }
  public void setJobFieldRenames( Collection value ) {
    jobFieldRenames = new SnapshotValue( value );
  }
  public boolean getNull_JobFieldRenames() {
    return ( jobFieldRenames == null || jobFieldRenames.isNull() );
  }
  public void setNull_JobFieldRenames() {
    jobFieldRenames = null;
  }

  /**
   * The id is the name setting, so an unnamed snapshot has the id "TicketImport", and changing the
   * id renames it.
   */
  public String getId() {
    return getName();
  }

  /**
   * Goes through setName, so has("name") becomes true afterwards.
   */
  public void setId( String value ) {
    setName( value );
  }

  /**
   * Returns false when the named field reference is null, meaning it was never set or was
   * cleared by its setNull_ method. A field holding a SnapshotValue that reports null gives true.
   * An unknown field name also gives false, and a null argument throws NullPointerException.
   */
  public boolean has( String field ) {
    // Field names are matched exactly and case-sensitively against the Java field names; "Name"
    // does not match.
    if ( field.equals( "name" )) return ( name != null );
    if ( field.equals( "inServer" )) return ( inServer != null );
    if ( field.equals( "inClient" )) return ( inClient != null );
    if ( field.equals( "classname" )) return ( classname != null );
    if ( field.equals( "cronExpression" )) return ( cronExpression != null );
    if ( field.equals( "startCondition" )) return ( startCondition != null );
    if ( field.equals( "deleteAction" )) return ( deleteAction != null );
    if ( field.equals( "employeeReference" )) return ( employeeReference != null );
    if ( field.equals( "moduleReference" )) return ( moduleReference != null );
    if ( field.equals( "customerReference" )) return ( customerReference != null );
    if ( field.equals( "mappingType" )) return ( mappingType != null );
    if ( field.equals( "mappingSeverity" )) return ( mappingSeverity != null );
    if ( field.equals( "mappingStatus" )) return ( mappingStatus != null );
    if ( field.equals( "defaultTicketValues" )) return ( defaultTicketValues != null );
    if ( field.equals( "fixedTicketValues" )) return ( fixedTicketValues != null );
    if ( field.equals( "ticketFieldDuplicates" )) return ( ticketFieldDuplicates != null );
    if ( field.equals( "ticketFieldRenames" )) return ( ticketFieldRenames != null );
    if ( field.equals( "assignJobs" )) return ( assignJobs != null );
    if ( field.equals( "projectReference" )) return ( projectReference != null );
    if ( field.equals( "defaultJobValues" )) return ( defaultJobValues != null );
    if ( field.equals( "fixedJobValues" )) return ( fixedJobValues != null );
    if ( field.equals( "jobFieldDuplicates" )) return ( jobFieldDuplicates != null );
    if ( field.equals( "jobFieldRenames" )) return ( jobFieldRenames != null );
    // Reached for any name not listed above.
    return false;
  }

  /**
   * Gives no entity type or realm; code that reads these from a snapshot gets null.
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
   * Performs no validation and returns null rather than a DocumentValidity.
   */
  @Override
  public DocumentValidity checkValid() {
    return null;
  }

  /**
   * Both save variants are empty, so calling them neither persists nor fails.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {
  }

  @Override
  public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
  }

  /**
   * Does nothing, which matches getRemoveAllowed returning false.
   */
  @Override
  public void remove() throws ApplicationException, DatastoreException {
  }

  @Override
  public boolean getRemoveAllowed() {
    return false;
  }

  /**
   * Update is reported as allowed even though save does nothing, so edits are accepted but only
   * live in memory.
   */
  @Override
  public boolean getUpdateAllowed() {
    return true;
  }

  /**
   * The caption is null whether or not includeType is set.
   */
  @Override
  public String getCaption( boolean includeType ) {
    return null;
  }

  /**
   * Empty, so the fields keep their in-memory values instead of being reread.
   */
  @Override
  public void reload() throws DatastoreException {
  }

  /**
   * Returns false for any argument, including this same instance.
   */
  @Override
  public boolean equals( Entity entity ) {
    return false;
  }

  /**
   * Always false, matching the empty save and reload.
   */
  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public boolean getReadAllowed() {
    return true;
  }

  /**
   * No view is built; callers receive null.
   */
  @Override
  public View createView( Application application ) {
    return null;
  }

  /**
   * Rights are never stored: the getter returns null and the setter discards its argument.
   */
  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }

  @Override
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
  }

  /**
   * Always false, since no rights are ever recorded.
   */
  @Override
  public boolean rightsHaveChanged() {
    return false;
  }

}
