/*
 * Declares the property contract for a ticket entity on top of the framework's Entity type,
 * covering text, dates, flags, numbers, single references and collections. Callers read and write
 * each property through its getter and setter. They test or clear the unset state through the
 * matching getNull_ and setNull_ pair. Reference properties are typed either as a concrete entity
 * (Employee, Customer) or as a plain Entity, so whatever the value points at is not fixed by this
 * interface. Collection properties are raw, so their element type is not fixed either.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Ticket extends com.infodesire.v20.entity.Entity {

  /**
   * Interface constants are implicitly public static final, so every DEFAULT_ value is a shared
   * constant that callers can compare against. For object-typed properties it is null.
   */
  String DEFAULT_Id = null;

  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  /**
   * Getters for Entity-typed references declare the checked DataNotFoundException, so every caller
   * of getModuleHead and of the similar getters below must catch or rethrow it. The value is a
   * plain Entity, so a caller that needs a specific type has to cast it.
   */
  Entity DEFAULT_ModuleHead = null;

  Entity getModuleHead() throws DataNotFoundException;
  void setModuleHead( Entity value );
  boolean getNull_ModuleHead();
  void setNull_ModuleHead();

  String DEFAULT_Name = null;

  String getName();
  void setName( String value );
  boolean getNull_Name();
  void setNull_Name();

  String DEFAULT_NameLong = null;

  String getNameLong();
  void setNameLong( String value );
  boolean getNull_NameLong();
  void setNull_NameLong();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  String DEFAULT_Description2 = null;

  String getDescription2();
  void setDescription2( String value );
  boolean getNull_Description2();
  void setNull_Description2();

  String DEFAULT_Description3 = null;

  String getDescription3();
  void setDescription3( String value );
  boolean getNull_Description3();
  void setNull_Description3();

  String DEFAULT_Description4 = null;

  String getDescription4();
  void setDescription4( String value );
  boolean getNull_Description4();
  void setNull_Description4();

  String DEFAULT_CustomerDescription = null;

  String getCustomerDescription();
  void setCustomerDescription( String value );
  boolean getNull_CustomerDescription();
  void setNull_CustomerDescription();

  /**
   * A boolean getter cannot return null, so an unset flag and a stored false look the same through
   * getIsPublic. Use getNull_IsPublic to tell them apart.
   */
  boolean DEFAULT_IsPublic = false;

  boolean getIsPublic();
  void setIsPublic( boolean value );
  boolean getNull_IsPublic();
  void setNull_IsPublic();

  /**
   * IsPublic2 is a separate String property and is not tied to the boolean IsPublic above. Setting
   * one changes nothing in the other through this interface.
   */
  String DEFAULT_IsPublic2 = null;

  String getIsPublic2();
  void setIsPublic2( String value );
  boolean getNull_IsPublic2();
  void setNull_IsPublic2();

  String DEFAULT_Keyword = null;

  String getKeyword();
  void setKeyword( String value );
  boolean getNull_Keyword();
  void setNull_Keyword();

  /**
   * Keywords is a collection that sits alongside the single Keyword string. The two are separate
   * properties, and nothing here keeps them in step.
   */
  Collection DEFAULT_Keywords = null;

  Collection getKeywords();
  void setKeywords( Collection value );
  boolean getNull_Keywords();
  void setNull_Keywords();

  String DEFAULT_Type = null;

  String getType();
  void setType( String value );
  boolean getNull_Type();
  void setNull_Type();

  /**
   * FoundBy is a reference rather than an Employee, so it may point at any Entity type. Like the
   * other reference getters, reading it can throw DataNotFoundException.
   */
  Entity DEFAULT_FoundBy = null;

  Entity getFoundBy() throws DataNotFoundException;
  void setFoundBy( Entity value );
  boolean getNull_FoundBy();
  void setNull_FoundBy();

  java.util.Date DEFAULT_FoundDate = null;

  java.util.Date getFoundDate();
  void setFoundDate( java.util.Date value );
  boolean getNull_FoundDate();
  void setNull_FoundDate();

  String DEFAULT_Severity = null;

  String getSeverity();
  void setSeverity( String value );
  boolean getNull_Severity();
  void setNull_Severity();

  String DEFAULT_Status = null;

  String getStatus();
  void setStatus( String value );
  boolean getNull_Status();
  void setNull_Status();

  /**
   * Each version reference (FoundVersion, FirstOccurrenceVersion, FixedVersion) has its own Date
   * property next to it. They are set and cleared independently, so a date may be present while
   * its reference is unset, or the other way round.
   */
  java.util.Date DEFAULT_FoundVersionDate = null;

  java.util.Date getFoundVersionDate();
  void setFoundVersionDate( java.util.Date value );
  boolean getNull_FoundVersionDate();
  void setNull_FoundVersionDate();

  Entity DEFAULT_FoundVersion = null;

  Entity getFoundVersion() throws DataNotFoundException;
  void setFoundVersion( Entity value );
  boolean getNull_FoundVersion();
  void setNull_FoundVersion();

  java.util.Date DEFAULT_FirstOccurrenceVersionDate = null;

  java.util.Date getFirstOccurrenceVersionDate();
  void setFirstOccurrenceVersionDate( java.util.Date value );
  boolean getNull_FirstOccurrenceVersionDate();
  void setNull_FirstOccurrenceVersionDate();

  Entity DEFAULT_FirstOccurrenceVersion = null;

  Entity getFirstOccurrenceVersion() throws DataNotFoundException;
  void setFirstOccurrenceVersion( Entity value );
  boolean getNull_FirstOccurrenceVersion();
  void setNull_FirstOccurrenceVersion();

  java.util.Date DEFAULT_FixedVersionDate = null;

  java.util.Date getFixedVersionDate();
  void setFixedVersionDate( java.util.Date value );
  boolean getNull_FixedVersionDate();
  void setNull_FixedVersionDate();

  Entity DEFAULT_FixedVersion = null;

  Entity getFixedVersion() throws DataNotFoundException;
  void setFixedVersion( Entity value );
  boolean getNull_FixedVersion();
  void setNull_FixedVersion();

  /**
   * The Developers and Testers collections exist alongside the single Developer and Tester
   * references further down, as independent properties.
   */
  Collection DEFAULT_Developers = null;

  Collection getDevelopers();
  void setDevelopers( Collection value );
  boolean getNull_Developers();
  void setNull_Developers();

  Collection DEFAULT_Testers = null;

  Collection getTesters();
  void setTesters( Collection value );
  boolean getNull_Testers();
  void setNull_Testers();

  /**
   * Unlike the Entity-typed references, Developer and Tester are typed as Employee, so callers get
   * the concrete type without casting.
   */
  Employee DEFAULT_Developer = null;

  Employee getDeveloper() throws DataNotFoundException;
  void setDeveloper( Employee value );
  boolean getNull_Developer();
  void setNull_Developer();

  Employee DEFAULT_Tester = null;

  Employee getTester() throws DataNotFoundException;
  void setTester( Employee value );
  boolean getNull_Tester();
  void setNull_Tester();

  /**
   * EstimatedEffort and EstimatedCosts are primitive doubles that default to 0.0. Check getNull_
   * to distinguish "not estimated" from an estimate of zero.
   */
  double DEFAULT_EstimatedEffort = 0.0d;

  double getEstimatedEffort();
  void setEstimatedEffort( double value );
  boolean getNull_EstimatedEffort();
  void setNull_EstimatedEffort();

  double DEFAULT_EstimatedCosts = 0.0d;

  double getEstimatedCosts();
  void setEstimatedCosts( double value );
  boolean getNull_EstimatedCosts();
  void setNull_EstimatedCosts();

  String DEFAULT_Benefit = null;

  String getBenefit();
  void setBenefit( String value );
  boolean getNull_Benefit();
  void setNull_Benefit();

  Collection DEFAULT_Projects = null;

  Collection getProjects();
  void setProjects( Collection value );
  boolean getNull_Projects();
  void setNull_Projects();

  Collection DEFAULT_Jobs = null;

  Collection getJobs();
  void setJobs( Collection value );
  boolean getNull_Jobs();
  void setNull_Jobs();

  Collection DEFAULT_RelatedTickets = null;

  Collection getRelatedTickets();
  void setRelatedTickets( Collection value );
  boolean getNull_RelatedTickets();
  void setNull_RelatedTickets();

  /**
   * IsStandardFeature defaults to false. As with IsPublic, a false result does not on its own mean
   * the flag was ever set.
   */
  boolean DEFAULT_IsStandardFeature = false;

  boolean getIsStandardFeature();
  void setIsStandardFeature( boolean value );
  boolean getNull_IsStandardFeature();
  void setNull_IsStandardFeature();

  Customer DEFAULT_Customer = null;

  Customer getCustomer() throws DataNotFoundException;
  void setCustomer( Customer value );
  boolean getNull_Customer();
  void setNull_Customer();

  /**
   * ScheduledFrom and ScheduledTo are independent dates. Nothing in this interface requires the
   * start to come before the end.
   */
  java.util.Date DEFAULT_ScheduledFrom = null;

  java.util.Date getScheduledFrom();
  void setScheduledFrom( java.util.Date value );
  boolean getNull_ScheduledFrom();
  void setNull_ScheduledFrom();

  java.util.Date DEFAULT_ScheduledTo = null;

  java.util.Date getScheduledTo();
  void setScheduledTo( java.util.Date value );
  boolean getNull_ScheduledTo();
  void setNull_ScheduledTo();

}
