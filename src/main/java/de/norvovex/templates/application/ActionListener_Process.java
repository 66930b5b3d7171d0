/*
 * Adds hooks for process documents on top of DefaultActionListener. Before insertion, a job for
 * the current user on the same project is created and linked into the process's Jobs collection.
 * After insertion, the open view is refreshed if it shows this process. A project change copies
 * the project's planning dates, while validity checking and change acceptance defer to the base
 * class.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * This <code>ActionListener</code> will be called when a special event happens on a document.
 */
public class ActionListener_Process extends DefaultActionListener
{
	/**
	 * Validity Checking
	 */	
	public boolean validityChecking(ActionEvent e, Document d)
	{
		return super.validityChecking(e, d);
	}
	
	/**
	 * Accepting changes
	 */	
	public boolean acceptChange(ActionEvent e, Document d)
	{
		return super.acceptChange(e, d);
	}
	
	public void beforeUpdate(ActionEvent e, Document d) throws Exception
	{
	}
	
	/**
	 * Creates a job for the current user
	 */
	public void beforeInsert(ActionEvent e, Document d) throws Exception
	{
		Application application	= d.getApplication ();
		Projectile pro			= (Projectile) application.getData("Projectile");
		
		// The current user's document becomes the job's employee; if getUser returned null, the
		// next line would throw.
		Document employee = pro.getUser();
		employee.getValue("Employee");
		
		Document joborder =	d.createNew("Jobs");
		
		joborder.setValue("Employee",	new DocumentLink(employee));
		joborder.setValue("Project",		d.getValue("Project"));
		joborder.setValue("EstimatedTime",0);
		
		Collection jobs = d.collectionValue("Jobs");
		jobs.add(Value.create(new DocumentLink(joborder)));
	}
	
	public void afterInsert(ActionEvent e, Document d) throws Exception
	{
		Application app	   = d.getApplication ();
		View 		current= app.getCurrentView ();
		// The comparison is by identity, so only a view holding this very document instance is
		// reloaded and redrawn.
		if (current != null && current.getDocument () == d)
		{
			d.reload();
			current.redisplay();
		}
	}

	public void onChange_Project(ActionEvent e, Document d) throws Exception
	{	
		// An empty Project leaves the planning dates as they are; otherwise both dates are
		// overwritten with the project's values.
		if (! d.getValue("Project").isNull())
		{
			Document p = d.followLink("Project", false);
			d.setValue("BeginDatePlanning",	p.getValue("ProjectBeginDatePlanning"));
			d.setValue("EndDatePlanning",		p.getValue("ProjectEndDatePlanning"));
		}
	}
}
