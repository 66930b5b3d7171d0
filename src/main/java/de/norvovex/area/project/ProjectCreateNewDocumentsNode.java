/*
 * Extends the generic create-documents node with one child entry for each configured project
 * import option. The constructor reads the import options from the application's
 * ProjectCreationConfig component. Each name is matched case-insensitively to a
 * ProjectCreationAction in either MS Project or template mode, guarded by an ImportOptionAccess
 * key built from the option name. The action is then added as an ActionBuildNode under this node's
 * key, and names matching neither mode are skipped.
 */
package de.norvovex.area.project;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.action.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.area.base.CreateDocumentsNode;
import com.infodesire.v20.area.impl.AreaNode;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.build.impl.ActionBuildNode;
import com.infodesire.v20.build.impl.SimpleBuildKey;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectCreation.ProjectCreationView;
import de.norvovex.projectCreation.access.ImportOptionAccess;

import java.util.Iterator;
import java.util.List;

public class ProjectCreateNewDocumentsNode extends CreateDocumentsNode {

	public ProjectCreateNewDocumentsNode(
			Application application,
			AreaNode parent,
			BuildKey key,
			String icon,
			LocalizedString caption,
			AccessControlKey accessControlKey,
			String datastore,
			List<String> creatableTypes) {
		
		super(  application,
				parent,
				key,
				icon,
				caption,
				accessControlKey,
				datastore,
				creatableTypes );

        ProjectCreationConfig projectCreationConfig =
            (ProjectCreationConfig) application.getComponentOfType( ProjectCreationConfig.class );
        // Children are added in the order the configuration lists the options; a duplicated name
        // yields two children built from the same key.
        Iterator<Value> i = projectCreationConfig.getImportOptions().iterator();
        while ( i.hasNext() ) {
            String option = i.next().stringValue();
            AccessControlKey optionAccess = new ImportOptionAccess( option );
            Action action = null;
            // option 1 imports an MS Project file, option 0 starts from a template
            if ( option.toLowerCase().equals( "msproject" ) ) {
                action = new ProjectCreationAction( ProjectCreationView.MS_PROJECT,
                                                    optionAccess );
            } else if ( option.toLowerCase().equals( "template" ) ) {
                action = new ProjectCreationAction( ProjectCreationView.TEMPLATE,
                                                    optionAccess );
            } 
            
            // An unknown option leaves action null and adds no child, so it is ignored without any
            // message.
            if (action!=null) {
            	// The child's key combines this node's key with the option text as configured, not
            	// its lower-cased form.
            	add(new ActionBuildNode(new SimpleBuildKey(key, option), action) );
            }
        }
		
	}
}
