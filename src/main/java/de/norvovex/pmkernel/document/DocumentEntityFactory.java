/*
 * Translates between entity types and stored documents. create(EntityType) makes a new document of
 * the matching document type through the application and wraps it. It then assigns the owner, if
 * setDocumentOwner found one earlier. The static load methods follow document links and wrap the
 * target through create(Document), which chooses the wrapper by the document's type string. find
 * resolves an address through one lazily built, cached entity per type, whose own find performs
 * the lookup. Owner and cache are per-instance state, so setDocumentOwner must run before create
 * for ownership to apply.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.ValueList;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;

import java.util.HashMap;
import java.util.Map;

public class DocumentEntityFactory implements EntityFactory, EntityFinder {

    /**
     * Passed whole to the PROCESS and PROJECT_TIMING entities, which are built from the datastore
     * instead of from a freshly created document.
     */
    private Datastore datastore;
    private Application application;
    /**
     * Stays null until setDocumentOwner resolves a user; while null, create leaves the new
     * document's ownership untouched.
     */
    private User documentOwner;
    /**
     * Holds one entity per type, used only as a lookup handle by find; entries are added on first
     * use and never replaced or removed.
     */
    private Map<EntityType, Entity> finderCache = new HashMap<>();

    public DocumentEntityFactory(Datastore datastore) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }

    @Override
    public Entity create(EntityType type) {
        Entity result = null;
        if (type == EntityType.EMPLOYEE) {
            result = new EmployeeDocument(application.create("Employee"));
        } else if (type == EntityType.EMPLOYEE_CONTRACT) {
            result = new EmployeeContractDocument(application.create("EmployeeContract"));
        } else if (type == EntityType.JOB) {
            result = new JobDocument(application.create("Job"));
        } else if (type == EntityType.PROJECT) {
            result = new ProjectDocument(application.create("Project"));
        } else if (type == EntityType.CURRENCY) {
            result = new CurrencyDocument(application.create("Currency"));
        } else if (type == EntityType.TIME_TRACKING) {
            result = new TimeTrackingDocument(application.create("TimeTracking"));
        } else if (type == EntityType.PROCESS) {
            // No new document is requested here; the entity gets the datastore itself.
            result = new ProcessDocument(datastore);
        } else if (type == EntityType.COST_CENTER) {
            result = new CostCenterDocument(application.create("CostCenter"));
        } else if (type == EntityType.DIRECT_COST) {
            result = new DirectCostDocument(application.create("DirectCost"));
        } else if (type == EntityType.COST) {
            result = new CostDocument(application.create("Cost"));
        } else if (type == EntityType.VALUE_ADDED_TAX) {
            result = new ValueAddedTaxDocument(application.create("ValueAddedTax"));
        } else if (type == EntityType.PROJECT_TIMING) {
            result = new ProjectTimingDocument(datastore);
        } else if (type == EntityType.MILESTONE) {
            result = new MilestoneDocument(application.create("Milestone"));
        } else if (type == EntityType.DEADLINE) {
            result = new DeadlineDocument(application.create("Deadline"));
        } else if (type == EntityType.OCCUPATION) {
            result = new OccupationDocument(application.create("Occupation"));
        } else if (type == EntityType.RESOURCE_ITEM) {
            result = new ResourceItemDocument(application.create("ResourceItem"));
        } else if (type == EntityType.CALENDAR) {
            result = new CalendarDocument(application.create("Calendar"));
        } else if (type == EntityType.HOLIDAY) {
            // This document type string must match the one create(Document) tests for HOLIDAY, or
            // loaded holiday documents will not be wrapped.
            result = new HolidayDocument(application.create("Holyday"));
        } else if (type == EntityType.CUSTOMER) {
            result = new CustomerDocument(application.create("Customer"));
        } else if (type == EntityType.CONTACT) {
            result = new ContactDocument(application.create("Contact"));
        } else if (type == EntityType.WORKING_TIME) {
            result = new WorkingTimeDocument(application.create("WorkingTime"));
        } else if (type == EntityType.PROJECT_PLANNING) {
            result = new ProjectPlanningDocument(application.create("ProjectPlanning"));
        } else if (type == EntityType.STATE) {
            result = new StateDocument(application.create("State"));
        } else if (type == EntityType.MODULE_HEAD) {
            result = new ModuleHeadDocument(application.create("ModuleHead"));
        } else if (type == EntityType.MODULE_VERSION) {
            result = new ModuleVersionDocument(application.create("ModuleVersion"));
        } else if (type == EntityType.TICKET) {
            result = new TicketDocument(application.create("Ticket"));
        } else if (type == EntityType.DETAIL_BUDGET) {
            result = new DetailBudgetDocument(application.create("DetailBudget"));
        } else {
            throw new RuntimeException("Entity type '" + type + "' is not supported.");
        }

        // Only DocumentBasedEntity results expose a document to own; any other result is returned
        // without an owner.
        if (result instanceof DocumentBasedEntity && documentOwner != null) {
            AccessManager accessManager = application.getAccessManager();
            accessManager.setOwner(((DocumentBasedEntity) result).getDocument(), documentOwner);
        }

        return result;
    }

    /**
     * Loads an entity located by a document id value list.
     */
    public static Entity load(Document document, String field, int index) throws BrokenLinkException {
        // Reads the element at the given position of a collection field and treats it as a link;
        // an empty element gives a null link and so a null result.
        ValueList collection = document.collectionValue(field);
        DocumentLink link = collection.get(index).documentLinkValue();
        if (link == null) {
            return null;
        } else {
            // Access control is switched off on the link before resolving it; an AccessException
            // that still occurs yields null rather than an error.
            link.setAccessControl(false);
            try {
                Document target = document.getApplication().getDocument(link);
                return create(target);
            } catch (AccessException ex) {
                return null;
            } catch (DataNotFoundException ex) {
                // A link whose target is gone is reported with the source document, field and
                // position so the broken entry can be found.
                throw new BrokenLinkException(document, field, index);
            }
        }
    }

    /**
     * BrokenLinkException must be unchecked, since this method throws it without declaring it. The
     * field is used only to describe a broken link; the caller supplies the link itself.
     */
    public static Entity load(Document document, String field, DocumentLink link) {

        if (link == null) {
            return null;
        } else {
            link.setAccessControl(false);
            try {
                Document target = document.getApplication().getDocument(link);
                return create(target);
            } catch (AccessException ex) {
                return null;
            } catch (DataNotFoundException ex) {
                throw new BrokenLinkException(document, field, link);
            }
        }
    }

    /**
     * Same resolution rules for a bare link: null for no link or a refused one, BrokenLinkException
     * for a link whose target no longer exists.
     */
    public static Entity load(DocumentLink link, Application application) {
        if (link == null) {
            return null;
        }
        link.setAccessControl(false);
        try {
            return create(application.getDocument(link));
        } catch (AccessException ex) {
            return null;
        } catch (DataNotFoundException ex) {
            // No source document is known here, so the exception can only carry the link.
            throw new BrokenLinkException(link);
        }
    }

    /**
     * Single-valued counterpart of the collection variant: the link is read directly from the
     * field, and a missing one gives null.
     */
    public static Entity load(Document document, String field) throws BrokenLinkException {
        DocumentLink link = document.documentLinkValue(field);
        if (link == null) {
            return null;
        } else {
            link.setAccessControl(false);
            try {
                Document target = document.getApplication().getDocument(link);
                return create(target);
            } catch (AccessException ex) {
                return null;
            } catch (DataNotFoundException ex) {
                throw new BrokenLinkException(document, field);
            }
        }
    }

    /**
     * Picks the wrapper by exact, case-sensitive comparison of the document type. Any other string
     * throws ClassCastException. Budget, Unit, Portfolio and CostUnit documents are wrapped here
     * although create(EntityType) does not build them, and the PROCESS and PROJECT_TIMING entities
     * have no type string here.
     */
    public static Entity create(Document document) {
        String documentType = document.getType();
        if (documentType.equals("Employee")) {
            return new EmployeeDocument(document);
        }
        if (documentType.equals("EmployeeContract")) {
            return new EmployeeContractDocument(document);
        }
        if (documentType.equals("Job")) {
            return new JobDocument(document);
        }
        if (documentType.equals("Project")) {
            return new ProjectDocument(document);
        }
        if (documentType.equals("Currency")) {
            return new CurrencyDocument(document);
        }
        if (documentType.equals("TimeTracking")) {
            return new TimeTrackingDocument(document);
        }
        if (documentType.equals("CostCenter")) {
            return new CostCenterDocument(document);
        }
        if (documentType.equals("DirectCost")) {
            return new DirectCostDocument(document);
        }
        if (documentType.equals("Cost")) {
            return new CostDocument(document);
        }
        if (documentType.equals("ValueAddedTax")) {
            return new ValueAddedTaxDocument(document);
        }
        if (documentType.equals("Milestone")) {
            return new MilestoneDocument(document);
        }
        if (documentType.equals("Deadline")) {
            return new DeadlineDocument(document);
        }
        if (documentType.equals("Occupation")) {
            return new OccupationDocument(document);
        }
        if (documentType.equals("ResourceItem")) {
            return new ResourceItemDocument(document);
        }
        if (documentType.equals("Calendar")) {
            return new CalendarDocument(document);
        }
        if (documentType.equals("Holyday")) {
            return new HolidayDocument(document);
        }
        if (documentType.equals("Customer")) {
            return new CustomerDocument(document);
        }
        if (documentType.equals("Contact")) {
            return new ContactDocument(document);
        }
        if (documentType.equals("WorkingTime")) {
            return new WorkingTimeDocument(document);
        }
        if (documentType.equals("ProjectPlanning")) {
            return new ProjectPlanningDocument(document);
        }
        if (documentType.equals("State")) {
            return new StateDocument(document);
        }
        if (documentType.equals("ModuleHead")) {
            return new ModuleHeadDocument(document);
        }
        if (documentType.equals("ModuleVersion")) {
            return new ModuleVersionDocument(document);
        }
        if (documentType.equals("Ticket")) {
            return new TicketDocument(document);
        }
        if (documentType.equals("Budget")) {
            return new BudgetDocument(document);
        }
        if (documentType.equals("DetailBudget")) {
            return new DetailBudgetDocument(document);
        }
        if (documentType.equals("Unit")) {
            return new UnitDocument(document);
        }
        if (documentType.equals("Portfolio")) {
            return new PortfolioDocument(document);
        }
        if (documentType.equals("CostUnit")) {
            return new CostUnitDocument(document);
        }
        // Reached only after every known type string failed to match.
        throw new ClassCastException("No entity type available for document type '" + document.getType() + "'");
    }

    /**
     * The employee id is used as the user name within the application's client. If no user is
     * found, the previous owner, or null, is kept without any error. For example, an employee
     * without a user account leaves an earlier owner in place for later creates.
     */
    public void setDocumentOwner(Employee documentOwnerEmployee) {
        AccessManager accessManager = application.getAccessManager();
        User user = accessManager.getUserByName(application.getClientId(), documentOwnerEmployee.getId());
        if (user != null) {
            this.documentOwner = user;
        }
    }

    @Override
    public Entity find(EntityType type, String id) {
        return find(new EntityAddress(type, id));
    }

    @Override
    public Entity find(EntityAddress address) {
        Entity finder = finderCache.get(address.getEntityType());
        if (finder == null) {
            // PROCESS bypasses create so that no owner is assigned to the lookup entity; otherwise
            // it is built the same way.
            if (address.getEntityType() == EntityType.PROCESS) {
                finder = new ProcessDocument(datastore);
            } else {
                // Unsupported types throw from create here, before anything is put into the cache,
                // so a later call fails the same way.
                finder = create(address.getEntityType());
            }
            finderCache.put(address.getEntityType(), finder);
        }

        // The result is whatever the cached entity's find returns for the id, including a null for
        // an unknown id if that find returns one.
        return finder.find(address.getId());
    }

}
