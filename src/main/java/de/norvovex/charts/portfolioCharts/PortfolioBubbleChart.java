/*
 * Builds a portfolio bubble chart as a report with one row per project. evaluate asks a
 * ChartInputDataFilter for the selected projects, then fillReportDocuments turns each readable
 * project into a row of the Report_PortfolioBubbleChart type. getCellValue fills each row's X, Y,
 * Z and Color cells according to the CategoryX, CategoryY, CategoryZ and CategoryColor options.
 * evaluate then gives the report columns their chart roles, gives the color values background
 * colors and writes the report files into the result. The constructor with an Application runs
 * createTemplate first, so the row type exists before rows are created from it.
 */
package de.norvovex.charts.portfolioCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.ComparatorEnum;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.format.ValueBasedFormat;
import com.infodesire.v20.document.format.ValueBasedFormatImpl;
import com.infodesire.v20.document.format.ValueBasedFormats;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportColumn;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.base.ShowSums;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.util.BaseException;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.ProjectCriteria;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Report-based chart whose four data columns can each be bound to any ProjectCriteria the user
 * selects; errors are logged and put on the ChartResult instead of being thrown.
 */
public class PortfolioBubbleChart
    extends AbstractReportBasedChart
{
    // INITIALIZERS
    // ===========================================================================
    private static final String chartDocumentType = "Report_PortfolioBubbleChart";
    
    /** Constructor for class registry */
    public PortfolioBubbleChart()
    {
    }
    
    /** Standard constructor */
    public PortfolioBubbleChart( Application application )
    {
        // The name given to the superclass is this chart's own name, not the document type used
        // for its rows.
        super( application, "PortfolioBubbleChart" );
        // Creating the template here ensures that application.create( chartDocumentType ) in
        // fillReportDocuments has a template to build rows from.
        createTemplate();
    }
    
    
    // IMPLEMENTED
    // ===========================================================================
    
    public void createTemplate()
    {
        // The guard makes repeated construction harmless: the template is added to the current
        // datastore only when the application does not know it yet.
        if( application.getTemplate( chartDocumentType ) == null )
        {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            // Each row links to one Project; X, Y and Z are declared as floats and Color as a
            // string, matching the four cells filled by fillReportDocuments.
            dh.put( "FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project" );
            dh.put( "FieldName=X Type=FLOAT" );
            dh.put( "FieldName=Y Type=FLOAT" );
            dh.put( "FieldName=Z Type=FLOAT" );
            dh.put( "FieldName=Color Type=STRING" );
            
            Document template = dh.getDocument( application );
            
            // The plain document definition is wrapped by createChartTemplate before it goes into
            // the datastore's template container.
            application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
        }
    }
    
    
    
    public boolean evaluate( Document options, ChartResult result )
    {
        // The source data comes back as a Hashtable keyed by document type; the "Project" entry
        // may be missing, which fillReportDocuments tolerates because its loop checks for null
        // data.
        final ChartInputDataFilter filter = new ChartInputDataFilter( application, new PortfolioChartFilter( application ), application.fullname( "./config/charts/PortfolioChart.xml" ) );
        final Hashtable data = filter.getSourceData( options );
        final CollectionDocument projects = (CollectionDocument) data.get( "Project" );
        // If filling throws, the error is logged and reported through result and no report is rendered.
        CollectionDocument reportData = new CollectionDocumentImpl( application );
        // ClassNotFoundException comes from ProjectCriteria.forName when a category option names
        // no known criterion; in that case no report is built and evaluate still returns true.
        try { reportData = fillReportDocuments( projects, options ); }
        catch( ClassNotFoundException ex )
        {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            return true;
        }
        
        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, options );
        // These captions identify the report columns, because each column is matched by comparing
        // column.fieldName( true ) with the caption of a row field.
        final String captionCaption = application.getCaption( "Document", "Project" );
        final String xCaption = application.getCaption( "Document", "X" );
        final String yCaption = application.getCaption( "Document", "Y" );
        final String zCaption = application.getCaption( "Document", "Z" );
        final String colorCaption = application.getCaption( "Document", "Color" );        
        // Computed once before the column loop; explicitly formatted values are removed from this
        // list while the Color column is processed.
        final ValueList availableColorValues = getAvailableColorValues( options );
        final NiceColors niceColors = (NiceColors) application.getComponentOfType( NiceColors.class );
        
        
        // Each matching column gets one chart role: Project becomes the annotation, X the index, Y
        // the data, Z the bubble size data and Color the discriminator; the four data columns also
        // take the caption of the chosen category.
        for( int i = 0; i < reportDefinition.size(); i++ )
        {
            final ReportColumn column = reportDefinition.get( i );
            final String caption = column.fieldName( true );
            if( caption != null )
            {
                if( caption.equals( captionCaption ) )
                {
                    column.setChartAnnotation( 1 );
                }
                
                if( caption.equals( xCaption ) )
                {
                    column.setCaption( application.getCaption( "Document", options.stringValue( "CategoryX" ) ) );
                    column.setChartIndex( 1 );
                }
                if( caption.equals( yCaption ) )
                {
                    column.setCaption( application.getCaption( "Document", options.stringValue( "CategoryY" ) ) );
                    column.setChartData( 1 );
                }
                if( caption.equals( zCaption ) )
                {
                    column.setCaption( application.getCaption( "Document", options.stringValue( "CategoryZ" ) ) );
                    column.setChartZData( 1 );
                }
                if( caption.equals( colorCaption ) )
                {
                    column.setCaption( application.getCaption( "Document", options.stringValue( "CategoryColor" ) ) );
                    column.setChartDiscriminator( true );
                    
                    ValueBasedFormats formats = column.getValueBasedFormats();
                    // A column without value-based formats starts from an empty set, so every
                    // available color value gets an automatic color.
                    if( formats == null )
                        formats = new ValueBasedFormats();
                    
                    // Values that already have an explicit format keep it
                    Iterator formatIterator = formats.iterator();
                    while( formatIterator.hasNext() )
                    {
                        ValueBasedFormat format = (ValueBasedFormat) formatIterator.next();
                        String value = format.getValue();
                        ComparatorEnum comparator = format.getComparator();
                        // Only EQUAL formats count as an explicit color for a single value;
                        // formats with any other comparator leave the value in the list to be
                        // colored.
                        if( comparator == ComparatorEnum.EQUAL )
                        {
                            availableColorValues.remove( new Value( value ) );
                        }
                    }
                    
                    // Numbering starts after the existing formats, so new colors do not reuse
                    // palette positions that those formats already account for; with 2 existing
                    // formats and 3 remaining values, the new values get NiceColors 2, 3 and 4.
                    int colorIndex = formats.size();
                    for( int j = 0; j < availableColorValues.size(); j++ )
                    {
                        String value = availableColorValues.get( j ).stringValue();
                        ValueBasedFormat format = new ValueBasedFormatImpl();
                        format.setValue( value );
                        format.setComparator( ComparatorEnum.EQUAL );
                        format.setBackgroundColor( NiceColors.getColor( colorIndex++ ) );
                        formats.add( format );
                    }
                    column.setValueBasedFormats( formats );
                }
            }
        }


        final String display = options.stringValue( "Display" );
        // Sub totals and totals are switched off only for chart output, and width and height are
        // applied only when the options set them, so any other size keeps the definition's own
        // value.
        if( display != null && display.equals( OutputFormat.CHART.toString() ) )
        {
            // Ensure that really only the chart is visible
            reportDefinition.setShowSubTotals( ShowSums.NONE );
            reportDefinition.setShowTotals( ShowSums.NONE );
            
            // Chart type
            reportDefinition.setChartType( (byte) options.intValue( "ChartType" ) );
            
            // Chart height & width
            if( !options.getValue( "Width" ).isNull() )
                reportDefinition.setChartWidth( options.intValue( "Width" ) );
            if( !options.getValue( "Height" ).isNull() )
                reportDefinition.setChartHeight( options.intValue( "Height" ) );
        }


        // A definition that is not a StandardReport is written back as a document so that the
        // column and chart settings changed above persist; a failure is only logged and the report
        // is still generated.
        if( !( reportDefinition instanceof StandardReport ) )
        {
            // Update modified custom report chart query definitions
            try
            {
                final Document customReport = reportDefinition.toDocument( application );
                customReport.setState( (byte) 2 );
                customReport.save( true );
            }
            catch( Exception ex )
            {
                application.log( ex );
            }
        }


        /*
         * Set template so report can display the columns fittingly
         */
        if( reportData.getDocumentCount() > 0 )
        {
            // Every row is created from the same document type, so the first row's template stands
            // for all rows; with no rows the definition keeps its previous template.
            final Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();
            // When the row carries no template, one is derived from the row itself through
            // createChartTemplate.
            if( template == null )
                template = createChartTemplate( line );
            reportDefinition.setTemplate( template );
        }

        
        // The same Display option that selected chart mode above also chooses the report output
        // format.
        final byte format = Report.outputFormat( options.stringValue( "Display" ) );
        // Index 0 of the returned pair is the local directory passed to report.generate below.
        String[] filenames = application.getDownloadableDirectories( "./charts", "$charts", true );
        String localPath = filenames[0];
        String path = filenames[1];
        
        String urlPrefix = null;
        // Links in the report use the servlet URL when running as a servlet and otherwise the
        // ApplicationURL system property.
        if( application instanceof ServletApplication )
            urlPrefix = ( (ServletApplication) application ).getServletURL();
        else
            urlPrefix = "" + application.getSystemProperty( "ApplicationURL" );
        
        try
        {
            Report report = Report.createReport( reportDefinition, reportData, format, urlPrefix, options );
            TokenStream contextInfo = new TokenStream();
            // The default parameter description is written first and the existing footer text is
            // appended after it, so the new footer shows the chart parameters ahead of the old
            // footer content.
            ChartUtils.createDefaultParameterInfo( this ).format( application, contextInfo );
            
            Block oldFooter = report.getReportFooter();
            if( oldFooter != null )
            {
                TokenStream oldFooterText = oldFooter.evaluate( null );
                oldFooterText.flush( contextInfo );
            }
            report.setReportFooter( contextInfo );
            
            // All files that generate writes into the local charts directory are handed to the
            // result.
            result.addFiles( report.generate( localPath ) );
        }
        catch( ParseException e )
        {
            // Each of the four failure types is handled the same way: logged, the result marked
            // invalid and the message passed on without a localization key.
            application.log( e );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );
        }
        catch( ApplicationException e )
        {
            application.log( e );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );
        }
        catch( IOException e )
        {
            application.log( e );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );
        }
        catch( BaseException e )
        {
            application.log( e );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );
        }
        
        return true;
    }
    
    
    
    // PRIVATE METHODS
    // ===========================================================================
    private ValueList getAvailableColorValues( final Document options )
    {
        // Without a color category there are no values to color, so evaluate adds no automatic
        // formats.
        final String categoryColor = options.stringValue( "CategoryColor" );
        if( categoryColor == null )
            return new ValueListImpl();
        
        final DocumentTemplate template = application.getTemplate( "Project" );
        ValueList result = null;
        try
        {
            // An unknown criterion name or a numeric criterion both end with an empty list, so
            // numeric color values get no automatic colors.
            final ProjectCriteria criterion = ProjectCriteria.forName( categoryColor );
            if( !criterion.isNumeric() )
                result = template.getField( criterion.getProjectField() ).getAvailableValues( application );
        }
        catch( final ClassNotFoundException ex )
        {
        }
        
        if( result == null )
            result = new ValueListImpl();
        
        return result;
    }
    
    
    
    /**
     * An unknown name in any of the four category options throws before any project is read, so no
     * partial result is returned.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument data, Document options ) throws ClassNotFoundException
    {
        CollectionDocument result = new CollectionDocumentImpl( application );
        final String xCategory = options.stringValue( "CategoryX" );
        final String yCategory = options.stringValue( "CategoryY" );
        final String zCategory = options.stringValue( "CategoryZ" );
        final String colorCategory = options.stringValue( "CategoryColor" );
        final ProjectCriteria projectCriteriaX = ProjectCriteria.forName( xCategory );
        final ProjectCriteria projectCriteriaY = ProjectCriteria.forName( yCategory );
        final ProjectCriteria projectCriteriaZ = ProjectCriteria.forName( zCategory );
        final ProjectCriteria projectCriteriaColor = ProjectCriteria.forName( colorCategory );
        
        // A null collection yields an empty result rather than an error.
        for( int i = 0; data != null && i < data.getDocumentCount(); i++ )
        {
            final DocumentLink link = data.getDocumentLink( i );
            Document project = null;
            try
            {
                // A project the user may not read is skipped silently, while a missing project is
                // logged and skipped; either way it gets no row.
                project = application.getDocument( link );
            }
            catch( AccessException e )
            {
            }
            catch( DataNotFoundException e )
            {
                application.log( e );
            }
            
            if( project != null )
            {
                final Value valueX = getCellValue( projectCriteriaX, project );
                final Value valueY = getCellValue( projectCriteriaY, project );
                final Value valueZ = getCellValue( projectCriteriaZ, project );
                final Value valueColor = getCellValue( projectCriteriaColor, project );
                
                // Rows are created from the template made in createTemplate, and the project
                // itself is stored as a link rather than copied.
                Document line = application.create( chartDocumentType );
                line.setValue( "Project", project.createDocumentLink() );
                line.setValue( "X", valueX );
                line.setValue( "Y", valueY );
                line.setValue( "Z", valueZ );
                line.setValue( "Color", valueColor );
                result.addDocument( line );
            }
        }
        
        return result;
    }
    
    
    
    private Value getCellValue( ProjectCriteria projectCriteria, Document project )
    {
        // 0.0 is the fallback returned for criteria without a branch, for ACTUAL_COST when the
        // cost lookup fails and for COMPLETION when no state can be read.
        Value value = new Value( 0.0 );
        
        // An unset Active value becomes the byte 0; otherwise the caption of the value under
        // "Value.Active" is returned, so this criterion yields a string.
        if( projectCriteria.equals( ProjectCriteria.ACTIVITY ) )
        {
            if( project.getValue( "Active" ).isNull() )
                return new Value( (byte) 0 );
            return new Value( application.getCaption( "Value.Active", project.stringValue( "Active" ) ) );
        }
        else if( projectCriteria.equals( ProjectCriteria.ACTUAL_COST ) )
        {
            // Actual cost is the internal actual of the project's cost, computed through
            // projectile's computation cache with a fresh Hashtable on every call.
            final ComputationCache recalculateCache = projectile.getComputationCache();
            final Project projectUtil = new Project( project );
            try
            {
                value = projectUtil.getCost( true, recalculateCache, new Hashtable() ).getInternalActual();
            }
            catch( DatastoreException e )
            {
                application.log( e );
            }
        }
        else if( projectCriteria.equals( ProjectCriteria.ACTUAL_TIME ) )
        {
            return project.getValue( "ActualTime" );
        }
        else if( projectCriteria.equals( ProjectCriteria.BILLED_VALUE ) )
        {
            return project.getValue( "CurrentInvoiceAmountNetto" );
        }
        else if( projectCriteria.equals( ProjectCriteria.CATEGORY ) )
        {
            return project.getValue( "Category" );
        }
        else if( projectCriteria.equals( ProjectCriteria.CATEGORY2 ) )
        {
            return project.getValue( "Category2" );
        }
        else if( projectCriteria.equals( ProjectCriteria.CATEGORY3 ) )
        {
            return project.getValue( "Category3" );
        }
        else if( projectCriteria.equals( ProjectCriteria.CATEGORY4 ) )
        {
            return project.getValue( "Category4" );
        }
        else if( projectCriteria.equals( ProjectCriteria.CATEGORY5 ) )
        {
            return project.getValue( "Category5" );
        }
        else if( projectCriteria.equals( ProjectCriteria.COMPLETION ) )
        {
            // The last entry of the project's states holds the current completion
            Collection states = project.collectionValue( "States" );
            // A project with no state entries falls through to the 0.0 fallback.
            int size = states.size();
            if( size > 0 )
            {
                final DocumentLink link = states.get( size - 1 ).documentLinkValue();
                // Access control is switched off on the link before the state document is loaded.
                link.setAccessControl( false );
                Document stateDoc = null;
                try
                {
                    stateDoc = application.getDocument( link );
                }
                catch( AccessException e )
                {
                }
                catch( DatastoreException e )
                {
                    application.log( e );
                }
                // If the state document could not be read, the method falls through to the 0.0
                // fallback.
                if( stateDoc != null )
                {
                    return stateDoc.getValue( "State" );
                }
            }
        }
        else if( projectCriteria.equals( ProjectCriteria.OFFERED_VALUE ) )
        {
            return project.getValue( "CurrentOfferAmountNetto" );
        }
        else if( projectCriteria.equals( ProjectCriteria.PLANNED_COST ) )
        {
            return project.getValue( "ProjectCostPlanning" );
        }
        else if( projectCriteria.equals( ProjectCriteria.PLANNED_TIME ) )
        {
            return project.getValue( "ProjectTimePlanning" );
        }
        else if( projectCriteria.equals( ProjectCriteria.PLANNED_TURNOVER ) )
        {
            return project.getValue( "ProjectBudget" );
        }
        else if( projectCriteria.equals( ProjectCriteria.PRIORITY ) )
        {
            // Like ACTIVITY, an unset Priority becomes the byte 0 and a set one becomes its
            // caption under "Value.Priority".
            if( project.getValue( "Priority" ).isNull() )
            {
                return new Value( (byte) 0 );
            }
            return new Value( application.getCaption( "Value.Priority", project.stringValue( "Priority" ) ) );
        }
        else if( projectCriteria.equals( ProjectCriteria.PROBABILITY ) )
        {
            return project.getValue( "Probability" );
        }
        
        return value;
    }
    
    
    
    @Override
    public void registerChart()
    {
        // Registers this class under the "PortfolioChart" group with the name
        // "PerformBubbleChart".
        ChartRegistry.registerChart( "PortfolioChart", "PerformBubbleChart", getClass() );
    }
    


    public byte getType()
    {
        return 2;
    }
    
    
    
    @Override
    public DocumentTemplate[] createReportSamples()
    {
        // The only sample offered is the row template that createTemplate puts into the datastore.
        DocumentTemplate[] samples = new DocumentTemplate[1];

        samples[0] = application.getTemplate( chartDocumentType );

        return samples;
    }
    
    
    
    @Override
    public boolean isDesigneableReport()
    {
        return true;
    }
    
}
