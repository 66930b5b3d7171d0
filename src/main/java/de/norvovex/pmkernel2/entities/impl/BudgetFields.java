package de.norvovex.pmkernel2.entities.impl;

/**
 * The field names in the entity {@link Budget}
 *
 * @see Budget
 */
public interface BudgetFields
{

    /**
     * Name of the field {@link Budget#getBudget()} in the datastore
     */
    public static final String FIELD_BUDGET = "Budget";

    /**
     * Name of the field {@link Budget#getNumber()} in the datastore
     */
    public static final String FIELD_NUMBER = "Number";

    /**
     * Name of the field {@link Budget#getDescription()} in the datastore
     */
    public static final String FIELD_DESCRIPTION = "Description";

    /**
     * Name of the field {@link Budget#getEmployee()} in the datastore
     */
    public static final String FIELD_EMPLOYEE = "Employee";

    /**
     * Name of the field {@link Budget#getCost()} in the datastore
     */
    public static final String FIELD_COST = "Cost";

    /**
     * Name of the field {@link Budget#getProject()} in the datastore
     */
    public static final String FIELD_PROJECT = "Project";

    /**
     * Name of the field {@link Budget#getDateBegin()} in the datastore
     */
    public static final String FIELD_DATE_BEGIN = "DateBegin";

    /**
     * Name of the field {@link Budget#getDateEnd()} in the datastore
     */
    public static final String FIELD_DATE_END = "DateEnd";

    /**
     * Name of the field {@link Budget#getAmount()} in the datastore
     */
    public static final String FIELD_AMOUNT = "Amount";

    /**
     * Name of the field {@link Budget#getItem()} in the datastore
     */
    public static final String FIELD_ITEM = "Item";

    /**
     * Name of the field {@link Budget#getBudgetIntern()} in the datastore
     */
    public static final String FIELD_BUDGET_INTERN = "BudgetIntern";

    /**
     * Name of the field {@link Budget#getBudgetExtern()} in the datastore
     */
    public static final String FIELD_BUDGET_EXTERN = "BudgetExtern";

    /**
     * Name of the field {@link Budget#getNote()} in the datastore
     */
    public static final String FIELD_NOTE = "Note";

}
