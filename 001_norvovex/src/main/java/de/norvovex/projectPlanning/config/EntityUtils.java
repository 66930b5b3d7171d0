/*
 * Reads, writes and renders named fields of process, job, project and milestone entities by
 * dispatching first on the entity type and then on the field name. getValue wraps a getter result
 * in a Value, setValue unwraps a Value and calls the matching setter, getLocalizedValue produces
 * display text through the entity's backing document where there is one, and newValue supplies an
 * empty Value of the kind each field uses. Several process fields are held by the process's job
 * and are forwarded to it, which works only when the process has exactly one job; otherwise these
 * calls throw. References to other entities travel as document links: reads build a link from the
 * referenced entity's document, and writes resolve the link's first key through the factory.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ResourceItem;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.OccupationDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.document.ResourceItemDocument;

/**
 * Holds only static methods and no state, so callers need no instance or setup.
 */
public class EntityUtils {
	
    /**
     * Each branch casts the entity to its concrete type and returns a new Value from the matching
     * getter. References come back as links to the referenced object's document, so the cast
     * requires that object to be the document-backed subtype. An unknown entity type or field
     * throws RuntimeException, and a null field fails with NullPointerException at the first
     * equals call.
     */
    public static Value getValue(Entity entity, String field) {

    	if (entity.getEntityType() == EntityType.PROCESS) {
    		
    		// Fully qualified because the simple name Process would clash with java.lang.Process,
    		// which every Java file imports implicitly.
    		de.norvovex.pmkernel.Process process = (de.norvovex.pmkernel.Process) entity;
    		
            if (field.equals("Fixed")) {
            	return new Value(process.getFixed());
            }
            else if (field.equals("Number")) {
            	return new Value(process.getNumber());
            }
            else if (field.equals("Description")) {
            	return new Value(process.getDescription());
            }
            else if (field.equals("EstimatedTime")) {
            	return new Value(process.getEstimatedTime());
            }            
            else if (field.equals("BeginDatePlanning")) {
            	// Dates are wrapped in DateTime and tagged with code 4, the same code newValue
            	// gives these two fields, so a value that is read and an empty one have the same
            	// kind.
            	return new Value(new DateTime (process.getBeginDatePlanning()), (byte) 4);
            }            
            else if (field.equals("EndDatePlanning")) {
            	return new Value(new DateTime (process.getEndDatePlanning()), (byte) 4);
            }
            else if (field.equals("Project")) {
            	// The cast requires the process's project to be a ProjectDocument; any other
            	// Project implementation fails here with ClassCastException.
            	return new Value(((ProjectDocument)process.getProject()).getDocument().createDocumentLink());
            }
            else if (field.equals("Employee")) {
            	// Employee is held by the job, so a process answers only when it has exactly one
            	// job, by recursing into the JOB branch with that job. For example, a process with
            	// two jobs asking for Employee reaches the throw below, and so does a process with
            	// no jobs.
            	if (process.getJobs().size() == 1) {
                	return getValue(process.getJobs().get(0), field);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else if (field.equals("Occupation")) {
            	// Occupation is held by the process itself, so unlike Employee it is not forwarded
            	// to a job.
            	return new Value(((OccupationDocument)process.getOccupation()).getDocument().createDocumentLink());
            }
            else if (field.equals("Priority")) {
            	// Same single-job rule as Employee; the recursive call returns the job's own
            	// priority.
            	if (process.getJobs().size() == 1) {
                	return getValue(process.getJobs().get(0), field);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else if (field.equals("AutomatedReleaseForTimeTracker")) {
            	if (process.getJobs().size() == 1) {
                	return getValue(process.getJobs().get(0), field);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else if (field.equals("External")) {
            	if (process.getJobs().size() == 1) {
                	return getValue(process.getJobs().get(0), field);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else if (field.equals("Phase")) {
            	if (process.getJobs().size() == 1) {
                	return getValue(process.getJobs().get(0), field);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else if (field.equals("ResourceItem")) {
            	// Forwarded the same way, so a single job without a resource item yields the empty
            	// code 8 value from the JOB branch.
            	if (process.getJobs().size() == 1) {
                	return getValue(process.getJobs().get(0), field);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else {
                // Any other field, including Probability, which only the project branch handles,
                // is rejected for processes.
                throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            }    		
    		
    	}
    	else if (entity.getEntityType() == EntityType.JOB) {
    		
    		// Job branch: every field is read directly from the job, with no forwarding.
    		Job job = (Job) entity;
    		
            if (field.equals("Fixed")) {
            	return new Value(job.getFixed());
            }
            else if (field.equals("Number")) {
            	return new Value(job.getNumber());
            }
            else if (field.equals("Description")) {
            	return new Value(job.getDescription());
            }
            else if (field.equals("EstimatedTime")) {
            	return new Value(job.getEstimatedTime());
            }            
            else if (field.equals("BeginDatePlanning")) {
            	return new Value(new DateTime (job.getBeginDatePlanning()), (byte) 4);
            }            
            else if (field.equals("EndDatePlanning")) {
            	return new Value(new DateTime (job.getEndDatePlanning()), (byte) 4);
            }            
            else if (field.equals("Project")) {
            	return new Value(((ProjectDocument)job.getProject()).getDocument().createDocumentLink());
            }
            else if (field.equals("Employee")) {
            	// The cast assumes the job's employee is an EmployeeDocument so that its document
            	// can supply the link.
            	return new Value(((EmployeeDocument)job.getEmployee()).getDocument().createDocumentLink());
            }
            else if (field.equals("Occupation")) {
            	return new Value(((OccupationDocument)job.getOccupation()).getDocument().createDocumentLink());
            }
            else if (field.equals("Phase")) {
            	return new Value(job.getPhase());
            }
            else if (field.equals("ResourceItem")) {
            	// A job may have no resource item; it then gets an empty Value with code 8, the
            	// code newValue uses for all reference fields, instead of a link.
            	if (job.getResourceItem() != null) {
                	return new Value(((ResourceItemDocument)job.getResourceItem()).getDocument().createDocumentLink());
            	}
            	else {
                	return new Value((byte) 8);
            	}
            }
            else if (field.equals("Priority")) {
            	return new Value (job.getPriority());
            }
            else if (field.equals("External")) {
            	return new Value (job.getExternal());
            }
            else if (field.equals("AutomatedReleaseForTimeTracker")) {
            	return new Value (job.getAutomatedReleaseForTimeTracker());
            }
            else {
                // Fields outside this list, such as Probability, are rejected for jobs.
                throw new RuntimeException ("Unsupported field '" + field + "'");
            }
    		
    	}
    	else if (entity.getEntityType() == EntityType.PROJECT) {
    		
    		// Project branch: the generic column names map onto project-specific getters, so
    		// EstimatedTime reads the project time planning and the two planning dates read the
    		// project begin and end dates.
    		Project project = (Project) entity;
    		
            if (field.equals("Fixed")) {
            	return new Value(project.getFixed());
            }
            else if (field.equals("Number")) {
            	return new Value(project.getNumber());
            }
            else if (field.equals("Description")) {
            	return new Value(project.getDescription());
            }
            else if (field.equals("EstimatedTime")) {
            	return new Value(project.getProjectTimePlanning());
            }            
            else if (field.equals("BeginDatePlanning")) {
            	return new Value(new DateTime (project.getProjectBeginDatePlanning()), (byte) 4);
            }            
            else if (field.equals("EndDatePlanning")) {
            	return new Value(new DateTime (project.getProjectEndDatePlanning()), (byte) 4);
            }        
            else if (field.equals("Probability")) {
            	return new Value(project.getProbability());
            }            
            else if (field.equals("Project")) {
            	// For a project, the Project field means its parent project.
            	Project parent = project.getParentProject();
            	if (parent != null) {
                	return new Value(((ProjectDocument)parent).getDocument().createDocumentLink());
            	}
            	else {
                	// A top-level project has no parent and gets the empty code 8 reference value
                	// rather than a link.
                	return new Value((byte) 8);
            	}
            }
            else if (field.equals("Priority")) {
            	return new Value (project.getPriority());
            }
            else {
                throw new RuntimeException ("Unsupported field '" + field + "'");
            }    		
    		
    	}
    	else if (entity.getEntityType() == EntityType.MILESTONE) {
    		
    		// Milestone branch: a milestone has one date, exposed as BeginDatePlanning.
    		// EstimatedTime throws with its own message, and fields with no case here, such as
    		// EndDatePlanning, fall through to the unsupported-field throw.
    		Milestone milestone = (Milestone) entity;
    		
            if (field.equals("Fixed")) {
            	return new Value(milestone.getFixed());
            }
            else if (field.equals("Number")) {
            	return new Value(milestone.getNumber());
            }
            else if (field.equals("Description")) {
            	return new Value(milestone.getDescription());
            }
            else if (field.equals("EstimatedTime")) {
            	throw new RuntimeException ("EstimatedTime undefined for type Milestone");
            }            
            else if (field.equals("BeginDatePlanning")) {
            	return new Value(new DateTime (milestone.getDate()), (byte) 4);
            }            
            else if (field.equals("Project")) {
            	return new Value(((ProjectDocument)milestone.getProject()).getDocument().createDocumentLink());
            }
            else if (field.equals("Employee")) {
            	return new Value(((EmployeeDocument)milestone.getEmployee()).getDocument().createDocumentLink());
            }
            else {
                throw new RuntimeException ("Unsupported field '" + field + "'");
            }    		
    		
    	}
    	else {
            // Other entity types, such as EMPLOYEE, OCCUPATION or RESOURCE_ITEM, are rejected.
            throw new RuntimeException ("Unsupported entity type '" + entity.getEntityType () + "'");
    	}

    }
    
    
    
    /**
     * Returns display text for a field. A process with at least one job takes the text from its
     * first job's document, even for fields the process holds itself, such as Number. Entities
     * without a backing document fall back to the toString of getValue, and document-backed ones
     * ask their document after the field name has been translated. Example: a process with three
     * jobs asking for Description gets the first job's localized Description.
     */
    public static String getLocalizedValue(Entity entity, String field) {
    	
    	if (entity.getEntityType() == EntityType.PROCESS) {
    		
    		de.norvovex.pmkernel.Process process = (de.norvovex.pmkernel.Process) entity;
    		// Unlike getValue there is no single-job check: with several jobs the first one
    		// answers. A process with no jobs skips this and continues with the checks below.
    		if (process.getJobs().size() > 0) {
    			// The cast requires the first job to be a JobDocument.
    			return ((JobDocument)(process.getJobs().get(0))).getDocument().getLocalizedValue(field);
    		}
    		
    	}
    	
    	// Entities without a document go through getValue, so they accept only the fields that
    	// getValue supports and throw the same way.
    	if (!( entity instanceof DocumentBasedEntity )) {
    		return getValue(entity, field).toString();
    	}
    	else {
    		
    		// Document field names differ from the column names for milestone and project dates
    		// and the project estimate, so they are translated before the lookup. For example, a project's EndDatePlanning
    		// is read from ProjectEndDatePlanning.
    		if ((entity.getEntityType() == EntityType.MILESTONE) && (field.equals("BeginDatePlanning"))) {
    			field = "Date";
    		}
    		else if ((entity.getEntityType() == EntityType.PROJECT) && (field.equals("BeginDatePlanning"))) {
    			field = "ProjectBeginDatePlanning";
    		}
    		else if ((entity.getEntityType() == EntityType.PROJECT) && (field.equals("EndDatePlanning"))) {
    			field = "ProjectEndDatePlanning";
    		}
    		else if ((entity.getEntityType() == EntityType.PROJECT) && (field.equals("EstimatedTime"))) {
    			field = "ProjectTimePlanning";
    		}
    		
    		// Field names not translated above, such as Number or Priority, are passed to the
    		// document unchanged.
    		return ((DocumentBasedEntity)entity).getDocument().getLocalizedValue(field);
    	}
    	
    }

    
    
    /**
     * Mirrors getValue: it dispatches on entity type and field, converts the Value with the
     * accessor matching the field (booleanValue, stringValue, doubleValue, dateValue or
     * documentLinkValue) and calls the entity's setter. A reference field is resolved by asking
     * the factory for an EntityAddress of the target type built from the link's first key, and a
     * null link clears the reference. An unsupported type or field throws RuntimeException without
     * setting anything.
     */
    public static void setValue(DocumentEntityFactory factory, Entity entity, String field, Value value) {
    	
    	if (entity.getEntityType() == EntityType.PROCESS) {
    		
    		de.norvovex.pmkernel.Process process = (de.norvovex.pmkernel.Process) entity;
    		
            if (field.equals("Fixed")) {
            	process.setFixed(value.booleanValue());
            }
            else if (field.equals("Number")) {
            	process.setNumber(value.stringValue());
            }
            else if (field.equals("Description")) {
            	process.setDescription(value.stringValue());
            }
            else if (field.equals("EstimatedTime")) { // delegate to job
            	// The estimate is held by the job, so only a process with exactly one job accepts
            	// it, and the recursive call writes it through the JOB branch.
            	EntityList jobs = process.getJobs();
            	if (jobs.size() == 1) {
            		setValue(factory, jobs.get(0), field, value);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }            
            else if (field.equals("BeginDatePlanning")) {
            	// A null date clears the planning date; otherwise the value stored is the number
            	// returned by getTime(). dateValue() is called twice, once for the check and once
            	// for the conversion.
            	process.setBeginDatePlanning(value.dateValue() == null ? null : value.dateValue().getTime());
            }            
            else if (field.equals("EndDatePlanning")) {
            	process.setEndDatePlanning(value.dateValue() == null ? null : value.dateValue().getTime());
            }
            else if (field.equals("Project")) {
            	// The link carries the project's key at index 0; a null link detaches the process
            	// from its project.
            	DocumentLink documentLink = value.documentLinkValue();
            	if (documentLink == null) {
                	process.setProject(null);
            	}
            	else {
                	// For example, a link whose first key is K becomes factory.find(new
                	// EntityAddress(PROJECT, K)), and the found entity, cast to Project, becomes
                	// the process's project.
                	process.setProject((Project)
                			factory.find(
                					new EntityAddress(EntityType.PROJECT, documentLink.getKey(0))));
            	}
            }
            else if (field.equals("Employee")) { // delegate to job
            	EntityList jobs = process.getJobs();
            	if (jobs.size() == 1) {
            		setValue(factory, jobs.get(0), field, value);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else if (field.equals("Occupation")) {
            	DocumentLink documentLink = value.documentLinkValue();
            	if (documentLink == null) {
                	process.setOccupation(null);
            	}
            	else {
                	// Occupation is set on the process itself and is not forwarded to its job.
                	process.setOccupation((Occupation)
                			factory.find(
                					new EntityAddress(EntityType.OCCUPATION,
                							documentLink.getKey(0))));
            	}
            }
            else if (field.equals("Priority")) { // delegate to job
            	EntityList jobs = process.getJobs();
            	if (jobs.size() == 1) {
            		setValue(factory, jobs.get(0), field, value);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else if (field.equals("AutomatedReleaseForTimeTracker")) { // delegate to job
            	EntityList jobs = process.getJobs();
            	if (jobs.size() == 1) {
            		setValue(factory, jobs.get(0), field, value);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else if (field.equals("Phase")) { // delegate to job
            	EntityList jobs = process.getJobs();
            	if (jobs.size() == 1) {
            		setValue(factory, jobs.get(0), field, value);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else if (field.equals("External")) { // delegate to job
            	EntityList jobs = process.getJobs();
            	if (jobs.size() == 1) {
            		setValue(factory, jobs.get(0), field, value);
            	}
            	else {
                    throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            	}
            }
            else {
                // ResourceItem and Probability have no case for processes and end here.
                throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            }
    		
    	}
    	else if (entity.getEntityType() == EntityType.JOB) {
    		
    		// Job branch: every field is stored directly, and each reference field is resolved
    		// with the entity type that matches the field.
    		Job job = (Job) entity;
    		
            if (field.equals("Fixed")) {
            	job.setFixed(value.booleanValue());
            }
            else if (field.equals("Number")) {
            	job.setNumber(value.stringValue());
            }
            else if (field.equals("Description")) {
            	job.setDescription(value.stringValue());
            }
            else if (field.equals("EstimatedTime")) {
            	job.setEstimatedTime(value.doubleValue());
            }            
            else if (field.equals("BeginDatePlanning")) {
            	job.setBeginDatePlanning(value.dateValue() == null ? null : value.dateValue().getTime());
            }            
            else if (field.equals("EndDatePlanning")) {
            	job.setEndDatePlanning(value.dateValue() == null ? null : value.dateValue().getTime());
            }            
            else if (field.equals("Project")) {
            	DocumentLink documentLink = value.documentLinkValue();
            	if (documentLink == null) {
                	job.setProject(null);
            	}
            	else {
                	job.setProject((Project)
                			factory.find(
                					new EntityAddress(EntityType.PROJECT, documentLink.getKey(0))));
            	}
            }
            else if (field.equals("Employee")) {
            	DocumentLink documentLink = value.documentLinkValue();
            	if (documentLink == null) {
                	job.setEmployee(null);
            	}
            	else {
                	job.setEmployee((Employee)
                			factory.find(
                					new EntityAddress(EntityType.EMPLOYEE, documentLink.getKey(0))));
            	}
            }
            else if (field.equals("Occupation")) {
            	DocumentLink documentLink = value.documentLinkValue();
            	if (documentLink == null) {
                	job.setOccupation(null);
            	}
            	else {
                	job.setOccupation((Occupation)
                			factory.find(
                					new EntityAddress(EntityType.OCCUPATION, documentLink.getKey(0))));
            	}
            }
            else if (field.equals("Phase")) {
            	job.setPhase(value.stringValue());
            }
            else if (field.equals("Priority")) {
            	job.setPriority(value.stringValue());
            }
            else if (field.equals("External")) {
            	job.setExternal(value.booleanValue());
            }
            else if (field.equals("AutomatedReleaseForTimeTracker")) {
            	job.setAutomatedReleaseForTimeTracker(value.booleanValue());
            }
            else if (field.equals("ResourceItem")) {
            	// RESOURCE_ITEM is the address type for this link; a null link removes the
            	// resource item, which getValue then reports as the empty code 8 value.
            	DocumentLink documentLink = value.documentLinkValue();
            	if (documentLink == null) {
                	job.setResourceItem(null);
            	}
            	else {
                	job.setResourceItem((ResourceItem)
                			factory.find(
                					new EntityAddress(EntityType.RESOURCE_ITEM, documentLink.getKey(0))));
            	}
            }
            else {
                throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            }
    		
    	}
    	else if (entity.getEntityType() == EntityType.PROJECT) {
    		
    		// Project branch uses the same project-specific setters whose getters getValue reads,
    		// so a value read and written back lands on the same property; the Project field sets
    		// the parent project.
    		Project project = (Project) entity;
    		
            if (field.equals("Fixed")) {
            	project.setFixed(value.booleanValue());
            }
            else if (field.equals("Number")) {
            	project.setNumber(value.stringValue());
            }
            else if (field.equals("Description")) {
            	project.setDescription(value.stringValue());
            }            
            else if (field.equals("EstimatedTime")) {
            	project.setProjectTimePlanning(value.doubleValue());
            }            
            else if (field.equals("BeginDatePlanning")) {
            	project.setProjectBeginDatePlanning(value.dateValue() == null ? null : value.dateValue().getTime());
            }            
            else if (field.equals("EndDatePlanning")) {
            	project.setProjectEndDatePlanning(value.dateValue() == null ? null : value.dateValue().getTime());
            }            
            else if (field.equals("Project")) {
            	DocumentLink documentLink = value.documentLinkValue();
            	if (documentLink == null) {
                	project.setParentProject(null);
            	}
            	else {
                	project.setParentProject((Project)
                			factory.find(
                					new EntityAddress(EntityType.PROJECT, documentLink.getKey(0))));
            	}
            }
            else if (field.equals("Priority")) {
            	project.setPriority(value.stringValue());
            }
            else if (field.equals("Probability")) {
            	// Probability is settable only for projects.
            	project.setProbability(value.doubleValue());
            }
            else {
                throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            }
    		
    	}
    	else if (entity.getEntityType() == EntityType.MILESTONE) {
    		
    		// Milestone branch: BeginDatePlanning writes the single milestone date, and
    		// EstimatedTime is rejected with its own message.
    		Milestone milestone = (Milestone) entity;
    		
            if (field.equals("Fixed")) {
            	milestone.setFixed(value.booleanValue());
            }
            else if (field.equals("Number")) {
            	milestone.setNumber(value.stringValue());
            }
            else if (field.equals("Description")) {
            	milestone.setDescription(value.stringValue());
            }
            else if (field.equals("EstimatedTime")) {
            	throw new RuntimeException ("EstimatedTime undefined for type Milestone");
            }            
            else if (field.equals("BeginDatePlanning")) {
            	milestone.setDate(value.dateValue() == null ? null : value.dateValue().getTime());
            }            
            else if (field.equals("Project")) {
            	DocumentLink documentLink = value.documentLinkValue();
            	if (documentLink == null) {
                	milestone.setProject(null);
            	}
            	else {
                	milestone.setProject((Project)
                			factory.find(
                					new EntityAddress(EntityType.PROJECT, documentLink.getKey(0))));
            	}
            }
            else if (field.equals("Employee")) {
            	DocumentLink documentLink = value.documentLinkValue();
            	if (documentLink == null) {
                	milestone.setEmployee(null);
            	}
            	else {
                	milestone.setEmployee((Employee)
                			factory.find(
                					new EntityAddress(EntityType.EMPLOYEE, documentLink.getKey(0))));
            	}
            }
            else {
                throw new RuntimeException ("Unsupported field '" + field + "' for entity type '" + entity.getEntityType () + "'");
            }
    		
    	}
    	else {
            // Same entity types are rejected as in getValue.
            throw new RuntimeException ("Unsupported entity type '" + entity.getEntityType () + "'");
    	}

    }
    
    
    
    /**
     * Returns an empty Value for a field, chosen by the field name alone and independent of entity
     * type. Where getValue builds a Value with an explicit code, these codes agree with it: 4 for
     * the planning dates and 8 for reference fields. Unknown fields throw RuntimeException.
     */
    public static Value newValue(String field) {
         
    	if (field.equals("Fixed")) {
    		// Fixed, External and AutomatedReleaseForTimeTracker, the fields that setValue writes
    		// with booleanValue(), share code 3.
    		return new Value((byte) 3);
    	}
    	else if (field.equals("Number")) {
    		// Number, Description, Phase and Priority, the fields that setValue writes with
    		// stringValue(), share code 0.
    		return new Value((byte) 0);
    	}
    	else if (field.equals("Description")) {
    		return new Value((byte) 0);
    	}
    	else if (field.equals("EstimatedTime")) {
    		// EstimatedTime and Probability, the fields that setValue writes with doubleValue(),
    		// share code 2.
    		return new Value((byte) 2);
    	}            
    	else if (field.equals("BeginDatePlanning")) {
    		return new Value((byte) 4);
    	}            
    	else if (field.equals("EndDatePlanning")) {
    		return new Value((byte) 4);
    	}            
    	else if (field.equals("Project")) {
    		// Project, Employee, Occupation and ResourceItem, the link-valued fields, share code
    		// 8.
    		return new Value((byte) 8);
    	}            
    	else if (field.equals("Employee")) {
    		return new Value((byte) 8);
    	}            
    	else if (field.equals("Occupation")) {
    		return new Value((byte) 8);
    	}            
    	else if (field.equals("Phase")) {
    		return new Value((byte) 0);
    	}            
    	else if (field.equals("Priority")) {
    		return new Value((byte) 0);
    	}            
    	else if (field.equals("External")) {
    		return new Value((byte) 3);
    	}            
    	else if (field.equals("AutomatedReleaseForTimeTracker")) {
    		return new Value((byte) 3);
    	}            
    	else if (field.equals("ResourceItem")) {
    		return new Value((byte) 8);
    	}            
    	else if (field.equals("Probability")) {
    		return new Value((byte) 2);
    	}            
    	else {
            throw new RuntimeException ("Unsupported field '" + field + "'");
    	}
    	
    }

}
