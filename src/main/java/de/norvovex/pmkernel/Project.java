/*
 * Defines the project entity of the model: its place in a project tree (parent, top project and
 * subprojects), its jobs, budgets, milestones and states, its SAP booking data, its planning dates
 * and its team. Several collection queries come in pairs: one form returns a new list, and a void
 * form with the same name takes the list to add into. The same pairing is used by flatten and
 * flattenImpl. The calculate method plans the project from a start point with a
 * ProjectPlanningStrategy and a direction.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.Log;
import com.infodesire.v20.util.time.PersonDayTime;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import java.awt.Color;
import java.util.Date;
import java.util.List;

public interface Project extends Entity {

	public void setId(String id);

	public Project getParentProject();

	public void setParentProject(Project parentProject);

	public EntityList<Job> getJobs();

	public void setJobs(EntityList<Job> jobs);

	public EntityList<Budget> getBudgets();

	public void setBudgets(EntityList<Budget> budgets);

	public Currency getCurrency();

	public void setCurrency(Currency currency);

	/**
	 * Each SAP value has its own boolean Has flag with a separate setter, so setting a value does
	 * not change its flag, and the reverse holds too.
	 */
	public boolean getHasSapCommissionType();

	public void setHasSapCommissionType(boolean hasSapCommissionType);

	public String getSapCommissionType();

	public void setSapCommissionType(String sapCommissionType);

	public boolean getHasSapCompany();

	public void setHasSapCompany(boolean hasSapCompany);

	public String getSapCompany();

	public void setSapCompany(String sapCompany);

	public boolean getHasSapCostCenter0010();

	public void setHasSapCostCenter0010(boolean hasSapCostCenter0010);

	public CostCenter getSapCostCenter0010();

	public void setSapCostCenter0010(CostCenter sapCostCenter0010);

	public boolean getHasSapCostCenter0050();

	public void setHasSapCostCenter0050(boolean hasSapCostCenter0050);

	public CostCenter getSapCostCenter0050();

	public void setSapCostCenter0050(CostCenter sapCostCenter0050);

	/**
	 * These two setters have no getter here.
	 */
	public void setSupportAareonSapCo(boolean supportAareonSapCo);

	public void setSupportAareonSapCo2(boolean supportAareonSapCo2);

	public boolean getExternal();

	public void setExternal(boolean external);

	/**
	 * The activity is kept as a String. ProjectActivity.forName maps it to a constant and returns
	 * UNKNOWN for any string that matches none of the names, case-sensitively.
	 */
	public String getActive();

	public void setActive(String active);

	public EntityList<Milestone> getMilestones();

	public void setMilestones(EntityList<Milestone> milestones);

	/**
	 * A raw EntityList, so its elements must be cast when read. The Completion portfolio criterion
	 * names this same States field.
	 */
	public EntityList getStates();

	public void setStates(EntityList states);

	public EntityList<Project> getSubprojects();

	public void setSubprojects(EntityList<Project> subprojects);

	/**
	 * The planning range is held as Date here, while getStartTimepoint and getEndTimepoint give
	 * PersonDayTime values.
	 */
	public Date getProjectBeginDatePlanning();

	public void setProjectBeginDatePlanning(Date projectBeginDatePlanning);

	public Date getProjectEndDatePlanning();

	public void setProjectEndDatePlanning(Date projectEndDatePlanning);

	public boolean getPreventProjectPlanning();

	public void setPreventProjectPlanning(boolean preventProjectPlanning);

	public Project getTopProject();

	public void setTopProject(Project topProject);

	public Customer getCustomer();

	public void setCustomer(Customer customer);

	public Contact getContact();

	public void setContact(Contact contact);

	public Unit getUnit();

	public void setUnit(Unit unit);

	public String getTypeCommission();

	public void setTypeCommission(String typeCommission);

	public String getPriority();

	public void setPriority(String priority);

	public String debug();

	public String debugDeep();

	public boolean getFixed();

	public void setFixed(boolean fixed);

	public String getNumber();

	public void setNumber(String number);

	public String getCostCenter();

	public void setCostCenter(String costCenter);

	public String getCategory();

	public void setCategory(String category);

	public String getCategory3();

	public void setCategory3(String category3);

	public String getCategory4();

	public void setCategory4(String category4);

	public String getDescription();

	public void setDescription(String description);

	/**
	 * Planned time, probability and profitability are primitive doubles, so none of them can be
	 * null. Profitability has no setter here.
	 */
	public double getProjectTimePlanning();

	public void setProjectTimePlanning(double projectTimePlanning);

	public double getProbability();

	public void setProbability(double probability);

	public double getProfitability();

	public boolean getHasSapOrderNo0010();

	public void setHasSapOrderNo0010(boolean hasSapOrderNo0010);

	public String getSapOrderNo0010();

	public void setSapOrderNo0010(String sapOrderNo0010);

	public boolean getHasSapOrderNo0050();

	public void setHasSapOrderNo0050(boolean hasSapOrderNo0050);

	public String getSapOrderNo0050();

	public void setSapOrderNo0050(String sapOrderNo0050);

	public Date getLastActivityChange();

	public void setLastActivityChange(Date lastActivityChange);

	public EntityList<Employee> getProjectManagers();

	public void setProjectManagers(EntityList<Employee> projectManagers);

	public EntityList<Employee> getProjectTeam();

	public void setProjectTeam(EntityList<Employee> projectTeam);

	public Employee getResponsible();

	public void setResponsible(Employee responsible);

	public PersonDayTime getStartTimepoint();

	public PersonDayTime getEndTimepoint();

	public void setStartTimepoint(PersonDayTime start);

	public void setEndTimepoint(PersonDayTime end);

	public String findSapCommissionType();

	public CostCenter findSapCostCenter0010();

	public CostCenter findSapCostCenter0050();

	public String findSapOrderNo0010();

	public String findSapOrderNo0050();

	public String findSapCompany();

	public EntityList<Process> findProcesses();

	public EntityList<Process> findAllProcesses();

	/**
	 * The void form has no return value; the caller passes the list that receives the processes.
	 * The same holds for the other void find methods below.
	 */
	public void findAllProcesses(EntityList<Process> result);

	public EntityList<Milestone> findAllMilestones();

	public void findAllMilestones(EntityList<Milestone> result);

	public EntityList<Job> findAllJobs();

	public void findAllJobs(EntityList<Job> result);

	public EntityList<Budget> findAllBudgets();

	public void findAllBudgets(EntityList<Budget> result);

	/**
	 * flatten returns a list, while flattenImpl takes the list to fill. Both depend on the given
	 * FlatListConfiguration.
	 */
	public List<Entity> flatten(FlatListConfiguration configuration);

	public void flattenImpl(FlatListConfiguration configuration, List<Entity> result);

	/**
	 * The forward flag picks the planning direction from startPoint. workingDayHours gives the
	 * hours of a working day, and usePassiveEmployees says whether passive employees count.
	 */
	public void calculate(Date startPoint, ProjectPlanningStrategy strategy, boolean forward, Log log, boolean usePassiveEmployees, double workingDayHours);

	public Date findFirstTracking();

	public Date findLastTracking();

	/**
	 * Can fail with an ApplicationException or a DatastoreException, so callers must handle both.
	 */
	public void calculateAndAddProjectStates(EntityFactory factory, TimeTrackingCache timeTrackingCache) throws ApplicationException, DatastoreException;

	public boolean getIsTopProject();

	public double getBeginTime();

	public void setBeginTime(double beginTime);

	public double getEndTime();

	public void setEndTime(double endTime);

	/**
	 * getEndTime returns a primitive double, which cannot be null, so this separate boolean comes
	 * with it.
	 */
	public boolean getIsNull_EndTime();

	public LocalizedString getStateValue();

	public Color getStateColor();

}
