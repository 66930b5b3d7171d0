/*
 * Builds a matrix report with one row per y-axis category and one group of numeric columns per
 * x-axis category and result value type. The constructor first calls createTemplate, which
 * registers a document type under chartDocumentType in the template datastore and fills a map from
 * field names to captions. It then calls fillReportDocuments, which creates documents of that same
 * type, one per row, plus optional summary rows. It overrides the column captions from the map,
 * appends parameter information to the report footer and generates the output files into the
 * ChartResult. Both helper methods read the application field, so it must be set before either
 * runs.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;

public class Report_MultiMatrixOutput {

    protected Application application = null;
    /**
     * One name used three ways: as the report definition name, as the document type created for
     * every row, and as the key the template is registered under.
     */
    private static final String chartDocumentType = "Report_MulitMatrix";



	/**
	 * Constructor for Report_MultiMatrixOutput
	 */
    public Report_MultiMatrixOutput (ChartResult result, Report_MultiMatrixData data, Document parameters) { 


        // Must come first, because createTemplate and fillReportDocuments both read this field.
        this.application = parameters.getApplication();
        // Filled by createTemplate with field name to caption pairs, which the loop below copies
        // onto the report columns.
        TreeMap fieldNames = new TreeMap();



        Document chartDocumentDoc = createTemplate (data, fieldNames, parameters);
        ReportDefinition reportDefinition = new ReportDefinition (chartDocumentType, chartDocumentDoc);
        CollectionDocument reportData = new CollectionDocumentImpl (application);



        // If there are rows, the first one becomes the definition's template; otherwise the
        // definition keeps the document from createTemplate. Totals are switched off because
        // fillReportDocuments already appends its own sum, total and percentage rows.
        reportData = fillReportDocuments (data, parameters);
        if (reportData.getDocumentCount() > 0) {
            Document line = reportData.getDocument (0);
            reportDefinition.setTemplate (line);
            reportDefinition.setShowTotals (false);
        }



        // retrieve the pretty caption of the current component:
        for (int columIndex = 0; columIndex < reportDefinition.size(); columIndex++) {
            ReportDefinition.ReportColumn colum = reportDefinition.get (columIndex);

            String fieldName = colum.getFieldName();
            // Only fields that createTemplate gave a caption get overridden; any other column
            // keeps its default caption.
            if (fieldNames. containsKey (fieldName))
                colum.setCaption ((String) fieldNames.get (fieldName));
        }



        // The output format is chosen from the "Display" parameter, which also decides the line
        // break used in captions inside createTemplate.
        byte format = Report.outputFormat (parameters.stringValue ("Display"));
        String [] fileNames = application.getDownloadableDirectories ("./charts", "$charts", true);
        // Element 0 of the returned pair is the directory the files are generated into.
        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];



        String urlBase = null;
        // A servlet application supplies its own URL; otherwise the "ApplicationURL" system
        // property is turned into a string by concatenation.
        if (application instanceof ServletApplication)
            urlBase = ((ServletApplication) application).getServletURL();
        else
            urlBase = "" + application.getSystemProperty ("ApplicationURL");


        try {
            Report report = Report.createReport (reportDefinition, reportData, format, urlBase);
            // The default parameter info is formatted into the stream first and any existing
            // footer is flushed after it, so the parameters appear above the old footer text in
            // the new footer.
            TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo (parameters).format (application, parameterInfo);
            Block reportFooter = report.getReportFooter();

            if (reportFooter != null)
                reportFooter.evaluate (null).flush (parameterInfo);
            report.setReportFooter (parameterInfo);

            // Only reached when generation succeeds; on any caught exception no files are added.
            result.addFiles (report.generate (outputDirectory));

        } catch (ParseException ex) {
            // Each failure branch does the same thing: log the exception, mark the result invalid,
            // and carry the exception message as the error text.
            application.log (ex);
            result.setValid (false);
            result.setErrorMessage (new LocalizedString (null, ex.getMessage()));

        } catch (ApplicationException ex) {
            application.log (ex);
            result.setValid (false);
            result.setErrorMessage (new LocalizedString (null, ex.getMessage()));

        } catch (IOException ex) {
            application.log (ex);
            result.setValid (false);
            result.setErrorMessage (new LocalizedString (null, ex.getMessage()));

        } catch (BaseException ex) {
            application.log (ex);
            result.setValid (false);
            result.setErrorMessage (new LocalizedString (null, ex.getMessage()));
        }
    }



    /**
     * This method fills the report with data taken from parameters and data.
     */
    public CollectionDocument fillReportDocuments (Report_MultiMatrixData data, Document parameters) {

        // universal variables for all chart types:
        Projectile projectile = (Projectile) application.getData ("Projectile");
        // The collection of rows returned; `line` is the row currently being filled.
        CollectionDocument result = new CollectionDocumentImpl (application);
        Document line = application.create (chartDocumentType);



        // setup report:
        Document config = projectile.getConfig();
        Value branch = config.getValue ("Filiale");
        // The calendar is looked up by the branch stored in the configuration's "Filiale" value;
        // if none is found, 8 hours a day and 5 days a week are used.
        Calendar calendar = projectile.getCalendar (branch.stringValue());



        // Every result value is divided by timeMod. With 8 hours a day and 5 days a week, 16 hours
        // become 2.0 person days; the divisor is 40 for weeks, 160 for months (4 weeks) and 1920
        // for years (48 weeks). Any other unit leaves 1.0, that is hours.
        double timeMod = 1.0;
        double workingHoursDay = 8;
        double workingDaysWeek = 5;
        if (calendar != null) {
            workingHoursDay = calendar.getWorkingHoursDay();
            workingDaysWeek = calendar.getWorkingDaysWeek();
        }



        if (!parameters.getValue ("ResultTimeUnits").isNull()) {
            String timeUnit = parameters.stringValue ("ResultTimeUnits");
            if      (timeUnit.equals ("PERSON_DAYS"))   timeMod = workingHoursDay;
            else if (timeUnit.equals ("PERSON_WEEKS"))  timeMod = workingHoursDay * workingDaysWeek;
            else if (timeUnit.equals ("PERSON_MONTHS")) timeMod = workingHoursDay * workingDaysWeek * 4;
            else if (timeUnit.equals ("PERSON_YEARS"))  timeMod = workingHoursDay * workingDaysWeek * 4 * 12;
        }
        // A calendar reporting zero working hours would make the divisor zero, so an empty
        // collection is returned rather than infinite or NaN values.
        if (timeMod == 0) return new CollectionDocumentImpl (application);



        data.getYAxisDimension();
        SortedSet yCategories = data.getYAxisCategories();
        SortedSet xCategories = data.getXAxisCategories();
        List resultValueTypes = data.getResultValueTypes();



        // A matrix with no categories on either axis yields an empty collection, and the
        // constructor then keeps the template from createTemplate.
        if ((xCategories.size() == 0)  ||  (yCategories.size() == 0)) return new CollectionDocumentImpl (application);



        // Column totals indexed by x column position and result value type, summed over every y
        // row. The x index counts only non-OTHER categories, so it stays below the array size.
        double [][] ySums = new double [xCategories.size()] [resultValueTypes.size()];
        int y = 0;
        for (Iterator yIterator = yCategories.iterator(); yIterator.hasNext(); ) {
            AxisCategory yCategory = (AxisCategory) yIterator.next();
            // The OTHER y category gets no row of its own; its values appear in the "Other"
            // summary row built below.
            if (yCategory == AxisCategory.OTHER) continue;
            double [] xSums = new double [resultValueTypes.size()];



            // field for the y-axis dimension column:
            line.setValue ("YDimension", new Value (yCategory.getCaption()));



            // fields for each column of the x-axis dimension:
            int x = 0;
            for (Iterator xIterator = xCategories.iterator(); xIterator.hasNext(); ) {
                AxisCategory xCategory = (AxisCategory) xIterator.next();
                // OTHER is skipped in the same sorted order as in createTemplate, so x here
                // matches the categoryIndex used there to name the fields.
                if (xCategory == AxisCategory.OTHER) continue;



                int x2 = 0;
                for (Iterator resultValueTypesIterator = resultValueTypes.iterator(); resultValueTypesIterator.hasNext(); ) {
                    String resultValueType = (String) resultValueTypesIterator.next();
                    Double resultValue = data.getResult (xCategory, yCategory, resultValueType);
                    double value = resultValue == null ? 0.0 : resultValue.doubleValue();
                    value /= timeMod;
                    // The field name must match the name createTemplate declared. For example, the
                    // second non-OTHER x category with the first value type writes "Field_1_0".
                    line.setValue ("Field_" + x + "_" + x2, new Value (value));

                    // xSums is this row's total per value type; ySums adds the same value to the
                    // column total for the summary rows.
                    xSums [x2] += value;
                    ySums [x] [x2] += value;
                    x2++;
                }
                x++;
            }



            // field for the x-axis column "other":
            int resultValueTypeIndex = 0;
            for (Iterator resultValueTypesIterator = resultValueTypes.iterator(); resultValueTypesIterator.hasNext(); ) {
                String resultValueType = (String) resultValueTypesIterator.next();
                Double otherValue = data.getResult (AxisCategory.OTHER, yCategory, resultValueType);
                double other = otherValue == null ? 0.0 : otherValue.doubleValue();
                other /= timeMod;



                // The Other column is written only when the x axis is not a timeline and the line
                // already has a value for that field.
                if (parameters.stringValue ("Axis_X").equals ("Timeline") == false) {
                    if (line.hasValue ("Other_" + resultValueTypeIndex))
                        line.setValue ("Other_" + resultValueTypeIndex, new Value (other));
                }

                if (data.getShowSumY())
                    line.setValue ("Sum_" + resultValueTypeIndex, new Value (xSums [resultValueTypeIndex]));

                double value = other;
                // The row total is the OTHER value plus the row sum, except on a timeline x axis,
                // where it is the OTHER value alone. For example, a row sum of 30 and OTHER of 10
                // give a total of 40 and a percentage of 75.
                if (parameters.stringValue ("Axis_X").equals ("Timeline") == false)  value += xSums [resultValueTypeIndex];
                if (data.getShowSumYTotal()) line.setValue ("Total_" + resultValueTypeIndex, new Value (value));



                if (data.getShowSumYPercent()) {
                    // A zero total would divide by zero, so the percentage is set to 0.0 instead.
                    if (value != 0.0) {
                        line.setValue ("Percent_" + resultValueTypeIndex, new Value (xSums [resultValueTypeIndex] * 100d / value));
                    } else {
                        line.setValue ("Percent_" + resultValueTypeIndex, new Value (0.0));
                    }
                }



                resultValueTypeIndex ++;
            }


            // add the finished line and continue with a new (empty) document object
            result.addDocument (line);
            // The finished row stays in the collection, so each y category gets a new document.
            line = application.create (chartDocumentType);



            y ++;

        }
        // Four summary rows: column sums, the OTHER y category, totals (or the compare period on a
        // timeline y axis) and percentages.
        line = application.create (chartDocumentType);
        boolean showOtherLine = false;
        Document lineOther = application.create (chartDocumentType);
        Document line1 = application.create (chartDocumentType);
        Document line2 = application.create (chartDocumentType);
        line.setValue ("YDimension", new Value (application.getCaption ("Chart", "Sum")));
        lineOther.setValue ("YDimension", new Value (application.getCaption ("Chart", "Other")));
        if (parameters.stringValue ("Axis_Y").equals ("Timeline") == true ) {
            line1.setValue ("YDimension", new Value (application.getCaption ("Document", "ComparePeriod")));
        } else {
            line1.setValue ("YDimension", new Value (application.getCaption ("Document", "Total")));
        }
        line2.setValue ("YDimension", new Value (application.getCaption ("Chart", "Percentage")));



        // fields for each column of the x-axis dimension:
        int x = 0;
        for (Iterator xIterator = xCategories.iterator(); xIterator.hasNext(); ) {
            AxisCategory xCategory = (AxisCategory) xIterator.next();
            if (xCategory == AxisCategory.OTHER) continue;



            int x2 = 0;
            for (Iterator resultValueTypeIterator = resultValueTypes.iterator(); resultValueTypeIterator.hasNext(); ) {
                String resultValueType = (String) resultValueTypeIterator.next();

                Double otherValue = data.getResult (xCategory, AxisCategory.OTHER, resultValueType);
                double other = otherValue == null ? 0.0 : otherValue.doubleValue();
                other /= timeMod;



                // Unless the y axis is a timeline, the Other row gets only positive values, and
                // the total adds the column sum to OTHER. On a timeline, the total row holds only
                // the OTHER value, as the compare period.
                if (parameters.stringValue ("Axis_Y").equals ("Timeline") == false) {
                    if (other > 0.0) {
                        lineOther.setValue ("Field_" + x + "_" + x2, new Value (other));
                        showOtherLine = true;
                    }
                    other += ySums [x] [x2];
                }

                line.setValue ("Field_" + x + "_" + x2, new Value (ySums [x] [x2]));
                line1.setValue ("Field_" + x + "_" + x2, new Value (other));

                // Zero totals leave the percentage field unset rather than dividing by zero.
                if (other != 0.0)
                    line2.setValue ("Field_" + x + "_" + x2, new Value (ySums [x] [x2] * 100d / other));


                x2++;
            }
            x ++;
        }



        // A blank row separates the category rows from the summary rows whenever any x summary row
        // is enabled.
        if (data.getShowSumX() == true || data.getShowSumXTotal() == true 
            || data.getShowSumXPercent() == true) 
           // insert blank line
           result.addDocument (application.create (chartDocumentType));

        // Summary rows are appended in a fixed order: blank, Other (only if some OTHER value was
        // positive), Sum, Total, Percent.
        if (showOtherLine) 
            result.addDocument (lineOther);
        if ( data.getShowSumX())
            result.addDocument (line);
        if( data.getShowSumXTotal()) 
            result.addDocument (line1);
        if ( data.getShowSumXPercent()) 
            result.addDocument (line2);
        return result;
    }



    /**
     * For non DHTML output, <b>fieldNames</b> may be filled with the fieldNames
     * as keys and the caption as values. Those caption will later be over-written
     * in the ReportDefinitions columns.
     */
    public Document createTemplate (Report_MultiMatrixData data, TreeMap fieldNames, Document parameters) {
        
        // universal variables for all chart types:
        Projectile projectile = (Projectile) application.getData ("Projectile");
        Document template = application.create (chartDocumentType);        
	// Line break inside captions: "<br>" when Display is unset or HTML, otherwise a newline
	// followed by a space.
	String newLine = "<br>";

	if ( (!parameters.getValue ("Display").isNull()) && (!parameters.stringValue ("Display").equals ("HTML")))
	    newLine = "\n ";

	String timeUnit = "HOURS";
        if (!parameters.getValue ("ResultTimeUnits").isNull())
            timeUnit = parameters.stringValue ("ResultTimeUnits");
	// The time unit defaults to HOURS and is replaced by its localized caption before it is used
	// as a display unit.
	timeUnit = application.getCaption ("Value.ResultTimeUnit", timeUnit);

        String displayUnit = timeUnit;
        // setup the chart and its data set:
        String xDimension = data.getXAxisDimension();
        String yDimension = data.getYAxisDimension();
        SortedSet xCategories = data.getXAxisCategories();
        List resultValueTypes = data.getResultValueTypes();
	// Updated for each result value type and written into that field's Precision attribute.
	int printPrecision = 2;



        try {
            DocumentHelper dh = new DocumentHelper();
            // Each put adds a field definition line; getDocument below turns the collected lines
            // into the template document.
            dh.put ("DocumentType=" + chartDocumentType);


            // x-axis dimension fields (each distinct value of the x-axis dimension):
            // field, which contains the categories of the y-axis:
            dh.put ("FieldName=YDimension IsKey=0 Type=STRING Descriptive=0");
            // Caption for each dimension column is the dimension's name as the data reports it.
            fieldNames.put ("YDimension", yDimension);

            dh.put ("FieldName=XDimension IsKey=0 Type=STRING Descriptive=0");
            fieldNames.put ("XDimension", xDimension);


            int categoryIndex = 0;
            for (Iterator categoryIterator = xCategories.iterator(); categoryIterator.hasNext(); ) {
                AxisCategory xCategory = (AxisCategory) categoryIterator.next();
                if (xCategory == AxisCategory.OTHER) continue;
                String actualCategory = xCategory.getCaption();
                int rVTIndex = 0;
                for (Iterator rTVIterator = resultValueTypes.iterator(); rTVIterator.hasNext(); ) {
                    String actualResultValueType = (String) rTVIterator.next();
                    // Cost types take precision and unit symbol from the default currency;
                    // Completion uses "%"; all other types use the time unit caption.
                    if (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
			printPrecision = projectile.getDefaultCurrency().intValue ("CurrencyPrecision");
			displayUnit = projectile.getDefaultCurrency().stringValue ("PrintConstant");
                    } else {
			printPrecision = 2;
                        if (actualResultValueType.equals ("Completion"))
			    displayUnit = "%";
			else 
			    displayUnit = timeUnit;
	            }
		
		    
		    actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);
		
		    // the precision of the numeric field is written to the document's header
		    dh.put ("FieldName=Field_" + categoryIndex + "_" + rVTIndex + " IsKey=0 Type=FLOAT Descriptive=0 Precision=" + printPrecision);
		    // The category caption appears only on a category's first value type; later types
		    // start with a blank. For example, category "A" with two types gives "A", newLine,
		    // type 1, newLine, unit, then " ", newLine, type 2, newLine, unit.
		    fieldNames.put ("Field_" + categoryIndex + "_" + rVTIndex, (rVTIndex == 0 ? actualCategory : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);
		    rVTIndex++;
		}
		categoryIndex++;
	    }

	    // An empty separator column "_" is placed before the row summary columns whenever any of
	    // them is enabled.
	    if (data.getShowSumY() || data.getShowSumYTotal() || data.getShowSumYPercent()) {
		// produce an empty field to display separating space 
		dh.put ("FieldName=_ IsKey=0 Type=STRING Descriptive=0");
		fieldNames.put ("_", " ");
	    }

	    // field which contains the value of the "other" category of the xAxis:
	    // if "Axis_X" != "Timeline" and there is data for this category
	    //     a) check if there is data in the other-column
	    int rVTIndex = 0;
	    // OTHER values are summed over all y categories, including OTHER itself, and the Other
	    // columns are declared only when that sum is positive.
	    if (parameters.stringValue ("Axis_X").equals ("Timeline") == false)  {
		double otherSum = 0.0;
		SortedSet yCategories = data.getYAxisCategories();
		for (Iterator yIterator = yCategories.iterator(); yIterator.hasNext(); ) {
		    AxisCategory yCategory = (AxisCategory) yIterator.next();
		    for (Iterator rTVIterator = resultValueTypes.iterator(); rTVIterator.hasNext(); ) {
			String resultValueType = (String) rTVIterator.next();
			Double otherValue = data.getResult (AxisCategory.OTHER, yCategory, resultValueType);
			if (otherValue != null) otherSum += otherValue;
		    }
		}
		// 	b) only if so place a column for the other-category on the template
		if (otherSum > 0.0) {
		    for (Iterator rTVIterator = resultValueTypes.iterator(); rTVIterator.hasNext(); ) {
			String actualResultValueType = (String) rTVIterator.next();
			if (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
			    printPrecision = projectile.getDefaultCurrency().intValue ("CurrencyPrecision");
			    displayUnit = projectile.getDefaultCurrency().stringValue ("PrintConstant");
			} else {
			    printPrecision = 2;
			    if (actualResultValueType.equals ("Completion"))
				displayUnit = "%";
			    else 
				displayUnit = timeUnit;
			}
			
			actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);
			dh.put ("FieldName=Other_" + rVTIndex + " IsKey=0 Type=FLOAT" +  " Descriptive=0 Precision=" + printPrecision);
			fieldNames.put ("Other_" + rVTIndex, (rVTIndex == 0 ? application.getCaption ("Chart", "Other") : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);
			rVTIndex ++;
		    }
		}
	    }

	    // Each column group is numbered from 0 per value type, matching the Sum_, Total_ and
	    // Percent_ indices written in fillReportDocuments.
	    rVTIndex = 0;
	    if (data.getShowSumY() == true) {

		// field which the sum over the x-axis categories which belong to exactly one 
		// category of the yAxis:
		for (Iterator rTVIterator = resultValueTypes.iterator(); rTVIterator.hasNext(); ) {
		    String actualResultValueType = (String) rTVIterator.next();
		    if (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
			printPrecision = projectile.getDefaultCurrency().intValue ("CurrencyPrecision");
			displayUnit = projectile.getDefaultCurrency().stringValue ("PrintConstant");
		    } else {
			printPrecision = 2;
			if (actualResultValueType.equals ("Completion"))
			    displayUnit = "%";
			else 
			    displayUnit = timeUnit;
		    }

		    actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);
		    dh.put ("FieldName=Sum_" + rVTIndex + " IsKey=0 Type=FLOAT" +  " Descriptive=0 Precision=" + printPrecision);
		    fieldNames.put ("Sum_" + rVTIndex, (rVTIndex == 0 ? application.getCaption ("Chart", "Sum") : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);
		    rVTIndex ++;
		}
	    }

	    rVTIndex = 0;
	    if (data.getShowSumYTotal() == true) {
		// field which contains the sum of the values of the actual column:
		for (Iterator rTVIterator = resultValueTypes.iterator(); rTVIterator.hasNext(); ) {
		    String actualResultValueType = (String) rTVIterator.next();
		    if (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
			printPrecision = projectile.getDefaultCurrency().intValue ("CurrencyPrecision");
			displayUnit = projectile.getDefaultCurrency().stringValue ("PrintConstant");
		    } else {
			printPrecision = 2;
			if (actualResultValueType.equals ("Completion"))
			    displayUnit = "%";
			else 
			    displayUnit = timeUnit;
		    }

		    actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);
		    dh.put ("FieldName=Total_" + rVTIndex + " IsKey=0 Type=FLOAT" + " Descriptive=0 Precision=" + printPrecision);
		    String caption = "";
		    // On a timeline x axis the total column is captioned as the compare period, matching
		    // fillReportDocuments, where that total holds the OTHER value alone.
		    if (parameters.stringValue ("Axis_X").equals ("Timeline") == true ) {
			caption = application.getCaption ("Document", "ComparePeriod");
		    } else {
			caption = application.getCaption ("Document", "Total");
		    }
		    fieldNames.put ("Total_" + rVTIndex, (rVTIndex == 0 ? caption : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);
		    rVTIndex ++;
		}
	    }

	    rVTIndex = 0;
	    if (data.getShowSumYPercent() == true) {
		    // field which contains the percentage of the values of the actual column:
		    for (Iterator rTVIterator = resultValueTypes.iterator(); rTVIterator.hasNext(); ) {
			String actualResultValueType = (String) rTVIterator.next();
			// Percentages always show "%", but the precision still follows the value type:
			// currency precision for cost types, 2 otherwise.
			displayUnit = "%";
			if (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
			    printPrecision = projectile.getDefaultCurrency().intValue ("CurrencyPrecision");
			} else {
			    printPrecision = 2;
			}
			actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);
			dh.put ("FieldName=Percent_" + rVTIndex + " IsKey=0 Type=FLOAT" + " Descriptive=0 Precision=" + printPrecision);
			fieldNames.put ("Percent_" + rVTIndex, (rVTIndex == 0 ? application.getCaption ("Chart", "Percentage") : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);
			rVTIndex ++;
		    }
	    }
    
            // convert the strings to a Document and register the template:
            template = dh.getDocument (application);
            template.setDatastore (application.getCurrentDatastore().getTemplateDatastore().getDatastore());
            application.getCurrentDatastore().getTemplateDatastore().put (chartDocumentType, template);



        } catch (DuplicateValueException ex) {
            // If a duplicate field definition is reported before getDocument runs, the empty
            // document created at the start is returned unregistered.
            application.log (ex);
        }
        return template;
    }

}
