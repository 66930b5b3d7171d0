/*
 * Fills the Job field of a per diem view with the linked employee's jobs when the view is created,
 * when the employee is confirmed, or after a toolbar action. The employee document is loaded, its
 * jobs are registered in the collection manager under "PerDiem_" plus the employee name, and the
 * Job field is pointed at that collection with an empty query before the view is redisplayed.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.view.FieldComponent;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Allow user to select a job, if required.
 */
public class ActionListener_PerDiem implements ExtendedActionListener {

	public ActionListener_PerDiem() {

	}

	/**
	 * @see ActionListener
	 */
	public void actionPerformed(ActionEvent e) throws Exception {

		View view = (View) e.getSource();
		view.getDocument();

		if (   e.getActionCommand().equals("AfterViewCreation")
			|| e.getActionCommand().equals("OnConfirm_Employee") 
			|| e.getActionCommand().equals("AfterToolbarAction")) {

			Document document = view.getDocument();
			
			// Nothing happens when no employee is linked.
			if(document.getValue("Employee").documentLinkValue() != null) {

				Application application = document.getApplication();
				Projectile projectile = (Projectile) application.
											getComponentOfType(Projectile.class);
				Document employeeDoc = null;
				
				// A load failure is passed to the application's handler, and employeeDoc then
				// stays null.
				try {
					employeeDoc = application.getDocument(document.
										getValue("Employee").documentLinkValue());
				} catch (DatastoreException ex) {
						application.handleException(ex);
				} catch (AccessException ex) {
						application.handleException(ex);
				}
				Employee employee = new Employee(employeeDoc);
		
					if (employee != null) {
	
						CollectionDocument jobs = employee.getJobs(false);
	
						// The collection is keyed by employee name, so two employees with the same
						// name share one collection entry.
						String collectionName = "PerDiem_" + employee.getName();
	
						// Field "Job" is query field and display collection
						// with same name
						((FieldComponent) view.get("Job")).setQuery("");
						((FieldComponent) view.get("Job")).setCollection(
																collectionName);
	
						ValueList collection = jobs.getCollection();
						application.getCollectionManager().setCollection(
																collectionName,
																collection);
	
						// Redisplay comes after both the field and the collection are updated, so
						// the new job list is what appears.
						view.redisplay();
						
					} // End "If Employee != null"
	
			} // End "if..."
			
		}	// End "if action command..."

	} // End actionPerformed() method
}
