/*
 * Gives report based charts a shared way to pick a report definition for each document type and to
 * run the chart once every type has one. doChart asks the chart for its report samples and keeps
 * each sample's single definition in reportDefintionsBySample. When a sample offers several
 * definitions, doChart shows a dialog whose OK handler fills the same map and then executes the
 * chart. The newer getReportDefinition looks first in a lazily built ReportSelection, then in that
 * map, then in the samples from getSamples; it caches what it finds in the selection and returns a
 * copy. The older overload reads only the map and applies the customer's duration style.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.chart.Chart;
import com.infodesire.v20.chart.ChartParameters;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.base.DocumentBasedChartParameters;
import com.infodesire.v20.chart.ReportBasedChart;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.report.selection.ReportSelection;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A base class for report based Projectile charts.
 */
public abstract class AbstractReportBasedChart extends AbstractProjectileChart
    implements ReportBasedChart {


    /**
     * Report definition for each report sample document, keyed by the sample itself; doChart
     * replaces it with a fresh map on each run, the decision dialog adds to that same map
     * instance, and the older getReportDefinition reads nothing else.
     */
    protected Map reportDefintionsBySample;


    public AbstractReportBasedChart() {
        super();
    }

    public AbstractReportBasedChart( Application application, String name ) {
        super( application, name );
    }


    /**
     * Lets a caller supply the sample-to-definition map instead of doChart building it; the
     * reference is stored as given.
     */
    public void setReportDefinitions( Map reportDefintionsBySample ) {
        this.reportDefintionsBySample = reportDefintionsBySample;
    }


    /**
     * Report selection and samples of the newer API; a chart that runs another chart's report
     * inside its own hands them on.
     */
    protected ReportSelection reportSelection;

    /**
     * Report samples handed on by setSamples or filled on the first getSamples call; null means
     * they are not created yet.
     */
    protected Document[] samples;


    /**
     * Once this is set, getReportSelection returns this selection and ignores its parameters.
     */
    public void setReportSelection( ReportSelection reportSelection ) {
        this.reportSelection = reportSelection;
    }


    /**
     * The selection handed on, else the one named by the parameter "ReportSelection" (or the
     * chart's name), kept for the later calls.
     */
    public ReportSelection getReportSelection( ChartParameters parameters ) {
        // Built only on the first call; later calls return the cached selection whatever
        // parameters they pass. Example: with no parameters, or with an empty ReportSelection
        // value, the selection is named after the chart.
        if ( reportSelection == null ) {
            Document document = parameters == null ? null : parameters.getDocument();
            String selectionName = document != null && document.hasValue( "ReportSelection" )
                ? document.stringValue( "ReportSelection" ) : null;
            reportSelection = new ReportSelection(
                selectionName == null || selectionName.length() == 0 ? getName() : selectionName );
        }
        return reportSelection;
    }


    public ReportSelection getReportSelection( Document parameters ) {
        // Wraps the plain parameter document so both overloads share one cached selection.
        return getReportSelection( new DocumentBasedChartParameters( parameters ) );
    }


    /**
     * Passing null makes the next getSamples call create the samples again.
     */
    public void setSamples( Document[] samples ) {
        this.samples = samples;
    }


    /**
     * The report samples: those handed on, else the chart's own.
     */
    public Document[] getSamples() {
        // createReportSamples runs only while the field is null, so normally once.
        if ( samples == null ) {
            samples = createReportSamples();
        }
        return samples;
    }


    /**
     * Newer API: the definition the report selection holds for the document type, else the
     * one of the sample of that type (stored in the selection), with the duration format of
     * the settings. Each call gets its own copy, as a chart sets title and template on it per
     * report (e.g. one an employee).
     */
    public ReportDefinition getReportDefinition( String documentType, ChartParameters parameters ) {
        // Lookup order is selection, then sample map, then samples; a hit from either of the last
        // two is stored in the selection, so the next call for the same type is answered at the
        // first step.
        ReportSelection selection = getReportSelection( parameters );
        ReportDefinition result = selection.getDefinition( documentType );
        if ( result == null ) {
            // The map is null when doChart has not run and nothing was set; this step is then
            // skipped.
            if ( reportDefintionsBySample != null ) {
                Iterator i = reportDefintionsBySample.keySet().iterator();
                while ( result == null && i.hasNext() ) {
                    Document sample = ( Document ) i.next();
                    // The first sample in map iteration order whose type matches wins; a HashMap
                    // gives no fixed order when several samples share a type.
                    if ( sample.getType().equals( documentType ) ) {
                        result = ( ReportDefinition ) reportDefintionsBySample.get( sample );
                    }
                }
            }
            Document[] all = getSamples();
            // A null array and null entries are skipped, and for a matching sample only the first
            // definition ChartUtils finds is taken.
            for ( int s = 0; result == null && all != null && s < all.length; s++ ) {
                if ( all[ s ] != null && documentType.equals( all[ s ].getType() ) ) {
                    result = ChartUtils.findReportDefinitions( all[ s ] )[ 0 ];
                }
            }
            // Reached when no source knows the type; the exception stops the chart instead of
            // letting null reach the caller.
            if ( result == null ) {
                throw new RuntimeException(
                    "Assertion failed: no report definition available "
                        + "for type '" + documentType + "'" );
            }
            selection.setDefinition( documentType, result );
        }
        // Rebuilding from the definition's document gives each caller its own instance, so title,
        // template or format changes made for one report do not reach the definition stored in the
        // selection.
        result = new BasicReportDefinition( result.toDocument( application ) );
        // The classic duration format is on exactly when the settings' duration pattern equals
        // StringUtils.HOUR_MINUTE; without a projectile object the flag is left untouched.
        if ( projectile != null ) {
            result.setClassicDurationFormat(
                StringUtils.HOUR_MINUTE.equals( projectile.getSettings().getDurationDisplayStyle().getPattern() ) );
        }
        return result;
    }


    public ReportDefinition getReportDefinition( String documentType, Document parameters ) {
        // Wraps the plain parameter document and delegates to the ChartParameters overload.
        return getReportDefinition( documentType, new DocumentBasedChartParameters( parameters ) );
    }


    /**
     * Name of the chart's row template; charts with one report type name it.
     */
    public String getTemplateName() {
        // Defaults to the chart's name; a subclass returns another name to change it.
        return getName();
    }


    /**
     * Whether the user may design the chart's reports; the charts that allow it say so.
     */
    public boolean isDesigneableReport() {
        // Subclasses that allow designing override this to return true.
        return false;
    }


    /**
     * Must give one sample document per report type; doChart, getSamples and getSortableFields
     * each call it, so it may run several times.
     */
    public abstract Document[] createReportSamples();



    public ReportDefinition getReportDefinition( String documentType ) {
	    ReportDefinition result;
	    Document sample;
	    Document documentConfig;
	    String durationDisplayStyle;
        Projectile projectile;

        // Reads only the map filled by doChart or setReportDefinitions and returns the stored
        // instance itself, so the duration flag set below stays on that shared definition.
        Iterator i = reportDefintionsBySample.keySet().iterator();
        while ( i.hasNext() ) {
            sample = ( Document ) i.next();
            if ( sample.getType().equals( documentType ) ) {
                result = ( ReportDefinition )
                    reportDefintionsBySample.get( sample );

                // check if we should respect the customer preference
                // for duration format
                projectile = ( Projectile )
                    application.getData( "Projectile" );
                // The customer preference comes from the Projectile customization of the object
                // kept in application data under the key Projectile.
                documentConfig = projectile.getCustomization( "Projectile" );

                // Without a non-null DurationDisplayStyle the definition keeps its current flag;
                // otherwise the flag becomes true only for StringUtils.HOUR_MINUTE.
                if ( documentConfig != null &&
                     documentConfig.hasValue( "DurationDisplayStyle" ) &&
                     !documentConfig.getValue( "DurationDisplayStyle" )
                         .isNull() ) {

                    durationDisplayStyle = documentConfig.stringValue(
                        "DurationDisplayStyle" );
                    if ( durationDisplayStyle.equals(
                            StringUtils.HOUR_MINUTE ) ) {

                        result.setClassicDurationFormat( true );
                    }
                    else {
                        result.setClassicDurationFormat( false );
                    }
                }

                return result;
            }
        }

        // No sample in the map has the requested type.
        throw new RuntimeException(
            "Assertion failed: no report definition available "
                + "for type '" + documentType + "'" );
    }



    public Set getSortableFields() {
        Set result = new HashSet();

        // Uses a new createReportSamples call instead of the cached samples; a field name shared
        // by several samples appears once in the set.
        Document[] samples = createReportSamples();
        for ( int i = 0; i < samples.length; i++ ) {
            for ( int f = 0; f < samples[ i ].size(); f++ ) {
                result.add( samples[ i ].getName( f ) );
            }
        }
		
        return result;
    }



    protected void sort( Document parameters, CollectionDocument result ) {
        Document sample;
        Sorting sorting;
		Collection sortingOrder;
		String fieldName;
		
        // An empty result is left alone; the first document serves as the sample for which fields
        // exist.
        if ( result.getDocumentCount() > 0 ) {
            sample = result.getDocument( 0 );
            sorting = new Sorting( application );

            sortingOrder = new Collection( application );
            // Without a Sorting parameter the result keeps its order.
            if ( parameters.hasValue( "Sorting" ) ) {
                sortingOrder = parameters.collectionValue( "Sorting" );
				
                // generate sorting instructions for fields present in the result
                for ( int i = 0; i < sortingOrder.size(); i++ ) {
                    fieldName = sortingOrder.get( i ).stringValue();
                    // Listed fields that the first result document lacks are skipped, so a list
                    // naming only unknown fields passes an empty Sorting to result.sort.
                    if ( sample.hasValue( fieldName ) ) {
                        sorting.sort( fieldName, true );
	                }
	            }
				
                result.sort( sorting );
	        }
            
        }
    }
	
	
	
    public void doChart(Chart chart, Document parameters, View view) {
	    ReportBasedChart reportBasedChart;
	    ChartResult result;
	    Document[] reportSamples;
	    Document sample;
	    Map openDecisions;  // key: report sample,
                            // value: ReportDefinition[]
	    ReportDefinition[] definitions;

        reportBasedChart = ( ReportBasedChart ) chart;
        // Each sample is resolved on its own: a sample with one definition goes straight into the
        // map, and one with several waits in openDecisions for the user.
        reportSamples = reportBasedChart.createReportSamples();
        // A new map on each run drops choices from earlier runs.
        reportDefintionsBySample = new HashMap();
        openDecisions = new HashMap();

        for ( int i = 0; i < reportSamples.length; i++ ) {
            sample = reportSamples[ i ];

            definitions = ChartUtils.findReportDefinitions( sample );
            if ( definitions.length > 1 ) {
                openDecisions.put( sample, definitions );
            }
            else {
                reportDefintionsBySample.put( sample, definitions[ 0 ] );
            }
        }


        // When every sample is resolved the chart runs at once. A valid result is shown in its own
        // view, an invalid one reports its message on the calling view, and a null result shows
        // nothing.
        if ( openDecisions.size() == 0 ) {
            try {
                result = reportBasedChart.execute( parameters, true );
                if ( result != null ) {
                    if ( result.getValid() ) {
                        application.show( result.getView() );
                    } else {
                        view.showError( result.getErrorMessage() );
                    }
                }
            }
            catch ( BaseException ex ) {
                // Execution failures are only logged; the user sees no message.
                application.log( ex );
            }
        }
        else {
            // Otherwise the chart runs later, from the dialog's OK handler.
            try {
                 showReportDecisionDialog(
                     reportBasedChart, openDecisions, view, parameters );
            }
            catch ( ApplicationException ex ) {
                application.log( ex );
            }
        }
    }


    /**
     * Use a dialog to let the user decide which report definition
     * to use for which sample.
     */
    protected void showReportDecisionDialog( ReportBasedChart chart,
                                             Map openDecisions,
                                             View view,
                                             Document parameters )
        throws ApplicationException {

        // This local application is taken from the view and shadows the inherited field.
        Application application = view.getApplication();

        // One dialog field for each undecided sample, named after the sample's document type and
        // holding the chosen definition name.
        Document dialogData = new DocumentImpl( application );

        Iterator i = openDecisions.keySet().iterator();
        while ( i.hasNext() ) {
            Document reportSample = ( Document ) i.next();
            ReportDefinition[] definitions = ( ReportDefinition[] )
                openDecisions.get( reportSample );

            // a collection to let user choose
            String collectionName = reportSample.getType() + "_"
                + System.currentTimeMillis();

            Collection collection =
                application.getCollectionManager().get(collectionName);
            for (int d=0; d<definitions.length; d++) {
                collection.add( new Value( definitions[ d ].getName()));
            }
            collection.sort();

            // place decision in sample doctype field
            try {
                String field = reportSample.getType();
                // The first entry of the sorted list is the preselected choice.
                dialogData.addValue(field, collection.get(0), false);
                dialogData.setProperty(field, "Collection",
                                       new Value(collectionName));
            }
            catch (DuplicateValueException ex) {
                // should not happen
            }
        }


        // Keeps what the dialog needs after this method returns; the map passed in is this
        // object's own field instance, so choices made on OK are visible to getReportDefinition on
        // this object.
        class DecisionListener implements ExtendedActionListener {

            private ReportBasedChart chart;
            private Map reportDefintionsBySample;
            private Map openDecisions;
            private View parentView;
            private Document parameters;

            public DecisionListener(ReportBasedChart chart,
                                    Map reportDefintionsBySample,
                                    Map openDecisions,
                                    View parentView, Document parameters) {
                this.chart = chart;
                this.reportDefintionsBySample = reportDefintionsBySample;
                this.openDecisions = openDecisions;
                this.parentView = parentView;
                this.parameters = parameters;
            }

            public void actionPerformed(ActionEvent actionEvent)
                throws Exception {

                View view = (View) actionEvent.getSource();
                Application application = view.getApplication();
                // Cancel only closes the dialog and the chart does not run; any other command does
                // nothing.
                if (actionEvent.getActionCommand().equals("Cancel")) {
                    application.close(view);
                } else if (actionEvent.getActionCommand().equals("OK")) {

                    Document dialogData = view.getDocument();

                    Iterator i = openDecisions.keySet().iterator();
                    while (i.hasNext()) {

                        Document reportSample = (Document) i.next();

                        String field;
                        String reportName;
                        ReportDefinition reportDefinition = null;
                        ReportDefinition[] definitions;

                        field = reportSample.getType();
                        // The dialog value of the sample's type field is the chosen definition
                        // name.
                        reportName = dialogData.stringValue(field);

                        // A chosen name is matched against the offered definitions by equality;
                        // with no name, a definition is built from the sample itself.
                        if (reportName != null) {
                            definitions = (ReportDefinition[])
                                          openDecisions.get(reportSample);
                            for (int d = 0; d < definitions.length; d++) {
                                if (definitions[d].getName().equals(reportName)) {
                                    reportDefinition = definitions[d];
                                    break;
				                }
			                }
                        } else {
                            reportDefinition = new ReportDefinition(reportSample);
                        }
                        reportDefintionsBySample.put(reportSample, reportDefinition);

		            }


                    // The dialog closes before the chart runs, and the result is handled as in
                    // doChart, with errors shown on the view that opened the dialog.
                    application.close(view);

                    ChartResult result = chart.execute(parameters, true);
                    if (result != null) {
                        if (result.getValid()) {
                            application.show(result.getView());
                        } else {
                            parentView.showError(result.getErrorMessage());
                        }
                    }

                }
            }
        }


        // The listener gets the same openDecisions map whose keys match the dialog fields, so OK
        // walks exactly the samples offered here.
        application.show(
            new SimpleInputDialog(
                application.getCaption( "Chart",
                                        "Please select a chart format" ),
                dialogData,
                new DecisionListener(
                    chart, reportDefintionsBySample, openDecisions,
                    view, parameters ) ) );
    }


}
