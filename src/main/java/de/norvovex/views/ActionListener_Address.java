package de.norvovex.views;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * An ActionListener for addresses that allows changing the address type
 * only while the address is new.
 */
public class ActionListener_Address extends DefaultViewActionListener {
	
    
    
    /**
     * AddressType can be edited only while the document state is 0; any other state disables it.
     */
    public void beforeViewCreation(ActionEvent actionEvent, View view) {
        Document doc = view.getDocument();
        doc.getApplication();

        if (doc.getState() != 0)
            doc.setProperty("AddressType", "Enabled", new Value("0"));
        else
            doc.setProperty("AddressType", "Enabled", new Value("1"));
        
    }
    
}
