/*
 * Presents a time tracker configuration entity as typed getters and setters over a keyed field
 * store held in the inherited data object. The constructors differ only in where that store comes
 * from: a supplied store, a document wrapped for the realm, a fresh in-memory store, another
 * entity's store, or a master and child pair handed to the base class. Name, Role, UseFeature and
 * ConfigurationScript are read and written without consulting the store's has() check. Every later
 * field checks has() in its getter, setter and getNull_ query, so a missing key reads as a fixed
 * default, reports null, and rejects writes with a RuntimeException. getId and setId reuse the
 * Name field.
 */
package de.norvovex.projectile.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectile.ProjectileConfigRealmType;
import de.norvovex.projectile.TimeTracker;

import java.util.Collection;

/**
 * Declares no fields of its own, so all state sits in the inherited data store. Each field's key
 * string is spelled out separately in its getter, setter, getNull_ query and setNull_ method.
 * Renaming a key in one of the four without the others would make them read and write different
 * entries.
 */
public class TimeTrackerImpl extends AbstractEntityImpl implements TimeTracker {

	
  /**
   * Wraps a field store built elsewhere. The TIME_TRACKER type tag and the "Name" key are passed
   * the same way by every realm-based constructor, and "Name" is the key that getName and getId
   * read.
   */
  public TimeTrackerImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, ProjectileConfigRealmType.TIME_TRACKER, data, "Name" );
  }
  
  
  /**
   * Casts the realm to AbstractEntityRealm before wrapping the document. A realm of any other
   * EntityRealm implementation fails here with a ClassCastException before the base constructor
   * runs.
   */
  public TimeTrackerImpl( EntityRealm realm, Document document ) {
    super( realm, ProjectileConfigRealmType.TIME_TRACKER, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "Name" );
  }
  

  /**
   * Starts from a new SimpleNamedDataSupport. Whether the guarded fields below succeed on write or
   * throw depends on whether that store reports their keys through has().
   */
  public TimeTrackerImpl( EntityRealm realm ) {
    super( realm, ProjectileConfigRealmType.TIME_TRACKER, new SimpleNamedDataSupport(), "Name" );
  }


  /**
   * Takes its store from an existing entity through getData instead of building one. A null entity
   * throws NullPointerException while the argument is evaluated, before the base constructor runs.
   */
  public TimeTrackerImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, ProjectileConfigRealmType.TIME_TRACKER, entity.getData(), "Name" );
  }


  /**
   * Delegates to the base two-entity constructor with master first and child second. Both are cast
   * to TimeTrackerImpl, so any other TimeTracker implementation causes a ClassCastException. A
   * null argument passes the cast unchanged.
   */
  public TimeTrackerImpl( TimeTracker master, TimeTracker child ) {
    super( (TimeTrackerImpl)master, (TimeTrackerImpl)child );
  }


  /**
   * Unguarded read: no has() check and no substituted default. The result for a missing or null
   * Name is whatever the store's stringValue yields. getId depends on this method.
   */
  public String getName() {
    return data.stringValue( "Name" );
  }


  /**
   * Writes without checking has(), so unlike the guarded setters below it never raises this
   * class's "Field does not exist" exception. setId routes through here, so the two always change
   * the same entry.
   */
  public void setName( String value ) {
    data.setValue( "Name", value );
  }


  /**
   * Asks the store directly. There is no fallback to true for a missing key, as the guarded
   * getNull_ methods below have.
   */
  public boolean getNull_Name() {
    return data.getNull( "Name" );
  }
  

  /**
   * Marks Name null in the store. getId then returns whatever getName yields for a null Name.
   */
  public void setNull_Name() {
    data.setNull( "Name" );
  }
  

  /**
   * Unguarded string read, like Name: no default is substituted when the key is missing.
   */
  public String getRole() {
    return data.stringValue( "Role" );
  }


  /**
   * Unguarded write: it does not check has() first, so this method never throws the "Field does
   * not exist" exception.
   */
  public void setRole( String value ) {
    data.setValue( "Role", value );
  }


  /**
   * Reports the store's null state for Role with no absent-key fallback.
   */
  public boolean getNull_Role() {
    return data.getNull( "Role" );
  }
  

  public void setNull_Role() {
    data.setNull( "Role" );
  }
  

  /**
   * Unguarded boolean read. With no has() check and no default, a missing key yields whatever the
   * store's booleanValue gives.
   */
  public boolean getUseFeature() {
    return data.booleanValue( "UseFeature" );
  }


  /**
   * Writes the flag without a presence check, so this setter does not throw for a store lacking
   * the key.
   */
  public void setUseFeature( boolean value ) {
    data.setValue( "UseFeature", value );
  }


  /**
   * Direct null query; unlike later fields there is no fallback to true when the key is missing.
   */
  public boolean getNull_UseFeature() {
    return data.getNull( "UseFeature" );
  }
  

  public void setNull_UseFeature() {
    data.setNull( "UseFeature" );
  }
  

  /**
   * Last of the unguarded fields: the string is returned exactly as the store holds it, with no
   * default.
   */
  public String getConfigurationScript() {
    return data.stringValue( "ConfigurationScript" );
  }


  /**
   * Unguarded write of the script text; no presence check precedes it.
   */
  public void setConfigurationScript( String value ) {
    data.setValue( "ConfigurationScript", value );
  }


  public boolean getNull_ConfigurationScript() {
    return data.getNull( "ConfigurationScript" );
  }
  

  public void setNull_ConfigurationScript() {
    data.setNull( "ConfigurationScript" );
  }
  

  /**
   * First guarded field. When the store lacks the key, the literal "8,7,4" is returned as is, with
   * no parsing here. For example, a store without this key yields "8,7,4" from this getter while
   * getNull_ProjectManagerTrackingAccess returns true.
   */
  public String getProjectManagerTrackingAccess() {
    if ( data.has( "ProjectManagerTrackingAccess" ) ) return data.stringValue( "ProjectManagerTrackingAccess" );
    return "8,7,4";
  }


  /**
   * Throws instead of creating the key. On a store without it, the write fails with a
   * RuntimeException whose message names the entity through getCaption(true). setValue is not
   * called, so the getter keeps returning "8,7,4". The same check-then-throw shape repeats in
   * every guarded setter below.
   */
  public void setProjectManagerTrackingAccess( String value ) {
    if ( data.has( "ProjectManagerTrackingAccess" ) ) data.setValue( "ProjectManagerTrackingAccess", value );
    else throw new RuntimeException( "Cannot set value in field 'ProjectManagerTrackingAccess'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  /**
   * A missing key counts as null (true), so the getter's default can be told apart from a stored
   * value. Callers that need to know whether "8,7,4" came from the store should check this first.
   */
  public boolean getNull_ProjectManagerTrackingAccess() {
    if ( data.has( "ProjectManagerTrackingAccess" ) ) return data.getNull( "ProjectManagerTrackingAccess" );
    return true;
  }
  

  /**
   * Unlike this field's getter, setter and null query, this does not call has() first. The key is
   * handed to the store even when absent, and the outcome then rests with the store. The same
   * holds for every setNull_ method below.
   */
  public void setNull_ProjectManagerTrackingAccess() {
    data.setNull( "ProjectManagerTrackingAccess" );
  }
  

  /**
   * Same fallback literal "8,7,4" as the project manager field. The two read separate keys, so
   * storing one leaves the other's default in force.
   */
  public String getUnitManagerTrackingAccess() {
    if ( data.has( "UnitManagerTrackingAccess" ) ) return data.stringValue( "UnitManagerTrackingAccess" );
    return "8,7,4";
  }


  /**
   * Guarded write: a store without this key throws a RuntimeException and keeps the default
   * reading.
   */
  public void setUnitManagerTrackingAccess( String value ) {
    if ( data.has( "UnitManagerTrackingAccess" ) ) data.setValue( "UnitManagerTrackingAccess", value );
    else throw new RuntimeException( "Cannot set value in field 'UnitManagerTrackingAccess'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  /**
   * Absent key reads as null; a present key reports the store's own null state.
   */
  public boolean getNull_UnitManagerTrackingAccess() {
    if ( data.has( "UnitManagerTrackingAccess" ) ) return data.getNull( "UnitManagerTrackingAccess" );
    return true;
  }
  

  public void setNull_UnitManagerTrackingAccess() {
    data.setNull( "UnitManagerTrackingAccess" );
  }
  

  /**
   * Collection-typed field. When the key is missing it returns the
   * DEFAULT_GeneralGroupTrackingAccess constant itself, not a copy. Every entity lacking the key
   * therefore gets the same collection object from this call.
   */
  public Collection getGeneralGroupTrackingAccess() {
    if ( data.has( "GeneralGroupTrackingAccess" ) ) return data.collectionValue( "GeneralGroupTrackingAccess" );
    return DEFAULT_GeneralGroupTrackingAccess;
  }


  /**
   * Stores the collection as passed. The presence check runs before setValue, so a missing key
   * throws and the store is unchanged.
   */
  public void setGeneralGroupTrackingAccess( Collection value ) {
    if ( data.has( "GeneralGroupTrackingAccess" ) ) data.setValue( "GeneralGroupTrackingAccess", value );
    else throw new RuntimeException( "Cannot set value in field 'GeneralGroupTrackingAccess'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  /**
   * True for a missing key, so callers can tell the shared default collection from a stored one.
   */
  public boolean getNull_GeneralGroupTrackingAccess() {
    if ( data.has( "GeneralGroupTrackingAccess" ) ) return data.getNull( "GeneralGroupTrackingAccess" );
    return true;
  }
  

  public void setNull_GeneralGroupTrackingAccess() {
    data.setNull( "GeneralGroupTrackingAccess" );
  }
  

  /**
   * Same fallback shape as the general group field, but with its own DEFAULT_GroupTrackingAccess
   * constant, returned by reference when the key is missing.
   */
  public Collection getGroupTrackingAccess() {
    if ( data.has( "GroupTrackingAccess" ) ) return data.collectionValue( "GroupTrackingAccess" );
    return DEFAULT_GroupTrackingAccess;
  }


  /**
   * Throws on a missing key rather than adding it; a present key takes the collection as given.
   */
  public void setGroupTrackingAccess( Collection value ) {
    if ( data.has( "GroupTrackingAccess" ) ) data.setValue( "GroupTrackingAccess", value );
    else throw new RuntimeException( "Cannot set value in field 'GroupTrackingAccess'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  /**
   * Missing key counts as null, matching the getter's use of the constant default.
   */
  public boolean getNull_GroupTrackingAccess() {
    if ( data.has( "GroupTrackingAccess" ) ) return data.getNull( "GroupTrackingAccess" );
    return true;
  }
  

  public void setNull_GroupTrackingAccess() {
    data.setNull( "GroupTrackingAccess" );
  }
  

  /**
   * A missing key reads as false, just as a stored false does; getNull_Overlapping separates the
   * two cases.
   */
  public boolean getOverlapping() {
    if ( data.has( "Overlapping" ) ) return data.booleanValue( "Overlapping" );
    return false;
  }


  /**
   * Guarded boolean write that throws a RuntimeException when the store lacks "Overlapping".
   */
  public void setOverlapping( boolean value ) {
    if ( data.has( "Overlapping" ) ) data.setValue( "Overlapping", value );
    else throw new RuntimeException( "Cannot set value in field 'Overlapping'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Overlapping() {
    if ( data.has( "Overlapping" ) ) return data.getNull( "Overlapping" );
    return true;
  }
  

  public void setNull_Overlapping() {
    data.setNull( "Overlapping" );
  }
  

  /**
   * Defaults to false when absent, independently of the Overlapping flag above, since each reads
   * its own key.
   */
  public boolean getOverlappingStandby() {
    if ( data.has( "OverlappingStandby" ) ) return data.booleanValue( "OverlappingStandby" );
    return false;
  }


  /**
   * Writes only when the key exists; otherwise it throws with the caption in the message.
   */
  public void setOverlappingStandby( boolean value ) {
    if ( data.has( "OverlappingStandby" ) ) data.setValue( "OverlappingStandby", value );
    else throw new RuntimeException( "Cannot set value in field 'OverlappingStandby'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_OverlappingStandby() {
    if ( data.has( "OverlappingStandby" ) ) return data.getNull( "OverlappingStandby" );
    return true;
  }
  

  public void setNull_OverlappingStandby() {
    data.setNull( "OverlappingStandby" );
  }
  

  /**
   * Although the name suggests a flag, this field is a String. A missing key yields the
   * DEFAULT_UseAssessableTime constant.
   */
  public String getUseAssessableTime() {
    if ( data.has( "UseAssessableTime" ) ) return data.stringValue( "UseAssessableTime" );
    return DEFAULT_UseAssessableTime;
  }


  /**
   * Accepts any string; there is no validation beyond the key's presence.
   */
  public void setUseAssessableTime( String value ) {
    if ( data.has( "UseAssessableTime" ) ) data.setValue( "UseAssessableTime", value );
    else throw new RuntimeException( "Cannot set value in field 'UseAssessableTime'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_UseAssessableTime() {
    if ( data.has( "UseAssessableTime" ) ) return data.getNull( "UseAssessableTime" );
    return true;
  }
  

  public void setNull_UseAssessableTime() {
    data.setNull( "UseAssessableTime" );
  }
  

  /**
   * String field with its own DEFAULT_AssessableTimeMode fallback for a missing key.
   */
  public String getAssessableTimeMode() {
    if ( data.has( "AssessableTimeMode" ) ) return data.stringValue( "AssessableTimeMode" );
    return DEFAULT_AssessableTimeMode;
  }


  /**
   * Guarded write; the value is stored without any check against allowed modes.
   */
  public void setAssessableTimeMode( String value ) {
    if ( data.has( "AssessableTimeMode" ) ) data.setValue( "AssessableTimeMode", value );
    else throw new RuntimeException( "Cannot set value in field 'AssessableTimeMode'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_AssessableTimeMode() {
    if ( data.has( "AssessableTimeMode" ) ) return data.getNull( "AssessableTimeMode" );
    return true;
  }
  

  public void setNull_AssessableTimeMode() {
    data.setNull( "AssessableTimeMode" );
  }
  

  /**
   * Button flag, false when absent. The first of several Button_ keys with the same fallback.
   */
  public boolean getButton_ShowAll() {
    if ( data.has( "Button_ShowAll" ) ) return data.booleanValue( "Button_ShowAll" );
    return false;
  }


  /**
   * Throws when the store lacks the key, so a fresh store must already contain it before this can
   * be set.
   */
  public void setButton_ShowAll( boolean value ) {
    if ( data.has( "Button_ShowAll" ) ) data.setValue( "Button_ShowAll", value );
    else throw new RuntimeException( "Cannot set value in field 'Button_ShowAll'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Button_ShowAll() {
    if ( data.has( "Button_ShowAll" ) ) return data.getNull( "Button_ShowAll" );
    return true;
  }
  

  public void setNull_Button_ShowAll() {
    data.setNull( "Button_ShowAll" );
  }
  

  /**
   * False when absent, like Button_ShowAll. Button_NewChart and Button_Create below instead
   * default to true.
   */
  public boolean getButton_Close() {
    if ( data.has( "Button_Close" ) ) return data.booleanValue( "Button_Close" );
    return false;
  }


  public void setButton_Close( boolean value ) {
    if ( data.has( "Button_Close" ) ) data.setValue( "Button_Close", value );
    else throw new RuntimeException( "Cannot set value in field 'Button_Close'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Button_Close() {
    if ( data.has( "Button_Close" ) ) return data.getNull( "Button_Close" );
    return true;
  }
  

  public void setNull_Button_Close() {
    data.setNull( "Button_Close" );
  }
  

  /**
   * Reads false for a missing key; getNull_Button_ShowFreeJobs tells a missing key from a stored
   * false.
   */
  public boolean getButton_ShowFreeJobs() {
    if ( data.has( "Button_ShowFreeJobs" ) ) return data.booleanValue( "Button_ShowFreeJobs" );
    return false;
  }


  public void setButton_ShowFreeJobs( boolean value ) {
    if ( data.has( "Button_ShowFreeJobs" ) ) data.setValue( "Button_ShowFreeJobs", value );
    else throw new RuntimeException( "Cannot set value in field 'Button_ShowFreeJobs'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Button_ShowFreeJobs() {
    if ( data.has( "Button_ShowFreeJobs" ) ) return data.getNull( "Button_ShowFreeJobs" );
    return true;
  }
  

  public void setNull_Button_ShowFreeJobs() {
    data.setNull( "Button_ShowFreeJobs" );
  }
  

  /**
   * Missing key reads as false, the same answer a stored false gives.
   */
  public boolean getButton_DuplicateFreeJob() {
    if ( data.has( "Button_DuplicateFreeJob" ) ) return data.booleanValue( "Button_DuplicateFreeJob" );
    return false;
  }


  public void setButton_DuplicateFreeJob( boolean value ) {
    if ( data.has( "Button_DuplicateFreeJob" ) ) data.setValue( "Button_DuplicateFreeJob", value );
    else throw new RuntimeException( "Cannot set value in field 'Button_DuplicateFreeJob'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Button_DuplicateFreeJob() {
    if ( data.has( "Button_DuplicateFreeJob" ) ) return data.getNull( "Button_DuplicateFreeJob" );
    return true;
  }
  

  public void setNull_Button_DuplicateFreeJob() {
    data.setNull( "Button_DuplicateFreeJob" );
  }
  

  /**
   * Hide flags such as this one default to false when absent, so the related element counts as
   * shown unless the store says otherwise.
   */
  public boolean getHideFilter() {
    if ( data.has( "HideFilter" ) ) return data.booleanValue( "HideFilter" );
    return false;
  }


  /**
   * Guarded write; a store without HideFilter throws and the flag keeps reading false.
   */
  public void setHideFilter( boolean value ) {
    if ( data.has( "HideFilter" ) ) data.setValue( "HideFilter", value );
    else throw new RuntimeException( "Cannot set value in field 'HideFilter'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_HideFilter() {
    if ( data.has( "HideFilter" ) ) return data.getNull( "HideFilter" );
    return true;
  }
  

  public void setNull_HideFilter() {
    data.setNull( "HideFilter" );
  }
  

  /**
   * False when the key is absent; this key is separate from HideDayList.
   */
  public boolean getHideDaySelection() {
    if ( data.has( "HideDaySelection" ) ) return data.booleanValue( "HideDaySelection" );
    return false;
  }


  public void setHideDaySelection( boolean value ) {
    if ( data.has( "HideDaySelection" ) ) data.setValue( "HideDaySelection", value );
    else throw new RuntimeException( "Cannot set value in field 'HideDaySelection'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_HideDaySelection() {
    if ( data.has( "HideDaySelection" ) ) return data.getNull( "HideDaySelection" );
    return true;
  }
  

  public void setNull_HideDaySelection() {
    data.setNull( "HideDaySelection" );
  }
  

  /**
   * Reads its own key and falls back to false, independently of HideDaySelection.
   */
  public boolean getHideDayList() {
    if ( data.has( "HideDayList" ) ) return data.booleanValue( "HideDayList" );
    return false;
  }


  public void setHideDayList( boolean value ) {
    if ( data.has( "HideDayList" ) ) data.setValue( "HideDayList", value );
    else throw new RuntimeException( "Cannot set value in field 'HideDayList'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_HideDayList() {
    if ( data.has( "HideDayList" ) ) return data.getNull( "HideDayList" );
    return true;
  }
  

  public void setNull_HideDayList() {
    data.setNull( "HideDayList" );
  }
  

  /**
   * Missing key gives false; use the getNull_ query to tell that from a stored false.
   */
  public boolean getHideJobList() {
    if ( data.has( "HideJobList" ) ) return data.booleanValue( "HideJobList" );
    return false;
  }


  public void setHideJobList( boolean value ) {
    if ( data.has( "HideJobList" ) ) data.setValue( "HideJobList", value );
    else throw new RuntimeException( "Cannot set value in field 'HideJobList'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_HideJobList() {
    if ( data.has( "HideJobList" ) ) return data.getNull( "HideJobList" );
    return true;
  }
  

  public void setNull_HideJobList() {
    data.setNull( "HideJobList" );
  }
  

  /**
   * False by default when the store lacks the key.
   */
  public boolean getCustomerwiseTimeEntries() {
    if ( data.has( "CustomerwiseTimeEntries" ) ) return data.booleanValue( "CustomerwiseTimeEntries" );
    return false;
  }


  /**
   * Throws rather than adding a missing key, so enabling this on a store without it fails.
   */
  public void setCustomerwiseTimeEntries( boolean value ) {
    if ( data.has( "CustomerwiseTimeEntries" ) ) data.setValue( "CustomerwiseTimeEntries", value );
    else throw new RuntimeException( "Cannot set value in field 'CustomerwiseTimeEntries'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CustomerwiseTimeEntries() {
    if ( data.has( "CustomerwiseTimeEntries" ) ) return data.getNull( "CustomerwiseTimeEntries" );
    return true;
  }
  

  public void setNull_CustomerwiseTimeEntries() {
    data.setNull( "CustomerwiseTimeEntries" );
  }
  

  /**
   * Each Startup...Expanded flag in this class falls back to false on a missing key; this one
   * covers the customer key.
   */
  public boolean getStartupCustomerExpanded() {
    if ( data.has( "StartupCustomerExpanded" ) ) return data.booleanValue( "StartupCustomerExpanded" );
    return false;
  }


  public void setStartupCustomerExpanded( boolean value ) {
    if ( data.has( "StartupCustomerExpanded" ) ) data.setValue( "StartupCustomerExpanded", value );
    else throw new RuntimeException( "Cannot set value in field 'StartupCustomerExpanded'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_StartupCustomerExpanded() {
    if ( data.has( "StartupCustomerExpanded" ) ) return data.getNull( "StartupCustomerExpanded" );
    return true;
  }
  

  public void setNull_StartupCustomerExpanded() {
    data.setNull( "StartupCustomerExpanded" );
  }
  

  /**
   * String field with the DEFAULT_ShowCustomerIf fallback. The stored text is returned unparsed.
   */
  public String getShowCustomerIf() {
    if ( data.has( "ShowCustomerIf" ) ) return data.stringValue( "ShowCustomerIf" );
    return DEFAULT_ShowCustomerIf;
  }


  /**
   * Stores the given string verbatim; only the key's presence is checked.
   */
  public void setShowCustomerIf( String value ) {
    if ( data.has( "ShowCustomerIf" ) ) data.setValue( "ShowCustomerIf", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowCustomerIf'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowCustomerIf() {
    if ( data.has( "ShowCustomerIf" ) ) return data.getNull( "ShowCustomerIf" );
    return true;
  }
  

  public void setNull_ShowCustomerIf() {
    data.setNull( "ShowCustomerIf" );
  }
  

  /**
   * Boolean despite the plural name; false when the key is missing.
   */
  public boolean getOccupations() {
    if ( data.has( "Occupations" ) ) return data.booleanValue( "Occupations" );
    return false;
  }


  public void setOccupations( boolean value ) {
    if ( data.has( "Occupations" ) ) data.setValue( "Occupations", value );
    else throw new RuntimeException( "Cannot set value in field 'Occupations'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Occupations() {
    if ( data.has( "Occupations" ) ) return data.getNull( "Occupations" );
    return true;
  }
  

  public void setNull_Occupations() {
    data.setNull( "Occupations" );
  }
  

  /**
   * False when absent; it reads a separate key from Occupations, so the two can disagree.
   */
  public boolean getAllSubOccupations() {
    if ( data.has( "AllSubOccupations" ) ) return data.booleanValue( "AllSubOccupations" );
    return false;
  }


  public void setAllSubOccupations( boolean value ) {
    if ( data.has( "AllSubOccupations" ) ) data.setValue( "AllSubOccupations", value );
    else throw new RuntimeException( "Cannot set value in field 'AllSubOccupations'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_AllSubOccupations() {
    if ( data.has( "AllSubOccupations" ) ) return data.getNull( "AllSubOccupations" );
    return true;
  }
  

  public void setNull_AllSubOccupations() {
    data.setNull( "AllSubOccupations" );
  }
  

  /**
   * Falls back to false, like the other Startup...Expanded flags.
   */
  public boolean getStartupOccupationExpanded() {
    if ( data.has( "StartupOccupationExpanded" ) ) return data.booleanValue( "StartupOccupationExpanded" );
    return false;
  }


  public void setStartupOccupationExpanded( boolean value ) {
    if ( data.has( "StartupOccupationExpanded" ) ) data.setValue( "StartupOccupationExpanded", value );
    else throw new RuntimeException( "Cannot set value in field 'StartupOccupationExpanded'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_StartupOccupationExpanded() {
    if ( data.has( "StartupOccupationExpanded" ) ) return data.getNull( "StartupOccupationExpanded" );
    return true;
  }
  

  public void setNull_StartupOccupationExpanded() {
    data.setNull( "StartupOccupationExpanded" );
  }
  

  /**
   * Returns the stored text or the DEFAULT_ShowOccupationIf constant when the key is missing.
   */
  public String getShowOccupationIf() {
    if ( data.has( "ShowOccupationIf" ) ) return data.stringValue( "ShowOccupationIf" );
    return DEFAULT_ShowOccupationIf;
  }


  public void setShowOccupationIf( String value ) {
    if ( data.has( "ShowOccupationIf" ) ) data.setValue( "ShowOccupationIf", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowOccupationIf'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowOccupationIf() {
    if ( data.has( "ShowOccupationIf" ) ) return data.getNull( "ShowOccupationIf" );
    return true;
  }
  

  public void setNull_ShowOccupationIf() {
    data.setNull( "ShowOccupationIf" );
  }
  

  /**
   * False when the store lacks the key.
   */
  public boolean getLocationOnTimeEntries() {
    if ( data.has( "LocationOnTimeEntries" ) ) return data.booleanValue( "LocationOnTimeEntries" );
    return false;
  }


  public void setLocationOnTimeEntries( boolean value ) {
    if ( data.has( "LocationOnTimeEntries" ) ) data.setValue( "LocationOnTimeEntries", value );
    else throw new RuntimeException( "Cannot set value in field 'LocationOnTimeEntries'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_LocationOnTimeEntries() {
    if ( data.has( "LocationOnTimeEntries" ) ) return data.getNull( "LocationOnTimeEntries" );
    return true;
  }
  

  public void setNull_LocationOnTimeEntries() {
    data.setNull( "LocationOnTimeEntries" );
  }
  

  /**
   * Missing key reads as false; the stored value otherwise.
   */
  public boolean getStartupLocationExpanded() {
    if ( data.has( "StartupLocationExpanded" ) ) return data.booleanValue( "StartupLocationExpanded" );
    return false;
  }


  public void setStartupLocationExpanded( boolean value ) {
    if ( data.has( "StartupLocationExpanded" ) ) data.setValue( "StartupLocationExpanded", value );
    else throw new RuntimeException( "Cannot set value in field 'StartupLocationExpanded'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_StartupLocationExpanded() {
    if ( data.has( "StartupLocationExpanded" ) ) return data.getNull( "StartupLocationExpanded" );
    return true;
  }
  

  public void setNull_StartupLocationExpanded() {
    data.setNull( "StartupLocationExpanded" );
  }
  

  /**
   * String with the DEFAULT_ShowLocationIf fallback; the text is passed back without
   * interpretation.
   */
  public String getShowLocationIf() {
    if ( data.has( "ShowLocationIf" ) ) return data.stringValue( "ShowLocationIf" );
    return DEFAULT_ShowLocationIf;
  }


  public void setShowLocationIf( String value ) {
    if ( data.has( "ShowLocationIf" ) ) data.setValue( "ShowLocationIf", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowLocationIf'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowLocationIf() {
    if ( data.has( "ShowLocationIf" ) ) return data.getNull( "ShowLocationIf" );
    return true;
  }
  

  public void setNull_ShowLocationIf() {
    data.setNull( "ShowLocationIf" );
  }
  

  /**
   * False when absent; getNull_ExtraContract distinguishes that from a stored false.
   */
  public boolean getExtraContract() {
    if ( data.has( "ExtraContract" ) ) return data.booleanValue( "ExtraContract" );
    return false;
  }


  public void setExtraContract( boolean value ) {
    if ( data.has( "ExtraContract" ) ) data.setValue( "ExtraContract", value );
    else throw new RuntimeException( "Cannot set value in field 'ExtraContract'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ExtraContract() {
    if ( data.has( "ExtraContract" ) ) return data.getNull( "ExtraContract" );
    return true;
  }
  

  public void setNull_ExtraContract() {
    data.setNull( "ExtraContract" );
  }
  

  /**
   * Falls back to false on a missing key.
   */
  public boolean getStartupContractExpanded() {
    if ( data.has( "StartupContractExpanded" ) ) return data.booleanValue( "StartupContractExpanded" );
    return false;
  }


  public void setStartupContractExpanded( boolean value ) {
    if ( data.has( "StartupContractExpanded" ) ) data.setValue( "StartupContractExpanded", value );
    else throw new RuntimeException( "Cannot set value in field 'StartupContractExpanded'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_StartupContractExpanded() {
    if ( data.has( "StartupContractExpanded" ) ) return data.getNull( "StartupContractExpanded" );
    return true;
  }
  

  public void setNull_StartupContractExpanded() {
    data.setNull( "StartupContractExpanded" );
  }
  

  /**
   * Uses the DEFAULT_ShowContractIf constant when the key is missing.
   */
  public String getShowContractIf() {
    if ( data.has( "ShowContractIf" ) ) return data.stringValue( "ShowContractIf" );
    return DEFAULT_ShowContractIf;
  }


  public void setShowContractIf( String value ) {
    if ( data.has( "ShowContractIf" ) ) data.setValue( "ShowContractIf", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowContractIf'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowContractIf() {
    if ( data.has( "ShowContractIf" ) ) return data.getNull( "ShowContractIf" );
    return true;
  }
  

  public void setNull_ShowContractIf() {
    data.setNull( "ShowContractIf" );
  }
  

  /**
   * Boolean flag read from "CostUnits", false when the key is missing.
   */
  public boolean getCostUnits() {
    if ( data.has( "CostUnits" ) ) return data.booleanValue( "CostUnits" );
    return false;
  }


  public void setCostUnits( boolean value ) {
    if ( data.has( "CostUnits" ) ) data.setValue( "CostUnits", value );
    else throw new RuntimeException( "Cannot set value in field 'CostUnits'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CostUnits() {
    if ( data.has( "CostUnits" ) ) return data.getNull( "CostUnits" );
    return true;
  }
  

  public void setNull_CostUnits() {
    data.setNull( "CostUnits" );
  }
  

  /**
   * Missing key yields false, as with the other Startup...Expanded flags.
   */
  public boolean getStartupCostUnitExpanded() {
    if ( data.has( "StartupCostUnitExpanded" ) ) return data.booleanValue( "StartupCostUnitExpanded" );
    return false;
  }


  public void setStartupCostUnitExpanded( boolean value ) {
    if ( data.has( "StartupCostUnitExpanded" ) ) data.setValue( "StartupCostUnitExpanded", value );
    else throw new RuntimeException( "Cannot set value in field 'StartupCostUnitExpanded'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_StartupCostUnitExpanded() {
    if ( data.has( "StartupCostUnitExpanded" ) ) return data.getNull( "StartupCostUnitExpanded" );
    return true;
  }
  

  public void setNull_StartupCostUnitExpanded() {
    data.setNull( "StartupCostUnitExpanded" );
  }
  

  /**
   * Returns the stored string, or the DEFAULT_ShowCostUnitIf constant if the store lacks the key.
   */
  public String getShowCostUnitIf() {
    if ( data.has( "ShowCostUnitIf" ) ) return data.stringValue( "ShowCostUnitIf" );
    return DEFAULT_ShowCostUnitIf;
  }


  public void setShowCostUnitIf( String value ) {
    if ( data.has( "ShowCostUnitIf" ) ) data.setValue( "ShowCostUnitIf", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowCostUnitIf'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowCostUnitIf() {
    if ( data.has( "ShowCostUnitIf" ) ) return data.getNull( "ShowCostUnitIf" );
    return true;
  }
  

  public void setNull_ShowCostUnitIf() {
    data.setNull( "ShowCostUnitIf" );
  }
  

  /**
   * False when absent.
   */
  public boolean getShowInternalNoteField() {
    if ( data.has( "ShowInternalNoteField" ) ) return data.booleanValue( "ShowInternalNoteField" );
    return false;
  }


  public void setShowInternalNoteField( boolean value ) {
    if ( data.has( "ShowInternalNoteField" ) ) data.setValue( "ShowInternalNoteField", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowInternalNoteField'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowInternalNoteField() {
    if ( data.has( "ShowInternalNoteField" ) ) return data.getNull( "ShowInternalNoteField" );
    return true;
  }
  

  public void setNull_ShowInternalNoteField() {
    data.setNull( "ShowInternalNoteField" );
  }
  

  /**
   * String with the DEFAULT_InternalNoteFormat fallback for a missing key.
   */
  public String getInternalNoteFormat() {
    if ( data.has( "InternalNoteFormat" ) ) return data.stringValue( "InternalNoteFormat" );
    return DEFAULT_InternalNoteFormat;
  }


  public void setInternalNoteFormat( String value ) {
    if ( data.has( "InternalNoteFormat" ) ) data.setValue( "InternalNoteFormat", value );
    else throw new RuntimeException( "Cannot set value in field 'InternalNoteFormat'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_InternalNoteFormat() {
    if ( data.has( "InternalNoteFormat" ) ) return data.getNull( "InternalNoteFormat" );
    return true;
  }
  

  public void setNull_InternalNoteFormat() {
    data.setNull( "InternalNoteFormat" );
  }
  

  /**
   * A String, not a number: the stored text or DEFAULT_InternalNoteMin is returned without numeric
   * conversion here.
   */
  public String getInternalNoteMin() {
    if ( data.has( "InternalNoteMin" ) ) return data.stringValue( "InternalNoteMin" );
    return DEFAULT_InternalNoteMin;
  }


  /**
   * Stores whatever string is given; nothing here checks that it is numeric or related to
   * InternalNoteMax.
   */
  public void setInternalNoteMin( String value ) {
    if ( data.has( "InternalNoteMin" ) ) data.setValue( "InternalNoteMin", value );
    else throw new RuntimeException( "Cannot set value in field 'InternalNoteMin'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_InternalNoteMin() {
    if ( data.has( "InternalNoteMin" ) ) return data.getNull( "InternalNoteMin" );
    return true;
  }
  

  public void setNull_InternalNoteMin() {
    data.setNull( "InternalNoteMin" );
  }
  

  /**
   * Also a String, falling back to DEFAULT_InternalNoteMax. It is not compared with
   * InternalNoteMin in this class.
   */
  public String getInternalNoteMax() {
    if ( data.has( "InternalNoteMax" ) ) return data.stringValue( "InternalNoteMax" );
    return DEFAULT_InternalNoteMax;
  }


  public void setInternalNoteMax( String value ) {
    if ( data.has( "InternalNoteMax" ) ) data.setValue( "InternalNoteMax", value );
    else throw new RuntimeException( "Cannot set value in field 'InternalNoteMax'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_InternalNoteMax() {
    if ( data.has( "InternalNoteMax" ) ) return data.getNull( "InternalNoteMax" );
    return true;
  }
  

  public void setNull_InternalNoteMax() {
    data.setNull( "InternalNoteMax" );
  }
  

  /**
   * Despite its name this field is typed String, not Collection; a missing key yields
   * DEFAULT_InternalNoteCollection.
   */
  public String getInternalNoteCollection() {
    if ( data.has( "InternalNoteCollection" ) ) return data.stringValue( "InternalNoteCollection" );
    return DEFAULT_InternalNoteCollection;
  }


  public void setInternalNoteCollection( String value ) {
    if ( data.has( "InternalNoteCollection" ) ) data.setValue( "InternalNoteCollection", value );
    else throw new RuntimeException( "Cannot set value in field 'InternalNoteCollection'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_InternalNoteCollection() {
    if ( data.has( "InternalNoteCollection" ) ) return data.getNull( "InternalNoteCollection" );
    return true;
  }
  

  public void setNull_InternalNoteCollection() {
    data.setNull( "InternalNoteCollection" );
  }
  

  /**
   * A boolean stored under the key "InternalNoteNull". It is separate from the getNull_ mechanism
   * and defaults to false when absent.
   */
  public boolean getInternalNoteNull() {
    if ( data.has( "InternalNoteNull" ) ) return data.booleanValue( "InternalNoteNull" );
    return false;
  }


  public void setInternalNoteNull( boolean value ) {
    if ( data.has( "InternalNoteNull" ) ) data.setValue( "InternalNoteNull", value );
    else throw new RuntimeException( "Cannot set value in field 'InternalNoteNull'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  /**
   * Asks whether the InternalNoteNull flag itself is null, which is unrelated to the flag's
   * boolean value.
   */
  public boolean getNull_InternalNoteNull() {
    if ( data.has( "InternalNoteNull" ) ) return data.getNull( "InternalNoteNull" );
    return true;
  }
  

  public void setNull_InternalNoteNull() {
    data.setNull( "InternalNoteNull" );
  }
  

  /**
   * False when the store lacks the key.
   */
  public boolean getIndependentStateAndTimeToCompletion() {
    if ( data.has( "IndependentStateAndTimeToCompletion" ) ) return data.booleanValue( "IndependentStateAndTimeToCompletion" );
    return false;
  }


  public void setIndependentStateAndTimeToCompletion( boolean value ) {
    if ( data.has( "IndependentStateAndTimeToCompletion" ) ) data.setValue( "IndependentStateAndTimeToCompletion", value );
    else throw new RuntimeException( "Cannot set value in field 'IndependentStateAndTimeToCompletion'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_IndependentStateAndTimeToCompletion() {
    if ( data.has( "IndependentStateAndTimeToCompletion" ) ) return data.getNull( "IndependentStateAndTimeToCompletion" );
    return true;
  }
  

  public void setNull_IndependentStateAndTimeToCompletion() {
    data.setNull( "IndependentStateAndTimeToCompletion" );
  }
  

  /**
   * Missing key gives false.
   */
  public boolean getShowCopyButton() {
    if ( data.has( "ShowCopyButton" ) ) return data.booleanValue( "ShowCopyButton" );
    return false;
  }


  public void setShowCopyButton( boolean value ) {
    if ( data.has( "ShowCopyButton" ) ) data.setValue( "ShowCopyButton", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowCopyButton'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowCopyButton() {
    if ( data.has( "ShowCopyButton" ) ) return data.getNull( "ShowCopyButton" );
    return true;
  }
  

  public void setNull_ShowCopyButton() {
    data.setNull( "ShowCopyButton" );
  }
  

  /**
   * Unlike most flags here, a missing key reads as true. For a store without the key, both this
   * getter and getNull_Button_NewChart return true.
   */
  public boolean getButton_NewChart() {
    if ( data.has( "Button_NewChart" ) ) return data.booleanValue( "Button_NewChart" );
    return true;
  }


  /**
   * Guarded write; on a store lacking the key it throws, and the getter keeps answering true.
   */
  public void setButton_NewChart( boolean value ) {
    if ( data.has( "Button_NewChart" ) ) data.setValue( "Button_NewChart", value );
    else throw new RuntimeException( "Cannot set value in field 'Button_NewChart'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Button_NewChart() {
    if ( data.has( "Button_NewChart" ) ) return data.getNull( "Button_NewChart" );
    return true;
  }
  

  public void setNull_Button_NewChart() {
    data.setNull( "Button_NewChart" );
  }
  

  /**
   * Collection field that returns the DEFAULT_Charts constant itself when the key is missing, so
   * callers receive that same object.
   */
  public Collection getCharts() {
    if ( data.has( "Charts" ) ) return data.collectionValue( "Charts" );
    return DEFAULT_Charts;
  }


  /**
   * Stores the collection reference as passed, after the presence check.
   */
  public void setCharts( Collection value ) {
    if ( data.has( "Charts" ) ) data.setValue( "Charts", value );
    else throw new RuntimeException( "Cannot set value in field 'Charts'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Charts() {
    if ( data.has( "Charts" ) ) return data.getNull( "Charts" );
    return true;
  }
  

  public void setNull_Charts() {
    data.setNull( "Charts" );
  }
  

  /**
   * Single String, separate from the Charts collection above; falls back to DEFAULT_Chart.
   */
  public String getChart() {
    if ( data.has( "Chart" ) ) return data.stringValue( "Chart" );
    return DEFAULT_Chart;
  }


  public void setChart( String value ) {
    if ( data.has( "Chart" ) ) data.setValue( "Chart", value );
    else throw new RuntimeException( "Cannot set value in field 'Chart'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Chart() {
    if ( data.has( "Chart" ) ) return data.getNull( "Chart" );
    return true;
  }
  

  public void setNull_Chart() {
    data.setNull( "Chart" );
  }
  

  /**
   * False when the key is missing.
   */
  public boolean getShowYesterday_ChartsEnd() {
    if ( data.has( "ShowYesterday_ChartsEnd" ) ) return data.booleanValue( "ShowYesterday_ChartsEnd" );
    return false;
  }


  public void setShowYesterday_ChartsEnd( boolean value ) {
    if ( data.has( "ShowYesterday_ChartsEnd" ) ) data.setValue( "ShowYesterday_ChartsEnd", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowYesterday_ChartsEnd'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowYesterday_ChartsEnd() {
    if ( data.has( "ShowYesterday_ChartsEnd" ) ) return data.getNull( "ShowYesterday_ChartsEnd" );
    return true;
  }
  

  public void setNull_ShowYesterday_ChartsEnd() {
    data.setNull( "ShowYesterday_ChartsEnd" );
  }
  

  /**
   * Collection holding a list order. When absent, the DEFAULT_JobListOrder constant is returned by
   * reference.
   */
  public Collection getJobListOrder() {
    if ( data.has( "JobListOrder" ) ) return data.collectionValue( "JobListOrder" );
    return DEFAULT_JobListOrder;
  }


  /**
   * Throws on a missing key; otherwise the collection is stored as given, in the caller's
   * iteration order.
   */
  public void setJobListOrder( Collection value ) {
    if ( data.has( "JobListOrder" ) ) data.setValue( "JobListOrder", value );
    else throw new RuntimeException( "Cannot set value in field 'JobListOrder'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_JobListOrder() {
    if ( data.has( "JobListOrder" ) ) return data.getNull( "JobListOrder" );
    return true;
  }
  

  public void setNull_JobListOrder() {
    data.setNull( "JobListOrder" );
  }
  

  /**
   * Falls back to the literal "DueTime_ASC" when absent. The string is returned unparsed.
   */
  public String getDefaultSortingJobListView() {
    if ( data.has( "DefaultSortingJobListView" ) ) return data.stringValue( "DefaultSortingJobListView" );
    return "DueTime_ASC";
  }


  /**
   * Any string is accepted; nothing here checks it against known sort keys.
   */
  public void setDefaultSortingJobListView( String value ) {
    if ( data.has( "DefaultSortingJobListView" ) ) data.setValue( "DefaultSortingJobListView", value );
    else throw new RuntimeException( "Cannot set value in field 'DefaultSortingJobListView'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_DefaultSortingJobListView() {
    if ( data.has( "DefaultSortingJobListView" ) ) return data.getNull( "DefaultSortingJobListView" );
    return true;
  }
  

  public void setNull_DefaultSortingJobListView() {
    data.setNull( "DefaultSortingJobListView" );
  }
  

  /**
   * False when the key is missing.
   */
  public boolean getProjectNamesFirst() {
    if ( data.has( "ProjectNamesFirst" ) ) return data.booleanValue( "ProjectNamesFirst" );
    return false;
  }


  public void setProjectNamesFirst( boolean value ) {
    if ( data.has( "ProjectNamesFirst" ) ) data.setValue( "ProjectNamesFirst", value );
    else throw new RuntimeException( "Cannot set value in field 'ProjectNamesFirst'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ProjectNamesFirst() {
    if ( data.has( "ProjectNamesFirst" ) ) return data.getNull( "ProjectNamesFirst" );
    return true;
  }
  

  public void setNull_ProjectNamesFirst() {
    data.setNull( "ProjectNamesFirst" );
  }
  

  /**
   * Defaults to true on a missing key, unlike ProjectNamesFirst just above.
   */
  public boolean getWithProjectNames() {
    if ( data.has( "WithProjectNames" ) ) return data.booleanValue( "WithProjectNames" );
    return true;
  }


  /**
   * Guarded write; a store lacking the key throws and the getter keeps reporting true.
   */
  public void setWithProjectNames( boolean value ) {
    if ( data.has( "WithProjectNames" ) ) data.setValue( "WithProjectNames", value );
    else throw new RuntimeException( "Cannot set value in field 'WithProjectNames'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_WithProjectNames() {
    if ( data.has( "WithProjectNames" ) ) return data.getNull( "WithProjectNames" );
    return true;
  }
  

  public void setNull_WithProjectNames() {
    data.setNull( "WithProjectNames" );
  }
  

  /**
   * False when absent.
   */
  public boolean getUseNameOfTopProject() {
    if ( data.has( "UseNameOfTopProject" ) ) return data.booleanValue( "UseNameOfTopProject" );
    return false;
  }


  public void setUseNameOfTopProject( boolean value ) {
    if ( data.has( "UseNameOfTopProject" ) ) data.setValue( "UseNameOfTopProject", value );
    else throw new RuntimeException( "Cannot set value in field 'UseNameOfTopProject'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_UseNameOfTopProject() {
    if ( data.has( "UseNameOfTopProject" ) ) return data.getNull( "UseNameOfTopProject" );
    return true;
  }
  

  public void setNull_UseNameOfTopProject() {
    data.setNull( "UseNameOfTopProject" );
  }
  

  /**
   * Missing key reads as true, so absence counts as the enabled state.
   */
  public boolean getJobDescriptionWithoutEmployee() {
    if ( data.has( "JobDescriptionWithoutEmployee" ) ) return data.booleanValue( "JobDescriptionWithoutEmployee" );
    return true;
  }


  public void setJobDescriptionWithoutEmployee( boolean value ) {
    if ( data.has( "JobDescriptionWithoutEmployee" ) ) data.setValue( "JobDescriptionWithoutEmployee", value );
    else throw new RuntimeException( "Cannot set value in field 'JobDescriptionWithoutEmployee'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_JobDescriptionWithoutEmployee() {
    if ( data.has( "JobDescriptionWithoutEmployee" ) ) return data.getNull( "JobDescriptionWithoutEmployee" );
    return true;
  }
  

  public void setNull_JobDescriptionWithoutEmployee() {
    data.setNull( "JobDescriptionWithoutEmployee" );
  }
  

  /**
   * Defaults to false, unlike the WithoutEmployee flag above, which defaults to true.
   */
  public boolean getJobDescriptionWithoutNumbers() {
    if ( data.has( "JobDescriptionWithoutNumbers" ) ) return data.booleanValue( "JobDescriptionWithoutNumbers" );
    return false;
  }


  public void setJobDescriptionWithoutNumbers( boolean value ) {
    if ( data.has( "JobDescriptionWithoutNumbers" ) ) data.setValue( "JobDescriptionWithoutNumbers", value );
    else throw new RuntimeException( "Cannot set value in field 'JobDescriptionWithoutNumbers'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_JobDescriptionWithoutNumbers() {
    if ( data.has( "JobDescriptionWithoutNumbers" ) ) return data.getNull( "JobDescriptionWithoutNumbers" );
    return true;
  }
  

  public void setNull_JobDescriptionWithoutNumbers() {
    data.setNull( "JobDescriptionWithoutNumbers" );
  }
  

  /**
   * Integer with a literal fallback of 150. For example, a store without the key returns 150 here
   * and true from getNull_MaxDescriptionLength. setMaxDescriptionLength(200) then throws, and the
   * getter still returns 150.
   */
  public int getMaxDescriptionLength() {
    if ( data.has( "MaxDescriptionLength" ) ) return data.intValue( "MaxDescriptionLength" );
    return 150;
  }


  /**
   * No range check: zero or negative values are stored as given when the key exists.
   */
  public void setMaxDescriptionLength( int value ) {
    if ( data.has( "MaxDescriptionLength" ) ) data.setValue( "MaxDescriptionLength", value );
    else throw new RuntimeException( "Cannot set value in field 'MaxDescriptionLength'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_MaxDescriptionLength() {
    if ( data.has( "MaxDescriptionLength" ) ) return data.getNull( "MaxDescriptionLength" );
    return true;
  }
  

  public void setNull_MaxDescriptionLength() {
    data.setNull( "MaxDescriptionLength" );
  }
  

  /**
   * False when the key is missing.
   */
  public boolean getFilter_WithSubProjects() {
    if ( data.has( "Filter_WithSubProjects" ) ) return data.booleanValue( "Filter_WithSubProjects" );
    return false;
  }


  public void setFilter_WithSubProjects( boolean value ) {
    if ( data.has( "Filter_WithSubProjects" ) ) data.setValue( "Filter_WithSubProjects", value );
    else throw new RuntimeException( "Cannot set value in field 'Filter_WithSubProjects'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Filter_WithSubProjects() {
    if ( data.has( "Filter_WithSubProjects" ) ) return data.getNull( "Filter_WithSubProjects" );
    return true;
  }
  

  public void setNull_Filter_WithSubProjects() {
    data.setNull( "Filter_WithSubProjects" );
  }
  

  /**
   * Defaults to true when absent, unlike the neighbouring Filter_ flags.
   */
  public boolean getFilter_FilterCustomers() {
    if ( data.has( "Filter_FilterCustomers" ) ) return data.booleanValue( "Filter_FilterCustomers" );
    return true;
  }


  public void setFilter_FilterCustomers( boolean value ) {
    if ( data.has( "Filter_FilterCustomers" ) ) data.setValue( "Filter_FilterCustomers", value );
    else throw new RuntimeException( "Cannot set value in field 'Filter_FilterCustomers'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Filter_FilterCustomers() {
    if ( data.has( "Filter_FilterCustomers" ) ) return data.getNull( "Filter_FilterCustomers" );
    return true;
  }
  

  public void setNull_Filter_FilterCustomers() {
    data.setNull( "Filter_FilterCustomers" );
  }
  

  /**
   * Boolean, while Filter_Project_Hierarchy1 below is a String, so the two hierarchy filters
   * differ in type as well as default. This one falls back to false.
   */
  public boolean getFilter_Project_Hierarchy2() {
    if ( data.has( "Filter_Project_Hierarchy2" ) ) return data.booleanValue( "Filter_Project_Hierarchy2" );
    return false;
  }


  public void setFilter_Project_Hierarchy2( boolean value ) {
    if ( data.has( "Filter_Project_Hierarchy2" ) ) data.setValue( "Filter_Project_Hierarchy2", value );
    else throw new RuntimeException( "Cannot set value in field 'Filter_Project_Hierarchy2'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Filter_Project_Hierarchy2() {
    if ( data.has( "Filter_Project_Hierarchy2" ) ) return data.getNull( "Filter_Project_Hierarchy2" );
    return true;
  }
  

  public void setNull_Filter_Project_Hierarchy2() {
    data.setNull( "Filter_Project_Hierarchy2" );
  }
  

  /**
   * String field; a missing key yields DEFAULT_Filter_Project_Hierarchy1.
   */
  public String getFilter_Project_Hierarchy1() {
    if ( data.has( "Filter_Project_Hierarchy1" ) ) return data.stringValue( "Filter_Project_Hierarchy1" );
    return DEFAULT_Filter_Project_Hierarchy1;
  }


  public void setFilter_Project_Hierarchy1( String value ) {
    if ( data.has( "Filter_Project_Hierarchy1" ) ) data.setValue( "Filter_Project_Hierarchy1", value );
    else throw new RuntimeException( "Cannot set value in field 'Filter_Project_Hierarchy1'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Filter_Project_Hierarchy1() {
    if ( data.has( "Filter_Project_Hierarchy1" ) ) return data.getNull( "Filter_Project_Hierarchy1" );
    return true;
  }
  

  public void setNull_Filter_Project_Hierarchy1() {
    data.setNull( "Filter_Project_Hierarchy1" );
  }
  

  /**
   * False when absent.
   */
  public boolean getShowNoteFirst() {
    if ( data.has( "ShowNoteFirst" ) ) return data.booleanValue( "ShowNoteFirst" );
    return false;
  }


  public void setShowNoteFirst( boolean value ) {
    if ( data.has( "ShowNoteFirst" ) ) data.setValue( "ShowNoteFirst", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowNoteFirst'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowNoteFirst() {
    if ( data.has( "ShowNoteFirst" ) ) return data.getNull( "ShowNoteFirst" );
    return true;
  }
  

  public void setNull_ShowNoteFirst() {
    data.setNull( "ShowNoteFirst" );
  }
  

  /**
   * Separate key from ShowNoteFirst; also false when absent, so both may be set together.
   */
  public boolean getShowInternalNoteFirst() {
    if ( data.has( "ShowInternalNoteFirst" ) ) return data.booleanValue( "ShowInternalNoteFirst" );
    return false;
  }


  public void setShowInternalNoteFirst( boolean value ) {
    if ( data.has( "ShowInternalNoteFirst" ) ) data.setValue( "ShowInternalNoteFirst", value );
    else throw new RuntimeException( "Cannot set value in field 'ShowInternalNoteFirst'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ShowInternalNoteFirst() {
    if ( data.has( "ShowInternalNoteFirst" ) ) return data.getNull( "ShowInternalNoteFirst" );
    return true;
  }
  

  public void setNull_ShowInternalNoteFirst() {
    data.setNull( "ShowInternalNoteFirst" );
  }
  

  /**
   * Integer defaulting to 5 when the key is missing.
   */
  public int getNewFieldCount() {
    if ( data.has( "NewFieldCount" ) ) return data.intValue( "NewFieldCount" );
    return 5;
  }


  /**
   * No bounds check; any int, including zero or negative, is stored when the key exists.
   */
  public void setNewFieldCount( int value ) {
    if ( data.has( "NewFieldCount" ) ) data.setValue( "NewFieldCount", value );
    else throw new RuntimeException( "Cannot set value in field 'NewFieldCount'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_NewFieldCount() {
    if ( data.has( "NewFieldCount" ) ) return data.getNull( "NewFieldCount" );
    return true;
  }
  

  public void setNull_NewFieldCount() {
    data.setNull( "NewFieldCount" );
  }
  

  /**
   * Also defaults to 5 but reads its own key, so it can differ from NewFieldCount.
   */
  public int getAddNewFieldCount() {
    if ( data.has( "AddNewFieldCount" ) ) return data.intValue( "AddNewFieldCount" );
    return 5;
  }


  public void setAddNewFieldCount( int value ) {
    if ( data.has( "AddNewFieldCount" ) ) data.setValue( "AddNewFieldCount", value );
    else throw new RuntimeException( "Cannot set value in field 'AddNewFieldCount'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_AddNewFieldCount() {
    if ( data.has( "AddNewFieldCount" ) ) return data.getNull( "AddNewFieldCount" );
    return true;
  }
  

  public void setNull_AddNewFieldCount() {
    data.setNull( "AddNewFieldCount" );
  }
  

  /**
   * Integer fallback of 0. A stored 0 and a missing key read the same; only getNull_DurationFormat
   * tells them apart.
   */
  public int getDurationFormat() {
    if ( data.has( "DurationFormat" ) ) return data.intValue( "DurationFormat" );
    return 0;
  }


  public void setDurationFormat( int value ) {
    if ( data.has( "DurationFormat" ) ) data.setValue( "DurationFormat", value );
    else throw new RuntimeException( "Cannot set value in field 'DurationFormat'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_DurationFormat() {
    if ( data.has( "DurationFormat" ) ) return data.getNull( "DurationFormat" );
    return true;
  }
  

  public void setNull_DurationFormat() {
    data.setNull( "DurationFormat" );
  }
  

  /**
   * Independent of DurationFormat, with the same 0 fallback.
   */
  public int getDurationFormatTimeToCompletion() {
    if ( data.has( "DurationFormatTimeToCompletion" ) ) return data.intValue( "DurationFormatTimeToCompletion" );
    return 0;
  }


  public void setDurationFormatTimeToCompletion( int value ) {
    if ( data.has( "DurationFormatTimeToCompletion" ) ) data.setValue( "DurationFormatTimeToCompletion", value );
    else throw new RuntimeException( "Cannot set value in field 'DurationFormatTimeToCompletion'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_DurationFormatTimeToCompletion() {
    if ( data.has( "DurationFormatTimeToCompletion" ) ) return data.getNull( "DurationFormatTimeToCompletion" );
    return true;
  }
  

  public void setNull_DurationFormatTimeToCompletion() {
    data.setNull( "DurationFormatTimeToCompletion" );
  }
  

  /**
   * Falls back to the literal "SELECTED_DAYS" when the key is missing.
   */
  public String getDefaultTimeTrackerPeriod() {
    if ( data.has( "DefaultTimeTrackerPeriod" ) ) return data.stringValue( "DefaultTimeTrackerPeriod" );
    return "SELECTED_DAYS";
  }


  /**
   * Stores any string after the presence check; there is no validation against known periods.
   */
  public void setDefaultTimeTrackerPeriod( String value ) {
    if ( data.has( "DefaultTimeTrackerPeriod" ) ) data.setValue( "DefaultTimeTrackerPeriod", value );
    else throw new RuntimeException( "Cannot set value in field 'DefaultTimeTrackerPeriod'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_DefaultTimeTrackerPeriod() {
    if ( data.has( "DefaultTimeTrackerPeriod" ) ) return data.getNull( "DefaultTimeTrackerPeriod" );
    return true;
  }
  

  public void setNull_DefaultTimeTrackerPeriod() {
    data.setNull( "DefaultTimeTrackerPeriod" );
  }
  

  /**
   * False when absent.
   */
  public boolean getWarnOnOverwrite() {
    if ( data.has( "WarnOnOverwrite" ) ) return data.booleanValue( "WarnOnOverwrite" );
    return false;
  }


  public void setWarnOnOverwrite( boolean value ) {
    if ( data.has( "WarnOnOverwrite" ) ) data.setValue( "WarnOnOverwrite", value );
    else throw new RuntimeException( "Cannot set value in field 'WarnOnOverwrite'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_WarnOnOverwrite() {
    if ( data.has( "WarnOnOverwrite" ) ) return data.getNull( "WarnOnOverwrite" );
    return true;
  }
  

  public void setNull_WarnOnOverwrite() {
    data.setNull( "WarnOnOverwrite" );
  }
  

  /**
   * False when the key is missing.
   */
  public boolean getIgnoreProjectTimings() {
    if ( data.has( "IgnoreProjectTimings" ) ) return data.booleanValue( "IgnoreProjectTimings" );
    return false;
  }


  public void setIgnoreProjectTimings( boolean value ) {
    if ( data.has( "IgnoreProjectTimings" ) ) data.setValue( "IgnoreProjectTimings", value );
    else throw new RuntimeException( "Cannot set value in field 'IgnoreProjectTimings'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_IgnoreProjectTimings() {
    if ( data.has( "IgnoreProjectTimings" ) ) return data.getNull( "IgnoreProjectTimings" );
    return true;
  }
  

  public void setNull_IgnoreProjectTimings() {
    data.setNull( "IgnoreProjectTimings" );
  }
  

  /**
   * Missing key reads as true.
   */
  public boolean getAllowChangeJobs() {
    if ( data.has( "AllowChangeJobs" ) ) return data.booleanValue( "AllowChangeJobs" );
    return true;
  }


  public void setAllowChangeJobs( boolean value ) {
    if ( data.has( "AllowChangeJobs" ) ) data.setValue( "AllowChangeJobs", value );
    else throw new RuntimeException( "Cannot set value in field 'AllowChangeJobs'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_AllowChangeJobs() {
    if ( data.has( "AllowChangeJobs" ) ) return data.getNull( "AllowChangeJobs" );
    return true;
  }
  

  public void setNull_AllowChangeJobs() {
    data.setNull( "AllowChangeJobs" );
  }
  

  /**
   * False when absent.
   */
  public boolean getAllowFutureTracking() {
    if ( data.has( "AllowFutureTracking" ) ) return data.booleanValue( "AllowFutureTracking" );
    return false;
  }


  public void setAllowFutureTracking( boolean value ) {
    if ( data.has( "AllowFutureTracking" ) ) data.setValue( "AllowFutureTracking", value );
    else throw new RuntimeException( "Cannot set value in field 'AllowFutureTracking'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_AllowFutureTracking() {
    if ( data.has( "AllowFutureTracking" ) ) return data.getNull( "AllowFutureTracking" );
    return true;
  }
  

  public void setNull_AllowFutureTracking() {
    data.setNull( "AllowFutureTracking" );
  }
  

  /**
   * Defaults to true when the store lacks the key.
   */
  public boolean getStopRunningJobsOnLeave() {
    if ( data.has( "StopRunningJobsOnLeave" ) ) return data.booleanValue( "StopRunningJobsOnLeave" );
    return true;
  }


  public void setStopRunningJobsOnLeave( boolean value ) {
    if ( data.has( "StopRunningJobsOnLeave" ) ) data.setValue( "StopRunningJobsOnLeave", value );
    else throw new RuntimeException( "Cannot set value in field 'StopRunningJobsOnLeave'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_StopRunningJobsOnLeave() {
    if ( data.has( "StopRunningJobsOnLeave" ) ) return data.getNull( "StopRunningJobsOnLeave" );
    return true;
  }
  

  public void setNull_StopRunningJobsOnLeave() {
    data.setNull( "StopRunningJobsOnLeave" );
  }
  

  /**
   * False when the key is missing.
   */
  public boolean getSuppressBreaks() {
    if ( data.has( "SuppressBreaks" ) ) return data.booleanValue( "SuppressBreaks" );
    return false;
  }


  public void setSuppressBreaks( boolean value ) {
    if ( data.has( "SuppressBreaks" ) ) data.setValue( "SuppressBreaks", value );
    else throw new RuntimeException( "Cannot set value in field 'SuppressBreaks'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_SuppressBreaks() {
    if ( data.has( "SuppressBreaks" ) ) return data.getNull( "SuppressBreaks" );
    return true;
  }
  

  public void setNull_SuppressBreaks() {
    data.setNull( "SuppressBreaks" );
  }
  

  /**
   * False when absent.
   */
  public boolean getNoWarningProjectTimes() {
    if ( data.has( "NoWarningProjectTimes" ) ) return data.booleanValue( "NoWarningProjectTimes" );
    return false;
  }


  public void setNoWarningProjectTimes( boolean value ) {
    if ( data.has( "NoWarningProjectTimes" ) ) data.setValue( "NoWarningProjectTimes", value );
    else throw new RuntimeException( "Cannot set value in field 'NoWarningProjectTimes'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_NoWarningProjectTimes() {
    if ( data.has( "NoWarningProjectTimes" ) ) return data.getNull( "NoWarningProjectTimes" );
    return true;
  }
  

  public void setNull_NoWarningProjectTimes() {
    data.setNull( "NoWarningProjectTimes" );
  }
  

  /**
   * Double with a fallback of 24.0 when the key is missing.
   */
  public double getMaximumAdvisedDailyWorktime() {
    if ( data.has( "MaximumAdvisedDailyWorktime" ) ) return data.doubleValue( "MaximumAdvisedDailyWorktime" );
    return 24.0;
  }


  /**
   * Stores any double, including negatives or values above 24.0; there is no range check.
   */
  public void setMaximumAdvisedDailyWorktime( double value ) {
    if ( data.has( "MaximumAdvisedDailyWorktime" ) ) data.setValue( "MaximumAdvisedDailyWorktime", value );
    else throw new RuntimeException( "Cannot set value in field 'MaximumAdvisedDailyWorktime'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_MaximumAdvisedDailyWorktime() {
    if ( data.has( "MaximumAdvisedDailyWorktime" ) ) return data.getNull( "MaximumAdvisedDailyWorktime" );
    return true;
  }
  

  public void setNull_MaximumAdvisedDailyWorktime() {
    data.setNull( "MaximumAdvisedDailyWorktime" );
  }
  

  /**
   * Same 24.0 fallback as the worktime limit, but under its own key.
   */
  public double getMaximumAdvisedDailyProjecttime() {
    if ( data.has( "MaximumAdvisedDailyProjecttime" ) ) return data.doubleValue( "MaximumAdvisedDailyProjecttime" );
    return 24.0;
  }


  public void setMaximumAdvisedDailyProjecttime( double value ) {
    if ( data.has( "MaximumAdvisedDailyProjecttime" ) ) data.setValue( "MaximumAdvisedDailyProjecttime", value );
    else throw new RuntimeException( "Cannot set value in field 'MaximumAdvisedDailyProjecttime'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_MaximumAdvisedDailyProjecttime() {
    if ( data.has( "MaximumAdvisedDailyProjecttime" ) ) return data.getNull( "MaximumAdvisedDailyProjecttime" );
    return true;
  }
  

  public void setNull_MaximumAdvisedDailyProjecttime() {
    data.setNull( "MaximumAdvisedDailyProjecttime" );
  }
  

  /**
   * Third limit with a 24.0 fallback; nothing here relates it to the two limits above.
   */
  public double getMaximumAdvisedDailyTotaltime() {
    if ( data.has( "MaximumAdvisedDailyTotaltime" ) ) return data.doubleValue( "MaximumAdvisedDailyTotaltime" );
    return 24.0;
  }


  public void setMaximumAdvisedDailyTotaltime( double value ) {
    if ( data.has( "MaximumAdvisedDailyTotaltime" ) ) data.setValue( "MaximumAdvisedDailyTotaltime", value );
    else throw new RuntimeException( "Cannot set value in field 'MaximumAdvisedDailyTotaltime'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_MaximumAdvisedDailyTotaltime() {
    if ( data.has( "MaximumAdvisedDailyTotaltime" ) ) return data.getNull( "MaximumAdvisedDailyTotaltime" );
    return true;
  }
  

  public void setNull_MaximumAdvisedDailyTotaltime() {
    data.setNull( "MaximumAdvisedDailyTotaltime" );
  }
  

  /**
   * Collection field that returns the DEFAULT_ExcludePresenceFromTracking constant by reference
   * when the key is missing.
   */
  public Collection getExcludePresenceFromTracking() {
    if ( data.has( "ExcludePresenceFromTracking" ) ) return data.collectionValue( "ExcludePresenceFromTracking" );
    return DEFAULT_ExcludePresenceFromTracking;
  }


  public void setExcludePresenceFromTracking( Collection value ) {
    if ( data.has( "ExcludePresenceFromTracking" ) ) data.setValue( "ExcludePresenceFromTracking", value );
    else throw new RuntimeException( "Cannot set value in field 'ExcludePresenceFromTracking'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ExcludePresenceFromTracking() {
    if ( data.has( "ExcludePresenceFromTracking" ) ) return data.getNull( "ExcludePresenceFromTracking" );
    return true;
  }
  

  public void setNull_ExcludePresenceFromTracking() {
    data.setNull( "ExcludePresenceFromTracking" );
  }
  

  /**
   * String that falls back to DEFAULT_CustomerPlausiCheck.
   */
  public String getCustomerPlausiCheck() {
    if ( data.has( "CustomerPlausiCheck" ) ) return data.stringValue( "CustomerPlausiCheck" );
    return DEFAULT_CustomerPlausiCheck;
  }


  public void setCustomerPlausiCheck( String value ) {
    if ( data.has( "CustomerPlausiCheck" ) ) data.setValue( "CustomerPlausiCheck", value );
    else throw new RuntimeException( "Cannot set value in field 'CustomerPlausiCheck'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CustomerPlausiCheck() {
    if ( data.has( "CustomerPlausiCheck" ) ) return data.getNull( "CustomerPlausiCheck" );
    return true;
  }
  

  public void setNull_CustomerPlausiCheck() {
    data.setNull( "CustomerPlausiCheck" );
  }
  

  /**
   * One of seven weekday break fields, each with its own key and DEFAULT_ constant. This one
   * returns the Monday value or DEFAULT_BreaksMonday.
   */
  public String getBreaksMonday() {
    if ( data.has( "BreaksMonday" ) ) return data.stringValue( "BreaksMonday" );
    return DEFAULT_BreaksMonday;
  }


  /**
   * Stored as plain text; the break format is not parsed or checked here.
   */
  public void setBreaksMonday( String value ) {
    if ( data.has( "BreaksMonday" ) ) data.setValue( "BreaksMonday", value );
    else throw new RuntimeException( "Cannot set value in field 'BreaksMonday'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_BreaksMonday() {
    if ( data.has( "BreaksMonday" ) ) return data.getNull( "BreaksMonday" );
    return true;
  }
  

  public void setNull_BreaksMonday() {
    data.setNull( "BreaksMonday" );
  }
  

  /**
   * Tuesday's key, with the DEFAULT_BreaksTuesday fallback.
   */
  public String getBreaksTuesday() {
    if ( data.has( "BreaksTuesday" ) ) return data.stringValue( "BreaksTuesday" );
    return DEFAULT_BreaksTuesday;
  }


  public void setBreaksTuesday( String value ) {
    if ( data.has( "BreaksTuesday" ) ) data.setValue( "BreaksTuesday", value );
    else throw new RuntimeException( "Cannot set value in field 'BreaksTuesday'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_BreaksTuesday() {
    if ( data.has( "BreaksTuesday" ) ) return data.getNull( "BreaksTuesday" );
    return true;
  }
  

  public void setNull_BreaksTuesday() {
    data.setNull( "BreaksTuesday" );
  }
  

  /**
   * Reads Wednesday's key or returns DEFAULT_BreaksWednesday.
   */
  public String getBreaksWednesday() {
    if ( data.has( "BreaksWednesday" ) ) return data.stringValue( "BreaksWednesday" );
    return DEFAULT_BreaksWednesday;
  }


  public void setBreaksWednesday( String value ) {
    if ( data.has( "BreaksWednesday" ) ) data.setValue( "BreaksWednesday", value );
    else throw new RuntimeException( "Cannot set value in field 'BreaksWednesday'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_BreaksWednesday() {
    if ( data.has( "BreaksWednesday" ) ) return data.getNull( "BreaksWednesday" );
    return true;
  }
  

  public void setNull_BreaksWednesday() {
    data.setNull( "BreaksWednesday" );
  }
  

  /**
   * Thursday's breaks, falling back to DEFAULT_BreaksThursday.
   */
  public String getBreaksThursday() {
    if ( data.has( "BreaksThursday" ) ) return data.stringValue( "BreaksThursday" );
    return DEFAULT_BreaksThursday;
  }


  public void setBreaksThursday( String value ) {
    if ( data.has( "BreaksThursday" ) ) data.setValue( "BreaksThursday", value );
    else throw new RuntimeException( "Cannot set value in field 'BreaksThursday'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_BreaksThursday() {
    if ( data.has( "BreaksThursday" ) ) return data.getNull( "BreaksThursday" );
    return true;
  }
  

  public void setNull_BreaksThursday() {
    data.setNull( "BreaksThursday" );
  }
  

  /**
   * Friday's key, with the DEFAULT_BreaksFriday fallback.
   */
  public String getBreaksFriday() {
    if ( data.has( "BreaksFriday" ) ) return data.stringValue( "BreaksFriday" );
    return DEFAULT_BreaksFriday;
  }


  public void setBreaksFriday( String value ) {
    if ( data.has( "BreaksFriday" ) ) data.setValue( "BreaksFriday", value );
    else throw new RuntimeException( "Cannot set value in field 'BreaksFriday'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_BreaksFriday() {
    if ( data.has( "BreaksFriday" ) ) return data.getNull( "BreaksFriday" );
    return true;
  }
  

  public void setNull_BreaksFriday() {
    data.setNull( "BreaksFriday" );
  }
  

  /**
   * Saturday's breaks or DEFAULT_BreaksSaturday.
   */
  public String getBreaksSaturday() {
    if ( data.has( "BreaksSaturday" ) ) return data.stringValue( "BreaksSaturday" );
    return DEFAULT_BreaksSaturday;
  }


  public void setBreaksSaturday( String value ) {
    if ( data.has( "BreaksSaturday" ) ) data.setValue( "BreaksSaturday", value );
    else throw new RuntimeException( "Cannot set value in field 'BreaksSaturday'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_BreaksSaturday() {
    if ( data.has( "BreaksSaturday" ) ) return data.getNull( "BreaksSaturday" );
    return true;
  }
  

  public void setNull_BreaksSaturday() {
    data.setNull( "BreaksSaturday" );
  }
  

  /**
   * Sunday's key; DEFAULT_BreaksSunday is returned when it is missing.
   */
  public String getBreaksSunday() {
    if ( data.has( "BreaksSunday" ) ) return data.stringValue( "BreaksSunday" );
    return DEFAULT_BreaksSunday;
  }


  public void setBreaksSunday( String value ) {
    if ( data.has( "BreaksSunday" ) ) data.setValue( "BreaksSunday", value );
    else throw new RuntimeException( "Cannot set value in field 'BreaksSunday'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_BreaksSunday() {
    if ( data.has( "BreaksSunday" ) ) return data.getNull( "BreaksSunday" );
    return true;
  }
  

  public void setNull_BreaksSunday() {
    data.setNull( "BreaksSunday" );
  }
  

  /**
   * String with the DEFAULT_JobTimeConfig fallback, returned without parsing.
   */
  public String getJobTimeConfig() {
    if ( data.has( "JobTimeConfig" ) ) return data.stringValue( "JobTimeConfig" );
    return DEFAULT_JobTimeConfig;
  }


  public void setJobTimeConfig( String value ) {
    if ( data.has( "JobTimeConfig" ) ) data.setValue( "JobTimeConfig", value );
    else throw new RuntimeException( "Cannot set value in field 'JobTimeConfig'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_JobTimeConfig() {
    if ( data.has( "JobTimeConfig" ) ) return data.getNull( "JobTimeConfig" );
    return true;
  }
  

  public void setNull_JobTimeConfig() {
    data.setNull( "JobTimeConfig" );
  }
  

  /**
   * Defaults to true on a missing key, like Button_NewChart.
   */
  public boolean getButton_Create() {
    if ( data.has( "Button_Create" ) ) return data.booleanValue( "Button_Create" );
    return true;
  }


  public void setButton_Create( boolean value ) {
    if ( data.has( "Button_Create" ) ) data.setValue( "Button_Create", value );
    else throw new RuntimeException( "Cannot set value in field 'Button_Create'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Button_Create() {
    if ( data.has( "Button_Create" ) ) return data.getNull( "Button_Create" );
    return true;
  }
  

  public void setNull_Button_Create() {
    data.setNull( "Button_Create" );
  }
  

  /**
   * True when absent. The following CreateJob_ flags mix defaults: some fall back to true, others
   * to false.
   */
  public boolean getCreateJob_ProjectRestriction() {
    if ( data.has( "CreateJob_ProjectRestriction" ) ) return data.booleanValue( "CreateJob_ProjectRestriction" );
    return true;
  }


  public void setCreateJob_ProjectRestriction( boolean value ) {
    if ( data.has( "CreateJob_ProjectRestriction" ) ) data.setValue( "CreateJob_ProjectRestriction", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_ProjectRestriction'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_ProjectRestriction() {
    if ( data.has( "CreateJob_ProjectRestriction" ) ) return data.getNull( "CreateJob_ProjectRestriction" );
    return true;
  }
  

  public void setNull_CreateJob_ProjectRestriction() {
    data.setNull( "CreateJob_ProjectRestriction" );
  }
  

  /**
   * Missing key reads as true.
   */
  public boolean getCreateJob_DefaultOccupation() {
    if ( data.has( "CreateJob_DefaultOccupation" ) ) return data.booleanValue( "CreateJob_DefaultOccupation" );
    return true;
  }


  public void setCreateJob_DefaultOccupation( boolean value ) {
    if ( data.has( "CreateJob_DefaultOccupation" ) ) data.setValue( "CreateJob_DefaultOccupation", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_DefaultOccupation'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_DefaultOccupation() {
    if ( data.has( "CreateJob_DefaultOccupation" ) ) return data.getNull( "CreateJob_DefaultOccupation" );
    return true;
  }
  

  public void setNull_CreateJob_DefaultOccupation() {
    data.setNull( "CreateJob_DefaultOccupation" );
  }
  

  /**
   * False when absent, so the occupation is not hidden unless stored.
   */
  public boolean getCreateJob_HideOccupation() {
    if ( data.has( "CreateJob_HideOccupation" ) ) return data.booleanValue( "CreateJob_HideOccupation" );
    return false;
  }


  public void setCreateJob_HideOccupation( boolean value ) {
    if ( data.has( "CreateJob_HideOccupation" ) ) data.setValue( "CreateJob_HideOccupation", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_HideOccupation'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_HideOccupation() {
    if ( data.has( "CreateJob_HideOccupation" ) ) return data.getNull( "CreateJob_HideOccupation" );
    return true;
  }
  

  public void setNull_CreateJob_HideOccupation() {
    data.setNull( "CreateJob_HideOccupation" );
  }
  

  /**
   * True when the key is missing.
   */
  public boolean getCreateJob_OnlyOneJob() {
    if ( data.has( "CreateJob_OnlyOneJob" ) ) return data.booleanValue( "CreateJob_OnlyOneJob" );
    return true;
  }


  public void setCreateJob_OnlyOneJob( boolean value ) {
    if ( data.has( "CreateJob_OnlyOneJob" ) ) data.setValue( "CreateJob_OnlyOneJob", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_OnlyOneJob'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_OnlyOneJob() {
    if ( data.has( "CreateJob_OnlyOneJob" ) ) return data.getNull( "CreateJob_OnlyOneJob" );
    return true;
  }
  

  public void setNull_CreateJob_OnlyOneJob() {
    data.setNull( "CreateJob_OnlyOneJob" );
  }
  

  /**
   * Reads a separate key from CreateJob_OnlyOneJob; also true when absent.
   */
  public boolean getCreateJob_OnlyOneJobPerStructure() {
    if ( data.has( "CreateJob_OnlyOneJobPerStructure" ) ) return data.booleanValue( "CreateJob_OnlyOneJobPerStructure" );
    return true;
  }


  public void setCreateJob_OnlyOneJobPerStructure( boolean value ) {
    if ( data.has( "CreateJob_OnlyOneJobPerStructure" ) ) data.setValue( "CreateJob_OnlyOneJobPerStructure", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_OnlyOneJobPerStructure'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_OnlyOneJobPerStructure() {
    if ( data.has( "CreateJob_OnlyOneJobPerStructure" ) ) return data.getNull( "CreateJob_OnlyOneJobPerStructure" );
    return true;
  }
  

  public void setNull_CreateJob_OnlyOneJobPerStructure() {
    data.setNull( "CreateJob_OnlyOneJobPerStructure" );
  }
  

  /**
   * False when the store lacks the key.
   */
  public boolean getCreateJob_ShowAllFields() {
    if ( data.has( "CreateJob_ShowAllFields" ) ) return data.booleanValue( "CreateJob_ShowAllFields" );
    return false;
  }


  public void setCreateJob_ShowAllFields( boolean value ) {
    if ( data.has( "CreateJob_ShowAllFields" ) ) data.setValue( "CreateJob_ShowAllFields", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_ShowAllFields'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_ShowAllFields() {
    if ( data.has( "CreateJob_ShowAllFields" ) ) return data.getNull( "CreateJob_ShowAllFields" );
    return true;
  }
  

  public void setNull_CreateJob_ShowAllFields() {
    data.setNull( "CreateJob_ShowAllFields" );
  }
  

  /**
   * False when absent.
   */
  public boolean getCreateJob_SubProjectsOnly() {
    if ( data.has( "CreateJob_SubProjectsOnly" ) ) return data.booleanValue( "CreateJob_SubProjectsOnly" );
    return false;
  }


  public void setCreateJob_SubProjectsOnly( boolean value ) {
    if ( data.has( "CreateJob_SubProjectsOnly" ) ) data.setValue( "CreateJob_SubProjectsOnly", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_SubProjectsOnly'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_SubProjectsOnly() {
    if ( data.has( "CreateJob_SubProjectsOnly" ) ) return data.getNull( "CreateJob_SubProjectsOnly" );
    return true;
  }
  

  public void setNull_CreateJob_SubProjectsOnly() {
    data.setNull( "CreateJob_SubProjectsOnly" );
  }
  

  /**
   * False when the key is missing.
   */
  public boolean getCreateJob_ProjectCaptionIncludeTopProject() {
    if ( data.has( "CreateJob_ProjectCaptionIncludeTopProject" ) ) return data.booleanValue( "CreateJob_ProjectCaptionIncludeTopProject" );
    return false;
  }


  public void setCreateJob_ProjectCaptionIncludeTopProject( boolean value ) {
    if ( data.has( "CreateJob_ProjectCaptionIncludeTopProject" ) ) data.setValue( "CreateJob_ProjectCaptionIncludeTopProject", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_ProjectCaptionIncludeTopProject'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_ProjectCaptionIncludeTopProject() {
    if ( data.has( "CreateJob_ProjectCaptionIncludeTopProject" ) ) return data.getNull( "CreateJob_ProjectCaptionIncludeTopProject" );
    return true;
  }
  

  public void setNull_CreateJob_ProjectCaptionIncludeTopProject() {
    data.setNull( "CreateJob_ProjectCaptionIncludeTopProject" );
  }
  

  /**
   * Defaults to false.
   */
  public boolean getCreateJob_JobDescriptionIncludesSkill() {
    if ( data.has( "CreateJob_JobDescriptionIncludesSkill" ) ) return data.booleanValue( "CreateJob_JobDescriptionIncludesSkill" );
    return false;
  }


  public void setCreateJob_JobDescriptionIncludesSkill( boolean value ) {
    if ( data.has( "CreateJob_JobDescriptionIncludesSkill" ) ) data.setValue( "CreateJob_JobDescriptionIncludesSkill", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_JobDescriptionIncludesSkill'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_JobDescriptionIncludesSkill() {
    if ( data.has( "CreateJob_JobDescriptionIncludesSkill" ) ) return data.getNull( "CreateJob_JobDescriptionIncludesSkill" );
    return true;
  }
  

  public void setNull_CreateJob_JobDescriptionIncludesSkill() {
    data.setNull( "CreateJob_JobDescriptionIncludesSkill" );
  }
  

  /**
   * False when absent.
   */
  public boolean getCreateJob_JobPriority0() {
    if ( data.has( "CreateJob_JobPriority0" ) ) return data.booleanValue( "CreateJob_JobPriority0" );
    return false;
  }


  public void setCreateJob_JobPriority0( boolean value ) {
    if ( data.has( "CreateJob_JobPriority0" ) ) data.setValue( "CreateJob_JobPriority0", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_JobPriority0'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_JobPriority0() {
    if ( data.has( "CreateJob_JobPriority0" ) ) return data.getNull( "CreateJob_JobPriority0" );
    return true;
  }
  

  public void setNull_CreateJob_JobPriority0() {
    data.setNull( "CreateJob_JobPriority0" );
  }
  

  /**
   * False when the key is missing.
   */
  public boolean getCreateJob_OnlyActiveProjects() {
    if ( data.has( "CreateJob_OnlyActiveProjects" ) ) return data.booleanValue( "CreateJob_OnlyActiveProjects" );
    return false;
  }


  public void setCreateJob_OnlyActiveProjects( boolean value ) {
    if ( data.has( "CreateJob_OnlyActiveProjects" ) ) data.setValue( "CreateJob_OnlyActiveProjects", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_OnlyActiveProjects'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_OnlyActiveProjects() {
    if ( data.has( "CreateJob_OnlyActiveProjects" ) ) return data.getNull( "CreateJob_OnlyActiveProjects" );
    return true;
  }
  

  public void setNull_CreateJob_OnlyActiveProjects() {
    data.setNull( "CreateJob_OnlyActiveProjects" );
  }
  

  /**
   * False when absent.
   */
  public boolean getCreateJob_EmployeeOccupations() {
    if ( data.has( "CreateJob_EmployeeOccupations" ) ) return data.booleanValue( "CreateJob_EmployeeOccupations" );
    return false;
  }


  public void setCreateJob_EmployeeOccupations( boolean value ) {
    if ( data.has( "CreateJob_EmployeeOccupations" ) ) data.setValue( "CreateJob_EmployeeOccupations", value );
    else throw new RuntimeException( "Cannot set value in field 'CreateJob_EmployeeOccupations'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CreateJob_EmployeeOccupations() {
    if ( data.has( "CreateJob_EmployeeOccupations" ) ) return data.getNull( "CreateJob_EmployeeOccupations" );
    return true;
  }
  

  public void setNull_CreateJob_EmployeeOccupations() {
    data.setNull( "CreateJob_EmployeeOccupations" );
  }
  

  /**
   * False when the store lacks the key.
   */
  public boolean getNormalizeTimes() {
    if ( data.has( "NormalizeTimes" ) ) return data.booleanValue( "NormalizeTimes" );
    return false;
  }


  public void setNormalizeTimes( boolean value ) {
    if ( data.has( "NormalizeTimes" ) ) data.setValue( "NormalizeTimes", value );
    else throw new RuntimeException( "Cannot set value in field 'NormalizeTimes'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_NormalizeTimes() {
    if ( data.has( "NormalizeTimes" ) ) return data.getNull( "NormalizeTimes" );
    return true;
  }
  

  public void setNull_NormalizeTimes() {
    data.setNull( "NormalizeTimes" );
  }
  

  /**
   * Missing key reads as false.
   */
  public boolean getRestrictPresenceCollection() {
    if ( data.has( "RestrictPresenceCollection" ) ) return data.booleanValue( "RestrictPresenceCollection" );
    return false;
  }


  public void setRestrictPresenceCollection( boolean value ) {
    if ( data.has( "RestrictPresenceCollection" ) ) data.setValue( "RestrictPresenceCollection", value );
    else throw new RuntimeException( "Cannot set value in field 'RestrictPresenceCollection'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_RestrictPresenceCollection() {
    if ( data.has( "RestrictPresenceCollection" ) ) return data.getNull( "RestrictPresenceCollection" );
    return true;
  }
  

  public void setNull_RestrictPresenceCollection() {
    data.setNull( "RestrictPresenceCollection" );
  }
  

  /**
   * Integer fallback of -1, so absence cannot be mistaken for a stored 0. A stored -1 still
   * matches it, so only getNull_MostRecent separates the two.
   */
  public int getMostRecent() {
    if ( data.has( "MostRecent" ) ) return data.intValue( "MostRecent" );
    return -1;
  }


  /**
   * Any int is accepted when the key exists, including -1, which the getter also returns for a
   * missing key.
   */
  public void setMostRecent( int value ) {
    if ( data.has( "MostRecent" ) ) data.setValue( "MostRecent", value );
    else throw new RuntimeException( "Cannot set value in field 'MostRecent'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_MostRecent() {
    if ( data.has( "MostRecent" ) ) return data.getNull( "MostRecent" );
    return true;
  }
  

  public void setNull_MostRecent() {
    data.setNull( "MostRecent" );
  }
  

  /**
   * False when absent.
   */
  public boolean getFilter_Responsible() {
    if ( data.has( "Filter_Responsible" ) ) return data.booleanValue( "Filter_Responsible" );
    return false;
  }


  public void setFilter_Responsible( boolean value ) {
    if ( data.has( "Filter_Responsible" ) ) data.setValue( "Filter_Responsible", value );
    else throw new RuntimeException( "Cannot set value in field 'Filter_Responsible'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_Filter_Responsible() {
    if ( data.has( "Filter_Responsible" ) ) return data.getNull( "Filter_Responsible" );
    return true;
  }
  

  public void setNull_Filter_Responsible() {
    data.setNull( "Filter_Responsible" );
  }
  

  /**
   * False when the key is missing.
   */
  public boolean getCheckJobBreakTimes() {
    if ( data.has( "CheckJobBreakTimes" ) ) return data.booleanValue( "CheckJobBreakTimes" );
    return false;
  }


  public void setCheckJobBreakTimes( boolean value ) {
    if ( data.has( "CheckJobBreakTimes" ) ) data.setValue( "CheckJobBreakTimes", value );
    else throw new RuntimeException( "Cannot set value in field 'CheckJobBreakTimes'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CheckJobBreakTimes() {
    if ( data.has( "CheckJobBreakTimes" ) ) return data.getNull( "CheckJobBreakTimes" );
    return true;
  }
  

  public void setNull_CheckJobBreakTimes() {
    data.setNull( "CheckJobBreakTimes" );
  }
  

  /**
   * False when absent.
   */
  public boolean getExcludedPresenceDeleteable() {
    if ( data.has( "ExcludedPresenceDeleteable" ) ) return data.booleanValue( "ExcludedPresenceDeleteable" );
    return false;
  }


  public void setExcludedPresenceDeleteable( boolean value ) {
    if ( data.has( "ExcludedPresenceDeleteable" ) ) data.setValue( "ExcludedPresenceDeleteable", value );
    else throw new RuntimeException( "Cannot set value in field 'ExcludedPresenceDeleteable'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_ExcludedPresenceDeleteable() {
    if ( data.has( "ExcludedPresenceDeleteable" ) ) return data.getNull( "ExcludedPresenceDeleteable" );
    return true;
  }
  

  public void setNull_ExcludedPresenceDeleteable() {
    data.setNull( "ExcludedPresenceDeleteable" );
  }
  

  /**
   * Missing key reads as false.
   */
  public boolean getCheckFullDayAbsences() {
    if ( data.has( "CheckFullDayAbsences" ) ) return data.booleanValue( "CheckFullDayAbsences" );
    return false;
  }


  public void setCheckFullDayAbsences( boolean value ) {
    if ( data.has( "CheckFullDayAbsences" ) ) data.setValue( "CheckFullDayAbsences", value );
    else throw new RuntimeException( "Cannot set value in field 'CheckFullDayAbsences'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_CheckFullDayAbsences() {
    if ( data.has( "CheckFullDayAbsences" ) ) return data.getNull( "CheckFullDayAbsences" );
    return true;
  }
  

  public void setNull_CheckFullDayAbsences() {
    data.setNull( "CheckFullDayAbsences" );
  }
  

  /**
   * False when the store lacks the key.
   */
  public boolean getSkipDeniedAbsences() {
    if ( data.has( "SkipDeniedAbsences" ) ) return data.booleanValue( "SkipDeniedAbsences" );
    return false;
  }


  public void setSkipDeniedAbsences( boolean value ) {
    if ( data.has( "SkipDeniedAbsences" ) ) data.setValue( "SkipDeniedAbsences", value );
    else throw new RuntimeException( "Cannot set value in field 'SkipDeniedAbsences'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_SkipDeniedAbsences() {
    if ( data.has( "SkipDeniedAbsences" ) ) return data.getNull( "SkipDeniedAbsences" );
    return true;
  }
  

  public void setNull_SkipDeniedAbsences() {
    data.setNull( "SkipDeniedAbsences" );
  }
  

  /**
   * Integer with a 0 fallback; there is no range check on either read or write.
   */
  public int getAddMinutesToStopWatch() {
    if ( data.has( "AddMinutesToStopWatch" ) ) return data.intValue( "AddMinutesToStopWatch" );
    return 0;
  }


  public void setAddMinutesToStopWatch( int value ) {
    if ( data.has( "AddMinutesToStopWatch" ) ) data.setValue( "AddMinutesToStopWatch", value );
    else throw new RuntimeException( "Cannot set value in field 'AddMinutesToStopWatch'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_AddMinutesToStopWatch() {
    if ( data.has( "AddMinutesToStopWatch" ) ) return data.getNull( "AddMinutesToStopWatch" );
    return true;
  }
  

  public void setNull_AddMinutesToStopWatch() {
    data.setNull( "AddMinutesToStopWatch" );
  }
  

  /**
   * The fallback is the four-letter string "null", not a Java null. A caller testing the result
   * against null will not detect a missing key and should use getNull_AddMinutesToStopWatchGroup.
   */
  public String getAddMinutesToStopWatchGroup() {
    if ( data.has( "AddMinutesToStopWatchGroup" ) ) return data.stringValue( "AddMinutesToStopWatchGroup" );
    return "null";
  }




  /**
   * Guarded write. Passing the text "null" stores those four letters; it does not mark the field
   * null, which is setNull_AddMinutesToStopWatchGroup's job.
   */
  public void setAddMinutesToStopWatchGroup( String value ) {
    if ( data.has( "AddMinutesToStopWatchGroup" ) ) data.setValue( "AddMinutesToStopWatchGroup", value );
    else throw new RuntimeException( "Cannot set value in field 'AddMinutesToStopWatchGroup'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_AddMinutesToStopWatchGroup() {
    if ( data.has( "AddMinutesToStopWatchGroup" ) ) return data.getNull( "AddMinutesToStopWatchGroup" );
    return true;
  }
  

  public void setNull_AddMinutesToStopWatchGroup() {
    data.setNull( "AddMinutesToStopWatchGroup" );
  }
  

  /**
   * Like the stopwatch group, this returns the literal string "null" rather than a null reference
   * when the key is missing.
   */
  public String getRestrictAssessableTime() {
    if ( data.has( "RestrictAssessableTime" ) ) return data.stringValue( "RestrictAssessableTime" );
    return "null";
  }




  /**
   * Stores the string as given after the presence check.
   */
  public void setRestrictAssessableTime( String value ) {
    if ( data.has( "RestrictAssessableTime" ) ) data.setValue( "RestrictAssessableTime", value );
    else throw new RuntimeException( "Cannot set value in field 'RestrictAssessableTime'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_RestrictAssessableTime() {
    if ( data.has( "RestrictAssessableTime" ) ) return data.getNull( "RestrictAssessableTime" );
    return true;
  }
  

  public void setNull_RestrictAssessableTime() {
    data.setNull( "RestrictAssessableTime" );
  }
  

  /**
   * False when the key is missing.
   */
  public boolean getPresetOccupation() {
    if ( data.has( "PresetOccupation" ) ) return data.booleanValue( "PresetOccupation" );
    return false;
  }


  public void setPresetOccupation( boolean value ) {
    if ( data.has( "PresetOccupation" ) ) data.setValue( "PresetOccupation", value );
    else throw new RuntimeException( "Cannot set value in field 'PresetOccupation'.Field does not exist in '" + getCaption( true ) + "'" );
  }


  public boolean getNull_PresetOccupation() {
    if ( data.has( "PresetOccupation" ) ) return data.getNull( "PresetOccupation" );
    return true;
  }
  

  public void setNull_PresetOccupation() {
    data.setNull( "PresetOccupation" );
  }
  

  /**
   * The id has no key of its own; it is read from Name through the unguarded getName, so it
   * follows any change to Name.
   */
  public String getId() {
    return getName();
  }


  /**
   * Writes Name through setName, so changing the id renames the entity, and setName changes what
   * getId returns.
   */
  public void setId( String value ) {
    this.setName( value );
  }        
  
  
  
  
}
