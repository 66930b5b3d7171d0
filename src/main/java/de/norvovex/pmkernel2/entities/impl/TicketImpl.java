/*
 * Maps a ticket entity onto a name-keyed data store held in the inherited data field, with four
 * methods per field: a typed getter, a setter, a null test and a call that nulls the field. Each
 * constructor chooses where that store comes from: a given store, a document, a fresh empty store,
 * or another entity's data. Each constructor also registers the object with the ticket realm type
 * and the field name "Id". Every accessor is a single delegation to data keyed by a literal field
 * name, so a field's getter, setter and null methods only act on the same value when their strings
 * match exactly. The class declares no fields of its own.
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

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Ticket;

import java.util.Collection;

/**
 * All values live in the inherited data object, so two TicketImpl instances built over the same
 * data object see each other's writes.
 */
public class TicketImpl extends AbstractEntityImpl implements Ticket {
  /**
   * Wraps the given store as it is; "Id" is the same literal the Id accessors use, so changing it
   * in one place but not the others would point them at different fields.
   */
  public TicketImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.TICKET, data, "Id" );
  }

  /**
   * Adapts a document to the named-data interface; the realm is cast to AbstractEntityRealm while
   * the argument is built, so any other EntityRealm implementation fails with a ClassCastException
   * before the superclass constructor runs.
   */
  public TicketImpl( EntityRealm realm, Document document ) {
    super( realm, PMKernelEntityRealmType.TICKET, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "Id" );
  }

  /**
   * Starts from an empty SimpleNamedDataSupport, so every field begins unset until a setter is
   * called.
   */
  public TicketImpl( EntityRealm realm ) {
    super( realm, PMKernelEntityRealmType.TICKET, new SimpleNamedDataSupport(), "Id" );
  }

  /**
   * Reuses whatever the other entity's getData() returns, so its values can be read through the
   * Ticket interface; a null entity throws a NullPointerException here.
   */
  public TicketImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, PMKernelEntityRealmType.TICKET, entity.getData(), "Id" );
  }


  // id
  public String getId() {
    // String fields all go through stringValue; what it yields for a field that was never set or
    // was nulled is up to the data object, so use getNull_Id to tell those cases apart.
    return data.stringValue( "Id" );
  }

  public void setId( String value ) {
    data.setValue( "Id", value );
  }

  /**
   * Reports whether the field holds null; setNull_Id is the matching way to clear it, as opposed
   * to writing an empty string through setId.
   */
  public boolean getNull_Id() {
    return data.getNull( "Id" );
  }

  public void setNull_Id() {
    data.setNull( "Id" );
  }

  // moduleHead
  public Entity getModuleHead() throws DataNotFoundException {
    // Entity-valued getters go through entityValue, which declares DataNotFoundException, so
    // callers of this and the other reference getters must handle it; the result is typed only as
    // Entity.
    return data.entityValue( "ModuleHead" );
  }

  /**
   * Accepts any Entity; nothing here checks what kind of entity is stored.
   */
  public void setModuleHead( Entity value ) {
    data.setValue( "ModuleHead", value );
  }

  public boolean getNull_ModuleHead() {
    return data.getNull( "ModuleHead" );
  }

  public void setNull_ModuleHead() {
    data.setNull( "ModuleHead" );
  }

  // name
  public String getName() {
    return data.stringValue( "Name" );
  }

  public void setName( String value ) {
    data.setValue( "Name", value );
  }

  public boolean getNull_Name() {
    return data.getNull( "Name" );
  }

  public void setNull_Name() {
    data.setNull( "Name" );
  }

  // nameLong
  public String getNameLong() {
    return data.stringValue( "NameLong" );
  }

  public void setNameLong( String value ) {
    data.setValue( "NameLong", value );
  }

  public boolean getNull_NameLong() {
    return data.getNull( "NameLong" );
  }

  public void setNull_NameLong() {
    data.setNull( "NameLong" );
  }

  // description
  public String getDescription() {
    return data.stringValue( "Description" );
  }

  public void setDescription( String value ) {
    data.setValue( "Description", value );
  }

  public boolean getNull_Description() {
    return data.getNull( "Description" );
  }

  public void setNull_Description() {
    data.setNull( "Description" );
  }

  // description2
  public String getDescription2() {
    return data.stringValue( "Description2" );
  }

  public void setDescription2( String value ) {
    data.setValue( "Description2", value );
  }

  public boolean getNull_Description2() {
    return data.getNull( "Description2" );
  }

  public void setNull_Description2() {
    data.setNull( "Description2" );
  }

  // description3
  public String getDescription3() {
    return data.stringValue( "Description3" );
  }

  public void setDescription3( String value ) {
    data.setValue( "Description3", value );
  }

  public boolean getNull_Description3() {
    return data.getNull( "Description3" );
  }

  public void setNull_Description3() {
    data.setNull( "Description3" );
  }

  // description4
  public String getDescription4() {
    return data.stringValue( "Description4" );
  }

  public void setDescription4( String value ) {
    data.setValue( "Description4", value );
  }

  public boolean getNull_Description4() {
    return data.getNull( "Description4" );
  }

  public void setNull_Description4() {
    data.setNull( "Description4" );
  }

  // customerDescription
  public String getCustomerDescription() {
    return data.stringValue( "CustomerDescription" );
  }

  public void setCustomerDescription( String value ) {
    data.setValue( "CustomerDescription", value );
  }

  public boolean getNull_CustomerDescription() {
    return data.getNull( "CustomerDescription" );
  }

  public void setNull_CustomerDescription() {
    data.setNull( "CustomerDescription" );
  }

  // isPublic
  public boolean getIsPublic() {
    // A primitive boolean cannot express null, so check getNull_IsPublic before treating a false
    // result as a stored value.
    return data.booleanValue( "IsPublic" );
  }

  public void setIsPublic( boolean value ) {
    data.setValue( "IsPublic", value );
  }

  public boolean getNull_IsPublic() {
    return data.getNull( "IsPublic" );
  }

  public void setNull_IsPublic() {
    data.setNull( "IsPublic" );
  }

  // isPublic2
  public String getIsPublic2() {
    // IsPublic2 is a separate String field under its own key; this class never keeps it in step
    // with the boolean IsPublic, so updating one leaves the other unchanged.
    return data.stringValue( "IsPublic2" );
  }

  public void setIsPublic2( String value ) {
    data.setValue( "IsPublic2", value );
  }

  public boolean getNull_IsPublic2() {
    return data.getNull( "IsPublic2" );
  }

  public void setNull_IsPublic2() {
    data.setNull( "IsPublic2" );
  }

  // keyword
  public String getKeyword() {
    // Keyword is a single string and Keywords a collection under different keys; neither is
    // derived from the other here.
    return data.stringValue( "Keyword" );
  }

  public void setKeyword( String value ) {
    data.setValue( "Keyword", value );
  }

  public boolean getNull_Keyword() {
    return data.getNull( "Keyword" );
  }

  public void setNull_Keyword() {
    data.setNull( "Keyword" );
  }

  // keywords
  public Collection getKeywords() {
    // Collection fields come back as a raw Collection, so the compiler does not check element
    // types and callers must cast each element themselves.
    return data.collectionValue( "Keywords" );
  }

  public void setKeywords( Collection value ) {
    data.setValue( "Keywords", value );
  }

  public boolean getNull_Keywords() {
    return data.getNull( "Keywords" );
  }

  public void setNull_Keywords() {
    data.setNull( "Keywords" );
  }

  // type
  public String getType() {
    return data.stringValue( "Type" );
  }

  public void setType( String value ) {
    data.setValue( "Type", value );
  }

  public boolean getNull_Type() {
    return data.getNull( "Type" );
  }

  public void setNull_Type() {
    data.setNull( "Type" );
  }

  // foundBy
  public Entity getFoundBy() throws DataNotFoundException {
    // Like ModuleHead, FoundBy is returned only as a plain Entity, with no narrowing cast.
    return data.entityValue( "FoundBy" );
  }

  public void setFoundBy( Entity value ) {
    data.setValue( "FoundBy", value );
  }

  public boolean getNull_FoundBy() {
    return data.getNull( "FoundBy" );
  }

  public void setNull_FoundBy() {
    data.setNull( "FoundBy" );
  }

  // foundDate
  public java.util.Date getFoundDate() {
    return data.dateValue( "FoundDate" );
  }

  public void setFoundDate( java.util.Date value ) {
    data.setValue( "FoundDate", value );
  }

  public boolean getNull_FoundDate() {
    return data.getNull( "FoundDate" );
  }

  public void setNull_FoundDate() {
    data.setNull( "FoundDate" );
  }

  // severity
  public String getSeverity() {
    return data.stringValue( "Severity" );
  }

  public void setSeverity( String value ) {
    data.setValue( "Severity", value );
  }

  public boolean getNull_Severity() {
    return data.getNull( "Severity" );
  }

  public void setNull_Severity() {
    data.setNull( "Severity" );
  }

  // status
  public String getStatus() {
    return data.stringValue( "Status" );
  }

  public void setStatus( String value ) {
    data.setValue( "Status", value );
  }

  public boolean getNull_Status() {
    return data.getNull( "Status" );
  }

  public void setNull_Status() {
    data.setNull( "Status" );
  }

  // foundVersionDate
  public java.util.Date getFoundVersionDate() {
    // FoundVersionDate and FoundVersion are separate fields; setting the version entity does not
    // fill in its date, and the same holds for the first-occurrence and fixed pairs below.
    return data.dateValue( "FoundVersionDate" );
  }

  public void setFoundVersionDate( java.util.Date value ) {
    data.setValue( "FoundVersionDate", value );
  }

  public boolean getNull_FoundVersionDate() {
    return data.getNull( "FoundVersionDate" );
  }

  public void setNull_FoundVersionDate() {
    data.setNull( "FoundVersionDate" );
  }

  // foundVersion
  public Entity getFoundVersion() throws DataNotFoundException {
    return data.entityValue( "FoundVersion" );
  }

  public void setFoundVersion( Entity value ) {
    data.setValue( "FoundVersion", value );
  }

  public boolean getNull_FoundVersion() {
    return data.getNull( "FoundVersion" );
  }

  public void setNull_FoundVersion() {
    data.setNull( "FoundVersion" );
  }

  // firstOccurrenceVersionDate
  public java.util.Date getFirstOccurrenceVersionDate() {
    return data.dateValue( "FirstOccurrenceVersionDate" );
  }

  public void setFirstOccurrenceVersionDate( java.util.Date value ) {
    data.setValue( "FirstOccurrenceVersionDate", value );
  }

  public boolean getNull_FirstOccurrenceVersionDate() {
    return data.getNull( "FirstOccurrenceVersionDate" );
  }

  public void setNull_FirstOccurrenceVersionDate() {
    data.setNull( "FirstOccurrenceVersionDate" );
  }

  // firstOccurrenceVersion
  public Entity getFirstOccurrenceVersion() throws DataNotFoundException {
    return data.entityValue( "FirstOccurrenceVersion" );
  }

  public void setFirstOccurrenceVersion( Entity value ) {
    data.setValue( "FirstOccurrenceVersion", value );
  }

  public boolean getNull_FirstOccurrenceVersion() {
    return data.getNull( "FirstOccurrenceVersion" );
  }

  public void setNull_FirstOccurrenceVersion() {
    data.setNull( "FirstOccurrenceVersion" );
  }

  // fixedVersionDate
  public java.util.Date getFixedVersionDate() {
    return data.dateValue( "FixedVersionDate" );
  }

  public void setFixedVersionDate( java.util.Date value ) {
    data.setValue( "FixedVersionDate", value );
  }

  public boolean getNull_FixedVersionDate() {
    return data.getNull( "FixedVersionDate" );
  }

  public void setNull_FixedVersionDate() {
    data.setNull( "FixedVersionDate" );
  }

  // fixedVersion
  public Entity getFixedVersion() throws DataNotFoundException {
    return data.entityValue( "FixedVersion" );
  }

  public void setFixedVersion( Entity value ) {
    data.setValue( "FixedVersion", value );
  }

  public boolean getNull_FixedVersion() {
    return data.getNull( "FixedVersion" );
  }

  public void setNull_FixedVersion() {
    data.setNull( "FixedVersion" );
  }

  // developers
  public Collection getDevelopers() {
    // Developers (a collection) and Developer (a single Employee) use different keys, so adding
    // someone to one does not touch the other; Testers and Tester work the same way.
    return data.collectionValue( "Developers" );
  }

  public void setDevelopers( Collection value ) {
    data.setValue( "Developers", value );
  }

  public boolean getNull_Developers() {
    return data.getNull( "Developers" );
  }

  public void setNull_Developers() {
    data.setNull( "Developers" );
  }

  // testers
  public Collection getTesters() {
    return data.collectionValue( "Testers" );
  }

  public void setTesters( Collection value ) {
    data.setValue( "Testers", value );
  }

  public boolean getNull_Testers() {
    return data.getNull( "Testers" );
  }

  public void setNull_Testers() {
    data.setNull( "Testers" );
  }

  // developer
  public Employee getDeveloper() throws DataNotFoundException {
    // Narrows the stored entity to Employee; if the field holds some other entity, for example one
    // written through another wrapper over the same data, the cast throws a ClassCastException,
    // while a null from entityValue passes through the cast as null.
    return (Employee) data.entityValue( "Developer" );
  }

  /**
   * The Employee parameter type is what keeps values written through this class castable back in
   * getDeveloper.
   */
  public void setDeveloper( Employee value ) {
    data.setValue( "Developer", value );
  }

  public boolean getNull_Developer() {
    return data.getNull( "Developer" );
  }

  public void setNull_Developer() {
    data.setNull( "Developer" );
  }

  // Tester
  public Employee getTester() throws DataNotFoundException {
    // Same cast rule as getDeveloper: any non-Employee entity stored under "Tester" causes a
    // ClassCastException here.
    return (Employee) data.entityValue( "Tester" );
  }

  public void setTester( Employee value ) {
    data.setValue( "Tester", value );
  }

  public boolean getNull_Tester() {
    return data.getNull( "Tester" );
  }

  public void setNull_Tester() {
    data.setNull( "Tester" );
  }

  // estimatedEffort
  public double getEstimatedEffort() {
    // Returns a primitive double, so an unset field cannot be told apart from a stored 0.0 by the
    // result alone; call getNull_EstimatedEffort first.
    return data.doubleValue( "EstimatedEffort" );
  }

  public void setEstimatedEffort( double value ) {
    data.setValue( "EstimatedEffort", value );
  }

  public boolean getNull_EstimatedEffort() {
    return data.getNull( "EstimatedEffort" );
  }

  public void setNull_EstimatedEffort() {
    data.setNull( "EstimatedEffort" );
  }

  // estimatedCosts
  public double getEstimatedCosts() {
    // EstimatedCosts is stored on its own; no cost is computed from EstimatedEffort here, so both
    // must be set separately.
    return data.doubleValue( "EstimatedCosts" );
  }

  public void setEstimatedCosts( double value ) {
    data.setValue( "EstimatedCosts", value );
  }

  public boolean getNull_EstimatedCosts() {
    return data.getNull( "EstimatedCosts" );
  }

  public void setNull_EstimatedCosts() {
    data.setNull( "EstimatedCosts" );
  }

  // benefit
  public String getBenefit() {
    return data.stringValue( "Benefit" );
  }

  public void setBenefit( String value ) {
    data.setValue( "Benefit", value );
  }

  public boolean getNull_Benefit() {
    return data.getNull( "Benefit" );
  }

  public void setNull_Benefit() {
    data.setNull( "Benefit" );
  }

  // projects
  public Collection getProjects() {
    // Projects, Jobs and RelatedTickets are raw collections like Keywords; their element types are
    // not visible from this class.
    return data.collectionValue( "Projects" );
  }

  public void setProjects( Collection value ) {
    data.setValue( "Projects", value );
  }

  public boolean getNull_Projects() {
    return data.getNull( "Projects" );
  }

  public void setNull_Projects() {
    data.setNull( "Projects" );
  }

  // jobs
  public Collection getJobs() {
    return data.collectionValue( "Jobs" );
  }

  public void setJobs( Collection value ) {
    data.setValue( "Jobs", value );
  }

  public boolean getNull_Jobs() {
    return data.getNull( "Jobs" );
  }

  public void setNull_Jobs() {
    data.setNull( "Jobs" );
  }

  // relatedTickets
  public Collection getRelatedTickets() {
    return data.collectionValue( "RelatedTickets" );
  }

  public void setRelatedTickets( Collection value ) {
    data.setValue( "RelatedTickets", value );
  }

  public boolean getNull_RelatedTickets() {
    return data.getNull( "RelatedTickets" );
  }

  public void setNull_RelatedTickets() {
    data.setNull( "RelatedTickets" );
  }

  // isStandardFeature
  public boolean getIsStandardFeature() {
    // Same primitive-boolean rule as IsPublic: check getNull_IsStandardFeature to distinguish
    // unset from false.
    return data.booleanValue( "IsStandardFeature" );
  }

  public void setIsStandardFeature( boolean value ) {
    data.setValue( "IsStandardFeature", value );
  }

  public boolean getNull_IsStandardFeature() {
    return data.getNull( "IsStandardFeature" );
  }

  public void setNull_IsStandardFeature() {
    data.setNull( "IsStandardFeature" );
  }

  // customer
  public Customer getCustomer() throws DataNotFoundException {
    // Narrows to Customer; a stored entity of any other type throws a ClassCastException, while
    // setCustomer accepts only Customer values.
    return (Customer) data.entityValue( "Customer" );
  }

  public void setCustomer( Customer value ) {
    data.setValue( "Customer", value );
  }

  public boolean getNull_Customer() {
    return data.getNull( "Customer" );
  }

  public void setNull_Customer() {
    data.setNull( "Customer" );
  }

  // scheduledFrom
  public java.util.Date getScheduledFrom() {
    // ScheduledFrom and ScheduledTo are written independently, so the order between the two dates
    // is whatever callers set.
    return data.dateValue( "ScheduledFrom" );
  }

  public void setScheduledFrom( java.util.Date value ) {
    data.setValue( "ScheduledFrom", value );
  }

  public boolean getNull_ScheduledFrom() {
    return data.getNull( "ScheduledFrom" );
  }

  public void setNull_ScheduledFrom() {
    data.setNull( "ScheduledFrom" );
  }

  // scheduledTo
  public java.util.Date getScheduledTo() {
    // Read the same way as ScheduledFrom through dateValue; use getNull_ScheduledTo to tell
    // whether an end date was stored at all.
    return data.dateValue( "ScheduledTo" );
  }

  public void setScheduledTo( java.util.Date value ) {
    data.setValue( "ScheduledTo", value );
  }

  public boolean getNull_ScheduledTo() {
    return data.getNull( "ScheduledTo" );
  }

  public void setNull_ScheduledTo() {
    data.setNull( "ScheduledTo" );
  }


}
