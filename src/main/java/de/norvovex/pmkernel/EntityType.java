/*
 * Fixes the set of entity types as public static constants built by a private constructor, so no
 * other instance can be made and identity comparison works. EntityAddress.forName finds a type by
 * reflection on these field names. Each constant's string must therefore equal its field name for
 * formatted addresses to parse back.
 */
package de.norvovex.pmkernel;

/**
 * Typesafe enum of the kernel's entity types. Compare with ==; the name is the constant's name and
 * is what toString gives, so it can be stored and shown as a selection key.
 */
public class EntityType {

	/**
	 * The name is the text EntityAddress.format writes, and, because it equals the field name, it
	 * is also the key parseMultiple looks up.
	 */
	private final String name;

	/**
	 * The constructor is private, so the constants below are the only instances, and the equals
	 * and hashCode inherited from Object rely on that.
	 */
	private EntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	/**
	 * Renaming a field or changing its string breaks parsing of text formatted before the change.
	 * The order of the constants has no effect.
	 */
	public static final EntityType JOB = new EntityType("JOB");
	public static final EntityType PROCESS = new EntityType("PROCESS");
	public static final EntityType MILESTONE = new EntityType("MILESTONE");
	public static final EntityType PROJECT = new EntityType("PROJECT");
	public static final EntityType WORKING_TIME = new EntityType("WORKING_TIME");
	public static final EntityType EMPLOYEE_CONTRACT = new EntityType("EMPLOYEE_CONTRACT");
	public static final EntityType EMPLOYEE = new EntityType("EMPLOYEE");
	public static final EntityType OCCUPATION = new EntityType("OCCUPATION");
	public static final EntityType TIME_TRACKING = new EntityType("TIME_TRACKING");
	public static final EntityType DIRECT_COST = new EntityType("DIRECT_COST");
	public static final EntityType DEADLINE = new EntityType("DEADLINE");
	public static final EntityType CURRENCY = new EntityType("CURRENCY");
	public static final EntityType COST = new EntityType("COST");
	public static final EntityType STATE = new EntityType("STATE");
	public static final EntityType RESOURCE_ITEM = new EntityType("RESOURCE_ITEM");
	public static final EntityType PROJECT_TIMING = new EntityType("PROJECT_TIMING");
	public static final EntityType COST_CENTER = new EntityType("COST_CENTER");
	public static final EntityType PROJECT_PLANNING = new EntityType("PROJECT_PLANNING");
	public static final EntityType MODULE_HEAD = new EntityType("MODULE_HEAD");
	public static final EntityType CALENDAR = new EntityType("CALENDAR");
	public static final EntityType TICKET = new EntityType("TICKET");
	public static final EntityType BUDGET = new EntityType("BUDGET");
	public static final EntityType VALUE_ADDED_TAX = new EntityType("VALUE_ADDED_TAX");
	public static final EntityType UNIT = new EntityType("UNIT");
	public static final EntityType RELEASE_VERSION = new EntityType("RELEASE_VERSION");
	public static final EntityType RELEASE_HEAD = new EntityType("RELEASE_HEAD");
	public static final EntityType PORTFOLIO = new EntityType("PORTFOLIO");
	public static final EntityType MODULE_VERSION = new EntityType("MODULE_VERSION");
	public static final EntityType HOLIDAY = new EntityType("HOLIDAY");
	public static final EntityType DETAIL_BUDGET = new EntityType("DETAIL_BUDGET");
	public static final EntityType CUSTOMER = new EntityType("CUSTOMER");
	public static final EntityType CONTACT = new EntityType("CONTACT");
	public static final EntityType COST_UNIT = new EntityType("COST_UNIT");
	/**
	 * EntityAddress.forName finds a new constant without further registration, as long as its
	 * string matches its field name.
	 */
	public static final EntityType TIME_BIT = new EntityType("TIME_BIT");

}
