/*
 * Declares a cost entity arranged as a tree, with a parent Cost above and a raw EntityList of
 * subcosts below. It also carries text, account and note fields and a state value and color.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import java.awt.Color;

public interface Cost extends Entity {

	public String getCost();

	public void setCost(String cost);

	public String getDescription();

	public void setDescription(String description);

	public Cost getParentCost();

	public void setParentCost(Cost parentCost);

	public EntityList getSubcosts();

	public void setSubcosts(EntityList subcosts);

	public String getDatevCostAccount();

	public void setDatevCostAccount(String datevCostAccount);

	public String getNote();

	public void setNote(String note);

	public void setId(String id);

	public LocalizedString getStateValue();

	public Color getStateColor();

}
