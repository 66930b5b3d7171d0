/*
 * Exposes a ticket stored as a framework Document through the TicketModel interface. Plain
 * properties read and write document fields by name. Linked entities (module head, versions,
 * employees and entity lists) are kept in TicketModel. The protected load methods resolve them
 * through DocumentEntityFactory and pass the results to the public setters, which store them in
 * the superclass and write them back as document links. Broken links are logged and skipped rather
 * than thrown. An instance built from a Datastore holds no document; of its methods, find relies
 * only on datastore and application.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.TicketModel;

import java.awt.Color;
import java.util.Date;

public class TicketDocument
        extends TicketModel
        implements DocumentBasedEntity
{

    /**
     * Backing document that every getter and setter reads or writes by field name; it is null when
     * the instance was built from a Datastore.
     */
    private Document document;
    private Application application;
    private Datastore datastore;
    /**
     * Looked up by the module name "ProductManagement" and cast; only the fixed-version methods
     * consult it, to see whether module version control is disabled.
     */
    private ProductManagementModule productManagementModule;

    public TicketDocument(Datastore datastore) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
        this.productManagementModule = (ProductManagementModule) application.getModule("ProductManagement");
    }

    public TicketDocument(Document document) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
        this.productManagementModule = (ProductManagementModule) application.getModule("ProductManagement");
    }

    @Override
    public void setModuleHead(ModuleHead entity) {
        super.setModuleHead(entity);
        if (entity == null) {
            document.setValue("ModuleHead", new Value((byte) 8));
        } else {
            document.setValue("ModuleHead", ((ModuleHeadDocument) entity).getDocument().createDocumentLink());
        }
    }

    @Override
    protected void loadModuleHead() {
        try {
            ModuleHead e = (ModuleHead) DocumentEntityFactory.<ModuleHead>load(document, "ModuleHead");
            setModuleHead(e);
        } catch (BrokenLinkException ex) {
            application.log(ex);
        }
    }

    @Override
    public String getName() {
        return document.stringValue("Name");
    }

    @Override
    public void setName(String name) {
        document.setValue("Name", name);
    }

    @Override
    public String getNameLong() {
        return document.stringValue("NameLong");
    }

    @Override
    public void setNameLong(String nameLong) {
        document.setValue("NameLong", nameLong);
    }

    @Override
    public String getDescription() {
        return document.stringValue("Description");
    }

    @Override
    public void setDescription(String description) {
        document.setValue("Description", description);
    }

    @Override
    public String getDescription2() {
        return document.stringValue("Description2");
    }

    @Override
    public void setDescription2(String description2) {
        document.setValue("Description2", description2);
    }

    @Override
    public String getDescription3() {
        return document.stringValue("Description3");
    }

    @Override
    public void setDescription3(String description3) {
        document.setValue("Description3", description3);
    }

    @Override
    public String getDescription4() {
        return document.stringValue("Description4");
    }

    @Override
    public void setDescription4(String description4) {
        document.setValue("Description4", description4);
    }

    @Override
    public String getKeyword() {
        return document.stringValue("Keyword");
    }

    @Override
    public void setKeyword(String keyword) {
        document.setValue("Keyword", keyword);
    }

    @Override
    protected void loadKeywords() {
        EntityListImpl<Entity> keywords = new EntityListImpl<Entity>();
        Collection collection = document.collectionValue("Keywords");
        for (int i = 0; i < collection.size(); i++) {
            DocumentLink link = collection.get(i).documentLinkValue();
            try {
                Entity newentry = DocumentEntityFactory.load(document, "Keywords", i);
                keywords.add(newentry);
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
        setKeywords(keywords);
    }

    @Override
    public String getType() {
        return document.stringValue("Type");
    }

    @Override
    public void setType(String type) {
        document.setValue("Type", type);
    }

    @Override
    public Date getScheduledFrom() {
        // Converts the stored DateTime to a java.util.Date; the matching setter wraps the Date
        // back into a DateTime.
        return document.dateTimeValue("ScheduledFrom").getTime();
    }

    @Override
    public void setScheduledFrom(Date scheduledFrom) {
        document.setValue("ScheduledFrom", new DateTime(scheduledFrom));
    }

    @Override
    public Date getScheduledTo() {
        return document.dateTimeValue("ScheduledTo").getTime();
    }

    @Override
    public void setScheduledTo(Date scheduledTo) {
        document.setValue("ScheduledTo", new DateTime(scheduledTo));
    }

    @Override
    public void setFoundBy(Employee entity) {
        super.setFoundBy(entity);
        if (entity == null) {
            document.setValue("FoundBy", new Value((byte) 8));
        } else {
            document.setValue("FoundBy", ((EmployeeDocument) entity).getDocument().createDocumentLink());
        }
    }

    @Override
    protected void loadFoundBy() {
        try {
            Employee e = (Employee) DocumentEntityFactory.<Employee>load(document, "FoundBy");
            setFoundBy(e);
        } catch (BrokenLinkException ex) {
            application.log(ex);
        }
    }

    @Override
    public Date getFoundDate() {
        return document.dateTimeValue("FoundDate").getTime();
    }

    @Override
    public void setFoundDate(Date foundDate) {
        document.setValue("FoundDate", new DateTime(foundDate));
    }

    @Override
    public String getSeverity() {
        return document.stringValue("Severity");
    }

    @Override
    public void setSeverity(String severity) {
        document.setValue("Severity", severity);
    }

    @Override
    public String getStatus() {
        return document.stringValue("Status");
    }

    @Override
    public void setStatus(String status) {
        document.setValue("Status", status);
    }

    @Override
    public Date getFoundVersionDate() {
        return document.dateTimeValue("FoundVersionDate").getTime();
    }

    @Override
    public void setFoundVersionDate(Date foundVersionDate) {
        document.setValue("FoundVersionDate", new DateTime(foundVersionDate));
    }

    @Override
    public void setFoundVersion(ModuleVersion entity) {
        super.setFoundVersion(entity);
        if (entity == null) {
            document.setValue("FoundVersion", new Value((byte) 8));
        } else {
            document.setValue("FoundVersion", ((ModuleVersionDocument) entity).getDocument().createDocumentLink());
        }
    }

    @Override
    protected void loadFoundVersion() {
        try {
            ModuleVersion e = (ModuleVersion) DocumentEntityFactory.<ModuleVersion>load(document, "FoundVersion");
            setFoundVersion(e);
        } catch (BrokenLinkException ex) {
            application.log(ex);
        }
    }

    @Override
    public Date getFirstOccurrenceVersionDate() {
        return document.dateTimeValue("FirstOccurrenceVersionDate").getTime();
    }

    @Override
    public void setFirstOccurrenceVersionDate(Date firstOccurrenceVersionDate) {
        document.setValue("FirstOccurrenceVersionDate", new DateTime(firstOccurrenceVersionDate));
    }

    @Override
    public void setFirstOccurrenceVersion(ModuleVersion entity) {
        super.setFirstOccurrenceVersion(entity);
        if (entity == null) {
            document.setValue("FirstOccurrenceVersion", new Value((byte) 8));
        } else {
            document.setValue("FirstOccurrenceVersion", ((ModuleVersionDocument) entity).getDocument().createDocumentLink());
        }
    }

    @Override
    protected void loadFirstOccurrenceVersion() {
        try {
            ModuleVersion e = (ModuleVersion) DocumentEntityFactory.<ModuleVersion>load(document, "FirstOccurrenceVersion");
            setFirstOccurrenceVersion(e);
        } catch (BrokenLinkException ex) {
            application.log(ex);
        }
    }

    @Override
    public Date getFixedVersionDate() {
        return document.dateTimeValue("FixedVersionDate").getTime();
    }

    @Override
    public void setFixedVersionDate(Date fixedVersionDate) {
        document.setValue("FixedVersionDate", new DateTime(fixedVersionDate));
    }

    @Override
    public void setFixedVersion(ModuleVersion entity) {
        if (productManagementModule.getDisableModuleVersionControl()) {
            return;
        } else {
            super.setFixedVersion(entity);
        }
        if (entity == null) {
            document.setValue("FixedVersion", new Value((byte) 8));
        } else {
            document.setValue("FixedVersion", ((ModuleVersionDocument) entity).getDocument().createDocumentLink());
        }
    }

    @Override
    protected void loadFixedVersion() {
        if (productManagementModule.getDisableModuleVersionControl()) {
            return;
        } else {
            try {
                ModuleVersion e = (ModuleVersion) DocumentEntityFactory.<ModuleVersion>load(document, "FixedVersion");
                setFixedVersion(e);
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
    }

    @Override
    protected void loadDevelopers() {
        EntityListImpl<Entity> developers = new EntityListImpl<Entity>();
        Collection collection = document.collectionValue("Developers");
        for (int i = 0; i < collection.size(); i++) {
            DocumentLink link = collection.get(i).documentLinkValue();
            try {
                Entity newentry = DocumentEntityFactory.load(document, "Developers", i);
                developers.add(newentry);
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
        setDevelopers(developers);
    }

    @Override
    protected void loadTesters() {
        EntityListImpl<Entity> testers = new EntityListImpl<Entity>();
        Collection collection = document.collectionValue("Testers");
        for (int i = 0; i < collection.size(); i++) {
            DocumentLink link = collection.get(i).documentLinkValue();
            try {
                Entity newentry = DocumentEntityFactory.load(document, "Testers", i);
                testers.add(newentry);
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
        setTesters(testers);
    }

    @Override
    public void setDeveloper(Employee entity) {
        super.setDeveloper(entity);
        if (entity == null) {
            document.setValue("Developer", new Value((byte) 8));
        } else {
            document.setValue("Developer", ((EmployeeDocument) entity).getDocument().createDocumentLink());
        }
    }

    @Override
    protected void loadDeveloper() {
        try {
            Employee e = (Employee) DocumentEntityFactory.<Employee>load(document, "Developer");
            setDeveloper(e);
        } catch (BrokenLinkException ex) {
            application.log(ex);
        }
    }

    @Override
    public void setTester(Employee entity) {
        super.setTester(entity);
        if (entity == null) {
            document.setValue("Tester", new Value((byte) 8));
        } else {
            document.setValue("Tester", ((EmployeeDocument) entity).getDocument().createDocumentLink());
        }
    }

    @Override
    protected void loadTester() {
        try {
            Employee e = (Employee) DocumentEntityFactory.<Employee>load(document, "Tester");
            setTester(e);
        } catch (BrokenLinkException ex) {
            application.log(ex);
        }
    }

    @Override
    public double getEstimatedEffort() {
        return document.doubleValue("EstimatedEffort");
    }

    @Override
    public void setEstimatedEffort(double estimatedEffort) {
        document.setValue("EstimatedEffort", estimatedEffort);
    }

    @Override
    public double getEstimatedCosts() {
        return document.doubleValue("EstimatedCosts");
    }

    @Override
    public void setEstimatedCosts(double estimatedCosts) {
        document.setValue("EstimatedCosts", estimatedCosts);
    }

    @Override
    public String getBenefit() {
        return document.stringValue("Benefit");
    }

    @Override
    public void setBenefit(String benefit) {
        document.setValue("Benefit", benefit);
    }

    @Override
    protected void loadProjects() {
        EntityListImpl<Entity> projects = new EntityListImpl<Entity>();
        Collection collection = document.collectionValue("Projects");
        for (int i = 0; i < collection.size(); i++) {
            DocumentLink link = collection.get(i).documentLinkValue();
            try {
                Entity newentry = DocumentEntityFactory.load(document, "Projects", i);
                projects.add(newentry);
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
        setProjects(projects);
    }

    @Override
    protected void loadJobs() {
        EntityListImpl<Entity> jobs = new EntityListImpl<Entity>();
        Collection collection = document.collectionValue("Jobs");
        for (int i = 0; i < collection.size(); i++) {
            DocumentLink link = collection.get(i).documentLinkValue();
            try {
                Entity newentry = DocumentEntityFactory.load(document, "Jobs", i);
                jobs.add(newentry);
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
        setJobs(jobs);
    }

    @Override
    protected void loadRelatedTickets() {
        EntityListImpl<Entity> relatedTickets = new EntityListImpl<Entity>();
        Collection collection = document.collectionValue("RelatedTickets");
        for (int i = 0; i < collection.size(); i++) {
            DocumentLink link = collection.get(i).documentLinkValue();
            try {
                Entity newentry = DocumentEntityFactory.load(document, "RelatedTickets", i);
                relatedTickets.add(newentry);
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
        setRelatedTickets(relatedTickets);
    }

    @Override
    public String getId() {
        return document.stringValue("Id");
    }

    @Override
    public String getCaption(boolean includeType) {
        return document.getDisplayName(includeType);
    }

    /**
     * Looks a ticket up by its key in this instance's datastore, through a link to the "Ticket"
     * document type with access control switched off on the link. An access refusal and a missing
     * document both return null, so callers cannot tell them apart.
     */
    public Entity find(String id) {
        DocumentLink link = new DocumentLink(".", datastore.getName(), "Ticket", Value.create(id));
        link.setAccessControl(false);

        try {
            // This local document shadows the field: the new TicketDocument wraps the fetched
            // document, while this instance keeps its own.
            Document document = application.getDocument(link);
            return new TicketDocument(document);
        } catch (AccessException ex) {
            // the document is found, but access denied
            return null;
        } catch (DataNotFoundException ex) {
            // document not found
            return null;
        }

    }

    public Document getDocument() {
        return document;
    }

    public void save() throws ApplicationException, DatastoreException {
        document.save(true);
    }

    /**
     * An AccessException is logged and swallowed, so a refused deletion returns normally; other
     * failures propagate as the declared exceptions.
     */
    public void remove() throws ApplicationException, DatastoreException {
        try {
            document.delete(true, true, ArchiveManagerContainer.DEFAULT);
        } catch (AccessException ex) {
            document.getApplication().log(ex);
        }
    }

    /**
     * After the document is reloaded, the linked values held in TicketModel are reset through the
     * super setters. That bypasses the overrides here, which would write the byte-8 value into the
     * freshly reloaded link fields.
     */
    public void reload() throws DatastoreException {
        document.reload();

        super.setDeveloper(null);
        super.setDevelopers(null);
        super.setFirstOccurrenceVersion(null);
        super.setFixedVersion(null);
        super.setFoundBy(null);
        super.setFoundVersion(null);
        super.setJobs(null);
        super.setKeywords(null);
        super.setModuleHead(null);
        super.setProjects(null);
        super.setRelatedTickets(null);
        super.setTester(null);
        super.setTesters(null);
    }

    public LocalizedString getStateValue() {
        return document.getStateValue();
    }

    public Color getStateColor() {
        return document.getStateColor();
    }

    public boolean recalculateFigures(FigureAgeDefinition age, boolean onlyVisible,
                                      boolean recalculateOutdated)
    {
        // Passes straight through to the document's figure recalculation and returns its result
        // unchanged.
        return document.recalculateFigures(age, onlyVisible, recalculateOutdated);
    }

}
