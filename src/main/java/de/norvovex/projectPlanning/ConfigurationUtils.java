/*
 * Static factories for plan-view setup: a default configuration with a fixed column order, a Gantt
 * configuration and a planning strategy; builders for single field and button columns; and a
 * configuration document carrying default access rights. None of them keep state, so each call
 * returns new objects.
 */
package de.norvovex.projectPlanning;

import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.computation.ProjectPlanningStrategyImpl;
import de.norvovex.projectPlanning.config.BeginDatePlanningColumn;
import de.norvovex.projectPlanning.config.DescriptionColumn;
import de.norvovex.projectPlanning.config.DocumentBasedConfiguration;
import de.norvovex.projectPlanning.config.EmployeeColumn;
import de.norvovex.projectPlanning.config.EndDatePlanningColumn;
import de.norvovex.projectPlanning.config.EntityTypeColumnImpl;
import de.norvovex.projectPlanning.config.EstimatedTimeColumn;
import de.norvovex.projectPlanning.config.FixedColumn;
import de.norvovex.projectPlanning.config.OccupationColumn;
import de.norvovex.projectPlanning.config.ProjectColumn;
import de.norvovex.projectPlanning.config.SimpleButtonColumn;
import de.norvovex.projectPlanning.config.SimpleConfiguration;
import de.norvovex.projectPlanning.config.SimpleFieldColumn;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationUtils {


    public static PlanViewConfiguration createDefaultConfiguration() {
        SimpleConfiguration result = new SimpleConfiguration();
        
        // The column order shown follows the order of the add calls; the Number field gets a width
        // of 10 text columns.
        List columns = new ArrayList();
        result.setColumns( columns );
        
        columns.add( new EntityTypeColumnImpl() );
        columns.add( new FixedColumn() );
        columns.add( createFieldColumn( "Number", 10 ) );
        columns.add( new DescriptionColumn() );
        columns.add( new EstimatedTimeColumn() );
        columns.add( new BeginDatePlanningColumn() );
        columns.add( new EndDatePlanningColumn() );
        columns.add( new ProjectColumn() );
        columns.add( new EmployeeColumn() );
        columns.add( new OccupationColumn() );
        
        result.setGanttConfiguration( new SimpleGanttConfiguration() );
        result.setProjectPlanningStrategy( new ProjectPlanningStrategyImpl() );
        return result;
    }
    
    
 
    
    /**
     * The caption is looked up in the "Document" captions under the field name itself, so the
     * field name serves both as data binding and as caption key.
     */
    public static PlanViewColumn createFieldColumn( String field, int textColumns ) {
        SimpleFieldColumn result = new SimpleFieldColumn();
        result.setCaption( new LocalizedString( "Document", field ) );
        result.setField( field );
        result.setTextColumns( textColumns );
        return result;
    } // createFieldColumn();
    
    
    
    /**
     * For "SplitJob" the button is absent for null entities, milestones and projects, and for jobs
     * except on the first row of their group; for example a job spread over three rows shows the
     * button only on the first row. Every other action is hidden only when there is no entity.
     */
    public static PlanViewColumn createButtonColumn( String action, String image ) {
        
        SimpleButtonColumn result = null;
        
        if( action.equals( "SplitJob" ) ) {
            result = new SimpleButtonColumn() {
                public boolean getAbsent( Entity entity, boolean firstOfGroup ) {
                    return    entity == null
                            ||  entity.getEntityType() == EntityType.MILESTONE
                            ||  entity.getEntityType() == EntityType.PROJECT
                            || (   entity.getEntityType() == EntityType.JOB
                                && ! firstOfGroup );
                } // getAbsent
            
            };
        } else {
            result = new SimpleButtonColumn() {
                public boolean getAbsent( Entity entity, boolean firstOfGroup ) {
                    return    entity == null;
                } // getAbsent
               
            };
        } // if
        // The caption stays empty, and the action name doubles as the key of the tooltip in the
        // "ProjectPlanning" captions.
        result.setCaption( new LocalizedString( null, "" ) );
        result.setAction( action );
        result.setImage( image );
        result.setToolTip( new LocalizedString( "ProjectPlanning", action ) );
        return result;
    } // createButtonColumn 
    
    
        
    /**
     * The default rights are computed for the newly created document and stored on it as its
     * "AccessRights" property.
     */
    public static Document createConfigurationDocument( Application application ) {
        Document result = DocumentBasedConfiguration.createConfigurationDocument( application );
        result.setProperty( "AccessRights", Value.create( AccessManagerImpl.getDefaultRights( result ) ) );
        return result;
    }
    
    
    
}
