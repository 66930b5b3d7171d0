/*
 * Declares a portfolio: a raw list of projects plus the state caption and colour also shown for
 * jobs and processes.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import java.awt.Color;

public interface Portfolio extends Entity {

	public EntityList getProjects();

	public void setProjects(EntityList projects);

	public void setId(String id);

	public LocalizedString getStateValue();

	public Color getStateColor();

}
