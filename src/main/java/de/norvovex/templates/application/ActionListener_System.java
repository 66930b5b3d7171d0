/*
 * After each insert or update of the source document, it is passed with flag true to
 * setSystemDocument on the object stored under the "Projectile" application key.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_System implements ExtendedActionListener {

	public void actionPerformed(ActionEvent e) throws Exception {

		Document system = (Document)e.getSource();

		if ((e.getActionCommand().equals("AfterInsert")) || (e.getActionCommand().equals("AfterUpdate"))) {

			Application application = system.getApplication();
			Projectile projectile = (Projectile)application.getData( "Projectile");
			// Any other command, deletion included, leaves the registered document as it was.
			projectile.setSystemDocument(system, true);
		}
	}

}
