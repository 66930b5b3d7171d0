/*
 * Sets a newly created message's Date to the application's current time. When Projectile reports a
 * current user, it also links that user as SenderRecipient; otherwise SenderRecipient is left
 * untouched.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Message extends DefaultActionListener{

  public void afterCreate( ActionEvent actionEvent, Document document ) throws Exception {
    Application application = document.getApplication();
    document.setValue( "Date", application.now() );
    Projectile projectile =  (Projectile)application.getComponentOfType(Projectile.class);
    Document employee = projectile.getUser();
    if(employee != null) {
      document.setValue( "SenderRecipient", employee.createDocumentLink() );
    }
  }
}
