package de.norvovex.pmkernel2.constants;

/**
 * Typesafe enum of the check and clearance states of a travel, as stored in its TravelChecked field.
 */
public class TravelStatus {

	private final String name;

	private TravelStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final TravelStatus UNCHECKED = new TravelStatus("unchecked");
	public static final TravelStatus CHECKING = new TravelStatus("checking");
	public static final TravelStatus CHECKED_AND_CONFIRMED = new TravelStatus("checked and confirmed");
	public static final TravelStatus CHECKED_BUT_REJECTED = new TravelStatus("checked but rejected");
	public static final TravelStatus NO_CLEARANCE = new TravelStatus("no clearance");
	public static final TravelStatus APPLIED_FOR_CLEARANCE = new TravelStatus("applied for clearance");
	public static final TravelStatus CLEARANCE_DENIED = new TravelStatus("clearance denied");
	public static final TravelStatus CLEARED = new TravelStatus("cleared");

	private static final TravelStatus[] VALS = {UNCHECKED, CHECKING, CHECKED_AND_CONFIRMED, CHECKED_BUT_REJECTED, NO_CLEARANCE, APPLIED_FOR_CLEARANCE, CLEARANCE_DENIED, CLEARED};

	public static TravelStatus forName(String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			// The match is case-sensitive. A null or unknown name falls through to the exception.
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		throw new ClassNotFoundException("Invalid TravelStatus name: '" + name + "'");
	}

}
