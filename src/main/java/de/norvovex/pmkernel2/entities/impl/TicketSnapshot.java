/*
 * Holds a detached, field-by-field copy of a Ticket, so its values can be read and changed apart
 * from the original. The copy constructor reads each value through the original's getters and
 * stores it through the matching setter. Each field then lives in one SnapshotValue slot, shared
 * by its getter, setter, getNull_ and setNull_ methods. Getters check getNull_ first and fall back
 * to a DEFAULT_ constant, false or 0.0, so they never call into an empty slot. has() tests whether
 * a slot is present by field name, which is a different test from getNull_. The remaining Entity
 * methods return fixed values or have empty bodies.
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
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Ticket;

import java.util.Collection;
import java.util.Date;

/**
 * A detached copy of a Ticket's field values, each held in its own SnapshotValue. A field counts
 * as unset when its slot is null (never assigned, or cleared by setNull_) or when the stored
 * SnapshotValue reports isNull().
 */
public class TicketSnapshot extends AbstractSnapshotEntity implements Ticket {
    /**
     * Every slot starts out null, so a snapshot made with the no-argument constructor reports all
     * fields unset, and every getter returns its default.
     */
    private SnapshotValue id;
    /**
     * moduleHead, foundBy, foundVersion, firstOccurrenceVersion and fixedVersion hold plain Entity
     * references, resolved on read through entityValue(), which is why their getters declare
     * DataNotFoundException.
     */
    private SnapshotValue moduleHead;
    private SnapshotValue name;
    private SnapshotValue nameLong;
    private SnapshotValue description;
    private SnapshotValue description2;
    private SnapshotValue description3;
    private SnapshotValue description4;
    private SnapshotValue customerDescription;
    private SnapshotValue isPublic;
    /**
     * isPublic2 is typed String, unlike the boolean isPublic above, so it is read through
     * stringValue() and falls back to DEFAULT_IsPublic2 rather than to false.
     */
    private SnapshotValue isPublic2;
    private SnapshotValue keyword;
    /**
     * keyword holds a single String and keywords a Collection; the two slots are independent, and
     * setting or clearing one leaves the other as it was.
     */
    private SnapshotValue keywords;
    private SnapshotValue type;
    private SnapshotValue foundBy;
    /**
     * The Date slots (foundDate, foundVersionDate, firstOccurrenceVersionDate, fixedVersionDate,
     * scheduledFrom, scheduledTo) are read through dateValue() and need no exception handling,
     * unlike the Entity slots beside them.
     */
    private SnapshotValue foundDate;
    private SnapshotValue severity;
    private SnapshotValue status;
    private SnapshotValue foundVersionDate;
    private SnapshotValue foundVersion;
    private SnapshotValue firstOccurrenceVersionDate;
    private SnapshotValue firstOccurrenceVersion;
    private SnapshotValue fixedVersionDate;
    private SnapshotValue fixedVersion;
    /**
     * developers and testers hold collections, while developer and tester below hold single
     * Employee references; each of the four is stored and checked on its own, so filling one never
     * fills another.
     */
    private SnapshotValue developers;
    private SnapshotValue testers;
    private SnapshotValue developer;
    private SnapshotValue tester;
    /**
     * estimatedEffort and estimatedCosts are built from primitive doubles, so after the copy
     * constructor both slots are filled even when the original had no value.
     */
    private SnapshotValue estimatedEffort;
    private SnapshotValue estimatedCosts;
    private SnapshotValue benefit;
    /**
     * projects, jobs and relatedTickets are untyped Collections; the snapshot stores whatever the
     * caller passes and does not check element types.
     */
    private SnapshotValue projects;
    private SnapshotValue jobs;
    private SnapshotValue relatedTickets;
    private SnapshotValue isStandardFeature;
    private SnapshotValue customer;
    private SnapshotValue scheduledFrom;
    private SnapshotValue scheduledTo;
    
    /** Constructor. */
    public TicketSnapshot() {
    }

    /** Constructor.
    
    @param original The existing object to be used as original.
    */
    public TicketSnapshot(Ticket original) {
        // The copy records what the original's getters return. A field that was unset on the
        // original arrives here as that getter's default and is stored as a set value, so getNull_
        // on the snapshot no longer shows that it was unset.
        setId(original.getId());
        // Entity-valued getters may throw DataNotFoundException. Catching it per field lets the
        // rest of the copy go on, and leaves just this slot null, so the snapshot reports it
        // unset.
        try { setModuleHead(original.getModuleHead()); } catch (DataNotFoundException ex) { }
        // String fields are copied without a try, because the original's getters for them declare
        // no checked exception; a runtime exception from any of them ends construction, and no
        // snapshot is returned.
        setName(original.getName());
        setNameLong(original.getNameLong());
        setDescription(original.getDescription());
        setDescription2(original.getDescription2());
        setDescription3(original.getDescription3());
        setDescription4(original.getDescription4());
        setCustomerDescription(original.getCustomerDescription());
        // Primitive getters cannot return null. These fields are therefore always set after
        // copying, with false or 0.0 standing in for an original that had no value.
        setIsPublic(original.getIsPublic());
        setIsPublic2(original.getIsPublic2());
        setKeyword(original.getKeyword());
        setKeywords(original.getKeywords());
        setType(original.getType());
        // Same per-field catch as for moduleHead. A referenced entity that cannot be found leaves
        // foundBy unset here.
        try { setFoundBy(original.getFoundBy()); } catch (DataNotFoundException ex) { }
        // foundDate does not depend on foundBy: a failed foundBy lookup skips only its own setter,
        // and foundDate is still copied.
        setFoundDate(original.getFoundDate());
        setSeverity(original.getSeverity());
        setStatus(original.getStatus());
        setFoundVersionDate(original.getFoundVersionDate());
        // Each version reference has its own try, so for example a missing fixedVersion still
        // leaves foundVersion and firstOccurrenceVersion copied when those lookups succeed.
        try { setFoundVersion(original.getFoundVersion()); } catch (DataNotFoundException ex) { }
        setFirstOccurrenceVersionDate(original.getFirstOccurrenceVersionDate());
        try { setFirstOccurrenceVersion(original.getFirstOccurrenceVersion()); } catch (DataNotFoundException ex) { }
        setFixedVersionDate(original.getFixedVersionDate());
        try { setFixedVersion(original.getFixedVersion()); } catch (DataNotFoundException ex) { }
        // Collections are handed to SnapshotValue as returned by the original. Whether the
        // snapshot later sees changes made to that collection depends on SnapshotValue.
        setDevelopers(original.getDevelopers());
        setTesters(original.getTesters());
        // The developer, tester and customer getters are wrapped like the other entity references,
        // so one missing employee or customer only blanks that field.
        try { setDeveloper(original.getDeveloper()); } catch (DataNotFoundException ex) { }
        try { setTester(original.getTester()); } catch (DataNotFoundException ex) { }
        setEstimatedEffort(original.getEstimatedEffort());
        setEstimatedCosts(original.getEstimatedCosts());
        setBenefit(original.getBenefit());
        setProjects(original.getProjects());
        setJobs(original.getJobs());
        setRelatedTickets(original.getRelatedTickets());
        setIsStandardFeature(original.getIsStandardFeature());
        try { setCustomer(original.getCustomer()); } catch (DataNotFoundException ex) { }
        // scheduledFrom and scheduledTo are copied as two separate Dates; nothing here compares
        // them or checks their order.
        setScheduledFrom(original.getScheduledFrom());
        setScheduledTo(original.getScheduledTo());
    }
    
    /**
     * Each getter follows the same rule. If getNull_ is true it returns the DEFAULT_ constant for
     * the field, otherwise it returns the stored value converted by the matching SnapshotValue
     * accessor.
     */
    public String getId() {
        // Example: after setNull_Id(), getNull_Id() is true, so this returns DEFAULT_Id before
        // id.stringValue() is reached; on the null slot that call would throw
        // NullPointerException.
        if (getNull_Id()) return DEFAULT_Id;
        return id.stringValue();
    }
    
    /**
     * Every setter replaces the slot with a fresh SnapshotValue, dropping the previous one.
     * Passing null still fills the slot, so has() then treats the field differently from one
     * cleared by setNull_.
     */
    public void setId(String value) {
        // Example: setId(null) leaves has("id") true, while setNull_Id() makes it false; what
        // getNull_Id() reports in the first case rests on SnapshotValue.isNull().
        id = new SnapshotValue(value);
    }
    
    /**
     * True in both unset cases: the slot is null, or the stored SnapshotValue holds no value. This
     * is the check to use when a default or a false/0.0 return value must be told apart from a
     * real one.
     */
    public boolean getNull_Id() {
        // The null test comes first so that isNull() is only called on a real SnapshotValue; with
        // the operands swapped, an empty slot would throw NullPointerException.
        return id == null || id.isNull();
    }
    
    /**
     * Clearing drops the SnapshotValue itself, rather than storing an empty one. Afterwards
     * getNull_ is true and has() sees a null slot.
     */
    public void setNull_Id() {
        id = null;
    }
    
    /**
     * The value is resolved through entityValue(), whose DataNotFoundException is passed on to the
     * caller. The unset case returns the default without touching the slot, so it cannot throw.
     */
    public Entity getModuleHead() throws DataNotFoundException {
        if (getNull_ModuleHead()) return DEFAULT_ModuleHead;
        // A DataNotFoundException here reaches the caller; the copy constructor catches that
        // exception only when reading from the original, never on reads from the snapshot.
        return moduleHead.entityValue();
    }
    
    public void setModuleHead(Entity value) {
        // Any Entity is accepted here; the type is not narrowed as it is for developer, tester and
        // customer.
        moduleHead = new SnapshotValue(value);
    }
    
    public boolean getNull_ModuleHead() {
        // For an Entity slot this inspects only the SnapshotValue, never entityValue(), so it can
        // report the field set even when the following getModuleHead call throws
        // DataNotFoundException.
        return moduleHead == null || moduleHead.isNull();
    }
    
    public void setNull_ModuleHead() {
        moduleHead = null;
    }
    
    public String getName() {
        if (getNull_Name()) return DEFAULT_Name;
        return name.stringValue();
    }
    
    public void setName(String value) {
        name = new SnapshotValue(value);
    }
    
    public boolean getNull_Name() {
        return name == null || name.isNull();
    }
    
    public void setNull_Name() {
        name = null;
    }
    
    public String getNameLong() {
        // An unset nameLong falls back to DEFAULT_NameLong, not to getName(); the long name is
        // never derived from the short one.
        if (getNull_NameLong()) return DEFAULT_NameLong;
        return nameLong.stringValue();
    }
    
    public void setNameLong(String value) {
        nameLong = new SnapshotValue(value);
    }
    
    public boolean getNull_NameLong() {
        return nameLong == null || nameLong.isNull();
    }
    
    public void setNull_NameLong() {
        nameLong = null;
    }
    
    public String getDescription() {
        // description through description4 are four independent String slots, each with its own
        // DEFAULT_ constant; copying or clearing one never touches the others.
        if (getNull_Description()) return DEFAULT_Description;
        return description.stringValue();
    }
    
    public void setDescription(String value) {
        description = new SnapshotValue(value);
    }
    
    public boolean getNull_Description() {
        return description == null || description.isNull();
    }
    
    public void setNull_Description() {
        description = null;
    }
    
    public String getDescription2() {
        if (getNull_Description2()) return DEFAULT_Description2;
        return description2.stringValue();
    }
    
    public void setDescription2(String value) {
        description2 = new SnapshotValue(value);
    }
    
    public boolean getNull_Description2() {
        return description2 == null || description2.isNull();
    }
    
    public void setNull_Description2() {
        description2 = null;
    }
    
    public String getDescription3() {
        if (getNull_Description3()) return DEFAULT_Description3;
        return description3.stringValue();
    }
    
    public void setDescription3(String value) {
        description3 = new SnapshotValue(value);
    }
    
    public boolean getNull_Description3() {
        return description3 == null || description3.isNull();
    }
    
    public void setNull_Description3() {
        description3 = null;
    }
    
    public String getDescription4() {
        if (getNull_Description4()) return DEFAULT_Description4;
        return description4.stringValue();
    }
    
    public void setDescription4(String value) {
        description4 = new SnapshotValue(value);
    }
    
    public boolean getNull_Description4() {
        return description4 == null || description4.isNull();
    }
    
    public void setNull_Description4() {
        description4 = null;
    }
    
    public String getCustomerDescription() {
        if (getNull_CustomerDescription()) return DEFAULT_CustomerDescription;
        return customerDescription.stringValue();
    }
    
    public void setCustomerDescription(String value) {
        customerDescription = new SnapshotValue(value);
    }
    
    public boolean getNull_CustomerDescription() {
        return customerDescription == null || customerDescription.isNull();
    }
    
    public void setNull_CustomerDescription() {
        customerDescription = null;
    }
    
    /**
     * Boolean fields have no DEFAULT_ constant here: an unset value reads as false. Use
     * getNull_IsPublic() to tell unset from an explicit false.
     */
    public boolean getIsPublic() {
        if (getNull_IsPublic()) return false;
        // booleanValue() is only reached when the slot holds a value, so the false above is the
        // unset result and may differ from what a filled slot returns.
        return isPublic.booleanValue();
    }
    
    public void setIsPublic(boolean value) {
        // The boolean is wrapped in a SnapshotValue, so even setIsPublic(false) fills the slot and
        // makes has("isPublic") true.
        isPublic = new SnapshotValue(value);
    }
    
    public boolean getNull_IsPublic() {
        return isPublic == null || isPublic.isNull();
    }
    
    public void setNull_IsPublic() {
        isPublic = null;
    }
    
    public String getIsPublic2() {
        if (getNull_IsPublic2()) return DEFAULT_IsPublic2;
        return isPublic2.stringValue();
    }
    
    public void setIsPublic2(String value) {
        isPublic2 = new SnapshotValue(value);
    }
    
    public boolean getNull_IsPublic2() {
        return isPublic2 == null || isPublic2.isNull();
    }
    
    public void setNull_IsPublic2() {
        isPublic2 = null;
    }
    
    public String getKeyword() {
        if (getNull_Keyword()) return DEFAULT_Keyword;
        return keyword.stringValue();
    }
    
    public void setKeyword(String value) {
        keyword = new SnapshotValue(value);
    }
    
    public boolean getNull_Keyword() {
        return keyword == null || keyword.isNull();
    }
    
    public void setNull_Keyword() {
        keyword = null;
    }
    
    public Collection getKeywords() {
        // An unset field returns the DEFAULT_Keywords object itself rather than a new collection,
        // so if that collection is mutable, anything a caller adds to it shows up in later unset
        // reads.
        if (getNull_Keywords()) return DEFAULT_Keywords;
        return keywords.collectionValue();
    }
    
    public void setKeywords(Collection value) {
        keywords = new SnapshotValue(value);
    }
    
    public boolean getNull_Keywords() {
        return keywords == null || keywords.isNull();
    }
    
    public void setNull_Keywords() {
        keywords = null;
    }
    
    public String getType() {
        if (getNull_Type()) return DEFAULT_Type;
        return type.stringValue();
    }
    
    public void setType(String value) {
        type = new SnapshotValue(value);
    }
    
    public boolean getNull_Type() {
        return type == null || type.isNull();
    }
    
    public void setNull_Type() {
        type = null;
    }
    
    public Entity getFoundBy() throws DataNotFoundException {
        if (getNull_FoundBy()) return DEFAULT_FoundBy;
        return foundBy.entityValue();
    }
    
    public void setFoundBy(Entity value) {
        foundBy = new SnapshotValue(value);
    }
    
    public boolean getNull_FoundBy() {
        return foundBy == null || foundBy.isNull();
    }
    
    public void setNull_FoundBy() {
        foundBy = null;
    }
    
    /**
     * An unset foundDate returns DEFAULT_FoundDate; check getNull_FoundDate() where that default
     * could be taken for a real date.
     */
    public Date getFoundDate() {
        if (getNull_FoundDate()) return DEFAULT_FoundDate;
        return foundDate.dateValue();
    }
    
    public void setFoundDate(Date value) {
        foundDate = new SnapshotValue(value);
    }
    
    public boolean getNull_FoundDate() {
        return foundDate == null || foundDate.isNull();
    }
    
    public void setNull_FoundDate() {
        foundDate = null;
    }
    
    public String getSeverity() {
        if (getNull_Severity()) return DEFAULT_Severity;
        return severity.stringValue();
    }
    
    public void setSeverity(String value) {
        severity = new SnapshotValue(value);
    }
    
    public boolean getNull_Severity() {
        return severity == null || severity.isNull();
    }
    
    public void setNull_Severity() {
        severity = null;
    }
    
    public String getStatus() {
        if (getNull_Status()) return DEFAULT_Status;
        return status.stringValue();
    }
    
    public void setStatus(String value) {
        status = new SnapshotValue(value);
    }
    
    public boolean getNull_Status() {
        return status == null || status.isNull();
    }
    
    public void setNull_Status() {
        status = null;
    }
    
    public Date getFoundVersionDate() {
        if (getNull_FoundVersionDate()) return DEFAULT_FoundVersionDate;
        return foundVersionDate.dateValue();
    }
    
    public void setFoundVersionDate(Date value) {
        foundVersionDate = new SnapshotValue(value);
    }
    
    public boolean getNull_FoundVersionDate() {
        return foundVersionDate == null || foundVersionDate.isNull();
    }
    
    public void setNull_FoundVersionDate() {
        foundVersionDate = null;
    }
    
    /**
     * The three version references are set apart from their companion Date slots; setting
     * foundVersion does not fill foundVersionDate, and the reverse holds too.
     */
    public Entity getFoundVersion() throws DataNotFoundException {
        if (getNull_FoundVersion()) return DEFAULT_FoundVersion;
        return foundVersion.entityValue();
    }
    
    public void setFoundVersion(Entity value) {
        foundVersion = new SnapshotValue(value);
    }
    
    public boolean getNull_FoundVersion() {
        return foundVersion == null || foundVersion.isNull();
    }
    
    public void setNull_FoundVersion() {
        foundVersion = null;
    }
    
    public Date getFirstOccurrenceVersionDate() {
        if (getNull_FirstOccurrenceVersionDate()) return DEFAULT_FirstOccurrenceVersionDate;
        return firstOccurrenceVersionDate.dateValue();
    }
    
    public void setFirstOccurrenceVersionDate(Date value) {
        firstOccurrenceVersionDate = new SnapshotValue(value);
    }
    
    public boolean getNull_FirstOccurrenceVersionDate() {
        return firstOccurrenceVersionDate == null || firstOccurrenceVersionDate.isNull();
    }
    
    public void setNull_FirstOccurrenceVersionDate() {
        firstOccurrenceVersionDate = null;
    }
    
    public Entity getFirstOccurrenceVersion() throws DataNotFoundException {
        if (getNull_FirstOccurrenceVersion()) return DEFAULT_FirstOccurrenceVersion;
        return firstOccurrenceVersion.entityValue();
    }
    
    public void setFirstOccurrenceVersion(Entity value) {
        firstOccurrenceVersion = new SnapshotValue(value);
    }
    
    public boolean getNull_FirstOccurrenceVersion() {
        return firstOccurrenceVersion == null || firstOccurrenceVersion.isNull();
    }
    
    public void setNull_FirstOccurrenceVersion() {
        firstOccurrenceVersion = null;
    }
    
    public Date getFixedVersionDate() {
        if (getNull_FixedVersionDate()) return DEFAULT_FixedVersionDate;
        return fixedVersionDate.dateValue();
    }
    
    public void setFixedVersionDate(Date value) {
        fixedVersionDate = new SnapshotValue(value);
    }
    
    public boolean getNull_FixedVersionDate() {
        return fixedVersionDate == null || fixedVersionDate.isNull();
    }
    
    public void setNull_FixedVersionDate() {
        fixedVersionDate = null;
    }
    
    public Entity getFixedVersion() throws DataNotFoundException {
        if (getNull_FixedVersion()) return DEFAULT_FixedVersion;
        return fixedVersion.entityValue();
    }
    
    public void setFixedVersion(Entity value) {
        fixedVersion = new SnapshotValue(value);
    }
    
    public boolean getNull_FixedVersion() {
        return fixedVersion == null || fixedVersion.isNull();
    }
    
    public void setNull_FixedVersion() {
        fixedVersion = null;
    }
    
    public Collection getDevelopers() {
        if (getNull_Developers()) return DEFAULT_Developers;
        // This reads the developers collection only; getDeveloper reads a different slot, so an
        // empty or unset developers says nothing about whether developer is set.
        return developers.collectionValue();
    }
    
    public void setDevelopers(Collection value) {
        developers = new SnapshotValue(value);
    }
    
    public boolean getNull_Developers() {
        return developers == null || developers.isNull();
    }
    
    public void setNull_Developers() {
        developers = null;
    }
    
    public Collection getTesters() {
        if (getNull_Testers()) return DEFAULT_Testers;
        return testers.collectionValue();
    }
    
    public void setTesters(Collection value) {
        testers = new SnapshotValue(value);
    }
    
    public boolean getNull_Testers() {
        return testers == null || testers.isNull();
    }
    
    public void setNull_Testers() {
        testers = null;
    }
    
    /**
     * The stored entity is cast to Employee. setDeveloper only accepts an Employee, so values set
     * through this class come back as the same type.
     */
    public Employee getDeveloper() throws DataNotFoundException {
        if (getNull_Developer()) return DEFAULT_Developer;
        return (Employee)developer.entityValue();
    }
    
    public void setDeveloper(Employee value) {
        // setDeveloper(null) still fills the slot, so has("developer") then returns true, whereas
        // after setNull_Developer() it returns false.
        developer = new SnapshotValue(value);
    }
    
    public boolean getNull_Developer() {
        return developer == null || developer.isNull();
    }
    
    public void setNull_Developer() {
        developer = null;
    }
    
    public Employee getTester() throws DataNotFoundException {
        if (getNull_Tester()) return DEFAULT_Tester;
        return (Employee)tester.entityValue();
    }
    
    public void setTester(Employee value) {
        tester = new SnapshotValue(value);
    }
    
    public boolean getNull_Tester() {
        return tester == null || tester.isNull();
    }
    
    public void setNull_Tester() {
        tester = null;
    }
    
    /**
     * Numeric fields read as 0.0 when unset, the same as an explicit zero.
     * getNull_EstimatedEffort() is the only way to tell the two apart.
     */
    public double getEstimatedEffort() {
        if (getNull_EstimatedEffort()) return 0.0;
        return estimatedEffort.doubleValue();
    }
    
    public void setEstimatedEffort(double value) {
        // The double is wrapped in a SnapshotValue, so 0.0 set here fills the slot and makes
        // has("estimatedEffort") true, unlike the unset case that also reads as 0.0.
        estimatedEffort = new SnapshotValue(value);
    }
    
    public boolean getNull_EstimatedEffort() {
        return estimatedEffort == null || estimatedEffort.isNull();
    }
    
    public void setNull_EstimatedEffort() {
        estimatedEffort = null;
    }
    
    public double getEstimatedCosts() {
        if (getNull_EstimatedCosts()) return 0.0;
        return estimatedCosts.doubleValue();
    }
    
    public void setEstimatedCosts(double value) {
        estimatedCosts = new SnapshotValue(value);
    }
    
    public boolean getNull_EstimatedCosts() {
        return estimatedCosts == null || estimatedCosts.isNull();
    }
    
    public void setNull_EstimatedCosts() {
        estimatedCosts = null;
    }
    
    public String getBenefit() {
        if (getNull_Benefit()) return DEFAULT_Benefit;
        return benefit.stringValue();
    }
    
    public void setBenefit(String value) {
        benefit = new SnapshotValue(value);
    }
    
    public boolean getNull_Benefit() {
        return benefit == null || benefit.isNull();
    }
    
    public void setNull_Benefit() {
        benefit = null;
    }
    
    public Collection getProjects() {
        if (getNull_Projects()) return DEFAULT_Projects;
        return projects.collectionValue();
    }
    
    public void setProjects(Collection value) {
        projects = new SnapshotValue(value);
    }
    
    public boolean getNull_Projects() {
        return projects == null || projects.isNull();
    }
    
    public void setNull_Projects() {
        projects = null;
    }
    
    public Collection getJobs() {
        if (getNull_Jobs()) return DEFAULT_Jobs;
        return jobs.collectionValue();
    }
    
    public void setJobs(Collection value) {
        jobs = new SnapshotValue(value);
    }
    
    public boolean getNull_Jobs() {
        return jobs == null || jobs.isNull();
    }
    
    public void setNull_Jobs() {
        jobs = null;
    }
    
    public Collection getRelatedTickets() {
        if (getNull_RelatedTickets()) return DEFAULT_RelatedTickets;
        return relatedTickets.collectionValue();
    }
    
    public void setRelatedTickets(Collection value) {
        relatedTickets = new SnapshotValue(value);
    }
    
    public boolean getNull_RelatedTickets() {
        return relatedTickets == null || relatedTickets.isNull();
    }
    
    public void setNull_RelatedTickets() {
        relatedTickets = null;
    }
    
    /**
     * Like isPublic, an unset isStandardFeature reads as false.
     */
    public boolean getIsStandardFeature() {
        if (getNull_IsStandardFeature()) return false;
        return isStandardFeature.booleanValue();
    }
    
    public void setIsStandardFeature(boolean value) {
        isStandardFeature = new SnapshotValue(value);
    }
    
    public boolean getNull_IsStandardFeature() {
        return isStandardFeature == null || isStandardFeature.isNull();
    }
    
    public void setNull_IsStandardFeature() {
        isStandardFeature = null;
    }
    
    /**
     * The stored entity is cast back to Customer, the only type setCustomer accepts.
     */
    public Customer getCustomer() throws DataNotFoundException {
        if (getNull_Customer()) return DEFAULT_Customer;
        return (Customer)customer.entityValue();
    }
    
    public void setCustomer(Customer value) {
        customer = new SnapshotValue(value);
    }
    
    public boolean getNull_Customer() {
        return customer == null || customer.isNull();
    }
    
    public void setNull_Customer() {
        customer = null;
    }
    
    /**
     * scheduledFrom and scheduledTo are read separately, and an unset bound yields its own
     * DEFAULT_ value, so code that builds a range from both should check each getNull_.
     */
    public Date getScheduledFrom() {
        if (getNull_ScheduledFrom()) return DEFAULT_ScheduledFrom;
        return scheduledFrom.dateValue();
    }
    
    public void setScheduledFrom(Date value) {
        scheduledFrom = new SnapshotValue(value);
    }
    
    public boolean getNull_ScheduledFrom() {
        return scheduledFrom == null || scheduledFrom.isNull();
    }
    
    public void setNull_ScheduledFrom() {
        scheduledFrom = null;
    }
    
    public Date getScheduledTo() {
        if (getNull_ScheduledTo()) return DEFAULT_ScheduledTo;
        return scheduledTo.dateValue();
    }
    
    public void setScheduledTo(Date value) {
        scheduledTo = new SnapshotValue(value);
    }
    
    public boolean getNull_ScheduledTo() {
        return scheduledTo == null || scheduledTo.isNull();
    }
    
    public void setNull_ScheduledTo() {
        scheduledTo = null;
    }
    
    /**
     * Keys are the field names as declared in this class, matched case-sensitively. For each name,
     * the result is whether that slot reference is non-null. It does not look at whether a stored
     * SnapshotValue is empty, so it can disagree with getNull_ for a field set to a null value. A
     * null argument throws NullPointerException from field.equals.
     */
    public boolean has(String field) {
        // Example: after the copy constructor, has("isPublic") is true because setIsPublic runs
        // outside any try, while has("moduleHead") is false if getModuleHead() on the original
        // threw DataNotFoundException.
        if (field.equals("id")) return id != null;
        if (field.equals("moduleHead")) return moduleHead != null;
        if (field.equals("name")) return name != null;
        if (field.equals("nameLong")) return nameLong != null;
        if (field.equals("description")) return description != null;
        if (field.equals("description2")) return description2 != null;
        if (field.equals("description3")) return description3 != null;
        if (field.equals("description4")) return description4 != null;
        if (field.equals("customerDescription")) return customerDescription != null;
        if (field.equals("isPublic")) return isPublic != null;
        if (field.equals("isPublic2")) return isPublic2 != null;
        if (field.equals("keyword")) return keyword != null;
        if (field.equals("keywords")) return keywords != null;
        if (field.equals("type")) return type != null;
        if (field.equals("foundBy")) return foundBy != null;
        if (field.equals("foundDate")) return foundDate != null;
        if (field.equals("severity")) return severity != null;
        if (field.equals("status")) return status != null;
        if (field.equals("foundVersionDate")) return foundVersionDate != null;
        if (field.equals("foundVersion")) return foundVersion != null;
        if (field.equals("firstOccurrenceVersionDate")) return firstOccurrenceVersionDate != null;
        if (field.equals("firstOccurrenceVersion")) return firstOccurrenceVersion != null;
        if (field.equals("fixedVersionDate")) return fixedVersionDate != null;
        if (field.equals("fixedVersion")) return fixedVersion != null;
        if (field.equals("developers")) return developers != null;
        if (field.equals("testers")) return testers != null;
        if (field.equals("developer")) return developer != null;
        if (field.equals("tester")) return tester != null;
        if (field.equals("estimatedEffort")) return estimatedEffort != null;
        if (field.equals("estimatedCosts")) return estimatedCosts != null;
        if (field.equals("benefit")) return benefit != null;
        if (field.equals("projects")) return projects != null;
        if (field.equals("jobs")) return jobs != null;
        if (field.equals("relatedTickets")) return relatedTickets != null;
        if (field.equals("isStandardFeature")) return isStandardFeature != null;
        if (field.equals("customer")) return customer != null;
        if (field.equals("scheduledFrom")) return scheduledFrom != null;
        if (field.equals("scheduledTo")) return scheduledTo != null;
        // Any name not listed above, including a misspelled or differently cased one, yields
        // false.
        return false;
    }
    
    /**
     * getEntityType, getRealm, checkValid, getCaption, createView and getIndividualAccessRights
     * each return null here, so code that treats a snapshot as a general Entity gets null from all
     * of them.
     */
    @Override
    public EntityType getEntityType() {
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
     * save, save(UpdateHints), remove and reload have empty bodies and throw nothing, so changes
     * made to a snapshot stay in this object and are not written anywhere through these calls.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {
        
    }

    
    @Override
    public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {
        
    }

    
    @Override
    public void remove() throws ApplicationException, DatastoreException {
        
    }

    
    /**
     * Removal is reported as not allowed and update as allowed, and getReadAllowed below returns
     * true; these are fixed answers that do not depend on any field.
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

    
    @Override
    public void reload() throws DatastoreException {
        
    }

    
    /**
     * Returns false for every argument, even this same snapshot; Object.equals(Object) is a
     * separate method with a different parameter type and is not affected by this one.
     */
    @Override
    public boolean equals(Entity entity) {
        return false;
    }

    
    /**
     * Reported as not persistent, in line with the empty save and remove bodies above.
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

    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    /**
     * The given rights are dropped; getIndividualAccessRights still returns null afterwards, and
     * rightsHaveChanged stays false.
     */
    @Override
    public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {

    }

    @Override
    public boolean rightsHaveChanged() {
        return false;
    }
}
