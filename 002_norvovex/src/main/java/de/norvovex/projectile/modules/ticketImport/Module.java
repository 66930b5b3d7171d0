package de.norvovex.projectile.modules.ticketImport;

import com.infodesire.v20.condition.ConditionConfig;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;

/**
 * The ticket import module settings. Each setting has a getter, a setter, a getNull_ query and a
 * setNull_ method; the settings without a literal default in the snapshot have a DEFAULT_ constant
 * (none set).
 */
public interface Module extends Entity {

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

	public static final ConditionConfig DEFAULT_StartCondition = null;
	ConditionConfig getStartCondition() throws DataNotFoundException;
	void setStartCondition(ConditionConfig value);
	boolean getNull_StartCondition();
	void setNull_StartCondition();

	String getDeleteAction();
	void setDeleteAction(String value);
	boolean getNull_DeleteAction();
	void setNull_DeleteAction();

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

	public static final Collection DEFAULT_MappingType = null;
	Collection getMappingType();
	void setMappingType(Collection value);
	boolean getNull_MappingType();
	void setNull_MappingType();

	public static final Collection DEFAULT_MappingSeverity = null;
	Collection getMappingSeverity();
	void setMappingSeverity(Collection value);
	boolean getNull_MappingSeverity();
	void setNull_MappingSeverity();

	public static final Collection DEFAULT_MappingStatus = null;
	Collection getMappingStatus();
	void setMappingStatus(Collection value);
	boolean getNull_MappingStatus();
	void setNull_MappingStatus();

	public static final Collection DEFAULT_DefaultTicketValues = null;
	Collection getDefaultTicketValues();
	void setDefaultTicketValues(Collection value);
	boolean getNull_DefaultTicketValues();
	void setNull_DefaultTicketValues();

	public static final Collection DEFAULT_FixedTicketValues = null;
	Collection getFixedTicketValues();
	void setFixedTicketValues(Collection value);
	boolean getNull_FixedTicketValues();
	void setNull_FixedTicketValues();

	public static final Collection DEFAULT_TicketFieldDuplicates = null;
	Collection getTicketFieldDuplicates();
	void setTicketFieldDuplicates(Collection value);
	boolean getNull_TicketFieldDuplicates();
	void setNull_TicketFieldDuplicates();

	public static final Collection DEFAULT_TicketFieldRenames = null;
	Collection getTicketFieldRenames();
	void setTicketFieldRenames(Collection value);
	boolean getNull_TicketFieldRenames();
	void setNull_TicketFieldRenames();

	boolean getAssignJobs();
	void setAssignJobs(boolean value);
	boolean getNull_AssignJobs();
	void setNull_AssignJobs();

	String getProjectReference();
	void setProjectReference(String value);
	boolean getNull_ProjectReference();
	void setNull_ProjectReference();

	public static final Collection DEFAULT_DefaultJobValues = null;
	Collection getDefaultJobValues();
	void setDefaultJobValues(Collection value);
	boolean getNull_DefaultJobValues();
	void setNull_DefaultJobValues();

	public static final Collection DEFAULT_FixedJobValues = null;
	Collection getFixedJobValues();
	void setFixedJobValues(Collection value);
	boolean getNull_FixedJobValues();
	void setNull_FixedJobValues();

	public static final Collection DEFAULT_JobFieldDuplicates = null;
	Collection getJobFieldDuplicates();
	void setJobFieldDuplicates(Collection value);
	boolean getNull_JobFieldDuplicates();
	void setNull_JobFieldDuplicates();

	public static final Collection DEFAULT_JobFieldRenames = null;
	Collection getJobFieldRenames();
	void setJobFieldRenames(Collection value);
	boolean getNull_JobFieldRenames();
	void setNull_JobFieldRenames();

}
