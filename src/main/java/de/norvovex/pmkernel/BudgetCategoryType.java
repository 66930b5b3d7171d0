/*
 * Fixes sixteen category axes as singleton instances created in static fields. Since the
 * constructor is private, no other instances can exist, and == compares them reliably. forName
 * maps a stored field name back to its instance by a linear scan over VALS.
 */
package de.norvovex.pmkernel;

/**
 * Typesafe enum of the axes a detail budget can be split by. The name is the DetailBudget field that holds the category.
 */
public class BudgetCategoryType {

	private final String name;

	private BudgetCategoryType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Gives the field name, so a constant joined into text reads as, for example,
	 * CostCenterProject.
	 */
	public String toString() {
		return getName();
	}

	public static final BudgetCategoryType PROJECT = new BudgetCategoryType("Project");
	public static final BudgetCategoryType PORTFOLIO = new BudgetCategoryType("Portfolio");
	public static final BudgetCategoryType EMPLOYEE = new BudgetCategoryType("Employee");
	public static final BudgetCategoryType UNIT_EMPLOYEE = new BudgetCategoryType("UnitEmployee");
	public static final BudgetCategoryType UNIT_PROJECT = new BudgetCategoryType("UnitProject");
	public static final BudgetCategoryType OCCUPATION_JOB = new BudgetCategoryType("OccupationJob");
	public static final BudgetCategoryType OCCUPATION_TT = new BudgetCategoryType("OccupationTT");
	public static final BudgetCategoryType COSTUNIT = new BudgetCategoryType("CostUnit");
	public static final BudgetCategoryType COSTCENTER_PROJECT = new BudgetCategoryType("CostCenterProject");
	public static final BudgetCategoryType COSTCENTER_EMPLOYEE = new BudgetCategoryType("CostCenterEmployee");
	public static final BudgetCategoryType COST = new BudgetCategoryType("Cost");
	public static final BudgetCategoryType MILESTONE = new BudgetCategoryType("Milestone");
	public static final BudgetCategoryType PROJECT_CATEGORY = new BudgetCategoryType("ProjectCategory");
	public static final BudgetCategoryType PROJECT_CATEGORY3 = new BudgetCategoryType("ProjectCategory3");
	public static final BudgetCategoryType PROJECT_CATEGORY4 = new BudgetCategoryType("ProjectCategory4");
	public static final BudgetCategoryType TIME_PERIOD = new BudgetCategoryType("TimePeriod");

	/**
	 * Must stay below the constant declarations: static fields initialize in text order, so moving
	 * it above would fill it with nulls and make forName throw NullPointerException. A new
	 * constant left out of it cannot be found by forName.
	 */
	private static final BudgetCategoryType[] VALS = {PROJECT, PORTFOLIO, EMPLOYEE, UNIT_EMPLOYEE, UNIT_PROJECT, OCCUPATION_JOB, OCCUPATION_TT, COSTUNIT, COSTCENTER_PROJECT, COSTCENTER_EMPLOYEE, COST, MILESTONE, PROJECT_CATEGORY, PROJECT_CATEGORY3, PROJECT_CATEGORY4, TIME_PERIOD};

	/**
	 * Example: forName("UnitProject") returns UNIT_PROJECT on the fifth comparison.
	 */
	public static BudgetCategoryType forName(String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			// The match is case-sensitive. A null or unknown name falls through to the exception.
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		// Checked, so callers must handle an unknown name; the message quotes the name, and null
		// appears as 'null'.
		throw new ClassNotFoundException("Invalid BudgetCategoryType name: '" + name + "'");
	}

}
