/*
 * Credit note line view listener adding nothing to DefaultViewActionListener.
 */
package de.norvovex.views;

public class ActionListener_CreditNoteLine
extends DefaultViewActionListener
{
	
	
	public ActionListener_CreditNoteLine()
	{
	}
	


}
