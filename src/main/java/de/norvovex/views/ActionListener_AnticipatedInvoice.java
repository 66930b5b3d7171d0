/*
 * Only reads the event's source view, its application and its document; nothing is changed,
 * returned or shown.
 */
package de.norvovex.views;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_AnticipatedInvoice implements ExtendedActionListener {

    
    
    public void actionPerformed(ActionEvent e) throws Exception
    {
        View view = (View)e.getSource();
        view.getApplication();
        view.getDocument();
    }
}
