/*
 * Lets the user set a project's total fixed price and each subproject's percentage share, then
 * derives every subproject's price as share / 100 * total and writes budgets and shares back. The
 * constructor loads the view, caches the subprojects through reloadModel and builds the table
 * through update. The public action methods then drive the cycle: distribute and save first copy
 * the form into the cached Project objects (updateModel), then recompute prices (distribute); save
 * also persists and closes. The field names Share_i and FixPrice_i are tied to the index in
 * subProjects, so the list order must not change between update and updateModel.
 */
package de.norvovex.tracking.fixprice;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.ActionListenerHelper;

import de.norvovex.pmkernel2.entities.Project;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DistributeFixPriceDialog extends BasicView {


    /**
     * Built with this dialog and installed as the action listener in the constructor; the public
     * methods taking (ActionEvent, View) below are the action handlers.
     */
    private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
    private Project project;

    // View elements
    private static final String PROJECTS_TABLE = "PROJECTS";
    private static final String TOTAL_FIELD = "Total";

    // Cached model elements
    private List subProjects = new ArrayList();


    public DistributeFixPriceDialog( Application application, Project project ) {

        super( application );
        this.project = project;
        try {
            RapidView rapidView =
                    new RapidView( application, this, "DistributeFixPriceDialog.rav" );
            rapidView.install( this );
        } catch ( IOException ex ) {
            // A missing view definition is fatal: it is logged and then rethrown unchecked, so the
            // dialog is never constructed.
            application.log( ex );
            throw new RuntimeException( "Cannot load view definition file " +
                    "'DistributeFixPriceDialog.rav'" );
        }

        // Joins three captions into a title of the form "<Distribute>: <FixPrice>, <project
        // caption>".
        String caption = 
			application.getCaption( "Tooltip", "Distribute" ) + ": " +
			application.getCaption( "Document", "FixPrice" ) + ", " +
			project.getCaption( true );
		((LabelComponent)get( "l1" )).setCaption( caption );
		
        // Runs before reloadModel and update, which fill values into the view's document.
        getDocument( true );
        
        setActionListener( actionHelper );
        
        // Datastore errors during the first load are shown to the user instead of thrown, so the
        // dialog still opens, possibly with an empty or partial table.
        try {
            reloadModel();
            update();
        } catch ( DatastoreException ex ) {
            show( ex );
        }


    }


    /**
     * Reloads the project and replaces the cached list with its current subprojects in iteration
     * order; that order fixes the index i used in every per-row field name.
     */
    private void reloadModel()
        throws DatastoreException {
        
        project.reload();
        subProjects.clear();
        Iterator i = project.getSubprojects().iterator();
        while ( i.hasNext() ) {
            Project subProject = (Project)i.next();
            subProjects.add( subProject );
        }
        
    }
    
    
    /**
     * Rebuilds the whole table and document from the cached model, so it must follow any change to
     * project or subProjects to make the change visible.
     */
    private void update() {


        // Remove all components (of any category) from table
        List components = getAll( (byte)-1, PROJECTS_TABLE );
        if ( components != null ) {
            Iterator i = components.iterator();
            while ( i.hasNext() ) {
                remove( (ViewComponent)i.next() );
            }
        }
        

        // Clear all values
        getDocument().clear();
        
        // Total has no Enabled=false property, so it stays the one editable money input besides
        // the shares.
        document.addValue( TOTAL_FIELD, new Value( project.getBudget() ), false );
        document.setProperty( TOTAL_FIELD, "SubType", new Value( "MONEY" ) );
        document.setProperty( TOTAL_FIELD, "TextColumns", new Value( 9 ) );

        // Table of sub projects
        
        Geometry g = new Geometry( 1, 1, 0, 0 );
        // Running sums for the sum row; the prices summed are the budgets currently held in
        // memory, not values recomputed here.
        double totalShare = 0;
        double totalPrice = 0;
        // Each row gets a label, an editable share field and a read-only price field; g.next moves
        // one column and g.newLine ends the row.
        for ( int i = 0; i < subProjects.size(); i++ ) {
            
            Project subProject = (Project)subProjects.get( i );
            double share = subProject.getFixPriceShare();
            double price = subProject.getBudget();
            totalShare += share;
            totalPrice += price;
            
            addLabel( g, subProject.getCaption( false ), PROJECTS_TABLE );
            g = g.next();
            
            // Share
            String fieldName = "Share_" + i;
            document.addValue( fieldName, new Value( share ), false );
            document.setProperty( fieldName, "Unit", new Value( "%" ) );
            ViewComponent c = addField( g, fieldName, PROJECTS_TABLE );
            ((FieldComponent)c).setTextColumns( 5 );
            g = g.next();

            // Price
            fieldName = "FixPrice_" + i;
            document.addValue( fieldName, new Value( price ), false );
            // Prices are disabled because they come only from distribute, never from user input.
            document.setProperty( fieldName, "Enabled", new Value( false ) );
            document.setProperty( fieldName, "SubType", new Value( "MONEY" ) );
            c = addField( g, fieldName, PROJECTS_TABLE );
            ((FieldComponent)c).setTextColumns( 9 );
            g = g.next();
            
            g = g.newLine();
            
        }
        
        // The sum row is skipped when there are no subprojects, so an empty project shows only the
        // total.
        if ( subProjects.size() > 0 ) {
            
            g = g.newLine();
            
            String caption = application.getCaption( "Chart", "Sum" );
            // The comparison allows only for floating-point rounding and flags any other sum than
            // 100. For example 30 + 30 + 30 = 90 shows "<> 100 %" and turns the label, the share
            // sum and the price sum red.
            boolean shareNot100 = Math.abs( totalShare - 100 ) > 1e-9;
            if ( shareNot100 ) {
            	caption = caption + " <> 100 %";
            }
            ViewComponent c = addLabel( g, caption, PROJECTS_TABLE );
            if ( shareNot100 ) {
            	c.setForegroundColor( Color.RED );
            }
            g = g.next();
            
            // Share
            String fieldName = "Share_Sum";
            document.addValue( fieldName, new Value( totalShare ), false );
            document.setProperty( fieldName, "Enabled", new Value( false ) );
            document.setProperty( fieldName, "Unit", new Value( "%" ) );
            c = addField( g, fieldName, PROJECTS_TABLE );
            ((FieldComponent)c).setTextColumns( 5 );
            if ( shareNot100 ) {
            	c.setBackgroundColor( Color.RED );
            }
            g = g.next();

            // Price
            fieldName = "FixPrice_Sum";
            document.addValue( fieldName, new Value( totalPrice ), false );
            document.setProperty( fieldName, "Enabled", new Value( false ) );
            document.setProperty( fieldName, "SubType", new Value( "MONEY" ) );
            c = addField( g, fieldName, PROJECTS_TABLE );
            ((FieldComponent)c).setTextColumns( 9 );
            if ( shareNot100 ) {
            	c.setBackgroundColor( Color.RED );
            }
            g = g.next();
            
        }
        
        
        // Redisplay is needed after removing and adding components, or the old table stays on
        // screen.
        redisplay();
        
    }


    /******************************************************************************
     * Action listener methods
     ******************************************************************************/

    /**
     * Reloads data from database
     */
	public void reload( ActionEvent event, View view )
	    throws Exception {
	    	
	    // Discards any unsaved edits in the form and shows the stored values again.
	    reloadModel();
	    update();
	    	
    }
	

    public void cancel( ActionEvent event, View view )
        throws Exception {
            
		application.close( this );
        
    }
    
    
    /**
     * Order matters: updateModel moves the form into the model, distribute recomputes prices from
     * it, and update re-renders so the price column shows the new values; nothing is persisted.
     */
    public void distribute( ActionEvent event, View view )
        throws Exception {
            
        updateModel();
        distribute();
        update();
        
    }        
    

    /**
     * Any exception from save propagates before close, so the dialog stays open on failure.
     */
    public void save( ActionEvent event, View view )
        throws Exception {
            
        updateModel();
        distribute();
        save();
        application.close( this );
        
    }        


    /**
     * Reads Total into the project budget and each Share_i into the subproject at the same index,
     * relying on update having created one field per cached subproject.
     */
    private void updateModel() {
        
        project.setBudget( document.doubleValue( TOTAL_FIELD ) );
        
        for ( int i = 0; i < subProjects.size(); i++ ) {
            Project subProject = (Project)subProjects.get( i );
            subProject.setFixPriceShare( document.doubleValue( "Share_" + i ) );
        }
        
    }
    
    
    /**
     * Example: total 10000 and share 25 give 25 / 100 * 10000 = 2500. Shares are not normalised,
     * so shares of 30 + 30 + 30 distribute only 9000 of the 10000.
     */
    private void distribute() {
        
        double total = document.doubleValue( TOTAL_FIELD );
        
        for ( int i = 0; i < subProjects.size(); i++ ) {
            Project subProject = (Project)subProjects.get( i );
            subProject.setBudget( 
                subProject.getFixPriceShare() / 100 * total );
        }
        
    }
    
    
    /**
     * Each entity is reloaded before saving so its other stored fields are current, and only
     * budget and share are reapplied on top.
     */
    private void save()
        throws DatastoreException, ApplicationException {
        
        // START WRITING PROJECT
        
       
        // Preserve data
        double total = project.getBudget();
        
        // Reloading overwrites the in-memory budget, which is why it was captured in total first.
        project.reload();
        project.setBudget( total );
        project.save();
        
        // START WRITING FIX PRICE SHARE
        
        for ( int i = 0; i < subProjects.size(); i++ ) {
            
            // save data
            Project subProject = (Project)subProjects.get( i );
            double share = subProject.getFixPriceShare();
            double fixPrice = subProject.getBudget();
            
            // write data to subproject
            subProject.reload();
            subProject.setFixPriceShare( share );
            subProject.setBudget( fixPrice );
            subProject.save();
            
        }
                
        
    }
    

    


}
