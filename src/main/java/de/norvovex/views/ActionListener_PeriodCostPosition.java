/*
 * Action listener for period cost positions whose actionPerformed ignores every event it receives.
 */
package de.norvovex.views;

import com.infodesire.v20.application.ExtendedActionListener;

import java.awt.event.ActionEvent;

public class ActionListener_PeriodCostPosition implements ExtendedActionListener {
	
	public ActionListener_PeriodCostPosition() {
		
	}
	
	/**
	 * @see ActionListener
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
	}
}
