/*
 * Creates a new Project document from the project idea shown in the view, copying its planning,
 * classification and cost fields, links it back to the idea, and opens it.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectIdea extends DefaultViewActionListener {
	
	
	
	public void createProject( ActionEvent actionEvent, View view ) throws Exception
	{
		Document document = view.getDocument();
		Application application = document.getApplication();
		Document project = application.create( "Project" );
		
		// Name and Description are joined with one space, so "Portal" and "relaunch" give "Portal
		// relaunch".
		project.setValue( "Description", document.stringValue( "Name" ) + " " + document.stringValue( "Description" ) );
		// The remaining fields are copied as value objects under the same names, so both document
		// types must define them.
		project.setValue( "External"  , document.getValue( "External" ) );
		project.setValue( "Customer", document.getValue( "Customer" ) );
		project.setValue( "ProjectBeginDatePlanning", document.getValue( "ProjectBeginDatePlanning" ) );
		project.setValue( "ProjectEndDatePlanning", document.getValue( "ProjectEndDatePlanning" ) );
		project.setValue( "Priority", document.getValue( "Priority" ) );
		project.setValue( "Unit", document.getValue( "Unit" ) );
		project.setValue( "Category", document.getValue( "Category" ) );
		project.setValue( "Category2", document.getValue( "Category2" ) );
		project.setValue( "Category3", document.getValue( "Category3" ) );
		project.setValue( "Category4", document.getValue( "Category4" ) );
		project.setValue( "Category5", document.getValue( "Category5" ) );
		project.setValue( "Probability", document.getValue( "Probability" ) );
		project.setValue( "Note", document.getValue( "Note" ) );
		project.setValue( "CostCenter", document.getValue( "CostCenter" ) );

		// The back-link to the idea is written only when the new project reports a "ProjectIdea"
		// value.
		if ( project.hasValue( "ProjectIdea" ) ) {
			project.setValue( "ProjectIdea", document.createDocumentLink() );		
		}
		
		// The project is shown for editing; nothing in this method saves it.
		application.show( project );
		
	}

}
