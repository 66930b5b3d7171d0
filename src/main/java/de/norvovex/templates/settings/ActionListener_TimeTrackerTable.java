/*
 * On "ValidityChecking", runs the standard DocumentValidator and stores its result on the document
 * only when the level is non-zero. A null result is replaced by an empty level-0 validity, which
 * is therefore never stored. "BeforeUpdate" and all other commands do nothing.
 */
package de.norvovex.templates.settings;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_TimeTrackerTable implements ExtendedActionListener{

    public void actionPerformed(ActionEvent e) throws Exception {

        if (e.getActionCommand().equals("ValidityChecking")) {


                Document document = (Document) e.getSource();

                Application application = document.getApplication();

                DocumentValidator validator = new DocumentValidator();
                DocumentValidity validity = validator.validate(document);
                
                if (validity == null)
                    validity = new DocumentValidity(application,
                            (byte) 0, "");

                if (validity != null && validity.getValidity() != 0) {
                    document.setValidity(validity);
                    return;
                }
                return;

            } else if (e.getActionCommand().equals("BeforeUpdate")) {
        }

    }

}
