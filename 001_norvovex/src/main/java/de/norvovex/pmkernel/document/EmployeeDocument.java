/*
 * Exposes an employee record held in an infodesire document as an EmployeeModel entity. Each
 * simple getter and setter reads or writes a named field of the wrapped document directly. Related
 * data (contracts, calendar, jobs, cost center, vacations and absences) is fetched by following
 * document links or running datastore queries, and DocumentEntityFactory turns the results into
 * entities. An instance built from a Datastore has no document and is only usable for find. An
 * instance built from a document supports the other members. Changes stay in the document until
 * save is called, and reload refreshes it and drops the related objects held in the superclass.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EmployeeModel;
import de.norvovex.pmkernel.model.EntityListImpl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EmployeeDocument
        extends EmployeeModel
        implements DocumentBasedEntity {

    /**
     * Backing record; it stays null when the instance is built from a Datastore, and every field
     * accessor reads from or writes to it.
     */
    private Document      document;
    private Application   application;
    private Datastore     datastore;

    /**
     * Builds a lookup-only instance: find needs only the datastore and application set here.
     */
    public EmployeeDocument(Datastore datastore) {

        this.datastore = datastore;
        application = datastore.getApplication();
    }

    /**
     * Wraps an existing document and takes the application and datastore from it, so later queries
     * run against the same store.
     */
    public EmployeeDocument(Document document) {

        this.document = document;
        application = document.getApplication();
        datastore = document.getDatastore();
    }

    @Override
    public String getId() {

        // The identifier is the value of the document field named Employee.
        return document.stringValue("Employee");
    }

    @Override
    public void setId(String id) {

        document.setValue("Employee", id);
    }

    @Override
    public String getCaption(boolean includeType) {

        return document.getDisplayName(includeType);
    }

    @Override
    public Entity find(String id) {

        // Builds a link to the Employee record keyed by the given id in this datastore, with
        // access control disabled on the link.
        DocumentLink link = new DocumentLink(".", datastore.getName(), "Employee", Value.create(id));
        link.setAccessControl(false);

        // Both an access failure and a missing record give null, so callers cannot tell them
        // apart; a found record is wrapped in a new instance rather than loaded into this one.
        try {

            Document document = application.getDocument(link);
            return new EmployeeDocument(document);
        }
        catch (AccessException ex) {

            // ERROR_LOG choose proper log handling
            return null;
        }
        catch (DataNotFoundException ex) {

            return null;
        }
    }

    @Override
    public Set findByPersonalNumber(String personalNumber) {

        // Collects every Employee record whose PersonalNumber equals the argument; nothing here
        // enforces uniqueness, so the set may hold several entities, or none when nothing matches.
        Set result = new HashSet();

        Application application = document.getApplication();
        Query query = com.infodesire.v20.datastore.Query.create(false, "Employee");
        query.setSpecialProperty("SQL_LoadAll", new Value(true));
        query.add(Query.exp("PersonalNumber", "=", Value.create(personalNumber)));

        CollectionDocument documents = application.performQuery(query);

        for (int i=0; i<documents.getDocumentCount(); i++) {

            Document document = documents.getDocument(i);
            // Each record becomes an entity through the factory, not through this class's
            // constructor, so the element type is whatever the factory builds for that document.
            result.add(DocumentEntityFactory.create(document));
        }

        return result;
    }

    @Override
    protected void loadContracts() {

        // Contracts are the links listed in the document's Contracts collection, each resolved to
        // an entity.
        EntityListImpl contracts = new EntityListImpl(this);

        Application application = document.getApplication();

        Collection collection = document.collectionValue("Contracts");

        for (int i=0; i<collection.size(); i++) {

            DocumentLink link = collection.get(i).documentLinkValue();

            try {

                // A broken link is logged and skipped, so the list holds only the contracts that
                // could be loaded; for example, three links with one dangling give two entries.
                contracts.add(DocumentEntityFactory.load(link, application));
            }
            catch (BrokenLinkException ex) {

                // ERROR_LOG: protokollieren
                application.log(ex);
            }
        }

        // The list is handed to the superclass only after every link has been tried.
        setContracts(contracts);
    }

    public String getPersonalNumber() {

        return document.stringValue("PersonalNumber");
    }

    public void setPersonalNumber(String personalNumber) {

        document.setValue("PersonalNumber", personalNumber);
    }

    @Override
    public Document getDocument() {

        return document;
    }

    @Override
    public void save()
            throws ApplicationException, DatastoreException {

        document.save(true, false);
    }

    @Override
    public void remove()
            throws ApplicationException, DatastoreException {

        // ERROR_LOG: cope with acces rights
        try {

            document.delete(true, true);

        }
        catch (AccessException ex) {

            document.getApplication().log(ex);
            // The failure is logged and then rethrown, so the caller still sees the denied delete.
            throw ex;
        }
    }

    public double getMaxCapability() {

        return document.doubleValue("MaxCapability");
    }

    public void setMaxCapability(double maxCapability) {

        document.setValue("MaxCapability", maxCapability);
    }

    public double getWorkTime() {

        return document.doubleValue("WorkTime");
    }

    public void setWorkTime(double workTime) {

        document.setValue("WorkTime", workTime);
    }

    @Override
    public boolean getActive() {

        return document.booleanValue("Active");
    }

    @Override
    public void setActive(boolean active) {

        document.setValue("Active", active);
    }

    @Override
    protected void loadCalendar() {

        // Tries the calendar of the employee's own Filiale first; only when that finds none does
        // it fall back to the Filiale named in the system Config document.
        loadCalendarImpl(getFiliale());

        if (calendar==null) {

            Query query = com.infodesire.v20.datastore.Query.create (false, "Config");
            CollectionDocument configs = application.performQuery(query);

            // Having no Config document at all is treated as a fatal setup error.
            if (configs.getDocumentCount()==0) {

                throw new RuntimeException ("No config document available");
            }

            // Several Config documents are tolerated with a logged message, and the first one
            // returned is used.
            if (configs.getDocumentCount()>1) {

                // ERROR_LOG: use standard logging
                application.logError ("More than one config documents found: '" + configs.getCollection() + "'" +
                        " Using first document." +
                        " Please delete surplus config documents." );
            }

            String defaultFiliale = configs.getDocument(0).stringValue("Filiale");
            loadCalendarImpl (defaultFiliale);

            // If the default Filiale has no calendar either, this fails rather than leaving
            // calendar null.
            if (calendar==null) {

                throw new RuntimeException ("System configuration problem: no calendar found for '" + defaultFiliale + "'");
            }
        }
    }

    /**
     * Looks up Calendar records whose Filiale equals the argument and sets the first one as the
     * calendar. With no match it returns without touching the calendar, which is why loadCalendar
     * tests calendar for null after each call.
     */
    private void loadCalendarImpl(String filiale) {

        Application application = document.getApplication();

        Query query = com.infodesire.v20.datastore.Query.create(false, "Calendar");
        query.setSpecialProperty("SQL_LoadAll", new Value(true));
        query.add(Query.exp("Filiale", "=", Value.create(filiale)));

        CollectionDocument calendars = application.performQuery(query);

        if (calendars.getDocumentCount()==0) {

            return;
        }

        setCalendar((Calendar) DocumentEntityFactory.create(calendars.getDocument(0)));
    }

    public String getFiliale() {

        return document.stringValue("Filiale");
    }

    public void setFiliale(String filiale) {

        document.setValue("Filiale", filiale);
    }

    @Override
    public DateList findVacations(Date start, Date end) {

        // The result spans start to end. A null bound is passed through and also leaves that side
        // of the date filter open, so findVacations(null, null) covers all of the employee's
        // matching records.
        DateList result = new DateList(start, end);

        Application application = document.getApplication();
        Query query = com.infodesire.v20.datastore.Query.create(false, "WorkingTime");
        query.setSpecialProperty("SQL_LoadAll", new Value(true));
        // Only WorkingTime records that link to this employee's document and whose Presence field
        // equals the literal Holyday count as vacations.
        query.add(Query.exp("Employee", "=", Value.create(document.createDocumentLink())));
        query.add(Query.exp("Presence", "=", Value.create("Holyday")));

        if (start!=null) {

            query.add(Query.exp("Date", ">=", Value.create(new DateTime(start))));
        }

        if (end!=null) {

            query.add(Query.exp("Date", "<=", Value.create(new DateTime(end))));
        }

        CollectionDocument documents = application.performQuery(query);

        for (int i=0; i<documents.getDocumentCount(); i++) {

            Document document = documents.getDocument(i);
            // Each entry is keyed by the record's Date field, converted to a java.util.Date.
            result.put(document.dateValue("Date").getTime(), DocumentEntityFactory.create(document));
        }

        return result;
    }

    @Override
    public DateList findAbsences(Date start, Date end) {

        DateList result = new DateList(start, end);

        Application application = document.getApplication();
        Query query = com.infodesire.v20.datastore.Query.create(false, "WorkingTime");
        query.setSpecialProperty("SQL_LoadAll", new Value(true));
        query.add(Query.exp("Employee", "=", Value.create(document.createDocumentLink())));
        // Unlike findVacations, any Presence other than Present counts here, so vacation records
        // are included alongside the other kinds of absence.
        query.add(Query.exp("Presence", "<>", Value.create("Present")));

        if (start!=null) {

            query.add(Query.exp("Date", ">=", Value.create(new DateTime(start))));
        }

        if (end!=null) {

            query.add(Query.exp("Date", "<=", Value.create(new DateTime(end))));
        }

        CollectionDocument documents = application.performQuery(query);

        for (int i=0; i<documents.getDocumentCount(); i++) {

            Document document = documents.getDocument(i);
            result.put(document.dateValue("Date").getTime(), DocumentEntityFactory.create(document));
        }

        return result;
    }

    @Override
    protected void loadJobs() {

        // A fresh set is assigned on each call, so loading replaces earlier jobs rather than
        // adding to them.
        jobs = new HashSet();
        Query query = com.infodesire.v20.datastore.Query.create(false, "Job");
        query.setSpecialProperty("SQL_LoadAll", new Value(true));
        // Jobs are found by querying Job records whose Employee field links to this document, not
        // by reading a collection on the employee itself.
        query.add(Query.exp("Employee", "=", Value.create(document.createDocumentLink())));

        Application application = document.getApplication();
        CollectionDocument documents = application.performQuery(query);

        for (int i=0; i<documents.getDocumentCount(); i++) {

            Document document = documents.getDocument(i);
            jobs.add(DocumentEntityFactory.create(document));
        }
    }

    @Override
    public void reload()
            throws DatastoreException {

        // The document is refreshed first; then the calendar, contracts and jobs held by the
        // superclass are set to null, so objects built from the old state are dropped.
        document.reload();

        super.setCalendar(null);
        super.setContracts(null);
        super.setJobs(null);
     }

    public String getAddress() {

        return document.stringValue("Address");
    }

    public void setAddress(String address) {

        document.setValue("Address", address);
    }

    public String getPostalCode() {

        return document.stringValue("PostalCode");
    }

    public void setPostalCode(String postalCode) {

        document.setValue("PostalCode", postalCode);
    }

    public String getCity() {

        return document.stringValue("City");
    }

    public void setCity(String city) {

        document.setValue("City", city);
    }

    public String getCountry() {

        return document.stringValue("Country");
    }

    public void setCountry(String country) {

        document.setValue("Country", country);
    }

    public String getWorkPhone() {

        return document.stringValue("WorkPhone");
    }

    public void setWorkPhone(String workPhone) {

        document.setValue("WorkPhone", workPhone);
    }

    public String getHomePhone() {

        return document.stringValue("HomePhone");
    }

    public void setHomePhone(String homePhone) {

        document.setValue("HomePhone", homePhone);
    }

    public String getHandy() {

        return document.stringValue("Handy");
    }

    public void setHandy(String handy) {

        document.setValue("Handy", handy);
    }

    public String getEmail() {

        return document.stringValue("Email");
    }

    public void setEmail(String email) {

        document.setValue("Email", email);
    }

    public String getDepartment() {

        return document.stringValue("Department");
    }

    public void setDepartment(String department) {

        document.setValue("Department", department);
    }

    public String getFunction() {

        return document.stringValue("Function");
    }

    public void setFunction(String function) {

        document.setValue("Function", function);
    }

    public String getName() {

        return document.stringValue("Name");
    }

    public void setName(String name) {

        document.setValue("Name", name);
    }

    public String getFirstName() {

        return document.stringValue("FirstName");
    }

    public void setFirstName(String firstName) {

        document.setValue("FirstName", firstName);
    }

    @Override
    protected void loadCostCenterDocument() {

        try {

            // The CostCenter link field is resolved through the factory and cast; a broken link is
            // only logged, leaving the cost center unset.
            setCostCenterDocument((CostCenter) DocumentEntityFactory.load(document.documentLinkValue("CostCenter"), application));
        }
        catch (BrokenLinkException ex) {

            // ERROR_LOG: use standard log
            application.log(ex);
        }
    }

    @Override
    public Date getTrackingRestriction() {

        DateTime date = document.dateTimeValue("TrackingRestriction");
        // An unset field yields null instead of a DateTime, and that null is passed on to the
        // caller.
        return date==null ? null : date.getTime();
    }

    @Override
    public void setTrackingRestriction(Date trackingRestriction) {

        document.setValue("TrackingRestriction", new DateTime(trackingRestriction));
    }

    @Override
    public Date getTrackingRestrictionPrev() {

        DateTime date = document.dateTimeValue("TrackingRestrictionPrev");
        return date==null ? null : date.getTime();
    }

    @Override
    public void setTrackingRestrictionPrev(Date trackingRestrictionPrev) {

        document.setValue("TrackingRestrictionPrev", new DateTime(trackingRestrictionPrev));
    }

    public String getStatus() {

        return document.stringValue("Status");
    }

    public void setStatus(String status) {

        document.setValue("Status", status);
    }
}
