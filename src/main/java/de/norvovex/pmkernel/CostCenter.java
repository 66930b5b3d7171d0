/*
 * Declares a cost center entity with a description, a booking id, a short text, a note, a validity
 * window of two Dates and a state value and color.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import java.awt.Color;
import java.util.Date;

public interface CostCenter extends Entity {

	public void setId(String id);

	public String getDescription();

	public void setDescription(String description);

	public String getBookingID();

	public void setBookingID(String bookingID);

	/**
	 * Begin and end are independent Dates, and nothing in the interface ties one to the other.
	 */
	public Date getValidBeginDate();

	public void setValidBeginDate(Date validBeginDate);

	public Date getValidEndDate();

	public void setValidEndDate(Date validEndDate);

	public String getShortText();

	public void setShortText(String shortText);

	public String getNote();

	public void setNote(String note);

	public LocalizedString getStateValue();

	public Color getStateColor();

}
