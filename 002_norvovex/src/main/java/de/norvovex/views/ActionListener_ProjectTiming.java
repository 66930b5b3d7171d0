/*
 * Passes every project timing action unchanged to the inherited default listener and adds no
 * behaviour of its own.
 */
package de.norvovex.views;

import com.infodesire.v20.application.ExtendedActionListener;

import de.norvovex.templates.application.DefaultActionListener;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectTiming extends DefaultActionListener implements ExtendedActionListener {

	public void actionPerformed( ActionEvent e ) throws Exception {

		super.actionPerformed( e );
		
	}	
	
}
