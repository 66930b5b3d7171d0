/*
 * Declares a cost unit entity holding a description and a begin and end Date, without setId or
 * state accessors.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface CostUnit extends Entity {

	public String getDescription();

	public void setDescription(String description);

	public Date getBegin();

	public void setBegin(Date begin);

	public Date getEnd();

	public void setEnd(Date end);

}

