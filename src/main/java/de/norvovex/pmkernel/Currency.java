/*
 * Declares a currency entity identified by a print constant. findByPrintConstant is an instance
 * method, so a lookup is made through an existing Currency.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import java.awt.Color;

public interface Currency extends Entity {

	public void setId(String id);

	public String getPrintConstant();

	public void setPrintConstant(String printConstant);

	public Currency findByPrintConstant(String key);

	public LocalizedString getStateValue();

	public Color getStateColor();

}
