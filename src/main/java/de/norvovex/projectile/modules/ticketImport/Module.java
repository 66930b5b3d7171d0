/*
 * Declares the settings of the ticket import module's configuration entity: where and when it
 * runs, the delete action, the employee, module, customer and project references, and the
 * collections that map and fill ticket and job values. Each property comes as a getter, a setter,
 * a getNull_ test and a setNull_ clear. ModuleSnapshot implements it in memory. When a property is
 * unset, it falls back to a DEFAULT_ constant or a built-in value.
 */
package de.norvovex.projectile.modules.ticketImport;

import com.infodesire.v20.condition.ConditionConfig;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The configuration entity of the ticket import module (type MODULE of the ticket import config
 * realm): its name, where and when it runs, the references and the value mappings for tickets and
 * jobs. The id is the name. A snapshot whose field is unset reads the DEFAULT_ value.
 */
public interface Module extends Entity {

	/** No start condition: the import runs on every cron tick. */
	ConditionConfig DEFAULT_StartCondition = null;
	/**
	 * Interface fields are implicitly public static final, so each DEFAULT_ collection is one
	 * shared, mutable ArrayList: the reference cannot be reassigned but its contents can change,
	 * and ModuleSnapshot returns these very instances whenever a collection property is unset.
	 */
	Collection DEFAULT_MappingType = new ArrayList();
	Collection DEFAULT_MappingSeverity = new ArrayList();
	Collection DEFAULT_MappingStatus = new ArrayList();
	Collection DEFAULT_DefaultTicketValues = new ArrayList();
	Collection DEFAULT_FixedTicketValues = new ArrayList();
	Collection DEFAULT_TicketFieldDuplicates = new ArrayList();
	Collection DEFAULT_TicketFieldRenames = new ArrayList();
	Collection DEFAULT_DefaultJobValues = new ArrayList();
	Collection DEFAULT_FixedJobValues = new ArrayList();
	Collection DEFAULT_JobFieldDuplicates = new ArrayList();
	Collection DEFAULT_JobFieldRenames = new ArrayList();

	/**
	 * getNull_X reports whether X is unset and setNull_X clears it; in ModuleSnapshot a cleared or
	 * null-holding X makes the getter return its default, so calling setNull_Name and then getName
	 * gives "TicketImport".
	 */
	String getName();
	void setName(String value);
	boolean getNull_Name();
	void setNull_Name();
	boolean getInServer();
	void setInServer(boolean value);
	boolean getNull_InServer();
	void setNull_InServer();
	boolean getInClient();
	void setInClient(boolean value);
	boolean getNull_InClient();
	void setNull_InClient();
	String getClassname();
	void setClassname(String value);
	boolean getNull_Classname();
	void setNull_Classname();
	String getCronExpression();
	void setCronExpression(String value);
	boolean getNull_CronExpression();
	void setNull_CronExpression();
	/**
	 * This is the only getter here that declares a checked exception, so every caller must handle
	 * DataNotFoundException; ModuleSnapshot's copy constructor catches it and leaves the start
	 * condition unset.
	 */
	ConditionConfig getStartCondition() throws DataNotFoundException;
	void setStartCondition(ConditionConfig value);
	boolean getNull_StartCondition();
	void setNull_StartCondition();
	String getDeleteAction();
	void setDeleteAction(String value);
	boolean getNull_DeleteAction();
	void setNull_DeleteAction();
	/**
	 * In ModuleSnapshot the employee, module and customer reference getters return
	 * "PersonalNumber", "Name" and "Customer1" when unset, and getProjectReference returns
	 * "Number".
	 */
	String getEmployeeReference();
	void setEmployeeReference(String value);
	boolean getNull_EmployeeReference();
	void setNull_EmployeeReference();
	String getModuleReference();
	void setModuleReference(String value);
	boolean getNull_ModuleReference();
	void setNull_ModuleReference();
	String getCustomerReference();
	void setCustomerReference(String value);
	boolean getNull_CustomerReference();
	void setNull_CustomerReference();
	Collection getMappingType();
	void setMappingType(Collection value);
	boolean getNull_MappingType();
	void setNull_MappingType();
	Collection getMappingSeverity();
	void setMappingSeverity(Collection value);
	boolean getNull_MappingSeverity();
	void setNull_MappingSeverity();
	Collection getMappingStatus();
	void setMappingStatus(Collection value);
	boolean getNull_MappingStatus();
	void setNull_MappingStatus();
	Collection getDefaultTicketValues();
	void setDefaultTicketValues(Collection value);
	boolean getNull_DefaultTicketValues();
	void setNull_DefaultTicketValues();
	Collection getFixedTicketValues();
	void setFixedTicketValues(Collection value);
	boolean getNull_FixedTicketValues();
	void setNull_FixedTicketValues();
	Collection getTicketFieldDuplicates();
	void setTicketFieldDuplicates(Collection value);
	boolean getNull_TicketFieldDuplicates();
	void setNull_TicketFieldDuplicates();
	Collection getTicketFieldRenames();
	void setTicketFieldRenames(Collection value);
	boolean getNull_TicketFieldRenames();
	void setNull_TicketFieldRenames();
	/**
	 * An unset assignJobs reads as true in ModuleSnapshot, so clearing it with setNull_AssignJobs
	 * makes getAssignJobs return true rather than false.
	 */
	boolean getAssignJobs();
	void setAssignJobs(boolean value);
	boolean getNull_AssignJobs();
	void setNull_AssignJobs();
	String getProjectReference();
	void setProjectReference(String value);
	boolean getNull_ProjectReference();
	void setNull_ProjectReference();
	Collection getDefaultJobValues();
	void setDefaultJobValues(Collection value);
	boolean getNull_DefaultJobValues();
	void setNull_DefaultJobValues();
	Collection getFixedJobValues();
	void setFixedJobValues(Collection value);
	boolean getNull_FixedJobValues();
	void setNull_FixedJobValues();
	Collection getJobFieldDuplicates();
	void setJobFieldDuplicates(Collection value);
	boolean getNull_JobFieldDuplicates();
	void setNull_JobFieldDuplicates();
	Collection getJobFieldRenames();
	void setJobFieldRenames(Collection value);
	boolean getNull_JobFieldRenames();
	void setNull_JobFieldRenames();

}
