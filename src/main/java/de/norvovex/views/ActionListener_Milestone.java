/*
 * Listens for actions from a view: it casts the event source to a View, which must hold, then
 * looks up that view's application and document.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_Milestone implements ExtendedActionListener {

	public void actionPerformed( ActionEvent event ) throws Exception {	
		View view = (View) event.getSource();										
		Application application = view.getApplication();
		Document document = view.getDocument();	
		
	} // actionPerformed


	
} // ActionListener_Milestone
