/*
 * Builds a time sheet for an invoice document as an RTF file and offers it for download. timeSheet
 * fills three worksheets: "data" holds the invoiced hours of each Job line, "details" holds the
 * TimeTracking entries for those jobs, adjusted to match the invoiced hours, and "positions" holds
 * the non-job lines with amounts. createRTF then opens the shared rtf_pdfDocument, and
 * createRTF_PDF, addTextLineToRTF_PDF and addWorkSheetToRTF_PDF append headings and worksheets to
 * it. createRTF_PDF reads the document field, so timeSheet must set that field first.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.rtf.RtfWriter;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Per-run state is kept in the document and rtf_pdfDocument fields, and each timeSheet call
 * overwrites both.
 */
public class Invoice_TimeSheet  {

    protected Application application;


    /**
     * Receives all text and worksheet output. createRTF creates and opens it, and the add methods
     * below need it to be set and open.
     */
    protected Document rtf_pdfDocument;

    /**
     * The invoice being printed. timeSheet sets it, and createRTF_PDF reads the title, invoice
     * number and net amount from it.
     */
    protected com.infodesire.v20.document.Document document;

    /**
     * Duration format given to every hours cell, including the total rows.
     */
    private static final String durationDisplayStyle = "HH:MM";

    /**
     * Controls whether the positions sheet gets a second-currency column and total.
     */
    private boolean secondCurrency;

    public Invoice_TimeSheet(Application application) {

        this.application = application;

        Projectile projectile = (Projectile) application.getData("Projectile");

        secondCurrency = true;

        // A missing or null property keeps the default of true. Any other value replaces it.
        if( application.hasSystemProperty("ShowSecondCurrency") && ! application.getSystemProperty("ShowSecondCurrency").isNull() ) {
            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }
        
    }


    /**
     * Errors from document lookup, file writing and showing the view go to
     * application.handleException, so the method can return normally without producing a file.
     */
    public void timeSheet( com.infodesire.v20.document.Document document, Projectile projectile, Application application ) throws ApplicationException {

        this.document = document;
        /*
         * Print file
         */


        SpreadSheet sheet = new SpreadSheet();

        // Each sheet is created, selected and given a border before cells are set, and each later
        // loop reselects its sheet before writing to it.
        sheet.createWorksheet("data");
        sheet.selectWorksheet("data");

        sheet.setWorksheetProperty("BORDER","1");

        com.infodesire.v20.chart.Cell columnName;

        // set takes the column first and the row second. Row 0 of each sheet holds the headers, so
        // all three row counters start at 1.
        int yData = 1;
        int yDetail = 1;
        int yPos = 1;

        // Background colour shared by every header cell.
        String property = "#8bc5c5";


        /*
         *  Titel  header
         */
        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document", "Project") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 0, 0, columnName );


        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document", "Job") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 1, 0, columnName );


        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Chart", "Hours") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 2, 0, columnName );

        
        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document","Occupation") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 3, 0, columnName );        

        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document","Employee") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 4, 0, columnName );
        
        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document","Customer") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 5, 0, columnName );

        /*
         * Detail sheet
         */
        sheet.createWorksheet("details");
        sheet.selectWorksheet("details");

        sheet.setWorksheetProperty("BORDER","1");


        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Date") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 0, 0, columnName );

        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Chart", "Hours") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 1, 0, columnName );

        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document", "Project"));
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 2, 0, columnName );


        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document", "Job"));
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 3, 0, columnName );

        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document","Occupation") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 4, 0, columnName );

        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document","Employee") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 5, 0, columnName );

        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document","Note") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 6, 0, columnName );
                

        /*
         * Positions sheet
         */
        sheet.createWorksheet("positions");
        sheet.selectWorksheet("positions");

        sheet.setWorksheetProperty("BORDER","1");


        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Document", "Cost") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 0, 0, columnName );


        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Description") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 1, 0, columnName );

        columnName = new com.infodesire.v20.chart.Cell( application.getCaption("Chart", "Number") );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 2, 0, columnName );

        
        // This label heads column 3, and the same string is the source currency for the
        // conversions in the positions loop.
        String fromCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
        columnName = new com.infodesire.v20.chart.Cell( fromCurrency );
        columnName.setProperty("BGCOLOR", property );
        sheet.set( 3, 0, columnName );
        

        // Column 4 exists only when secondCurrency is on, and toCurrency is the conversion target
        // for that column.
        String toCurrency = projectile.getSecondaryCurrency().stringValue("PrintConstant");
        if( secondCurrency ) {

            columnName = new com.infodesire.v20.chart.Cell( toCurrency );
            columnName.setProperty("BGCOLOR", property );
            sheet.set( 4, 0, columnName );
        }
        /*
         * Print proofs of work effort
         */
        InvoiceHeader invUtil = new InvoiceHeader( document );

        // Caption of the invoice's project, repeated in every data and detail row.
        String project = application.getCaption( document.documentLinkValue("Project"), false );

        String customer = "";
        Project projectUtil = projectile.createProject( invUtil.getProjectDocument() );

        com.infodesire.v20.document.Document customerDoc = null;
            
        customerDoc = projectUtil.getCustomer();
                        
           
        // The customer text is the contact number, a space and Customer1, or Customer1 alone when
        // the number is null. For example, "100" and "North" give "100 North". With no customer
        // document the text stays empty.
        if( customerDoc != null )
            customer = ( customerDoc.getValue("ContactNumber").isNull() ? "" : customerDoc.stringValue("ContactNumber") + " " ) + customerDoc.stringValue("Customer1");


        CollectionDocument lines = invUtil.getLines();

        // Collects the trackings of every job line, so the details sheet can list them together.
        CollectionDocument allTrackings = new CollectionDocumentImpl( application, " " );

        // These four tables are keyed by job number. The data loop fills them and the details loop
        // reads them, because a tracking row only carries its Job value. A second invoice line for
        // the same job overwrites the entries, and its trackings are queried and added to
        // allTrackings again.
        Hashtable additionHT = new Hashtable();
        Hashtable jobDescHT = new Hashtable();
        Hashtable jobOccupationHT = new Hashtable();
        Hashtable jobEmployeeHT = new Hashtable();

        double trackedHourDouble = 0.0;
        double hourDouble = 0.0;
        double addition = 0;
        int trackedTimes = 0;

        double jobHoursSum = 0.0;


        sheet.selectWorksheet("data");

        for( int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++ ) {

            com.infodesire.v20.document.Document line = lines.getDocument( lineIndex );

            hourDouble = line.doubleValue("Hours");
            Value v = new Value( hourDouble );
            hourDouble = v.doubleValue();

            // Reset for each line, so one job's tracked total and count do not carry into the
            // next.
            trackedHourDouble = 0;
            addition = 0;
            trackedTimes = 0;

            com.infodesire.v20.document.Document sourceDoc = null;

            // A missing source document is ignored silently, while other lookup errors are
            // reported. In both cases sourceDoc stays null and the line gets no data row.
            try {
                sourceDoc = application.getDocument( line.getValue("Source").documentLinkValue() );
            } catch (DataNotFoundException ex) {
            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }

            // Only lines whose source is a Job produce a data row and trackings. The positions
            // loop handles all other lines.
            if( (sourceDoc != null) && sourceDoc.getType().equals("Job") ) {



                Query query = new Query();

                query.setDocumentType("TimeTracking");
                query.addQueryExpression( new QueryExpression( "Job", (byte) 0, sourceDoc.getValue("Job") ) );


                DateTime start = null;
                DateTime end = null;

                

                // The optional DateBegin and DateEnd of the invoice each add a Date condition to
                // the query. An absent or null value leaves that side of the range open.
                if( document.hasValue("DateBegin") && ( ! document.getValue("DateBegin").isNull() ) )
                        start = document.dateValue("DateBegin");

                if( document.hasValue("DateEnd") && ( ! document.getValue("DateEnd").isNull() ) )
                        end = document.dateValue("DateEnd");

                if( start != null )
                    query.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( start ) ) );

                if( end != null )
                    query.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end ) ) );


                CollectionDocument jobHours = application.performQuery(query);

                allTrackings.add( jobHours, false );

                trackedTimes = jobHours.getDocumentCount();

                com.infodesire.v20.chart.Cell projectName = new com.infodesire.v20.chart.Cell( project );
                sheet.set( 0, yData, projectName );


                com.infodesire.v20.chart.Cell jobName = new com.infodesire.v20.chart.Cell( sourceDoc.stringValue("Job") + " " +
                        sourceDoc.stringValue("Description") );
                sheet.set( 1, yData, jobName );

                jobDescHT.put( sourceDoc.stringValue("Job"), sourceDoc.stringValue("Description") );


                com.infodesire.v20.chart.Cell time = new com.infodesire.v20.chart.Cell( hourDouble );
                time.setProperty("ALIGN", "RIGHT");
                time.setProperty("PRECISION","2");
                time.setProperty("DURATION_FORMAT", durationDisplayStyle );

                sheet.set( 2, yData, time );


                com.infodesire.v20.chart.Cell occupationName = new com.infodesire.v20.chart.Cell( application.getCaption( sourceDoc.documentLinkValue("Occupation"), false ) );

                sheet.set( 3, yData, occupationName );

                jobOccupationHT.put( sourceDoc.stringValue("Job"), application.getCaption( sourceDoc.documentLinkValue("Occupation"), false ) );


                com.infodesire.v20.chart.Cell employeeName = new com.infodesire.v20.chart.Cell( application.getCaption( sourceDoc.documentLinkValue("Employee"), false ) );

                sheet.set( 4, yData, employeeName );

                jobEmployeeHT.put( sourceDoc.stringValue("Job"), application.getCaption( sourceDoc.documentLinkValue("Employee"), false ) );


                com.infodesire.v20.chart.Cell customerName = new com.infodesire.v20.chart.Cell( customer );
                sheet.set( 5, yData, customerName );

                // The data sheet and its total use invoiced hours, not tracked hours.
                jobHoursSum += hourDouble;
                yData++;

                for( int trackingIndex = 0; trackingIndex < jobHours.getDocumentCount(); trackingIndex++ ) {


                    trackedHourDouble += jobHours.getDocument( trackingIndex ).doubleValue("Time");

                }

                // Spread the difference between invoiced and tracked hours evenly over the trackings
                addition = ( hourDouble - trackedHourDouble ) / trackedTimes;

                // Example: 10 invoiced hours with trackings of 2.5, 3 and 3 give (10 - 8.5) / 3 =
                // 0.5, so the detail rows show 3, 3.5 and 3.5 and add up to 10. When more time is
                // tracked than invoiced, the addition is negative.
                Double d = new Double( addition );

                additionHT.put( sourceDoc.stringValue("Job"), d );
            }
        }

        // The total row sits just below the last job row and appears only for a positive sum, so
        // an invoice without job lines shows only the headers.
        if( jobHoursSum > 0 ) {

                    com.infodesire.v20.chart.Cell cell = new com.infodesire.v20.chart.Cell( application.getCaption( "Chart", "Total" ) );

                            sheet.set( 0, yData, cell );

                    com.infodesire.v20.chart.Cell sum = new com.infodesire.v20.chart.Cell( jobHoursSum );

                    sum.setProperty("ALIGN", "RIGHT");
                    sum.setProperty("PRECISION","2");
                    sum.setProperty("DURATION_FORMAT", durationDisplayStyle );

                            sheet.set( 2, yData, sum );

                }

        // Trackings of all jobs are ordered by Date, so the details list runs across jobs rather
        // than grouped by job.
        Sorting sorting = new Sorting( application );

        sorting.sort("Date", true);

        allTrackings.sort( sorting );

            /***** Detailierte Aufssclüsselung der Zeiten *****/

        double hoursSum = 0.0;

            sheet.selectWorksheet("details");

                    for( int trackingIndex = 0; trackingIndex < allTrackings.getDocumentCount(); trackingIndex++ ) {

                            com.infodesire.v20.document.Document tracking = allTrackings.getDocument( trackingIndex );

                            String job = tracking.stringValue("Job");

                            com.infodesire.v20.chart.Cell trackDate = new com.infodesire.v20.chart.Cell( tracking.dateValue("Date") );
                            sheet.set( 0, yDetail, trackDate );

                            double hours = tracking.doubleValue("Time");

                            // When no addition is stored for the job, the recorded time is used
                            // unchanged.
                            Double add = (Double) additionHT.get( job );

                            String noteString = "";

                            TimeTracking ttUtil = new TimeTracking(tracking);

                            noteString = ttUtil.getNote();

                            if( add != null )
                                    hours = hours + add;

                                    // The adjusted hours go through Value and back, the same step
                                    // the invoiced hours take in the data loop.
                                    Value v = new Value( hours );

                                    hours = v.doubleValue();

                            // The details total adds up the adjusted hours, not the recorded ones.
                            hoursSum += hours;

                            com.infodesire.v20.chart.Cell time = new com.infodesire.v20.chart.Cell( hours );
                            time.setProperty("ALIGN", "RIGHT");
                            time.setProperty("PRECISION","2");
                            time.setProperty("DURATION_FORMAT", durationDisplayStyle );

                            sheet.set( 1, yDetail, time );

                            com.infodesire.v20.chart.Cell projectName = new com.infodesire.v20.chart.Cell( project );
                            sheet.set( 2, yDetail, projectName );


                            // Description, occupation and employee come from the tables filled in
                            // the data loop, looked up by the tracking's Job value.
                            com.infodesire.v20.chart.Cell jobName = new com.infodesire.v20.chart.Cell( job +  " " + (String) jobDescHT.get( job ) );

                            sheet.set( 3, yDetail, jobName );

                            com.infodesire.v20.chart.Cell occupationName = new com.infodesire.v20.chart.Cell( (String) jobOccupationHT.get( job ) );

                            sheet.set( 4, yDetail, occupationName );

                            com.infodesire.v20.chart.Cell employeeName = new com.infodesire.v20.chart.Cell( (String) jobEmployeeHT.get( job ) );

                            sheet.set( 5, yDetail, employeeName );

                            com.infodesire.v20.chart.Cell note = new com.infodesire.v20.chart.Cell( noteString );

                            sheet.set( 6, yDetail, note );


                            yDetail++;

                    }

                    // As on the data sheet, the total appears only for a positive sum. Here it
                    // goes in the hours column.
                    if( hoursSum > 0 ) {

                                    com.infodesire.v20.chart.Cell cell = new com.infodesire.v20.chart.Cell( application.getCaption( "Chart", "Total" ) );

                                            sheet.set( 0, yDetail, cell );

                                    com.infodesire.v20.chart.Cell sum = new com.infodesire.v20.chart.Cell( hoursSum );

                                    sum.setProperty("ALIGN", "RIGHT");
                                    sum.setProperty("PRECISION","2");
                                    sum.setProperty("DURATION_FORMAT", durationDisplayStyle );

                                            sheet.set( 1, yDetail, sum );

                                }

        /*
         * Print positions, if there are some
         */

        sheet.selectWorksheet("positions");

                // Sorting by Description reorders the invoice's own line collection. This runs
                // after the data loop, so only the positions sheet follows the new order.
                sorting = new Sorting( application );

                sorting.sort("Description", true);

                lines.sort( sorting );

        double positionsSum = 0.0;
        double positionsSumAlt = 0.0;
        // rateMissing is never reset. After the first failed conversion, every later
        // second-currency cell is empty and the second-currency total is left out.
        boolean rateMissing = false;

        // Used only when secondCurrency is on and a line has a source document.
        MoneyExchange moneyExchange = 
            (MoneyExchange) application.getData("MoneyExchange");

        for( int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++ ) {


            com.infodesire.v20.document.Document line = lines.getDocument( lineIndex );

            com.infodesire.v20.document.Document sourceDoc = null;
            
            try {
                sourceDoc = application.getDocument( line.getValue("Source").documentLinkValue() );
            } catch (DataNotFoundException ex) {
            } catch (DatastoreException ex) {
                application.handleException( ex );
            } catch (AccessException ex) {
                application.handleException( ex );
            }

            // These defaults leave an empty description and a zero amount for any source type that
            // no branch below names.
            String type = "";
            String desc = "";
            String number = "";
            double price1 = 0, price2 = 0;


            if( sourceDoc != null ) {


                    // Job lines are already on the data sheet. continue skips them here without
                    // advancing yPos.
                    if( !sourceDoc.getType().equals("Job") ) {

                            type = application.getCaption("Document",sourceDoc.getType() );
                            // For every non-job position, the number column shows the line's Hours
                            // value as text.
                            number = line.stringValue("Hours");

                            // Each source type keeps its price in a different field. ResourceUsage
                            // and Contract take the amount from the invoice line's AmountExternal
                            // instead of from the source.
                            if( sourceDoc.getType().equals("Receipt") ) {

                                    desc = sourceDoc.stringValue("Description");
                                    price1 = sourceDoc.doubleValue("Amount");

                            } else if( sourceDoc.getType().equals("DirectCost") ) {

                                    desc = sourceDoc.stringValue("Description");
                                    price1 = sourceDoc.doubleValue("Amount");
                                                    } else if( sourceDoc.getType().equals("Travel") ) {

                                                                    desc = sourceDoc.stringValue("Purpose") + " "
                                                                                    + sourceDoc.stringValue("Destination");
                                    price1 = sourceDoc.doubleValue("Sum");

                            } else if( sourceDoc.getType().equals("Drive") ) {

                                    desc = sourceDoc.stringValue("Purpose") + " "
                                                            + sourceDoc.stringValue("Route");
                                    price1 = sourceDoc.doubleValue("Amount");

                            } else if( sourceDoc.getType().equals("ForeignInvoiceLine") ) {

                                    desc = sourceDoc.stringValue("Description");
                                    price1 = sourceDoc.doubleValue("AmountInternal");

                            } else if( sourceDoc.getType().equals("ItemSheet") ) {

                                    desc = application.getCaption(sourceDoc.documentLinkValue("Item"), false );
                                    price1 = sourceDoc.doubleValue("AmountTotal");

                            } else if( sourceDoc.getType().equals("Item") ) {

                                    desc = sourceDoc.stringValue("Description");
                                    price1 = sourceDoc.doubleValue("SellingPrice");

                            } else if( sourceDoc.getType().equals("Budget") ) {

                                    desc = sourceDoc.stringValue("Description");
                                    price1 = sourceDoc.doubleValue("BudgetExtern");

                            } else if( sourceDoc.getType().equals("ResourceUsage") ) {

                                    desc = sourceDoc.stringValue("Description");
                                    price1 = line.doubleValue("AmountExternal");

                            } else if( sourceDoc.getType().equals("Contract") ) {

                                    desc = sourceDoc.stringValue("Description");
                                    price1 = line.doubleValue("AmountExternal");
                            }


                    } else
                            continue;

            } else {

                // Lines without a source document, including those whose lookup failed, are
                // printed from their own Description and AmountExternal under a blank type.
                type = " ";
                number = line.stringValue("Hours");

                desc = line.stringValue("Description");
                price1 = line.doubleValue("AmountExternal");

            }

            // Every printed position adds to the main total, whether or not a second-currency
            // value is computed.
            positionsSum += price1;

            // Lines without a source document get no second currency column
            if( secondCurrency && sourceDoc != null ) {

                try {

                    // Conversion uses the rate at the current date. If no rate exists, the failure
                    // is logged, the cell stays empty and no second currency total is printed.
                    price2 = moneyExchange.convert( price1, fromCurrency, toCurrency, new DateTime() );

                } catch( NoExchangeRateException ex ) {
                    rateMissing = true;
                    application.log( ex );
                }
                
                // After a failed conversion price2 stays 0, so that line does not change the
                // second-currency sum.
                positionsSumAlt += price2;

                Cell p2 = new com.infodesire.v20.chart.Cell( rateMissing ? "" : StringUtils.printPrecision( price2, 2 ) );
                p2.setProperty("ALIGN", "RIGHT");

                sheet.set( 4, yPos, p2 );


            }


            com.infodesire.v20.chart.Cell cost = new com.infodesire.v20.chart.Cell( type );

            sheet.set( 0, yPos, cost );


            com.infodesire.v20.chart.Cell description = new com.infodesire.v20.chart.Cell( desc );

            sheet.set( 1, yPos, description );


            com.infodesire.v20.chart.Cell num = new com.infodesire.v20.chart.Cell( number );

            sheet.set( 2, yPos, num );


            Cell p1 = new com.infodesire.v20.chart.Cell( StringUtils.printPrecision( price1, 2 ) );
            p1.setProperty("ALIGN", "RIGHT");

            sheet.set( 3, yPos, p1 );

            // yPos advances only for printed positions, so skipped job lines leave no gaps.
            yPos++;

        }

        // The total row appears only for a positive sum. The second currency total is printed
        // whenever that column is on and all rates were found, even though source-less lines did
        // not add to it.
        if( positionsSum > 0 ) {

            com.infodesire.v20.chart.Cell cell = new com.infodesire.v20.chart.Cell( application.getCaption( "Chart", "Total" ) );

                sheet.set( 0, yPos, cell );


                com.infodesire.v20.chart.Cell p1 = new com.infodesire.v20.chart.Cell( StringUtils.printPrecision( positionsSum, 2 ) );
                p1.setProperty("ALIGN", "RIGHT");

                sheet.set( 3, yPos, p1 );


                    if( secondCurrency && ! rateMissing ) {

                            com.infodesire.v20.chart.Cell p2 = new com.infodesire.v20.chart.Cell( StringUtils.printPrecision( positionsSumAlt, 2 ) );
                            p2.setProperty("ALIGN", "RIGHT");

                            sheet.set( 4, yPos, p2 );

                            }

            }


            // The output directory comes from the system document's InvoicePath. mkdirs creates it
            // when missing, and TimeSheet.rtf in it is overwritten on every run.
            String printFileName = projectile.getSystemDocument().stringValue("InvoicePath");

            String filePath = ( (ServletApplication) application).getServletURL() + "File";

            File f = new File( printFileName );

            f.mkdirs();

            printFileName += File.separator + "TimeSheet.rtf";

            try {
                    // createRTF catches and logs its own exceptions, so close runs whenever the
                    // stream opened. Only errors from opening or closing the stream reach
                    // handleException.
                    FileOutputStream out = new FileOutputStream( printFileName );

                    // Font size 8 gives 16-point titles and 12-point section headings in
                    // createRTF_PDF.
                    createRTF( sheet, out, 8 );
                    out.close();

            } catch ( IOException ex ) {
                
                application.handleException( ex );
            }


            String purpose = application.getCaption("Application", "TimeSheet" );

            // The fileset lists TimeSheet.rtf under "$invoices/", and the view shows it with the
            // TimeSheet caption and the target "_new".
            DownloadableFileset fileset = new DownloadableFileset( 
                                            "$invoices/", 
                                            (ServletApplication)application, 
                                            false
                    );

            fileset.add( "TimeSheet.rtf" );

            FilesetView filesetView = new FilesetView( 
                (ServletApplication) application,
                purpose,
                fileset,
                "_new"
            );


            try {
                application.show( filesetView );
            } catch (ApplicationException ex) {
                application.handleException(ex);
            }



    }

    /**
     * Creates an A4 document bound to out through RtfWriter, lets createRTF_PDF fill it, then
     * closes it. Any exception, including those from the add methods, is logged and not thrown.
     */
    public void createRTF( SpreadSheet sheet, FileOutputStream out, int fontSize ) {

        try {

                    // Stored in the field so the add methods can write to it. It must be opened
                    // before any content is added.
                    rtf_pdfDocument = new Document(com.lowagie.text.PageSize.A4 );
            RtfWriter.getInstance(rtf_pdfDocument, out);



            rtf_pdfDocument.open();

            createRTF_PDF( sheet, fontSize );

            rtf_pdfDocument.close();

        } catch( Exception ex ) {
            application.log(ex);
        }
    }


    /**
     * Writes the title, the data sheet with its net amount, the details sheet and the positions
     * sheet, each under a heading. Headings use (int)(fontsize * 1.5), which truncates, so size 9
     * gives 13.
     */
    public void createRTF_PDF( SpreadSheet sheet, int fontsize ) {

        Application application = document.getApplication();

        Projectile projectile = (Projectile) application.getData("Projectile");

        // When the invoice has a DeliveryNoteDate, the title uses the invoice key with its first
        // character replaced by "S", so "R123" becomes "S123". The key must not be empty, or
        // substring throws.
        if( document.hasValue("DeliveryNoteDate") ) {

            String key = document.stringValue("Invoice");
            String deliveryKey = "S" + key.substring( 1 );

            addTextLineToRTF_PDF( "Stundenprotokoll " + deliveryKey, fontsize * 2, "BOLD" );

        } else {

            addTextLineToRTF_PDF( application.getCaption("Document", "InvoiceHeader") + " " + document.stringValue("Invoice"), fontsize * 2, "BOLD" );
        }

        addTextLineToRTF_PDF( "", fontsize * 2, "BOLD" );

        addTextLineToRTF_PDF( application.getCaption("Chart","Sum proofs"), (int) ( fontsize * 1.5 ), "BOLD" );

        sheet.selectWorksheet("data");
        addWorkSheetToRTF_PDF( sheet, fontsize, true );

        // The net amount comes from the invoice's InvoiceAmount in the default currency, not from
        // the positions total.
        String currency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );

        String amountStatement = StringUtils.printPrecision( document.doubleValue("InvoiceAmount"), 2 ) + " " + currency;


        addTextLineToRTF_PDF( application.getCaption("Chart","NetAmount") + ": " + amountStatement, (int) ( fontsize * 1.5 ), "BOLD" );

        addTextLineToRTF_PDF( "", fontsize * 2, "BOLD" );

        addTextLineToRTF_PDF( application.getCaption("Chart","Single proofs"), (int) ( fontsize * 1.5 ), "BOLD" );

            sheet.selectWorksheet("details");

        addWorkSheetToRTF_PDF( sheet, fontsize, true );


        addTextLineToRTF_PDF( application.getCaption("Chart","Positions"), (int) ( fontsize * 1.5 ), "BOLD" );

        sheet.selectWorksheet("positions");

        addWorkSheetToRTF_PDF( sheet, fontsize, true );

        addTextLineToRTF_PDF( "", fontsize, null );
    }


    /**
     * Style names are matched case-insensitively, and null or any other value prints normal text.
     * A DocumentException is logged and that line is left out.
     */
    protected void addTextLineToRTF_PDF( String text, int fontSize, String fontStyle ) {


        String style = "normal";

        if( fontStyle != null ) {

            if( fontStyle.toUpperCase().equals("BOLD") )
                style = "bold";

            if( fontStyle.toUpperCase().equals("ITALIC") )
                style = "italic";

            if( fontStyle.toUpperCase().equals("UNDERLINE") )
                style = "underline";

        }

        // Starts from the font of a new empty Paragraph, then sets this line's size and style on
        // it.
        Font font = ( new Paragraph("") ).font();

        font.setSize( fontSize );

        font.setStyle( style );

        try {
            
            rtf_pdfDocument.add( new Paragraph( text, font ) );

        } catch( DocumentException ex ) {
            application.log(ex);
        }
     }


    /**
     * Callers select the worksheet before calling this. setHeader is passed through unchanged, and
     * every call here passes true.
     */
    protected void addWorkSheetToRTF_PDF( SpreadSheet sheet, int  fontSize, boolean setHeader ) {



            sheet.addToRTF_PDF( rtf_pdfDocument, fontSize, setHeader );

        }

}
