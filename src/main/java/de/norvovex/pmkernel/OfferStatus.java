package de.norvovex.pmkernel;

/**
 * Typesafe enum of the states of an offer, as stored in its OfferStatus field.
 */
public class OfferStatus {

	private final String name;

	private OfferStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final OfferStatus NO_OFFER = new OfferStatus("No Offer");
	public static final OfferStatus VALID_BUT_NOT_SUBMITTED = new OfferStatus("Offer Valid But Not Submitted");
	public static final OfferStatus APPLIED_FOR = new OfferStatus("Offer Applied For");
	public static final OfferStatus APPROVED = new OfferStatus("Offer Approved");
	public static final OfferStatus REJECTED = new OfferStatus("Offer Rejected");
	public static final OfferStatus INCLUDED = new OfferStatus("Offer Included");
	public static final OfferStatus CANCELLED = new OfferStatus("Offer Cancelled");

	private static final OfferStatus[] VALS = {NO_OFFER, VALID_BUT_NOT_SUBMITTED, APPLIED_FOR, APPROVED, REJECTED, INCLUDED, CANCELLED};

	public static OfferStatus forName(String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			// The match is case-sensitive. A null or unknown name falls through to the exception.
			if (VALS[i].name.equals(name)) return VALS[i];
		}
		throw new ClassNotFoundException("Invalid OfferStatus name: '" + name + "'");
	}

}
