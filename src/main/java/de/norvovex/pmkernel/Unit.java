/*
 * An organisational unit entity with a description, a debug text, and a localized state value and
 * color.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import java.awt.Color;

public interface Unit extends Entity {

	public String getDescription();

	public void setId(String id);

	public String debug();

	public void setDescription(String description);

	public LocalizedString getStateValue();

	public Color getStateColor();

}
