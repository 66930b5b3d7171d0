package de.norvovex.pmkernel;

/**
 * Typesafe enum of the project figures a portfolio chart can put on an axis. Each names the project
 * field it comes from; numeric ones give a measure, the others a category.
 */
public class ProjectCriteria {

	private final String name;
	private final String projectField;
	private final boolean numeric;

	private ProjectCriteria(String name, String projectField, boolean numeric) {
		this.name = name;
		this.projectField = projectField;
		this.numeric = numeric;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	/**
	 * The field of the Project document the figure is read from or computed on.
	 */
	public String getProjectField() {
		return projectField;
	}

	public boolean isNumeric() {
		return numeric;
	}

	public static final ProjectCriteria ACTIVITY = new ProjectCriteria("Activity", "Active", false);
	public static final ProjectCriteria ACTUAL_COST = new ProjectCriteria("ActualCost", "ActualCost", true);
	public static final ProjectCriteria ACTUAL_TIME = new ProjectCriteria("ActualTime", "ActualTime", true);
	public static final ProjectCriteria BILLED_VALUE = new ProjectCriteria("BilledValue", "CurrentInvoiceAmountNetto", true);
	public static final ProjectCriteria CATEGORY = new ProjectCriteria("Category", "Category", false);
	public static final ProjectCriteria CATEGORY2 = new ProjectCriteria("Category2", "Category2", false);
	public static final ProjectCriteria CATEGORY3 = new ProjectCriteria("Category3", "Category3", false);
	public static final ProjectCriteria CATEGORY4 = new ProjectCriteria("Category4", "Category4", false);
	public static final ProjectCriteria CATEGORY5 = new ProjectCriteria("Category5", "Category5", false);
	public static final ProjectCriteria COMPLETION = new ProjectCriteria("Completion", "States", true);
	public static final ProjectCriteria OFFERED_VALUE = new ProjectCriteria("OfferedValue", "CurrentOfferAmountNetto", true);
	public static final ProjectCriteria PLANNED_COST = new ProjectCriteria("PlannedCost", "ProjectCostPlanning", true);
	public static final ProjectCriteria PLANNED_TIME = new ProjectCriteria("PlannedTime", "ProjectTimePlanning", true);
	public static final ProjectCriteria PLANNED_TURNOVER = new ProjectCriteria("PlannedTurnover", "ProjectBudget", true);
	public static final ProjectCriteria PRIORITY = new ProjectCriteria("Priority", "Priority", false);
	public static final ProjectCriteria PROBABILITY = new ProjectCriteria("Probability", "Probability", true);

	private static final ProjectCriteria[] VALS = {ACTIVITY, ACTUAL_COST, ACTUAL_TIME, BILLED_VALUE, CATEGORY, CATEGORY2, CATEGORY3, CATEGORY4, CATEGORY5, COMPLETION, OFFERED_VALUE, PLANNED_COST, PLANNED_TIME, PLANNED_TURNOVER, PRIORITY, PROBABILITY};

	/**
	 * All criteria, in declaration order.
	 */
	public static ProjectCriteria[] values() {
		return VALS.clone();
	}

	public static ProjectCriteria forName(String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			// The match is case-sensitive. A null or unknown name falls through to the exception.
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		throw new ClassNotFoundException("Invalid ProjectCriteria name: '" + name + "'");
	}

}
