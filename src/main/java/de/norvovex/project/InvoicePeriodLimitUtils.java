package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/** Checks for limits of invoice amounts regarding the invoice weight and the date of the invoice.
    This target periods are performed on a variety of frequent time lengths (i.e. yearly, monthly, etc.).
    The easiest way to perform this check is to scan all invoices for each period for itself.
*/
public class InvoicePeriodLimitUtils {

    public InvoicePeriodLimitUtils() {
    }

    /** Returns Collection of lines of messages for all target periods where the amount
        weigh for the invoices in thzat period exceed the one specified for the overall project.
    */
    public static List findPeriodAmountExccesses( Document invoiceHeader ) {
        // Always returns a list, never null. It stays empty when the Project template lacks either
        // limit field, when the invoice has no project, when no project up the chain sets both
        // limits, or when no period sum exceeds the limit.
        List excessMessages = new ArrayList();
        Application application = invoiceHeader.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        DocumentTemplate projectTemplate = application.getTemplate( "Project" );
        DocumentTemplate invoiceTemplate = application.getTemplate( "InvoiceHeader" );
        if( !projectTemplate.hasValue( "InvoiceLimitPeriod" ) || !projectTemplate.hasValue( "InvoiceLimitAmount" ) )
            return excessMessages;
        InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );
        Document invoiceProjectDoc = invUtil.getProjectDocument();
        if( invoiceProjectDoc == null )
            return excessMessages;
        Project projectUtil = new Project( invoiceProjectDoc );

        // collect the other, not cancelled invoices of this invoice's project
        Vector queryExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression(
            "InvoiceStatus", (byte) 1, new Value( InvoiceStatus.CANCELLED.toString() ) );
        queryExpressions.addElement( queryExpression );
        // The allocation filter matches the values ME and UE. It is added only when the
        // InvoiceHeader template has the field, so without it the query filters on status and
        // invoice key alone.
        if( invoiceTemplate.hasValue( "InvoiceAllocation" ) ) {
            queryExpressions.addElement(
                    new QueryExpression( false,
                                         new QueryExpression[]{ Query.exp(
                                                     "InvoiceAllocation", "=", new Value( "ME" ) ),
                                                                Query.exp(
                                                                        "InvoiceAllocation", "=", new Value( "UE" ) ) } ) );
        }
        // The invoice's own Invoice value is filtered with the same operator as the status, so the
        // stored copy of this invoice stays out of the result. Only the in-memory version added
        // below is summed.
        queryExpression = new QueryExpression(
            "Invoice", (byte) 1, invoiceHeader.getValue( "Invoice" ) );
        queryExpressions.addElement( queryExpression );
        // Other invoices are taken from the invoice's own project, even when the limit is later
        // found on a parent project. The current invoice is added only when it has a non-null
        // allocation other than MA or UA; without that value it is not summed at all.
        CollectionDocument allInvoices =
            projectUtil.getActualOfType( true, true, "InvoiceHeader", new Vector(), queryExpressions );
        // add the invoice itself, unless its invoice allocation is "MA" or "UA"
        if( invoiceHeader.hasValue( "InvoiceAllocation" ) && !invoiceHeader.getValue( "InvoiceAllocation" ).isNull() && !invoiceHeader.stringValue( "InvoiceAllocation" ).equals( "MA" ) && !invoiceHeader.stringValue( "InvoiceAllocation" ).equals( "UA" ) )
            allInvoices.addDocument( invoiceHeader );

        // Resolved after collecting invoices; a null here discards them and returns the empty
        // list.
        Document limitingProjectDoc = getLimitingProject( invoiceHeader );
        if( limitingProjectDoc == null )
            return excessMessages;
        String limitPeriod = limitingProjectDoc.stringValue( "InvoiceLimitPeriod" );
        double limitAmount = limitingProjectDoc.doubleValue( "InvoiceLimitAmount" );
        // Keys are TimePeriod objects compared by the TreeMap, so sub-periods of different
        // invoices only add up when they compare as equal. Messages come out in key order.
        SortedMap periodsSumMap = new TreeMap();
        for( int invoiceIndex = 0; invoiceIndex < allInvoices.getDocumentCount(); invoiceIndex++ ) {
            Document currentInvoice = allInvoices.getDocument( invoiceIndex );
            List periodAmounts = getPeriodLimitAmounts( currentInvoice, limitPeriod );
            for( int periodIndex = 0; periodIndex < periodAmounts.size(); periodIndex++ ) {
                InvoicePeriodAmount ipa = (InvoicePeriodAmount) periodAmounts.get( periodIndex );
                TimePeriod timePeriod = ipa.getTimePeriod();
                // Example: two invoices put 600 and 500 into the same month. The sum is 1100, so
                // with a limit of 1000 the message reports an excess of 100.00.
                double periodSum = 0;
                if( periodsSumMap.containsKey( timePeriod ) )
                    periodSum += ((Double) periodsSumMap.get( timePeriod )).doubleValue();
                periodSum += ipa.getPeriodAmount();
                periodsSumMap.put( timePeriod, new Double( periodSum ) );
            }
        }
        Iterator i = periodsSumMap.keySet().iterator();
        while( i.hasNext() ) {
            TimePeriod timePeriod = (TimePeriod) i.next();
            double periodSum = ((Double) periodsSumMap.get( timePeriod )).doubleValue();
            double diff = periodSum - limitAmount;
            // Strictly greater: a sum exactly at the limit produces no message.
            if( diff > 0 ) {
                String periodStatement =
                    CapacityChart.getPeriodStatement( limitPeriod, timePeriod.getStart(), timePeriod.getEnd(), true );
                String amountExceeded = StringUtils.printPrecision( diff, 2 );
                // The currency is the application's default currency, not one read from the
                // invoices.
                String currency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
                LocalizedString excessMessage =
                    new LocalizedString( "Validity", "Invoice amount was exceeded in $0 by $1 $2",
                                         new String[]{ periodStatement, amountExceeded, currency } );
                excessMessages.add( excessMessage );
            }
        }
        return excessMessages;
    }

    /** Returns the invoice's partial amounts for all sub periods of the limiting period which cover the invoice's time span.
    */
    public static List getPeriodLimitAmounts( Document invoiceHeader, String limitPeriod ) {
        // Returns an empty list for a null invoice or when DateBegin or DateEnd is null, so such
        // invoices add nothing to any period.
        List subPeriodAmounts = new ArrayList();
        if( invoiceHeader == null )
            return subPeriodAmounts;
        Application application = invoiceHeader.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        if( invoiceHeader.getValue( "DateBegin" ).isNull() || invoiceHeader.getValue( "DateEnd" ).isNull() )
            return subPeriodAmounts;
        DateTime invoiceBegin = invoiceHeader.dateValue( "DateBegin" );
        DateTime invoiceEnd = invoiceHeader.dateValue( "DateEnd" );

        // derive target periods
        TimePeriod overallFrame = getRelevantTimePeriod( invoiceBegin, invoiceEnd, limitPeriod );
        double invoiceAmount = getInvoiceAmount( invoiceHeader );
        // getRelevantTimePeriod returns null for a null limitPeriod, which would fail here, so
        // callers must pass a period. An unrecognised period string leaves the frame at the
        // invoice's own dates.
        DateTime overallBegin = overallFrame.getStart();
        DateTime overallEnd = overallFrame.getEnd();
        // setMidnight(true) is applied to the invoice end so the hour span used for proportions
        // covers its last day.
        invoiceEnd.setMidnight( true );
        TimePeriod invoiceInterval = new TimePeriod( invoiceBegin, invoiceEnd );
        Vector periodIntervals = ProjectileImpl.createPeriodIntervals(
            overallBegin, overallEnd, CapacityChart.periodString2Constant( limitPeriod ),
            CapacityChart.periodString2Factor( limitPeriod ) );
        for( int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++ ) {
            double periodAmount;
            TimePeriod subInterval = (TimePeriod) periodIntervals.get( periodIndex );
            DateTime subIntervalEnd = subInterval.getEnd();
            // Every interval but the last gets setMidnight(true), like the invoice end; the last
            // one keeps the frame end, which getRelevantTimePeriod already set that way.
            if( periodIndex < periodIntervals.size() - 1 )
                subIntervalEnd.setMidnight( true );
            // Intervals that do not overlap the invoice still get an entry, with amount 0.
            periodAmount = getPartialPeriodAmount( invoiceInterval, subInterval, invoiceAmount );
            InvoicePeriodAmount ipa =
                new InvoicePeriodAmount( new DocumentLink( invoiceHeader ), subInterval, periodAmount );
            subPeriodAmounts.add( ipa );
        }
        return subPeriodAmounts;
    }

    /** Retrieves the relevant limiting project from the invoiceHeader. It's the nearest of the invoice's project
        and its super projects, if any, which has non-null InvoiceLimitPeriod and InvoiceLimitAmount values.
    */
    private static Document getLimitingProject( Document invoiceHeader ) {
        // Walks up through getParent(false) until a project has both InvoiceLimitPeriod and
        // InvoiceLimitAmount. It returns null when the chain ends first.
        Document projectDoc = null;
        // Resolve definite limiting project
        InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );
        projectDoc = invUtil.getProjectDocument();
        if( projectDoc == null )
            return projectDoc;
        while( projectDoc != null && (projectDoc.getValue( "InvoiceLimitPeriod" ).isNull() || projectDoc
                .getValue( "InvoiceLimitAmount" ).isNull()) ) {
            Project projectUtil = new Project( projectDoc );
            projectDoc = projectUtil.getParent( false );
        }
        if( projectDoc == null )
            return null;
        if( projectDoc.getValue( "InvoiceLimitPeriod" ).isNull() )
            return null;
        if( projectDoc.getValue( "InvoiceLimitAmount" ).isNull() )
            return null;
        return projectDoc;
    }

    /** Calculates the invoice amount without the travel costs of its invoice lines.
        @param invoiceHeader Invoice to perform this calculaton for.
    */
    private static double getInvoiceAmount( Document invoiceHeader ) {
        double invoiceAmount = 0.0;
        double travelCosts = 0.0;
        if( invoiceHeader == null )
            return 0.0;
        invoiceAmount = invoiceHeader.doubleValue( "InvoiceAmount" );
        Application application = invoiceHeader.getApplication();
        // Derive costs which are not valid in sub project information
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        Document defaultConfig = projectile.getCustomization( "Projectile" );
        // Stays an empty list when the configuration has no TravelCost value, so no receipt then
        // counts as travel.
        Collection travelCostLinks = new ValueListImpl( application );
        if( defaultConfig.hasValue( "TravelCost" ) )
            travelCostLinks = defaultConfig.collectionValue( "TravelCost" );
        Collection invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
        for( int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++ ) {
            DocumentLink link = invoiceLines.get( lineIndex ).documentLinkValue();
            // Access control is switched off for the line link so the deduction does not depend on
            // what the current user may read.
            link.setAccessControl( false );
            Document lineDoc = null;
            try {
                // An unreadable line (access or datastore failure) leaves lineDoc null. Its amount
                // is then not deducted and stays in the total.
                lineDoc = application.getDocument( link );
            } catch( AccessException ex ) {
                // invoice lines which cannot be accessed are ignored
            } catch( DatastoreException ex ) {
                application.log( ex );
            }
            if( lineDoc != null && !lineDoc.getValue( "Source" ).isNull() ) {
                DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );
                sourceLink.setAccessControl( false );
                // Remembering the potential travel costs of this invoice, we don't want to count in for our limiting value.
                // We rather want to know whether the set amount holds without them.
                if( sourceLink.getType().equals( "Travel" ) || sourceLink.getType().equals( "Drive" ) )
                    travelCosts += lineDoc.doubleValue( "AmountExternal" );
                else if( sourceLink.getType().equals( "Receipt" ) ) {
                    Document receiptDoc = null;
                    try {
                        // As with lines, a receipt that cannot be loaded is not deducted.
                        receiptDoc = application.getDocument( sourceLink );
                    } catch( AccessException ex ) {
                    } catch( DatastoreException ex ) {
                        application.log( ex );
                    }
                    if( receiptDoc != null && !receiptDoc.getValue( "Cost" ).isNull() ) {
                        // receipts count as travel costs if their cost category is listed in the configuration
                        if( travelCostLinks.contains( receiptDoc.getValue( "Cost" ) ) )
                            travelCosts += lineDoc.doubleValue( "AmountExternal" );
                    }
                }
            }
        }
        // Can go below zero when travel lines add up to more than InvoiceAmount.
        return invoiceAmount - travelCosts;
    }

    /** Calculate factor intersection of common time period with complete invoice interval and multiply with total invoice amount.
        Standard rounding depicted by utility Value is applied.
        @param invoiceInterval invoice validity time period
        @param subInterval target time period to optain partial amount from
        @param invoiceAmount total invoice amount
    ***/
    private static double getPartialPeriodAmount( TimePeriod invoiceInterval, TimePeriod subInterval, double invoiceAmount ) {
        double partialAmount = 0.0;
        // No overlap gives 0. A zero-hour invoice span also gives 0 instead of dividing by zero.
        TimePeriod cut = invoiceInterval.cut( subInterval );
        if( cut == null )
            return partialAmount;
        double invoiceSpan = invoiceInterval.getHours();
        double cutSpan = cut.getHours();
        // Split by hours. Example: an invoice of 900 spanning 720 hours with a 240-hour overlap
        // gives 900 * 240 / 720 = 300.00.
        if( invoiceSpan > 0.0 )
            partialAmount = invoiceAmount * cutSpan / invoiceSpan;

        // standard rounding
        Value r = new Value( partialAmount );
        // Each part is rounded to 2 decimals separately, so the parts of one invoice can differ
        // from its amount by a few cents.
        r.round( 2 );
        partialAmount = r.doubleValue();

        return partialAmount;
    }

    /** Returns a minimal time period in terms of invoice periods which covers completely the given time period.
        @param begin begin of user invoice period
        @param end end of user invoice period
        @param period target period for the retrieved time period
    */
    public static TimePeriod getRelevantTimePeriod( DateTime begin, DateTime end, String period ) {
        // Returns null if any argument is null. Otherwise begin and end are copied, and only day,
        // month or weekday fields are moved.
        if( begin == null || end == null || period == null )
            return null;
        DateTime periodBegin = new DateTime( begin );
        DateTime periodEnd = new DateTime( end );

        // Begin moves to the first day of its year and end to the last day of its year. A span
        // crossing a year boundary therefore covers several whole years.
        if( period.equals( "Yearly" ) ) {
            // set beginning to beginning of year
            periodBegin.set( Calendar.DAY_OF_MONTH, 1 );
            periodBegin.set( Calendar.MONTH, Calendar.JANUARY );

            // set end to end of year
            periodEnd.add( Calendar.YEAR, 1 );

            // go one day backwards, which is inclusive this way.
            periodEnd.set( Calendar.DAY_OF_MONTH, 1 );
            periodEnd.set( Calendar.MONTH, Calendar.JANUARY );
            periodEnd.add( Calendar.DATE, -1 );
        } else if( period.equals( "Halfyearly" ) ) {
            // set beginning to beginning of year
            periodBegin.set( Calendar.DAY_OF_MONTH, 1 );
            periodBegin.set( Calendar.MONTH, Calendar.JANUARY );
            // The first half-year runs six months from January less one day. A begin outside it
            // moves the start to July.
            DateTime tempDate = new DateTime( periodBegin );
            tempDate.add( Calendar.MONTH, 6 );

            // go one day backwards, which is inclusive this way.
            tempDate.add( Calendar.DATE, -1 );

            // validate first halfyear.
            TimePeriod tempPeriod = new TimePeriod( periodBegin, tempDate );
            if( !tempPeriod.isInside( begin ) )
                periodBegin.add( Calendar.MONTH, 6 );

            // set end to end of the halfyear containing the given end
            tempDate = new DateTime( periodEnd );
            tempDate.set( Calendar.DAY_OF_MONTH, 1 );
            tempDate.set( Calendar.MONTH, Calendar.JANUARY );
            periodEnd = new DateTime( tempDate );
            periodEnd.add( Calendar.MONTH, 6 );
            // go one day backwards, which is inclusive this way.
            periodEnd.add( Calendar.DATE, -1 );

            // validate first halfyear.
            tempPeriod = new TimePeriod( tempDate, periodEnd );
            // If the end lies outside the first half of its year, the end moves to the last day of
            // the second half.
            if( !tempPeriod.isInside( end ) ) {
                tempDate.add( Calendar.MONTH, 6 );
                // second halfyear
                periodEnd = new DateTime( tempDate );
                periodEnd.add( Calendar.MONTH, 6 );

                // go one day backwards, which is inclusive this way.
                periodEnd.add( Calendar.DATE, -1 );
            }
        } else if( period.equals( "Quartal" ) ) {
            // set beginning to beginning of first quartal
            periodBegin.set( Calendar.DAY_OF_MONTH, 1 );
            periodBegin.set( Calendar.MONTH, Calendar.JANUARY );
            DateTime tempDate = new DateTime( periodBegin );
            tempDate.add( Calendar.MONTH, 3 );

            // go one day backwards, which is inclusive this way.
            tempDate.add( Calendar.DATE, -1 );

            //  validate quartal.
            TimePeriod tempPeriod = new TimePeriod( periodBegin, tempDate );
            // Steps a quarter at a time from January until the quarter holds begin, at most four
            // steps within the year.
            while( !tempPeriod.isInside( begin ) ) {
                periodBegin.add( Calendar.MONTH, 3 );
                tempDate = new DateTime( periodBegin );
                tempDate.add( Calendar.MONTH, 3 );
                tempDate.add( Calendar.DATE, -1 );
                tempPeriod = new TimePeriod( periodBegin, tempDate );
            }

            // set end to end of the quartal containing the given end
            tempDate = new DateTime( periodEnd );
            tempDate.set( Calendar.DAY_OF_MONTH, 1 );
            tempDate.set( Calendar.MONTH, Calendar.JANUARY );
            periodEnd = new DateTime( tempDate );
            periodEnd.add( Calendar.MONTH, 3 );

            // go one day backwards, which is inclusive this way.
            periodEnd.add( Calendar.DATE, -1 );

            // validate quartal.
            tempPeriod = new TimePeriod( tempDate, periodEnd );
            // The same forward stepping, starting from January of the end's year, until the
            // quarter holds end.
            while( !tempPeriod.isInside( end ) ) {
                tempDate.add( Calendar.MONTH, 3 );
                periodEnd = new DateTime( tempDate );
                periodEnd.add( Calendar.MONTH, 3 );

                // go one day backwards, which is inclusive this way.
                periodEnd.add( Calendar.DATE, -1 );
                tempPeriod = new TimePeriod( tempDate, periodEnd );
            }
        } else if( period.equals( "Monthly" ) ) {
            // set beginning to beginning of month
            periodBegin.set( Calendar.DAY_OF_MONTH, 1 );

            // set end to end of month
            periodEnd.set( Calendar.DAY_OF_MONTH, 1 );
            // First of the month plus one month minus one day gives the last day of any month
            // length.
            periodEnd.add( Calendar.MONTH, 1 );
            periodEnd.add( Calendar.DATE, -1 );
        } else if( period.equals( "Weekly" ) ) {
            // set beginning to beginning of week
            periodBegin.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );

            // set end to end of week
            periodEnd.set( Calendar.DAY_OF_WEEK, Calendar.SUNDAY );
        }
        // Applied in every branch, including an unrecognised period.
        periodEnd.setMidnight( true );
        TimePeriod timePeriod = null;
        timePeriod = new TimePeriod( periodBegin, periodEnd );
        return timePeriod;
    }

    /** Defines an interface to the fractional invoice amounts within invoice validity periods.
     */
    public static class InvoicePeriodAmount {

        /**
         * Immutable holder pairing one invoice with one sub-period and its share of the invoice
         * amount.
         */
        private DocumentLink invoiceLink;
        private TimePeriod timePeriod;
        private double periodAmount;

        public InvoicePeriodAmount( DocumentLink invoiceLink, TimePeriod timePeriod, double periodAmount ) {
            this.invoiceLink = invoiceLink;
            this.timePeriod = timePeriod;
            this.periodAmount = periodAmount;
        }

        public DocumentLink getInvoice() {
            return invoiceLink;
        }

        public TimePeriod getTimePeriod() {
            return timePeriod;
        }

        public double getPeriodAmount() {
            return periodAmount;
        }
    }

}
