/*
 * Reads, writes and creates planning field values on processes, jobs, projects and milestones. It
 * matches a field name against a fixed set of names for each entity type and calls that entity's
 * own getters and setters. Many process fields are forwarded to the process's jobs, while jobs,
 * projects and milestones fall back to a PlanningColumn taken from the given PlanningColumns for
 * names they do not handle themselves. Linked entities travel as DocumentLink values: reads wrap
 * the linked entity's document, and writes resolve the link's first key through the
 * DocumentEntityFactory. getLocalizedValue reads text straight from the backing document and
 * renames some fields through a static type-and-field map, newValue builds a fresh Value per field
 * name, and isSupported tells which fields apply to which entity type.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ObjectUtils;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.time.PersonDayTime;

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
import de.norvovex.pmkernel.document.ProcessDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectPlanning.FieldColumn;
import de.norvovex.projectPlanning.column.PlanningColumn;
import de.norvovex.projectPlanning.column.PlanningColumns;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** For some entity types and columns, get/set value of field */
public class EntityUtils {
    
    
    /**
     * Maps a pair of backing document type and planning field name to the name that field has
     * inside that document. Only getLocalizedValue consults it, and any pair not listed keeps the
     * planning name unchanged. It is private static state, filled once by the initializer below
     * and only read afterwards.
     */
    private static Map< SimpleCompoundKey, String > FIELD_MAPPINGS = new HashMap<>();
    static {
        // A Project document stores its planning begin date under a prefixed name, so
        // getLocalizedValue(project, "BeginDatePlanning", …) reads the document field
        // ProjectBeginDatePlanning. The next entries follow the same pattern.
        FIELD_MAPPINGS.put( new SimpleCompoundKey( "Project", "BeginDatePlanning" ), "ProjectBeginDatePlanning" );
        FIELD_MAPPINGS.put( new SimpleCompoundKey( "Project", "EndDatePlanning" ), "ProjectEndDatePlanning" );
        // EstimatedTime on a project means the planned project time, the same property getValue
        // and setValue use through getProjectTimePlanning and setProjectTimePlanning.
        FIELD_MAPPINGS.put( new SimpleCompoundKey( "Project", "EstimatedTime" ), "ProjectTimePlanning" );
        // A milestone has a single date, so its begin date is read from the document field Date,
        // the same value getValue obtains through getDate.
        FIELD_MAPPINGS.put( new SimpleCompoundKey( "Milestone", "BeginDatePlanning" ), "Date" );
    }

    
    /** Get value of field */
    public static Value getValue( Entity entity,
                                  String field,
                                  PlanningColumns columns ) {

        // Dispatches on the entity type first and then on the field name, compared
        // case-sensitively with equals. A null field throws a NullPointerException at the first
        // comparison. Each branch casts the entity to the concrete kernel class for its type.
        if (entity.getEntityType() == EntityType.PROCESS) {
            
            // Process branch: every field not named below throws here directly. Unlike the job,
            // project and milestone branches, it never consults the PlanningColumns.
            de.norvovex.pmkernel.Process e =
                    (de.norvovex.pmkernel.Process) entity;
            if (field.equals( "Fixed" )) {
                // Fields the process holds itself are wrapped directly in a Value built from the
                // getter's result.
                return new Value( e.getFixed() );
            }
            else
            if (field.equals( "Number" )) {
                return new Value( e.getNumber() );
            }
            else
            if (field.equals( "Description" )) {
                return new Value( e.getDescription() );
            }
            else
            if (field.equals( "EstimatedTime" )) {
                return new Value( e.getEstimatedTime() );
            }
            else
            if (field.equals( "BeginDatePlanning" )) {
                // Dates are wrapped in DateTime and tagged with byte code 4, the same code
                // newValue uses for the date fields, so read and newly created date values carry
                // the same code.
                return new Value( new DateTime( e.getBeginDatePlanning() ), (byte) 4 );
            }
            else
            if (field.equals( "EndDatePlanning" )) {
                return new Value( new DateTime( e.getEndDatePlanning() ), (byte) 4 );
            }
            else
            if (field.equals( "StartTime" )) {
                
                // StartTime is not a date but the time part of the start timepoint. setValue
                // replaces that part with value.doubleValue() while keeping the begin date.
                return new Value( e.getStartTimepoint().getPersonTime() );
            }
            else
            if (field.equals( "EndTime" )) {
                
                return new Value( e.getEndTimepoint().getPersonTime() );
            }
            else
            if (field.equals( "Project" )) {

                // Linked entities come back as DocumentLink values via createLink, which also
                // covers a process without a project.
                return createLink( e.getProject() );
            }
            else 
            if (field.equals( "Employee" )) {
                
                // Employee is read from the process's only job. With zero jobs, or with two or
                // more, the field is not determined and an exception is raised. Example: a process
                // with jobs A and B throws here even if both jobs share the same employee.
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    // The recursive call re-enters getValue with the job, so the JOB branch below
                    // produces the result.
                    return getValue( jobs.getEntity( 0 ), field, columns );
                }
                else {
                    
                    // Zero or several jobs give the same message as an unknown field, so callers
                    // cannot tell the two cases apart by message.
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else 
            if (field.equals( "Occupation" )) {

                // Occupation, unlike Employee, is held by the process itself and is read without
                // going through its jobs.
                return createLink( e.getOccupation() );
            }
            else
            if (field.equals( "Priority" )) {
                
                // Same single-job rule as Employee: Priority is taken from the only job.
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    return getValue( jobs.getEntity( 0 ), field, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "AutomatedReleaseForTimeTracker" )) {
                
                // Also delegated to the only job, and any other job count throws.
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    return getValue( jobs.getEntity( 0 ), field, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "External" )) {
                
                // External is read straight from the process's backing document rather than from
                // its jobs, so the job count does not matter. The cast fails with a
                // ClassCastException if the process is not a ProcessDocument.
                return ( (ProcessDocument) e ).getDocument().getValue( "External" );
            }
            else
            if (field.equals( "Phase" )) {
                
                // Phase, and ResourceItem and ProgressCalculation below, follow the same
                // single-job rule.
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    return getValue( jobs.getEntity( 0 ), field, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "ResourceItem" )) {
                
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    return getValue( jobs.getEntity( 0 ), field, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "ProgressCalculation" )) {
                
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    return getValue( jobs.getEntity( 0 ), field, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "CustomerApproved" )) {

                // CustomerApproved is read from the process itself, whereas setValue writes it to
                // every job of the process instead.
                return new Value( e.getCustomerApproved() );
            }
            else
            if (field.equals( "ExternalPrice" )) {
                
                // ExternalPrice on a process is the price of its only job, including the job's
                // separate handling of an unset price.
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    return getValue( jobs.getEntity( 0 ), field, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "Profitability" )) {
                
                // Profitability likewise comes from the only job, which gives a Value of code 2
                // when the job has no profitability.
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    return getValue( jobs.getEntity( 0 ), field, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "TargetTime" )) {

                // TargetTime is read only for processes. setValue accepts it for processes and
                // discards it.
                return new Value( e.getTargetTime() );
            }
            else {

                // Any field not matched above ends here, including names a PlanningColumn might
                // support.
                throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
            }
        }
        else
        if (entity.getEntityType() == EntityType.JOB) {
        
            // Job branch: each named field maps to one getter on the job. Other names go to the
            // column fallback at the end of the branch. Process reads that delegate to a job
            // arrive here.
            Job e =
                    (Job) entity;
            
            if (field.equals( "Fixed" )) {
                return new Value( e.getFixed() );
            }
            else
            if (field.equals( "Number" )) {
                return new Value( e.getNumber() );
            }
            else
            if (field.equals( "ProcessNumber" )) {
                
                // ProcessNumber is read only on jobs, and a process asking for it throws.
                return new Value( e.getProcessNumber() );
            }
            else
            if (field.equals( "Description" )) {
                return new Value( e.getDescription() );
            }
            else
            if (field.equals( "EstimatedTime" )) {
                return new Value( e.getEstimatedTime() );
            }
            else
            if (field.equals( "BeginDatePlanning" )) {
                // Same DateTime wrapping with code 4 as for processes.
                return new Value( new DateTime( e.getBeginDatePlanning() ), (byte) 4 );
            }
            else
            if (field.equals( "EndDatePlanning" )) {
                return new Value( new DateTime( e.getEndDatePlanning() ), (byte) 4 );
            }
            else
            if (field.equals( "StartTime" )) {
                
                return new Value( e.getStartTimepoint().getPersonTime() );
            }
            else
            if (field.equals( "EndTime" )) {
                
                return new Value( e.getEndTimepoint().getPersonTime() );
            }
            else
            if (field.equals( "Project" )) {

            	// createLink yields code 8 when the job has no project.
            	return createLink( e.getProject() );
            }
            else 
            if (field.equals( "Employee" )) {

                // Employee is a link here, and the single-job delegation of the process branch
                // ends at this read.
                return createLink( e.getEmployee() );
            }
            else 
            if (field.equals( "Occupation" )) {

                return createLink( e.getOccupation() );
            }
            else
            if (field.equals( "Phase" )) {
                
                // Phase is a plain value on the job, not a link, so setValue writes it with
                // stringValue.
                return new Value( e.getPhase() );
            }
            else
            if (field.equals( "ResourceItem" )) {
                
                // ResourceItem is a link, and setValue resolves it through the RESOURCE_ITEM
                // address type.
                return createLink( e.getResourceItem() );
            }
            else
            if (field.equals( "Priority" )) {
                
                return new Value( e.getPriority() );
            }
            else
            if (field.equals( "External" )) {
                
                return new Value( e.getExternal() );
            }
            else
            if (field.equals( "AutomatedReleaseForTimeTracker" )) {
                
                return new Value( e.getAutomatedReleaseForTimeTracker() );
            }
            else
            if (field.equals( "ProgressCalculation" )) {
                
                return new Value( e.getProgressCalculation() );
            }
            else
            if (field.equals( "CustomerApproved" )) {

                return new Value( e.getCustomerApproved() );
            }
            else
            if (field.equals( "ExternalPrice" )) {
                
                // An unset price is reported by the flag getIsNull_ExternalPrice. In that case the
                // result is a Value built from code 2 only, the same code newValue uses for
                // ExternalPrice, and getExternalPrice is not called.
                if (e.getIsNull_ExternalPrice()) {
                    
                    return new Value( (byte) 2 );
                }
                else {
                    
                    return new Value( e.getExternalPrice() );
                }
            }
            else
            if (field.equals( "Profitability" )) {
                
                // The flag is checked before reading, so a job without profitability yields the
                // code-2 Value. This flag has the opposite sense to the ExternalPrice one: true
                // here means a value exists.
                if (e.getHasProfitability()) {
                    
                    return new Value( e.getProfitability() );
                }
                else {
                    
                    return new Value( (byte) 2 );
                }
            }
            else {

                // Fallback for any other name: the column registered under the field is used only
                // if it exists and supports JOB. A missing column and a column that does not
                // support JOB both end in the same exception.
                PlanningColumn column = columns.get( field );
                if (column != null && column.supports( entity.getEntityType() )) {
                    
                    return column.getValue( entity );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
        }
        else
        if (entity.getEntityType() == EntityType.PROJECT) {
            
            // Project branch: planning dates and time come from the Project-prefixed getters, in
            // line with FIELD_MAPPINGS.
            Project e =
                (Project) entity;
            if (field.equals( "Fixed" )) {
                return new Value( e.getFixed() );
            }
            else
            if (field.equals( "Number" )) {
                return new Value( e.getNumber() );
            }
            else
            if (field.equals( "Description" )) {
                return new Value( e.getDescription() );
            }
            else
            if (field.equals( "EstimatedTime" )) {
                // EstimatedTime on a project is read from getProjectTimePlanning, the same
                // property setValue writes for this field.
                return new Value( e.getProjectTimePlanning() );
            }
            else
            if (field.equals( "External" )) {
                return new Value( e.getExternal() );
            }
            else
            if (field.equals( "BeginDatePlanning" )) {
                return new Value( new DateTime( e.getProjectBeginDatePlanning() ), (byte) 4 );
            }
            else
            if (field.equals( "EndDatePlanning" )) {
                return new Value( new DateTime( e.getProjectEndDatePlanning() ), (byte) 4 );
            }
            else
            if (field.equals( "StartTime" )) {
                
                return new Value( e.getStartTimepoint().getPersonTime() );
            }
            else
            if (field.equals( "EndTime" )) {
                
                return new Value( e.getEndTimepoint().getPersonTime() );
            }
            else
            if (field.equals( "Probability" )) {
                
                // Probability is read only for projects. isSupported excludes it for milestones,
                // jobs and processes.
                return new Value( e.getProbability() );
            }
            else
            if (field.equals( "Profitability" )) {
                
                return new Value( e.getProfitability() );
            }
            else
            if (field.equals( "Project" )) {
                
                // For a project, the Project field means the parent project. A project without a
                // parent yields a Value of code 8, matching what createLink returns for a missing
                // entity.
                Project parentProject = e.getParentProject();
                if (parentProject != null) {
                    
                    // Unlike createLink, the link is built by the document's createDocumentLink
                    // rather than the DocumentLink constructor. The parent must be a
                    // ProjectDocument, or the cast fails.
                    return new Value( ( (ProjectDocument) parentProject ).getDocument().createDocumentLink() );
                }
                else {
                    
                    return new Value( (byte) 8 );
                }
            }
            else 
            if (field.equals( "Priority" )) {
                
                return new Value( e.getPriority() );
            }
            else
            if (field.equals( "Type" )) {
                
                // Type is read only from the project's document, not through a Project getter. A
                // document without a Type value raises an exception instead of yielding a default.
                Document doc = ( (ProjectDocument) e ).getDocument();
                
                if (doc.hasValue( "Type" )) {
                    
                    return doc.getValue( "Type" );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "'" );
                }
            }
            else {
                
                // Same column fallback as for jobs, checked against PROJECT.
                PlanningColumn column = columns.get( field );
                if (column != null && column.supports( entity.getEntityType() )) {
                    
                    return column.getValue( entity );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
        }
        else
        if (entity.getEntityType() == EntityType.MILESTONE) {
            
            // Milestone branch: a milestone has one date and one timepoint, so only begin-side
            // fields are named here. EndDatePlanning and EndTime reach the column fallback.
            Milestone e =
                (Milestone) entity;
            if (field.equals( "Fixed" )) {
                return new Value( e.getFixed() );
            }
            else
            if (field.equals( "Number" )) {
                return new Value( e.getNumber() );
            }
            else
            if (field.equals( "Description" )) {
                return new Value( e.getDescription() );
            }
            else
            if (field.equals( "EstimatedTime" )) {
                // EstimatedTime throws at once instead of reaching the column fallback, so a
                // column named EstimatedTime is never used for milestones.
                throw new RuntimeException( "EstimatedTime undefined for type Milestone" );
            }
            else
            if (field.equals( "BeginDatePlanning" )) {
                // The milestone's single date serves as its begin date and is tagged with code 4
                // like the other dates.
                return new Value( new DateTime( e.getDate() ), (byte) 4 );
            }
            else
            if (field.equals( "StartTime" )) {
                
                // StartTime reads the time part of the milestone's only timepoint.
                return new Value( e.getTimepoint().getPersonTime() );
            }
            else
            if (field.equals( "Project" )) {

            	return createLink( e.getProject() );
            }
            else 
            if (field.equals( "Employee" )) {

                return createLink( e.getEmployee() );
            }
            else {
                
                // Same column fallback, checked against MILESTONE.
                PlanningColumn column = columns.get( field );
                if (column != null && column.supports( entity.getEntityType() )) {
                    
                    return column.getValue( entity );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
        }
        else {
        
            // Entity types other than the four handled above, such as EMPLOYEE or OCCUPATION,
            // cannot be read here.
            throw new RuntimeException( "Unsupported entity type '" + entity.getEntityType() + "'" );
        }
    }
    
    
    /**
     * Turns a linked entity into a link Value. A null entity gives a Value of code 8. Any other
     * entity is cast to DocumentBasedEntity and its document is wrapped in a DocumentLink, so an
     * entity not backed by a document throws a ClassCastException.
     */
    private static Value createLink( Entity entity ) {

        if (entity == null) {
            
            return new Value( (byte) 8 );
        }
        else {
            
        	return new Value( new DocumentLink( ( (DocumentBasedEntity) entity ).getDocument() ) );
        }
    }
    
    
    /** Get localized value of field */
    public static String getLocalizedValue( Entity entity,
                                            String field,
                                            PlanningColumns columns ) {

        // A process with at least one job is read through its first job, even when it has several,
        // whereas getValue requires exactly one job. Example: for a process with jobs A and B, the
        // localized Employee is A's, while getValue for Employee throws.
        if (entity.getEntityType() == EntityType.PROCESS &&
            ( (de.norvovex.pmkernel.Process) entity ).getJobs().size() > 0) {
            
            return getLocalizedValue( (Entity) ( (de.norvovex.pmkernel.Process) entity ).getJobs().get( 0 ), field, columns );
        }
        else
        if (entity instanceof DocumentBasedEntity) {
            
            // Document-backed entities are read from their document, so this branch also serves
            // entity types that getValue rejects.
            Document document = ( (DocumentBasedEntity) entity ).getDocument();
            String documentType = document.getType();
            // The lookup key pairs the document's type name with the field. Example: a document of
            // type Milestone with BeginDatePlanning gives Date, while a Job document with
            // BeginDatePlanning is not mapped and keeps the field name.
            String realName = FIELD_MAPPINGS.get( new SimpleCompoundKey( documentType, field ) );
            if (realName == null) {
                
                realName = field;
            }            
            // A field absent from the document gives an empty string rather than an exception,
            // unlike getValue.
            if (document.has( realName )) {
             
                return document.getLocalizedValue( realName );
            }
            else {
                
                return "";
            }
        }
        else {

            // Entities without a document fall back to getValue and its toString, so getValue's
            // unsupported-field exceptions apply here.
            return getValue( entity, field, columns ).toString();
        }
    }
    
    
    /** Set value of field */
    public static void setValue( DocumentEntityFactory factory,
                                 Entity entity,
                                 String field,
                                 Value value,
                                 PlanningColumns columns ) {

        // Mirrors getValue's dispatch on entity type and then field name. Writes go through the
        // entity's setters, and link fields are resolved to entities through the factory.
        if (entity.getEntityType() == EntityType.PROCESS) {
            
            de.norvovex.pmkernel.Process e =
                    (de.norvovex.pmkernel.Process) entity;
            
            if (field.equals( "Fixed" )) {
                // Scalar fields are converted with the Value accessor that matches the setter's
                // parameter, for example booleanValue for Fixed and stringValue for Number.
                e.setFixed( value.booleanValue() );
            }
            else
            if (field.equals( "Number" )) {
                
                e.setNumber( value.stringValue() );
            }
            else
            if (field.equals( "Description" )) {
                
                e.setDescription( value.stringValue() );
            }
            else
            if (field.equals( "EstimatedTime" )) {
                
                // Unlike getValue, which reads the process's own estimate, writing EstimatedTime
                // goes to the process's only job. Zero jobs or several jobs throw.
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    setValue( factory, jobs.getEntity( 0 ), field, value, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "BeginDatePlanning" )) {
                
                // A null Value clears the date. Any other Value's DateTime is turned into a
                // java.util.Date via getTime.
                Date newDate = (value.isNull()? null: value.dateValue().getTime());
                // Nothing is written when ObjectUtils.equal (called with true as its third
                // argument) finds the new date equal to the current one. Rewriting the same date
                // therefore keeps the existing time part of the start timepoint.
                if (! ObjectUtils.equal( e.getBeginDatePlanning(), newDate, true )) {
                    
                    if (newDate == null) {
                        
                        e.setBeginDatePlanning( null );
                    }
                    else {
                        
                        // A new date is set through the start timepoint with time part 0.0, so the
                        // previous time part is not kept. Example: a begin date D at 0.5 changed
                        // to E becomes E at 0.0, while writing D again leaves 0.5.
                        e.setStartTimepoint( new PersonDayTime( newDate, 0.0 ) );
                    }
                }
            }
            else
            if (field.equals( "EndDatePlanning" )) {
                
                Date newDate = (value.isNull()? null: value.dateValue().getTime());
                if (! ObjectUtils.equal( e.getEndDatePlanning(), newDate, true )) {
                    
                    if (newDate == null) {
                        
                        e.setEndDatePlanning( null );
                    }
                    else {
                        
                        // End dates are set with time part 1.0, whereas begin dates get 0.0.
                        e.setEndTimepoint( new PersonDayTime( newDate, 1.0 ) );
                    }
                }
            }
            else
            if (field.equals( "StartTime" )) {
                
                // StartTime keeps the current begin date and replaces only the time part with
                // value.doubleValue(). When both change, write the date before the time, because a
                // later change of date resets the time part to 0.0.
                e.setStartTimepoint( new PersonDayTime( e.getBeginDatePlanning(), value.doubleValue() ) );
            }
            else
            if (field.equals( "EndTime" )) {
                
                // Same for the end timepoint, combined with the current end date.
                e.setEndTimepoint( new PersonDayTime( e.getEndDatePlanning(), value.doubleValue() ) );
            }
            else
            if (field.equals( "Project" )) {
                
                // A Value without a link clears the project. Otherwise the link's first key
                // addresses a PROJECT entity in the factory, and the result is cast to Project.
                DocumentLink link = value.documentLinkValue();
                if (link == null) {
                    
                    e.setProject( null );
                }
                else {
                    
                	e.setProject( (Project) factory.find( new EntityAddress( EntityType.PROJECT, link.getKey( 0 ) ) ) );
                }
            }
            else 
            if (field.equals( "Employee" )) {
                
                // The employee is written to the process's only job, like the other job-held
                // fields below. Any other job count throws.
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    setValue( factory, jobs.getEntity( 0 ), field, value, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "Occupation" )) {
                
                // Occupation is set on the process itself and resolved with the OCCUPATION address
                // type.
                DocumentLink link = value.documentLinkValue();
                if (link == null) {
                    
                    e.setOccupation( null );
                }
                else {
                    
                	e.setOccupation( (Occupation) factory.find( new EntityAddress( EntityType.OCCUPATION, link.getKey( 0 ) ) ) );
                }
            }
            else 
            if (field.equals( "Priority" )) {
                
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    setValue( factory, jobs.getEntity( 0 ), field, value, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else 
            if (field.equals( "AutomatedReleaseForTimeTracker" )) {
                
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    setValue( factory, jobs.getEntity( 0 ), field, value, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "Phase" )) {
                
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    setValue( factory, jobs.getEntity( 0 ), field, value, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "External" )) {
                
                // External is written to every job of the process, not to a single one, and a
                // process with no jobs is left unchanged without an exception. Example: with three
                // jobs, each gets the same flag through the JOB branch.
                EntityList jobs = e.getJobs();
                for (int i = 0; i < jobs.size(); i++) {
                    
                    setValue( factory, jobs.getEntity( i ), field, value, columns );
                }
            }
            else
            if (field.equals( "ExternalPrice" )) {
                
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    setValue( factory, jobs.getEntity( 0 ), field, value, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "ProgressCalculation" )) {
                
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    setValue( factory, jobs.getEntity( 0 ), field, value, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "ResourceItem" )) {
                
                EntityList jobs = e.getJobs();
                if (jobs.size() == 1) {
                    
                    setValue( factory, jobs.getEntity( 0 ), field, value, columns );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
            else
            if (field.equals( "CustomerApproved" )) {
                
                // CustomerApproved is likewise written to all jobs, whereas getValue reads it from
                // the process itself.
                EntityList jobs = e.getJobs();
                for (int i = 0; i < jobs.size(); i++) {
                    
                    setValue( factory, jobs.getEntity( i ), field, value, columns );
                }
            }
            else
            if (field.equals( "Profitability" )) {
                
                // ignore
            }
            else
            if (field.equals( "TargetTime" )) {
                
                // ignore
            }
            else {

                // Profitability and TargetTime above are accepted and dropped without error. Any
                // other name needs a column that supports PROCESS. Unlike getValue, process writes
                // do consult the PlanningColumns.
                PlanningColumn column = columns.get( field );
                if (column != null && column.supports( entity.getEntityType() )) {
                    
                    column.setValue( entity, value );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
        }
        else
        if (entity.getEntityType() == EntityType.JOB) {
            
            // Job branch: each field is written straight to the job. Process writes that delegate
            // to jobs end here.
            Job e =
                (Job) entity;
            
            if (field.equals( "Fixed" )) {
                e.setFixed( value.booleanValue() );
            }
            else
            if (field.equals( "Number" )) {
                
                e.setNumber( value.stringValue() );
            }
            else
            if (field.equals( "ProcessNumber" )) {
                
                e.setProcessNumber( value.stringValue() );
            }
            else
            if (field.equals( "Description" )) {
                
                e.setDescription( value.stringValue() );
            }
            else
            if (field.equals( "EstimatedTime" )) {
                
                e.setEstimatedTime( value.doubleValue() );
            }
            else
            if (field.equals( "BeginDatePlanning" )) {
                
                // Same null handling and equality guard as for process dates.
                Date newDate = (value.isNull()? null: value.dateValue().getTime());
                if (! ObjectUtils.equal( e.getBeginDatePlanning(), newDate, true )) {
                    
                    if (newDate == null) {
                        
                        e.setBeginDatePlanning( null );
                    }
                    else {
                        
                        // A changed begin date is set with time part 0.0, as for processes.
                        e.setStartTimepoint( new PersonDayTime( newDate, 0.0 ) );
                    }
                }
            }
            else
            if (field.equals( "EndDatePlanning" )) {
                
                Date newDate = (value.isNull()? null: value.dateValue().getTime());
                if (! ObjectUtils.equal( e.getEndDatePlanning(), newDate, true )) {
                
                    if (newDate == null) {
                    
                        e.setEndDatePlanning( null );
                    }
                    else {
                        
                        // A changed end date gets time part 1.0.
                        e.setEndTimepoint( new PersonDayTime( newDate, 1.0 ) );
                    }
                }
            }
            else
            if (field.equals( "StartTime" )) {
                
                // Keeps the begin date and replaces the time part, so the date must be written
                // first when both change.
                e.setStartTimepoint( new PersonDayTime( e.getBeginDatePlanning(), value.doubleValue() ) );
            }
            else
            if (field.equals( "EndTime" )) {
                
                e.setEndTimepoint( new PersonDayTime( e.getEndDatePlanning(), value.doubleValue() ) );
            }
            else
            if (field.equals( "Project" )) {
                
                DocumentLink link = value.documentLinkValue();
                if (link == null) {
                    
                    e.setProject( null );
                }
                else {
                    
                	e.setProject( (Project) factory.find( new EntityAddress( EntityType.PROJECT, link.getKey( 0 ) ) ) );
                }
            }
            else 
            if (field.equals( "Employee" )) {
                
                // Employees are resolved from the link's first key with the EMPLOYEE address type.
                DocumentLink link = value.documentLinkValue();
                if (link == null) {
                    
                    e.setEmployee( null );
                }
                else {
                    
                	e.setEmployee( (Employee) factory.find( new EntityAddress( EntityType.EMPLOYEE, link.getKey( 0 ) ) ) );
                }
            }
            else
            if (field.equals( "Occupation" )) {
                
                DocumentLink link = value.documentLinkValue();
                if (link == null) {
                    
                    e.setOccupation( null );
                }
                else {
                    
                	e.setOccupation( (Occupation) factory.find( new EntityAddress( EntityType.OCCUPATION, link.getKey( 0 ) ) ) );
                }
            }
            else
            if (field.equals( "Phase" )) {
                
                // Phase and Priority are plain strings on the job.
                e.setPhase( value.stringValue() );
            }
            else 
            if (field.equals( "Priority" )) {
                
                e.setPriority( value.stringValue() );
            }
            else
            if (field.equals( "External" )) {
                
                e.setExternal( value.booleanValue() );
            }
            else
            if (field.equals( "ExternalPrice" )) {
                // A null Value passes null to setExternalPrice rather than calling doubleValue on
                // it. Any other Value is written as its double.
                if( value.isNull() )
                	e.setExternalPrice( null );
                else
                	e.setExternalPrice( value.doubleValue() );
            }
            else
            if (field.equals( "AutomatedReleaseForTimeTracker" )) {
                
                e.setAutomatedReleaseForTimeTracker( value.booleanValue() );
            }
            else
            if (field.equals( "ResourceItem" )) {
                
                DocumentLink link = value.documentLinkValue();
                if (link == null) {
                    
                    e.setResourceItem( null );
                }
                else {
                    
                	// ResourceItem links resolve with the RESOURCE_ITEM address type.
                	e.setResourceItem( (ResourceItem) factory.find( new EntityAddress( EntityType.RESOURCE_ITEM, link.getKey( 0 ) ) ) );
                }
            }
            else 
            if (field.equals( "ProgressCalculation" )) {
                
                e.setProgressCalculation( value.stringValue() );
            }
            else
            if (field.equals( "CustomerApproved" )) {
                
                e.setCustomerApproved( value.booleanValue() );
            }
            else
            if (field.equals( "Profitability" )) {
                
                // ignore
            }
            else {
                
                // Profitability above is dropped silently. Other names need a column that supports
                // JOB.
                PlanningColumn column = columns.get( field );
                if (column != null && column.supports( entity.getEntityType() )) {
                    
                    column.setValue( entity, value );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
        }
        else
        if (entity.getEntityType() == EntityType.PROJECT) {
            
            // Project branch: dates and time go through the Project-prefixed setters, in line with
            // FIELD_MAPPINGS.
            Project e =
                (Project) entity;
            
            if (field.equals( "Fixed" )) {
                e.setFixed( value.booleanValue() );
            }
            else
            if (field.equals( "Number" )) {
                
                e.setNumber( value.stringValue() );
            }
            else
            if (field.equals( "Description" )) {
                
                e.setDescription( value.stringValue() );
            }
            else
            if (field.equals( "External" )) {
                
                e.setExternal( value.booleanValue() );
            }
            else
            if (field.equals( "EstimatedTime" )) {
                
                // EstimatedTime writes the planned project time, the property getValue reads for
                // it.
                e.setProjectTimePlanning( value.doubleValue() );
            }
            else
            if (field.equals( "BeginDatePlanning" )) {
                
                Date newDate = (value.isNull()? null: value.dateValue().getTime());
                // Same equality guard, compared against getProjectBeginDatePlanning.
                if (! ObjectUtils.equal( e.getProjectBeginDatePlanning(), newDate, true )) {
                    
                    if (newDate == null) {
                        
                        e.setProjectBeginDatePlanning( null );
                    }
                    else {
                        
                        // A changed begin date is set with time part 0.0.
                        e.setStartTimepoint( new PersonDayTime( newDate, 0.0 ) );
                    }
                }
            }
            else
            if (field.equals( "EndDatePlanning" )) {
                
                Date newDate = (value.isNull()? null: value.dateValue().getTime());
                if (! ObjectUtils.equal( e.getProjectEndDatePlanning(), newDate, true )) {
                    
                    if (newDate == null) {
                        
                        e.setProjectEndDatePlanning( null );
                    }
                    else {
                        
                        // A changed end date is set with time part 1.0.
                        e.setEndTimepoint( new PersonDayTime( newDate, 1.0 ) );
                    }
                }
            }
            else
            if (field.equals( "StartTime" )) {
                
                // Keeps the project begin date and replaces only the time part.
                e.setStartTimepoint( new PersonDayTime( e.getProjectBeginDatePlanning(), value.doubleValue() ) );
            }
            else
            if (field.equals( "EndTime" )) {
                
                e.setEndTimepoint( new PersonDayTime( e.getProjectEndDatePlanning(), value.doubleValue() ) );
            }
            else
            if (field.equals( "Project" )) {
                
                // For a project, the Project field sets the parent. A Value without a link clears
                // the parent, the case getValue reports as code 8.
                DocumentLink link = value.documentLinkValue();
                if (link == null) {
                    
                    e.setParentProject( null );
                }
                else {
                    
                    e.setParentProject( (Project) factory.find( new EntityAddress( EntityType.PROJECT, link.getKey( 0 ) ) ) );
                }
            }
            else 
            if (field.equals( "Priority" )) {
                
                e.setPriority( value.stringValue() );
            }
            else
            if (field.equals( "Probability" )) {
                
                // Probability is written as a double and exists only in this branch.
                e.setProbability( value.doubleValue() );
            }
            else
            if (field.equals( "Type" )) {
                
                // Type is only overwritten when the document already holds a Type value. Otherwise
                // the write is skipped without error, the case in which getValue throws.
                Document doc = ( (ProjectDocument) e ).getDocument();
                
                if (doc.hasValue( "Type" )) {
                    
                    doc.setValue( "Type", value );
                }
            }
            else
            if (field.equals( "Profitability" )) {
                
                // ignore
            }
            else {
                
                // Profitability above is dropped. Other names need a column that supports PROJECT.
                PlanningColumn column = columns.get( field );
                if (column != null && column.supports( entity.getEntityType() )) {
                    
                    column.setValue( entity, value );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
        }
        else
        if (entity.getEntityType() == EntityType.MILESTONE) {
            
            // Milestone branch: only the single date, its timepoint and the links are written
            // directly.
            Milestone e =
                (Milestone) entity;
            
            if (field.equals( "Fixed" )) {
                e.setFixed( value.booleanValue() );
            }
            else
            if (field.equals( "Number" )) {
                
                e.setNumber( value.stringValue() );
            }
            else
            if (field.equals( "Description" )) {
                
                e.setDescription( value.stringValue() );
            }
            else
            if (field.equals( "EstimatedTime" )) {
                
                // EstimatedTime throws on write, as it does on read.
                throw new RuntimeException( "EstimatedTime undefined for type Milestone" );
            }
            else
            if (field.equals( "BeginDatePlanning" )) {
                
                Date newDate = (value.isNull()? null: value.dateValue().getTime());
                // Same guard, compared against the milestone's single date.
                if (! ObjectUtils.equal( e.getDate(), newDate, true )) {
                    
                    if (newDate == null) {
                        
                        e.setDate( null );
                    }
                    else {
                        
                        // A changed date is set with time part 0.0, the same as a begin date
                        // elsewhere.
                        e.setTimepoint( new PersonDayTime( newDate, 0.0 ) );
                    }
                }
            }
            else
            if (field.equals( "StartTime" )) {
                
                // Keeps the milestone date and replaces only the time part.
                e.setTimepoint( new PersonDayTime( e.getDate(), value.doubleValue() ) );
            }
            else
            if (field.equals( "Project" )) {
                
                DocumentLink link = value.documentLinkValue();
                if (link == null) {
                    
                    e.setProject( null );
                }
                else {
                    
                    e.setProject( (Project) factory.find( new EntityAddress( EntityType.PROJECT, link.getKey( 0 ) ) ) );
                }
            }
            else 
            if (field.equals( "Employee" )) {
                
                DocumentLink link = value.documentLinkValue();
                if (link == null) {
                    
                    e.setEmployee( null );
                }
                else {
                    
                	e.setEmployee( (Employee) factory.find( new EntityAddress( EntityType.EMPLOYEE, link.getKey( 0 ) ) ) );
                }
            }
            else {
                
                // Other names, including EndDatePlanning and EndTime, need a column that supports
                // MILESTONE.
                PlanningColumn column = columns.get( field );
                if (column != null && column.supports( entity.getEntityType() )) {
                    
                    column.setValue( entity, value );
                }
                else {
                    
                    throw new RuntimeException( "Unsupported field '" + field + "' for entity type '" + entity.getEntityType() + "'" );
                }
            }
        }
        else {
        
            // Entity types other than the four handled cannot be written here.
            throw new RuntimeException( "Unsupported entity type '" + entity.getEntityType() + "'" );
        }
    }

    
    /** Create a new value for field */
    public static Value newValue( String field ) {
        
        // Builds a fresh Value from a byte code chosen per field name. The codes match those
        // getValue uses for the same fields. Names not listed, such as StartTime, EndTime,
        // ProcessNumber, TargetTime or column-only fields, throw, since this method has no
        // PlanningColumns to fall back on.
        if (field.equals( "Fixed" )) {
            
            // The flag fields Fixed, External, AutomatedReleaseForTimeTracker and CustomerApproved
            // all use code 3.
            return new Value( (byte) 3 );
        }
        else
        if (field.equals( "Number" )) {
            
            // The text fields Number, Description, Phase, Priority, ProgressCalculation and Type
            // all use code 0.
            return new Value( (byte) 0 );
        }
        else
        if (field.equals( "Description" )) {
            
            return new Value( (byte) 0 );
        }
        else
        if (field.equals( "EstimatedTime" )) {
            
            // The numeric fields EstimatedTime, ExternalPrice, Probability and Profitability use
            // code 2, the code getValue returns for an unset ExternalPrice or Profitability on a
            // job.
            return new Value( (byte) 2 );
        }
        else
        if (field.equals( "BeginDatePlanning" )) {
            
            // Both date fields use code 4, the code getValue attaches to its DateTime values.
            return new Value( (byte) 4 );
        }
        else
        if (field.equals( "EndDatePlanning" )) {
            
            return new Value( (byte) 4 );
        }
        else
        if (field.equals( "Project" )) {
            
            // The link fields Project, Employee, Occupation and ResourceItem use code 8, the code
            // createLink uses for a missing entity.
            return new Value( (byte) 8 );
        }
        else
        if (field.equals( "Employee" )) {
            
            return new Value( (byte) 8 );
        }
        else
        if (field.equals( "Occupation" )) {
            
            return new Value( (byte) 8 );
        }
        else
        if (field.equals( "Phase" )) {
            
            return new Value( (byte) 0 );
        }
        else
        if (field.equals( "Priority" )) {
            
            return new Value( (byte) 0 );
        }
        else
        if (field.equals( "External" )) {
            
            return new Value( (byte) 3 );
        }
        else
        if (field.equals( "ExternalPrice" )) {
            
            return new Value( (byte) 2 );
        }
        else
        if (field.equals( "AutomatedReleaseForTimeTracker" )) {
            
            return new Value( (byte) 3 );
        }
        else
        if (field.equals( "ResourceItem" )) {
            
            return new Value( (byte) 8 );
        }
        else
        if (field.equals( "Probability" )) {
            
            return new Value( (byte) 2 );
        }
        else
        if (field.equals( "Profitability" )) {
            
            return new Value( (byte) 2 );
        }
        else
        if (field.equals( "ProgressCalculation" )) {
            
            return new Value( (byte) 0 );
        }
        else
        if (field.equals( "CustomerApproved" )) {
            
            return new Value( (byte) 3 );
        }
        else
        if (field.equals( "Type" )) {
            
            return new Value( (byte) 0 );
        }
        else {
        
            // Unknown names raise an exception.
            throw new RuntimeException( "Unsupported field '" + field + "'" );
        }
    }
    
    
    /** Check whether the column field is supported by the given entity type */
    public static boolean isSupported( EntityType entityType,
                                       FieldColumn fieldColumn ) {
        
        // A PlanningColumn decides for itself. Any other FieldColumn is judged by its field name
        // against a list of excluded names for each entity type, so a name not listed counts as
        // supported.
        if (fieldColumn instanceof PlanningColumn) {
            
            return ( (PlanningColumn) fieldColumn ).supports( entityType );
        }
        else
        if (entityType == EntityType.MILESTONE) {
            
            // Milestones reject these fourteen names. Fixed, Number, Description,
            // BeginDatePlanning, StartTime, Project and Employee, which getValue reads directly
            // for milestones, are not listed and pass.
            return ! (fieldColumn.getField().equals( "EstimatedTime" ) ||
                      fieldColumn.getField().equals( "EndDatePlanning" ) ||
                      fieldColumn.getField().equals( "Occupation" ) ||
                      fieldColumn.getField().equals( "Probability" ) ||
                      fieldColumn.getField().equals( "Profitability" ) ||
                      fieldColumn.getField().equals( "AutomatedReleaseForTimeTracker" ) ||
                      fieldColumn.getField().equals( "Phase" ) ||
                      fieldColumn.getField().equals( "Type" ) ||
                      fieldColumn.getField().equals( "ExternalPrice" ) ||
                      fieldColumn.getField().equals( "CustomerApproved" ) ||
                      fieldColumn.getField().equals( "ResourceItem" ) ||
                      fieldColumn.getField().equals( "Priority" ) ||
                      fieldColumn.getField().equals( "External" ) ||
                      fieldColumn.getField().equals( "ProgressCalculation" ));
        }
        else
        if (entityType == EntityType.PROJECT) {
            
            // Projects reject these ten names. Probability, Profitability and Type, which jobs and
            // processes reject, are allowed here.
            return ! (fieldColumn.getField().equals( "EstimatedTime" ) ||
                      fieldColumn.getField().equals( "Employee" ) ||
                      fieldColumn.getField().equals( "Occupation" ) ||
                      fieldColumn.getField().equals( "AutomatedReleaseForTimeTracker" ) ||
                      fieldColumn.getField().equals( "Phase" ) ||
                      fieldColumn.getField().equals( "ExternalPrice" ) ||
                      fieldColumn.getField().equals( "CustomerApproved" ) ||
                      fieldColumn.getField().equals( "ProgressCalculation" ) || 
                      fieldColumn.getField().equals( "ResourceItem" ) ||
                      fieldColumn.getField().equals( "External" ));
        }
        else
        if (entityType == EntityType.JOB) {
            
            // Jobs reject only these three names, so every other field name counts as supported.
            return ! (fieldColumn.getField().equals( "Probability" ) ||
                      fieldColumn.getField().equals( "Profitability" ) ||
                      fieldColumn.getField().equals( "Type" ));
        }
        else
        if (entityType == EntityType.PROCESS) {
            
            // Processes use the same three-name list as jobs. The job count of a process, which
            // decides many process reads, is not considered here.
            return ! (fieldColumn.getField().equals( "Probability" ) ||
                      fieldColumn.getField().equals( "Profitability" ) ||
                      fieldColumn.getField().equals( "Type" ));
        }
        else {
            
            // Any other entity type accepts every field here, while getValue and setValue reject
            // such types with an exception.
            return true;
        }
    }
    
}
