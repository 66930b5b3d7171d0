package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.AbstractChart;
import com.infodesire.v20.chart.Chart;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

/**
 * Base for charts that need the Projectile object from the application data.
 */
public abstract class AbstractProjectileChart extends AbstractChart implements Chart {

    /** 
     * local hook to projectile object
     */
    protected Projectile projectile;

    /**
     * Empty constructor
     */
    public AbstractProjectileChart () {
    }

    /** 
     * The constructor
     */
    public AbstractProjectileChart( Application application, String name ) {

        //forward to super
        super( application, name );
    
        //set projectile pointer
        this.projectile = ( Projectile )application.getData( "Projectile" );

    }

    /** 
     * Marks the result invalid if required chart parameters are all empty
     */
    public void checkParameters( ChartResult result ) {

    	// This applies only when the configuration requires chart parameters. The first non-empty
    	// parameter lets the chart pass, and if none is set, even when the list is empty, the
    	// result is marked invalid.
    	if( projectile.getRequireChartParameter() ) {
            
            //check all parameters with exception of the listed ones
            for( int i = 0; i < parameters.size(); i++ ) {
                
                //skip the listed parameters
                if( parameters.getName( i ).equals( "Name" ) ) continue;
                // These parameters do not count toward the requirement.
                if( parameters.getName( i ).equals( "Description" ) ) continue;
                if( parameters.getName( i ).equals( "IDQL" ) ) continue;
                if( parameters.getName( i ).equals( "Freetext" ) ) continue;
                if( parameters.getName( i ).equals( "DocumentType" ) ) continue;
                if( parameters.getName( i ).equals( "ChartPeriod" ) ) continue;
                if( parameters.getName( i ).equals( "Width" ) ) continue;
                if( parameters.getName( i ).equals( "LineHeight" ) ) continue;
                if( parameters.getName( i ).equals( "Generated" ) ) continue;
                if( parameters.getName( i ).equals( "WithImage" ) ) continue;
                if( parameters.getName( i ).equals( "Display" ) ) continue;
                if( parameters.getName( i ).equals( "TopProjectsOnly" ) ) continue;

                //check value, type 7 is a collection
                Value v = parameters.getValue( i );
                // A collection counts as set only when it holds at least one element.
                if( v.getType(  ) == 7 ) {
                    if( v.collectionValue(  ).size(  ) > 0 ) return;
                }
                else if( !v.isNull(  ) ) {
                    return;
                }
                
            }
            
            //set data error
            result.setErrorMessage( new LocalizedString ( "Error", "At least one parameter has to be set before performing a chart!" ) );
            result.setValid( false );
    		
    	}
    	
    }

    /** 
     * Registers the chart at the application.
     */
    public abstract void registerChart(  );

    /** 
     * Returns duration format
     */
    public String getDurationFormat(  ) {

        //initialize
        String durationFormat = null;

        //check customization settings
        Projectile projectile = ( Projectile )application.getData( "Projectile" );
        // Only StringUtils.HOUR_MINUTE is passed through. Any other style, and an unset one,
        // yields StringUtils.HOUR_DECIMAL.
        Document config = projectile.getCustomization( "Projectile" ); 
        if( !config.getValue( "DurationDisplayStyle" ).isNull(  ) ) {

            //get value
            durationFormat = config.stringValue( "DurationDisplayStyle" );

            //fall back to decimal hours for unknown styles
            if( !durationFormat.equals( StringUtils.HOUR_MINUTE ) )
                durationFormat = StringUtils.HOUR_DECIMAL;

        }
        else {

            //default
            durationFormat = StringUtils.HOUR_DECIMAL;

        }

        //return
        return durationFormat;

    }
    
}
