/*
 * Declares the string names of a project's fields, covering its identity, hierarchy, people,
 * schedule, costs, billing, categories and sorting. Interface constants are implicitly public,
 * static and final, so the repeated modifiers change nothing. A class that implements the
 * interface can use the constants without qualification.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ProjectFields {

    /**
     * Each value is a compile-time constant, so Java copies the text into every class that reads
     * it. After a value changes, those classes must be recompiled, or they keep the old text.
     */
    public static final String FIELD_PROJECT = "Project";

    public static final String FIELD_NUMBER = "Number";

    public static final String FIELD_DESCRIPTION = "Description";

    /**
     * Each constant name is the upper snake case of its value; for example, FIELD_PARENT_PROJECT
     * holds "ParentProject".
     */
    public static final String FIELD_PARENT_PROJECT = "ParentProject";

    public static final String FIELD_SUBPROJECTS = "Subprojects";

    public static final String FIELD_EXTERNAL = "External";

    public static final String FIELD_CUSTOMER = "Customer";

    public static final String FIELD_CONTACT = "Contact";

    public static final String FIELD_PROJECT_MANAGERS = "ProjectManagers";

    public static final String FIELD_PROJECT_TEAM = "ProjectTeam";

    public static final String FIELD_RESPONSIBLE = "Responsible";

    /**
     * The values are case-sensitive, so "ProjectBeginDatePlanning" and "projectBeginDatePlanning"
     * are different keys for any String comparison.
     */
    public static final String FIELD_PROJECT_BEGIN_DATE_PLANNING = "ProjectBeginDatePlanning";

    public static final String FIELD_PROJECT_END_DATE_PLANNING = "ProjectEndDatePlanning";

    public static final String FIELD_PROJECT_TIME_PLANNING = "ProjectTimePlanning";

    public static final String FIELD_ACTUAL_TIME = "ActualTime";

    public static final String FIELD_ACTIVE = "Active";

    public static final String FIELD_LAST_ACTIVITY_CHANGE = "LastActivityChange";

    public static final String FIELD_UNIT = "Unit";

    public static final String FIELD_PRIORITY = "Priority";

    public static final String FIELD_PROCESSES = "Processes";

    public static final String FIELD_JOBS = "Jobs";

    public static final String FIELD_RESOURCES = "Resources";

    public static final String FIELD_MILESTONES = "Milestones";

    public static final String FIELD_STATES = "States";

    public static final String FIELD_CURRENCY = "Currency";

    public static final String FIELD_RATE = "Rate";

    public static final String FIELD_HOURLY_PRICE = "HourlyPrice";

    public static final String FIELD_TRADE_DISCOUNT = "TradeDiscount";

    public static final String FIELD_BUDGETS = "Budgets";

    /**
     * The value is spelled "TypeCommision", and a hand-typed string must use that exact spelling
     * to equal it.
     */
    public static final String FIELD_TYPE_COMMISION = "TypeCommision";

    public static final String FIELD_BUDGET = "Budget";

    public static final String FIELD_FIX_PRICE_SHARE = "FixPriceShare";

    public static final String FIELD_PROJECT_BUDGET = "ProjectBudget";

    public static final String FIELD_PROJECT_WORK_COST = "ProjectWorkCost";

    public static final String FIELD_PROJECT_MISC_COST = "ProjectMiscCost";

    public static final String FIELD_PROJECT_COST_PLANNING = "ProjectCostPlanning";

    public static final String FIELD_CURRENT_OFFER_AMOUNT_NETTO = "CurrentOfferAmountNetto";

    public static final String FIELD_CURRENT_OFFER_AMOUNT_BRUTTO = "CurrentOfferAmountBrutto";

    public static final String FIELD_CURRENT_INVOICE_AMOUNT_NETTO = "CurrentInvoiceAmountNetto";

    public static final String FIELD_CURRENT_INVOICE_AMOUNT_BRUTTO = "CurrentInvoiceAmountBrutto";

    public static final String FIELD_ACTUAL_COST = "ActualCost";

    public static final String FIELD_DIFF_PLAN_ACTUAL = "DiffPlanActual";

    public static final String FIELD_COST_CENTER = "CostCenter";

    public static final String FIELD_COST_UNIT = "CostUnit";

    public static final String FIELD_ORDER_NUMBER = "OrderNumber";

    public static final String FIELD_INVOICE_RECIPIENTS = "InvoiceRecipients";

    public static final String FIELD_PROBABILITY = "Probability";

    /**
     * The category series runs Category, then Category2 to Category5. Because the first name has
     * no number, building a name as "Category" + n matches only for n from 2 to 5.
     */
    public static final String FIELD_CATEGORY = "Category";

    public static final String FIELD_CATEGORY2 = "Category2";

    public static final String FIELD_CATEGORY3 = "Category3";

    public static final String FIELD_CATEGORY4 = "Category4";

    public static final String FIELD_CATEGORY5 = "Category5";

    public static final String FIELD_TOP_PROJECT = "TopProject";

    public static final String FIELD_BILLED_TIME = "BilledTime";

    public static final String FIELD_TIME_TO_COMPLETION = "TimeToCompletion";

    public static final String FIELD_LINK = "Link";

    public static final String FIELD_NOTE = "Note";

    public static final String FIELD_FIXED = "Fixed";

    /**
     * The value keeps "MSProject" as one word, while the constant name writes it as MSPROJECT with
     * no underscore inside it.
     */
    public static final String FIELD_MSPROJECT_ID = "MSProjectId";

    public static final String FIELD_MSPROJECT_DURATION = "MSProjectDuration";

    public static final String FIELD_SORT_INDEX = "SortIndex";

    public static final String FIELD_PREVENT_PROJECT_PLANNING = "PreventProjectPlanning";

    /**
     * A new field needs its own constant here in the same form: the FIELD_ prefix followed by the
     * upper snake case of the value.
     */
    public static final String FIELD_FLAT_PROJECT_ACCESS = "FlatProjectAccess";

}
