/*
 * Declares the project record as an Entity that also extends ProjectFields. It covers identity and
 * hierarchy, customer and staffing links, planning dates and hours, money figures, classification
 * fields and scheduling-tool settings. Links to single records are getters declaring
 * DataNotFoundException, typed either as a specific interface such as Customer or Unit or as the
 * generic Entity; links to many records are raw Collections. Numeric figures are primitive doubles
 * defaulting to 0.0 and flags are booleans defaulting to false, so their getNull_ methods carry
 * the unset state that a primitive value cannot hold.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.ProjectFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Project extends com.infodesire.v20.entity.Entity, ProjectFields {

  /**
   * Project is a String text property of that name, not a reference, unlike the Project properties
   * of ProjectTiming and ResourceUsage.
   */
  String DEFAULT_Project = null;

  String getProject();
  void setProject( String value );
  boolean getNull_Project();
  void setNull_Project();

  String DEFAULT_Number = null;

  String getNumber();
  void setNumber( String value );
  boolean getNull_Number();
  void setNull_Number();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  /**
   * ParentProject and TopProject are both typed as the generic Entity, so the compiler does not
   * require them to be Project instances. Nothing declared here keeps TopProject in step with the
   * chain of ParentProject links.
   */
  Entity DEFAULT_ParentProject = null;

  Entity getParentProject() throws DataNotFoundException;
  void setParentProject( Entity value );
  boolean getNull_ParentProject();
  void setNull_ParentProject();

  Collection DEFAULT_Subprojects = null;

  Collection getSubprojects();
  void setSubprojects( Collection value );
  boolean getNull_Subprojects();
  void setNull_Subprojects();

  /**
   * External is a boolean defaulting to false; since false is also a valid stored value,
   * getNull_External is what shows whether it was ever set.
   */
  boolean DEFAULT_External = false;

  boolean getExternal();
  void setExternal( boolean value );
  boolean getNull_External();
  void setNull_External();

  /**
   * Customer and Contact are typed references, so their setters accept only those interfaces,
   * while Responsible below takes any Entity.
   */
  Customer DEFAULT_Customer = null;

  Customer getCustomer() throws DataNotFoundException;
  void setCustomer( Customer value );
  boolean getNull_Customer();
  void setNull_Customer();

  Contact DEFAULT_Contact = null;

  Contact getContact() throws DataNotFoundException;
  void setContact( Contact value );
  boolean getNull_Contact();
  void setNull_Contact();

  Collection DEFAULT_ProjectManagers = null;

  Collection getProjectManagers();
  void setProjectManagers( Collection value );
  boolean getNull_ProjectManagers();
  void setNull_ProjectManagers();

  Collection DEFAULT_ProjectTeam = null;

  Collection getProjectTeam();
  void setProjectTeam( Collection value );
  boolean getNull_ProjectTeam();
  void setNull_ProjectTeam();

  Entity DEFAULT_Responsible = null;

  Entity getResponsible() throws DataNotFoundException;
  void setResponsible( Entity value );
  boolean getNull_Responsible();
  void setNull_Responsible();

  /**
   * The planning begin and end are independent nullable Dates, and no method here checks that
   * begin precedes end.
   */
  Date DEFAULT_ProjectBeginDatePlanning = null;

  Date getProjectBeginDatePlanning();
  void setProjectBeginDatePlanning( Date value );
  boolean getNull_ProjectBeginDatePlanning();
  void setNull_ProjectBeginDatePlanning();

  Date DEFAULT_ProjectEndDatePlanning = null;

  Date getProjectEndDatePlanning();
  void setProjectEndDatePlanning( Date value );
  boolean getNull_ProjectEndDatePlanning();
  void setNull_ProjectEndDatePlanning();

  /**
   * Planned time and ActualTime are stored as separate doubles. No method declared here derives
   * one value from another, so figures such as DiffPlanActual are set through this interface, not
   * computed by it.
   */
  double DEFAULT_ProjectTimePlanning = 0.0d;

  double getProjectTimePlanning();
  void setProjectTimePlanning( double value );
  boolean getNull_ProjectTimePlanning();
  void setNull_ProjectTimePlanning();

  double DEFAULT_ActualTime = 0.0d;

  double getActualTime();
  void setActualTime( double value );
  boolean getNull_ActualTime();
  void setNull_ActualTime();

  /**
   * Active is a String, not a boolean, so the type does not fix its allowed values.
   */
  String DEFAULT_Active = null;

  String getActive();
  void setActive( String value );
  boolean getNull_Active();
  void setNull_Active();

  /**
   * LastActivityChange is a plain settable Date, and nothing declared here updates it when Active
   * changes.
   */
  Date DEFAULT_LastActivityChange = null;

  Date getLastActivityChange();
  void setLastActivityChange( Date value );
  boolean getNull_LastActivityChange();
  void setNull_LastActivityChange();

  /**
   * Unit is a single typed reference here, whereas ResourceItem declares its Unit property as a
   * Collection.
   */
  Unit DEFAULT_Unit = null;

  Unit getUnit() throws DataNotFoundException;
  void setUnit( Unit value );
  boolean getNull_Unit();
  void setNull_Unit();

  String DEFAULT_Priority = null;

  String getPriority();
  void setPriority( String value );
  boolean getNull_Priority();
  void setNull_Priority();

  Collection DEFAULT_Processes = null;

  Collection getProcesses();
  void setProcesses( Collection value );
  boolean getNull_Processes();
  void setNull_Processes();

  Collection DEFAULT_Jobs = null;

  Collection getJobs();
  void setJobs( Collection value );
  boolean getNull_Jobs();
  void setNull_Jobs();

  Collection DEFAULT_Resources = null;

  Collection getResources();
  void setResources( Collection value );
  boolean getNull_Resources();
  void setNull_Resources();

  Collection DEFAULT_Milestones = null;

  Collection getMilestones();
  void setMilestones( Collection value );
  boolean getNull_Milestones();
  void setNull_Milestones();

  Collection DEFAULT_States = null;

  Collection getStates();
  void setStates( Collection value );
  boolean getNull_States();
  void setNull_States();

  /**
   * Currency is a typed reference whose getter declares DataNotFoundException; the Rate and price
   * doubles that follow are bare numbers with no currency of their own.
   */
  Currency DEFAULT_Currency = null;

  Currency getCurrency() throws DataNotFoundException;
  void setCurrency( Currency value );
  boolean getNull_Currency();
  void setNull_Currency();

  double DEFAULT_Rate = 0.0d;

  double getRate();
  void setRate( double value );
  boolean getNull_Rate();
  void setNull_Rate();

  double DEFAULT_HourlyPrice = 0.0d;

  double getHourlyPrice();
  void setHourlyPrice( double value );
  boolean getNull_HourlyPrice();
  void setNull_HourlyPrice();

  double DEFAULT_TradeDiscount = 0.0d;

  double getTradeDiscount();
  void setTradeDiscount( double value );
  boolean getNull_TradeDiscount();
  void setNull_TradeDiscount();

  /**
   * Budgets is a raw Collection, while Budget and ProjectBudget further down are single doubles,
   * and the interface does not relate the collection to those totals.
   */
  Collection DEFAULT_Budgets = null;

  Collection getBudgets();
  void setBudgets( Collection value );
  boolean getNull_Budgets();
  void setNull_Budgets();

  /**
   * TypeCommision is typed as a String, so which values are valid is not enforced here.
   */
  String DEFAULT_TypeCommision = null;

  String getTypeCommision();
  void setTypeCommision( String value );
  boolean getNull_TypeCommision();
  void setNull_TypeCommision();

  double DEFAULT_Budget = 0.0d;

  double getBudget();
  void setBudget( double value );
  boolean getNull_Budget();
  void setNull_Budget();

  double DEFAULT_FixPriceShare = 0.0d;

  double getFixPriceShare();
  void setFixPriceShare( double value );
  boolean getNull_FixPriceShare();
  void setNull_FixPriceShare();

  double DEFAULT_ProjectBudget = 0.0d;

  double getProjectBudget();
  void setProjectBudget( double value );
  boolean getNull_ProjectBudget();
  void setNull_ProjectBudget();

  double DEFAULT_ProjectWorkCost = 0.0d;

  double getProjectWorkCost();
  void setProjectWorkCost( double value );
  boolean getNull_ProjectWorkCost();
  void setNull_ProjectWorkCost();

  double DEFAULT_ProjectMiscCost = 0.0d;

  double getProjectMiscCost();
  void setProjectMiscCost( double value );
  boolean getNull_ProjectMiscCost();
  void setNull_ProjectMiscCost();

  double DEFAULT_ProjectCostPlanning = 0.0d;

  double getProjectCostPlanning();
  void setProjectCostPlanning( double value );
  boolean getNull_ProjectCostPlanning();
  void setNull_ProjectCostPlanning();

  /**
   * The Netto and Brutto amounts for offer and invoice are four independent doubles, and no method
   * declared here computes one from another.
   */
  double DEFAULT_CurrentOfferAmountNetto = 0.0d;

  double getCurrentOfferAmountNetto();
  void setCurrentOfferAmountNetto( double value );
  boolean getNull_CurrentOfferAmountNetto();
  void setNull_CurrentOfferAmountNetto();

  double DEFAULT_CurrentOfferAmountBrutto = 0.0d;

  double getCurrentOfferAmountBrutto();
  void setCurrentOfferAmountBrutto( double value );
  boolean getNull_CurrentOfferAmountBrutto();
  void setNull_CurrentOfferAmountBrutto();

  double DEFAULT_CurrentInvoiceAmountNetto = 0.0d;

  double getCurrentInvoiceAmountNetto();
  void setCurrentInvoiceAmountNetto( double value );
  boolean getNull_CurrentInvoiceAmountNetto();
  void setNull_CurrentInvoiceAmountNetto();

  double DEFAULT_CurrentInvoiceAmountBrutto = 0.0d;

  double getCurrentInvoiceAmountBrutto();
  void setCurrentInvoiceAmountBrutto( double value );
  boolean getNull_CurrentInvoiceAmountBrutto();
  void setNull_CurrentInvoiceAmountBrutto();

  double DEFAULT_ActualCost = 0.0d;

  double getActualCost();
  void setActualCost( double value );
  boolean getNull_ActualCost();
  void setNull_ActualCost();

  double DEFAULT_DiffPlanActual = 0.0d;

  double getDiffPlanActual();
  void setDiffPlanActual( double value );
  boolean getNull_DiffPlanActual();
  void setNull_DiffPlanActual();

  String DEFAULT_CostCenter = null;

  String getCostCenter();
  void setCostCenter( String value );
  boolean getNull_CostCenter();
  void setNull_CostCenter();

  String DEFAULT_CostUnit = null;

  String getCostUnit();
  void setCostUnit( String value );
  boolean getNull_CostUnit();
  void setNull_CostUnit();

  String DEFAULT_OrderNumber = null;

  String getOrderNumber();
  void setOrderNumber( String value );
  boolean getNull_OrderNumber();
  void setNull_OrderNumber();

  Collection DEFAULT_InvoiceRecipients = null;

  Collection getInvoiceRecipients();
  void setInvoiceRecipients( Collection value );
  boolean getNull_InvoiceRecipients();
  void setNull_InvoiceRecipients();

  /**
   * Probability is an unconstrained double; the type does not limit it to a range such as 0.0 to
   * 1.0 or 0 to 100.
   */
  double DEFAULT_Probability = 0.0d;

  double getProbability();
  void setProbability( double value );
  boolean getNull_Probability();
  void setNull_Probability();

  /**
   * Category through Category5 are five parallel String slots with identical accessors. The
   * interface gives them no order or meaning beyond their names.
   */
  String DEFAULT_Category = null;

  String getCategory();
  void setCategory( String value );
  boolean getNull_Category();
  void setNull_Category();

  String DEFAULT_Category2 = null;

  String getCategory2();
  void setCategory2( String value );
  boolean getNull_Category2();
  void setNull_Category2();

  String DEFAULT_Category3 = null;

  String getCategory3();
  void setCategory3( String value );
  boolean getNull_Category3();
  void setNull_Category3();

  String DEFAULT_Category4 = null;

  String getCategory4();
  void setCategory4( String value );
  boolean getNull_Category4();
  void setNull_Category4();

  String DEFAULT_Category5 = null;

  String getCategory5();
  void setCategory5( String value );
  boolean getNull_Category5();
  void setNull_Category5();

  Entity DEFAULT_TopProject = null;

  Entity getTopProject() throws DataNotFoundException;
  void setTopProject( Entity value );
  boolean getNull_TopProject();
  void setNull_TopProject();

  double DEFAULT_BilledTime = 0.0d;

  double getBilledTime();
  void setBilledTime( double value );
  boolean getNull_BilledTime();
  void setNull_BilledTime();

  double DEFAULT_TimeToCompletion = 0.0d;

  double getTimeToCompletion();
  void setTimeToCompletion( double value );
  boolean getNull_TimeToCompletion();
  void setNull_TimeToCompletion();

  /**
   * Link is a raw Collection despite its singular name.
   */
  Collection DEFAULT_Link = null;

  Collection getLink();
  void setLink( Collection value );
  boolean getNull_Link();
  void setNull_Link();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  boolean DEFAULT_Fixed = false;

  boolean getFixed();
  void setFixed( boolean value );
  boolean getNull_Fixed();
  void setNull_Fixed();

  /**
   * MSProjectId is a String identifier and MSProjectDuration is a double; they are stored
   * alongside the planning dates above, not linked to them.
   */
  String DEFAULT_MSProjectId = null;

  String getMSProjectId();
  void setMSProjectId( String value );
  boolean getNull_MSProjectId();
  void setNull_MSProjectId();

  double DEFAULT_MSProjectDuration = 0.0d;

  double getMSProjectDuration();
  void setMSProjectDuration( double value );
  boolean getNull_MSProjectDuration();
  void setNull_MSProjectDuration();

  /**
   * SortIndex is a String, so any ordering by it is textual: compared as strings, "10" sorts
   * before "9".
   */
  String DEFAULT_SortIndex = null;

  String getSortIndex();
  void setSortIndex( String value );
  boolean getNull_SortIndex();
  void setNull_SortIndex();

  /**
   * Like External, these booleans default to false and have getNull_ methods for the unset state
   * that a primitive boolean cannot hold.
   */
  boolean DEFAULT_PreventProjectPlanning = false;

  boolean getPreventProjectPlanning();
  void setPreventProjectPlanning( boolean value );
  boolean getNull_PreventProjectPlanning();
  void setNull_PreventProjectPlanning();

  boolean DEFAULT_FlatProjectAccess = false;

  boolean getFlatProjectAccess();
  void setFlatProjectAccess( boolean value );
  boolean getNull_FlatProjectAccess();
  void setNull_FlatProjectAccess();
  /**
   * Id has only a getter and setter, with no DEFAULT_ constant or unset pair, unlike the other
   * Project properties.
   */
  String getId();
  void setId( String value );

}
