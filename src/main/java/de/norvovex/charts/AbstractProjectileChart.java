/*
 * Base class for charts that checks, before a chart runs, that the user has set at least one
 * chart-specific parameter. It also supplies the duration format from the application settings.
 * Both need the Projectile component, which only the two-argument constructor looks up; subclasses
 * implement registerChart.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.AbstractChart;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DurationDisplayStyle;

import de.norvovex.projectile.Projectile;

import java.util.HashSet;
import java.util.Set;

/**
 * Base class for Projectile charts.
 */
public abstract class AbstractProjectileChart
	extends AbstractChart {

        
    // Standard parameters of all charts
    private static final Set<String> CHART_STANDARD_PARAMETERS = new HashSet<String>();
    static {        
        // Names listed here never count as user-set in checkParameters; adding a name makes the
        // check ignore that parameter.
        CHART_STANDARD_PARAMETERS.add( "Name" );
        CHART_STANDARD_PARAMETERS.add( "Description" );
        CHART_STANDARD_PARAMETERS.add( "IDQL" );
        CHART_STANDARD_PARAMETERS.add( "Freetext" );
        CHART_STANDARD_PARAMETERS.add( "DocumentType" );
        CHART_STANDARD_PARAMETERS.add( "ChartPeriod" );
        CHART_STANDARD_PARAMETERS.add( "ChartAction" );
        CHART_STANDARD_PARAMETERS.add( "ChartType" );
        CHART_STANDARD_PARAMETERS.add( "ReportSelection" );
        CHART_STANDARD_PARAMETERS.add( "Width" );
        CHART_STANDARD_PARAMETERS.add( "Height" );
        CHART_STANDARD_PARAMETERS.add( "LineHeight" );
        CHART_STANDARD_PARAMETERS.add( "Generated" );
        CHART_STANDARD_PARAMETERS.add( "WithImage" );
        CHART_STANDARD_PARAMETERS.add( "Display" );
        CHART_STANDARD_PARAMETERS.add( "TopProjectsOnly" );
        CHART_STANDARD_PARAMETERS.add( "Results" );
        CHART_STANDARD_PARAMETERS.add( "MaxResults" );
        CHART_STANDARD_PARAMETERS.add( "EffortType" );
        CHART_STANDARD_PARAMETERS.add( "HoursType" );
    }

    
    /**
     * Leaves projectile null; only the other constructor assigns it.
     */
    public AbstractProjectileChart() {
        super();
    }

        
	/**
	 * Constructor.
	 */
	public AbstractProjectileChart( Application app, String name ) {
		super( app, name );
		// Looked up once and kept for checkParameters and getDurationFormat.
		projectile = (Projectile) app.getComponentOfType( Projectile.class );
	}

	
	protected Projectile projectile;

	
    /**
     * If required by the settings, check that at least one non-standard parameter is set
     * before the chart is performed. Parameters of type 3 are ignored, collections count
     * only if they are not empty.
     */
    @Override
    public void checkParameters( ChartResult chartResult ) {

        // When this setting is off the result is left untouched, so any set of parameters is
        // accepted.
        if( projectile.getRequireChartParameter() ) {
            boolean docTypesSet = false;
            Document chartParams = parameters();
            // The loop stops at the first parameter found to be set; e.g. an empty collection
            // followed by a non-null text value passes on the text value.
            for( int p = 0; ( docTypesSet == false ) && ( p < chartParams.size() ); p++ ) {

                String chartParamString = chartParams.getName( p );
                if( CHART_STANDARD_PARAMETERS.contains( chartParamString ) ) {
                    continue; // standard parameters are skipped
                }

                Value chartParamValue = chartParams.getValue( p );
                if( chartParamValue.getType() == 3 ) {                    
                    continue;

                } else if( chartParamValue.getType() == 7 ) {
                    ValueList vl = chartParamValue.collectionValue();
                    if( vl.size() > 0 ) {
                        docTypesSet = true;
                    }
                } else if( chartParamValue.isNull() == false ) {
                    docTypesSet = true;
                }
            }
            // Only the error message and the valid flag are changed; no exception is thrown.
            if( docTypesSet == false ) {
                chartResult.setErrorMessage( new LocalizedString( "Error", "At least one parameter has to be set " + "before performing a chart!" ) );
                chartResult.setValid( false );
            }
        }
    }
    
    
	/**
	 * Register this chart.
	 */
	abstract public void registerChart();
	
	
    private DurationDisplayStyle durationFormat;
    
    
    /**
     * Get duration format to be used in reports.
     */
    public String getDurationFormat() {
        // Read from the settings on the first call and cached, so later changes to the settings
        // are not seen by this chart instance.
        if ( durationFormat == null ) {
            durationFormat = projectile.getSettings().getDurationDisplayStyle();
        }
        
        return durationFormat.toString();
    }
    
	
    /**
     * Get parameters document.
     */
    protected Document parameters() {
        // chartParameters comes from the base class; checkParameters reads names and values
        // through this document by index.
        return chartParameters.getDocument();
    }

}
