/*
 * Builds the rows of a monthly travel cost sheet for one employee and one date range by reading
 * travel, meal, receipt and drive documents from the application's datastore. calculate drives
 * everything. It first loads the employee's travels that touch the range and evaluates each one
 * together with its linked drives, meals and receipts. It then loads receipts and drives whose
 * Travel field equals 8 on their own. All evaluate and add methods write into day lines from
 * getDayLine, which keeps them in dayMap keyed by the start of the day. At the end calculate
 * flattens dayMap in date order into resultDocuments, which get and size read.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Drive;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This is the model for this chart.
 * It queries the travels, receipts and drives of an employee and collects
 * one or more result lines per day.
 */
public class MonthlyTravelCostSheetModelImpl
	implements MonthlyTravelCostSheetModel {

    /**
     * Maps the start-of-day DateTime to the list of line documents for that day. It is created
     * only in calculate, so getDayLine and the public evaluate methods need a calculate call to
     * have run first. Because it is a TreeMap, iterating its keys yields the days in ascending
     * date order.
     */
    private SortedMap dayMap;

    private DateTime startDate;
    private DateTime endDate;
    private Document employee;

    /**
     * Taken from the employee given to the constructor and not updated by setEmployee; it runs
     * every query, document load and log call in this class.
     */
    private Application application;

    /**
     * The flattened result of the last calculate, in day order and with the lines of one day in
     * insertion order; get and size index into it.
     */
    private List resultDocuments;
    
    /**
     * The document type for every line that getDayLine creates.
     */
    private String chartDocumentType = "MonthlyTravelCostSheet";

    /**
     * Creates a new instance of this model.
     *
     * @param employee the employee who's travel expenses are accounted
     * @param startDate the start date
     * @param endDate the end date
     */
    public MonthlyTravelCostSheetModelImpl( Document employee,
            DateTime startDate, DateTime endDate ) {
        this.employee = employee;
        this.startDate = startDate;
        this.endDate = endDate;

        // The employee must be non-null here, since the application is read from it.
        this.application = employee.getApplication();
        resultDocuments = new ArrayList();
    }

    /**
     * Gets the start date.
     *
     * @return the start date
     */
    public DateTime getStartDate() {
        return startDate;
    }

    /**
     * Sets the date interval's start date.
     *
     * @param startDate the date
     */
    public void setStartDate( DateTime startDate ) {
        this.startDate = startDate;
    }

    /**
     * Gets the end date.
     *
     * @return the end date
     */
    public DateTime getEndDate() {
        // A copy is returned with its time moved to the day's end midnight, so a caller such as
        // calculate can shift it without changing the endDate field.
        DateTime end = new DateTime( endDate );
    	end.setMidnight( true );
    	
        return end;
    }

    /**
     * Sets the date interval's end date.
     *
     * @param endDate the date
     */
    public void setEndDate( DateTime endDate ) {
        this.endDate = endDate;
    }

    /**
     * Gets the employee.
     *
     * @return the employee
     */
    public Document getEmployee() {
        return employee;
    }

    /**
     * Sets the employee document.
     *
     * @param employee the employee
     */
    public void setEmployee( Document employee ) {
        this.employee = employee;
    }

    /**
     * Gets a row of the result
     *
     * @param resultIndex the index of the row
     * @return the row of the result at index resultIndex
     */
    public Document get( int resultIndex ) {
        // Valid indexes run from 0 to size() - 1 of the last calculate; any other index makes the
        // list throw.
        return (Document) resultDocuments.get( resultIndex );
    }

    /**
     * Gets the number of rows in the result set.
     *
     * @return the number of rows
     */
    public int size() {
        return resultDocuments.size();
    }

    /**
     * Performs the calculation of the result.
     */
    public void calculate() {
    	// Both containers are reset, so calling calculate again rebuilds the sheet instead of
    	// adding to the previous result.
    	dayMap = new TreeMap();
    	resultDocuments.clear();
    	Query query = new Query();
    	
    	// query travel data
    	query.setDocumentType( "Travel" );
        // Access control is off for all three queries, so documents the current user could not
        // normally see are still counted.
        query.setAccessControl( false );
        
        Query travelQuery = query;
        query.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );

        DateTime start = getStartDate();
        DateTime end = getEndDate();
        // Stepping back one second keeps the bound on the last day of the range rather than at the
        // following midnight; the receipt and drive queries below use the same end.
        end.add( java.util.Calendar.SECOND, -1 );

        if( ( start != null ) && ( end != null ) ) {
            // The three cases match travels that span the start, travels that span the end, and
            // travels wholly inside the range; a travel that begins before the start and ends
            // after the end matches the first case.
            QueryExpression[] qesCompound = new QueryExpression[ 3 ];

            // looking for travel records that end during the period
            // or started during the period
            // or cover the period
            Query travelRangeQueryA = query;
            Query travelRangeQueryB = query;
            
            QueryExpression endsOnOrAfterStart = Query.exp( "TimeEnd", ">=", new Value( start ) );
            Query travelRangeQueryC = query;
            
            qesCompound[ 0 ] = Query.and( endsOnOrAfterStart, Query.exp( "TimeBegin", "<=", new Value( start ) ) );

            Query travelRangeQueryD = query;
            Query travelRangeQueryE = query;
            
            QueryExpression endsOnOrAfterEnd = Query.exp( "TimeEnd", ">=", new Value( end ) );
            Query travelRangeQueryF = query;
            
            qesCompound[ 1 ] = Query.and( endsOnOrAfterEnd, Query.exp( "TimeBegin", "<=", new Value( end ) ) );

            Query travelRangeQueryG = query;
            Query travelRangeQueryH = query;
            
            QueryExpression endsOnOrBeforeEnd = Query.exp( "TimeEnd", "<=", new Value( end ) );
            Query travelRangeQueryI = query;
            
            qesCompound[ 2 ] = Query.and( endsOnOrBeforeEnd, Query.exp( "TimeBegin", ">=", new Value( start ) ) );

            // Only this compound expression and the employee condition narrow the query; with one
            // bound missing, a single open-ended condition takes its place below.
            query.add( new QueryExpression( false, qesCompound ) );

        } else if( start != null ) {
            // With only a start, any travel that ends on or after it qualifies; with only an end,
            // any travel that begins on or before it qualifies; with neither, all of the
            // employee's travels are read.
            Query travelStartQuery = query;
            query.add( Query.exp( "TimeEnd", ">=", new Value( start ) ) );
        } else if( end != null ) {
            Query travelEndQuery = query;
            query.add( Query.exp( "TimeBegin", "<=", new Value( end ) ) );
        }

        // Receipts and drives linked from these travels are evaluated through the travel, so their
        // own dates are not checked against the range here.
        CollectionDocument relevantTravels = application.performQuery( query );

        for( int travelIndex = 0; travelIndex < relevantTravels.getDocumentCount(); ++travelIndex ) {
            Document travelDoc = relevantTravels.getDocument( travelIndex );

            // The travel is evaluated before its drives, so a drive's Route later replaces the
            // travel's Destination on a shared day line.
            evaluateTravel( travelDoc );

            // Drives linked from the travel get full distance handling, just as standalone drives
            // do.
            Collection drives = travelDoc.collectionValue( "Drives" );

            for( int driveIndex = 0; driveIndex < drives.size(); ++driveIndex ) {
                // load the drive
                DocumentLink driveLink = drives.get( driveIndex ).documentLinkValue();
                evaluateDrive( driveLink );
            }

            // Meals are passed the travel so that their dates can be clamped into its time span.
            Collection meals = travelDoc.collectionValue( "Foods" );

            for( int mealIndex = 0; mealIndex < meals.size(); ++mealIndex ) {
                // load the food
                DocumentLink mealLink = meals.get( mealIndex ).documentLinkValue();
                evaluateMeal( mealLink, travelDoc );
            }

            // Receipts given a travel are clamped into the travel's span and skip the project and
            // billing handling that standalone receipts get.
            Collection receipts = travelDoc.collectionValue( "Receipts" );

            for( int receiptIndex = 0; receiptIndex < receipts.size(); ++receiptIndex ) {
                DocumentLink receiptLink = receipts.get( receiptIndex ).documentLinkValue();
                evaluateReceipt( receiptLink, travelDoc );
            }
        }

        // next, query the receipts with Travel = 8
        query = new Query();
        // The second query reads this employee's receipts whose Travel field is 8, bounded by the
        // receipt Date and using the same start and end as the travel query.
        query.setDocumentType( "Receipt" );
        query.setAccessControl( false );

        Query receiptEmployeeQuery = query;
        query.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );

        Query receiptTravelQuery = query;
        query.add( Query.exp( "Travel", "=", new Value( (byte) 8 ) ) );

        if( start != null ) {
            Query receiptStartQuery = query;
            query.add( Query.exp( "Date", ">=", new Value( start ) ) );
        }
        if( end != null ) {
            Query receiptEndQuery = query;
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        }

        CollectionDocument relevantReceipts = application.performQuery( query );

        for( int receiptIndex = 0; receiptIndex < relevantReceipts.getDocumentCount(); ++receiptIndex ) {
            Document receiptDoc = relevantReceipts.getDocument( receiptIndex );
            // A null travel marks the receipt as standalone, so evaluateReceipt fills project
            // number, cost center and billing from it.
            evaluateReceipt( new DocumentLink( receiptDoc ), null );
        }

        // now query the drives with Travel = 8
        query = new Query();

        // The third query reads standalone drives with the same three overlap cases as the travel
        // query, using DriveBegin and DriveEnd; the conditions are added before the type is set,
        // which does not change the result.
        if( ( start != null ) && ( end != null ) ) {
            QueryExpression[] qesCompound = new QueryExpression[ 3 ];

            // looking for drive records that end during the period
            // or started during the period
            // or cover the period
            Query driveRangeQueryA = query;
            Query driveRangeQueryB = query;
            
            QueryExpression driveEndsOnOrAfterStart = Query.exp( "DriveEnd", ">=", new Value( start ) );
            Query driveRangeQueryC = query;
            
            qesCompound[ 0 ] = Query.and( driveEndsOnOrAfterStart, Query.exp( "DriveBegin", "<=", new Value( start ) ) );

            Query driveRangeQueryD = query;
            Query driveRangeQueryE = query;
            
            QueryExpression driveEndsOnOrAfterEnd = Query.exp( "DriveEnd", ">=", new Value( end ) );
            Query driveRangeQueryF = query;
            
            qesCompound[ 1 ] = Query.and( driveEndsOnOrAfterEnd, Query.exp( "DriveBegin", "<=", new Value( end ) ) );

            Query driveRangeQueryG = query;
            Query driveRangeQueryH = query;
            
            QueryExpression driveEndsOnOrBeforeEnd = Query.exp( "DriveEnd", "<=", new Value( end ) );
            Query driveRangeQueryI = query;
            
            qesCompound[ 2 ] = Query.and( driveEndsOnOrBeforeEnd, Query.exp( "DriveBegin", ">=", new Value( start ) ) );

            query.add( new QueryExpression( false, qesCompound ) );

        } else if( start != null ) {
            Query driveStartQuery = query;
            query.add( Query.exp( "DriveEnd", ">=", new Value( start ) ) );
        } else if( end != null ) {
            Query driveEndQuery = query;
            query.add( Query.exp( "DriveBegin", "<=", new Value( end ) ) );
        }

        query.setDocumentType( "Drive" );
        query.setAccessControl( false );

        Query driveEmployeeQuery = query;
        query.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );

        Query driveTravelQuery = query;
        query.add( Query.exp( "Travel", "=", new Value( (byte) 8 ) ) );

        CollectionDocument relevantDrives = application.performQuery( query );

        for( int driveIndex = 0; driveIndex < relevantDrives.getDocumentCount(); ++driveIndex ) {
            Document driveDoc = relevantDrives.getDocument( driveIndex );
            // A link is built from the found document because evaluateDrive loads the drive itself
            // from a link.
            evaluateDrive( new DocumentLink( driveDoc ) );
        }
        
        // now all data has been queried. The document entries in dayMap must 
        // be returned on the correct order
        Iterator iterator = dayMap.keySet().iterator();
        
        // The keys come in ascending date order, and the lines of one day keep the order in which
        // getDayLine added them, so the travel line of a day comes before any extra drive lines.
        while ( iterator.hasNext() ) {
        	DateTime date = (DateTime)iterator.next();
        	List dayLines = (List)dayMap.get( date );
        	
        	for ( int i = 0; i < dayLines.size(); i++ ) {
        		Document dayLineDoc = (Document)dayLines.get( i );
        		
                resultDocuments.add( dayLineDoc );
        	}
        }
    }
    
    private void fillDateInterval() {
		// avoid any data gaps, at least for each working day.
	    String branch = employee.stringValue( "Filiale" );
	    
	    Projectile projectile = (Projectile)application.getData( "Projectile" );
	    
	    Calendar calendar = projectile.getCalendar( branch );
	    DateTime rangeDate = new DateTime( startDate );
	    
	    while ( rangeDate.compare( endDate ) <= 0 ) {
	    	if ( calendar != null ) {
	    		if ( calendar.isWorkingDay( rangeDate ) != 2 ) {
	    			getDayLine( rangeDate, true, false );
	    		} else {
	    			getDayLine( rangeDate, false, false );
	    		}
	    	} else {
	    		getDayLine( rangeDate, true, false );
	    	}
	    	
	    	rangeDate.add( java.util.Calendar.DAY_OF_MONTH, 1 );
	    }
    }

    /**
     * This method evaluates a document of type "Travel".
     */
    public void evaluateTravel( Document travelDoc ) {
        // The travel gets no lines at all if its flat rate cannot be loaded, because both the
        // allowances and the overnight amount come from that document.
        Document flatRate = null;

        // we always need the flat rate
        try {
            // The link is fetched before the try as part of it, so an access failure or a missing
            // document leaves flatRate null, and only a missing document is logged.
            DocumentLink rateLink = travelDoc.documentLinkValue( "FlatRate" );
            rateLink.setAccessControl( false );

            flatRate = application.getDocument( rateLink );
        } catch( AccessException ignored ) {
            // no access
        } catch( DataNotFoundException ex ) {
            application.log( ex );
        }

        if( flatRate != null ) {
            DateTime travelBegin = travelDoc.dateTimeValue( "TimeBegin" );
            DateTime travelEnd = travelDoc.dateTimeValue( "TimeEnd" );
            // The day-of-month values alone cannot tell a one-day travel apart from one that ends
            // on the same date a month later, so the test below also compares year and day of
            // year.
            int dayBegin = travelBegin.get( java.util.Calendar.DAY_OF_MONTH );
            int dayEnd = travelEnd.get( java.util.Calendar.DAY_OF_MONTH );

            // here we are interested in overnight stays only!
            int overnightStays = travelDoc.intValue( "NumberOvernightStay" );
            boolean flatRateOvernightStay =
                    travelDoc.booleanValue
                    ( "FlatRateOvernightStay" );

            // Without the FlatRateOvernightStay flag, any recorded stays are treated as zero and
            // no day gets the overnight amount.
            if( !flatRateOvernightStay ) {
                overnightStays = 0;
            }

            double overnightFlatAmount =
                    flatRate.doubleValue
                    ( "OvernightStayInternal" );

            // A travel that begins and ends on the same calendar day gets one line. The
            // overnight amount is granted once if any stay is recorded.
            if( ( dayBegin == dayEnd )
                    && ( travelBegin.get( java.util.Calendar.YEAR ) == travelEnd.get( java.util.Calendar.YEAR ) )
                    && ( travelBegin.get( java.util.Calendar.DAY_OF_YEAR ) == travelEnd.get( java.util.Calendar.DAY_OF_YEAR ) ) ) {
                // A travel within one day gets a single line: for example 08:00 to 17:30 is 9.5
                // hours, which gives the 8-hour allowance.
                double overnightBonus = 0;

                if( overnightStays > 0 ) {
                    overnightBonus = overnightFlatAmount;
                }

                double allowance = getDailyAllowance
                                (
                                    travelBegin, travelEnd, flatRate );
                
                addTravelData( travelBegin, travelEnd, travelDoc, allowance, overnightBonus );
            } else {
                // A multi-day travel is cut at day boundaries. Example: Mon 08:00 to Wed 18:00
                // with 2 stays gives Mon 16 h (14-hour rate, stay), Tue 24 h (24-hour rate, stay)
                // and Wed 18 h (14-hour rate, no stay, because 2 > 2 fails).
                DateTime rangeDate = new DateTime( travelBegin );
                DateTime travelEndMorning = travelDoc.dateTimeValue( "TimeEnd" );
                travelEndMorning.setMidnight( false );
                int dayIndex = 0;

                // The loop covers every day before the last one; travelEndMorning is the start of
                // the end day, so the last day is handled after the loop.
                while( rangeDate.compare( travelEndMorning ) < 0 ) {
                    DateTime rangeDateNight = new DateTime( rangeDate );
                    rangeDateNight.setMidnight( true );

                    double allowance =
                            getDailyAllowance
                            ( rangeDate, rangeDateNight, flatRate );
                    double overnightBonus = 0;

                    // dayIndex counts the days already handled, so the first overnightStays days
                    // each get the overnight amount.
                    if( overnightStays > dayIndex ) {
                        overnightBonus = overnightFlatAmount;
                    }
                    
                    addTravelData( rangeDate, rangeDateNight, travelDoc, allowance, overnightBonus );

                    // Moving rangeDate to its day-end midnight makes the next pass start at the
                    // beginning of the following day, which lets full middle days measure exactly
                    // 24 hours.
                    rangeDate.setMidnight( true );
                    dayIndex++;
                }

                // and now add the data for the last day
                double allowance = getDailyAllowance
                                (
                                    travelEndMorning, travelEnd, flatRate );
                double overnightBonus = 0;

                if( overnightStays > dayIndex ) {
                    overnightBonus = overnightFlatAmount;
                }
                
                // The last day runs from the start of the end day to the actual end time.
                addTravelData( travelEndMorning, travelEnd, travelDoc, allowance, overnightBonus );
            }
        }
    }

    /**
     * This method evaluates a drive. It expects a link to the drive document,
     * not to the travel document!
     */
    public void evaluateDrive( DocumentLink driveLink ) {
        // The drive is read with access control off; an access failure skips the drive silently,
        // and a missing drive is logged and skipped.
        Document driveDoc = null;

        driveLink.setAccessControl( false );

        try {
            driveDoc = application.getDocument( driveLink );
        } catch( AccessException ignored ) {
            // no access
        } catch( DataNotFoundException ex ) {
            application.log( ex );
        }

        if( driveDoc != null ) {
            DateTime driveBegin = driveDoc.dateTimeValue( "DriveBegin" );
            DateTime driveEnd = driveDoc.dateTimeValue( "DriveEnd" );
            int dayBegin = driveBegin.get( java.util.Calendar.DAY_OF_MONTH );
            int dayEnd = driveEnd.get( java.util.Calendar.DAY_OF_MONTH );

            // Only the day of month is compared, so a drive is put on one line when begin and end
            // share that number, even if they fall in different months.
            if( dayBegin == dayEnd ) {
                addDriveData( driveBegin, driveDoc, true );
            } else {
                // A drive over several days gets a line entry on each day, but the distance and
                // its price are booked only on the first day (loopIndex 0).
                DateTime rangeDate = new DateTime( driveBegin );
                DateTime driveEndMorning = driveDoc.dateTimeValue( "DriveEnd" );
                driveEndMorning.setMidnight( false );
                int loopIndex = 0;

                while( rangeDate.compare( driveEndMorning ) < 0 ) {
                    DateTime rangeDateNight = new DateTime( rangeDate );
                    rangeDateNight.setMidnight( true );

                    addDriveData( rangeDate, driveDoc, loopIndex == 0 );
                    
                    rangeDate.setMidnight( true );
                    loopIndex++;
                }

                // and now add the data for the last day
                addDriveData( driveEndMorning, driveDoc, false );
            }
        }
    }

    /**
     * This method evaluates a meal.
     */
    public void evaluateMeal( DocumentLink mealLink, Document travelDoc ) {
        // Meals without a loadable document or without a Date are skipped.
        Document mealDoc = null;

        mealLink.setAccessControl( false );

        try {
            mealDoc = application.getDocument( mealLink );
        } catch( AccessException ignored ) {
            // no access
        } catch( DataNotFoundException ex ) {
            application.log( ex );
        }

        if( ( mealDoc != null ) && !mealDoc.getValue( "Date" ).isNull() ) {
            DateTime mealDate = mealDoc.dateTimeValue( "Date" );

            // sometimes, the date is out of the range of the travel dates.
            // in that case, adapt it to the closest.
            mealDate = getMatchingDate( travelDoc, mealDate );
            
            // The meal is clamped into the travel's time span, so it lands on a day line that the
            // travel produced.
            Document lineDoc = getDayLine( mealDate, true, false );
            // Any FoodCost other than the three names sets no flag, but its amount is still taken
            // off below.
            String mealType = mealDoc.stringValue( "FoodCost" );

            if( mealType.equals( "Breakfast" ) ) {
                lineDoc.setValue( "Breakfast", true );
            } else if( mealType.equals( "Lunch" ) ) {
                lineDoc.setValue( "Lunch", true );
            } else if( mealType.equals( "Dinner" ) ) {
                lineDoc.setValue( "Dinner", true );
            }

            // The meal amount is subtracted from MealExpenses, which addTravelData raises by the
            // daily allowance, so the field holds allowance minus meals for the day.
            lineDoc.setValue( "MealExpenses",
                    lineDoc.doubleValue( "MealExpenses" )
                    - mealDoc.doubleValue( "Amount" ) );
        }
    }

    /**
     * This method evaluates a receipt.
     */
    public void evaluateReceipt
    ( DocumentLink receiptLink, Document travelDoc ) {
        // Receipts without a loadable document or without a Date are skipped; travelDoc is null
        // for receipts read by the standalone receipt query.
        Document receiptDoc = null;

        receiptLink.setAccessControl( false );

        try {
            receiptDoc = application.getDocument( receiptLink );
        } catch( AccessException ignored ) {
            // no access
        } catch( DataNotFoundException ex ) {
            application.log( ex );
        }

        if( ( receiptDoc != null ) && !receiptDoc.getValue( "Date" ).isNull() ) {
            DateTime receiptDate = receiptDoc.dateTimeValue( "Date" );

            if( travelDoc != null ) {
                // sometimes, the date is out of the range of the travel dates.
                // in that case, adapt it to the closest.
                receiptDate = getMatchingDate( travelDoc, receiptDate );
            }

            Document lineDoc = getDayLine( receiptDate, true, false );

            // For standalone receipts, project number and cost center are filled only where the
            // day line has none yet, so an earlier travel or drive on that day keeps its values.
            if( travelDoc == null ) {
                Document projectDoc = null;

                if( !receiptDoc.getValue( "Project" ).isNull() ) {
                    try {
                        DocumentLink projectLink =
                                receiptDoc.
                                documentLinkValue( "Project" );
                        projectLink.setAccessControl( false );
                        projectDoc = application.getDocument( projectLink );
                    } catch( AccessException ignored ) {
                        // no access
                    } catch( DataNotFoundException ex ) {
                        application.log( ex );
                    }
                }

                if( projectDoc != null ) {
                    // extract the project number and set it to the result
                    String projectNumber = projectDoc.stringValue( "Project" );

                    if( !projectDoc.getValue( "Number" ).isNull() ) {
                        projectNumber = projectDoc.stringValue( "Number" );
                    }

                    if( lineDoc.getValue( "ProjectNumber" ).isNull() ) {
                        lineDoc.setValue( "ProjectNumber", new Value( projectNumber ) );
                    }

                    // also the cost center that was given in the project, use only if the project had a kost center
                    if ( lineDoc.getValue( "CostCenter" ).isNull() && !projectDoc.getValue( "CostCenter" ).isNull() ) {
                    	lineDoc.setValue( "CostCenter", projectDoc.getValue( "CostCenter" ) );
                    }
                }

                // An explicit ToBeBilled on the receipt wins; otherwise a receipt for a project
                // flagged External is marked billable, and in all other cases CanBeBilled is left
                // as it is.
                if( receiptDoc.hasValue( "ToBeBilled" ) ) {
                    lineDoc.setValue( "CanBeBilled", receiptDoc.getValue( "ToBeBilled" ) );
                } else if( ( projectDoc != null ) && projectDoc.booleanValue( "External" ) ) {
                    lineDoc.setValue( "CanBeBilled", true );
                }
            }

            // Receipts without a Cost link add no amount, name or number to the line; only the
            // line itself and its project data are set.
            String costKey = "";

            if( !receiptDoc.getValue( "Cost" ).isNull() ) {
                // The first key of the Cost link picks which total of the line the AmountTotal is
                // added to; any key other than the two shown goes to ReceiptCosts.
                costKey = receiptDoc.documentLinkValue( "Cost" ).getKey( 0 );

                if( costKey.equals( "Fahrtkosten" ) ) {
                    lineDoc.setValue( "TicketCosts",
                            lineDoc.doubleValue( "TicketCosts" ) +
                            receiptDoc.doubleValue( "AmountTotal" ) );
                } else if( costKey.equals( "Reisekosten" ) ) {
                    lineDoc.setValue( "AccommodationExpenses",
                            lineDoc.doubleValue( "AccommodationExpenses" ) +
                            receiptDoc.doubleValue( "AmountTotal" ) );
                } else {
                    lineDoc.setValue( "ReceiptCosts",
                            lineDoc.doubleValue( "ReceiptCosts" ) +
                            receiptDoc.doubleValue( "AmountTotal" ) );
                }

                // Descriptions of several receipts on one day are joined with ", ", for example
                // "Taxi" then "Hotel" gives "Taxi, Hotel".
                String receiptNames = "";

                if( !lineDoc.getValue( "ReceiptName" ).isNull() ) {
                    receiptNames = lineDoc.stringValue( "ReceiptName" );
                }

                if( receiptNames.equals( "" ) ) {
                    lineDoc.setValue( "ReceiptName", receiptDoc.stringValue( "Description" ) );
                } else {
                    lineDoc.setValue( "ReceiptName", receiptNames + ", " +
                            receiptDoc.stringValue( "Description" ) );
                }

                // Receipt numbers are joined with "+", for example 17 then 18 gives "17+18".
                String receiptNumbers = "";

                if( !lineDoc.getValue( "ReceiptNumbers" ).isNull() ) {
                    receiptNumbers = lineDoc.stringValue( "ReceiptNumbers" );
                }

                if( receiptNumbers.equals( "" ) ) {
                    lineDoc.setValue( "ReceiptNumbers", receiptDoc.stringValue( "Receipt" ) );
                } else {
                    lineDoc.setValue( "ReceiptNumbers", receiptNumbers + "+" +
                            receiptDoc.stringValue( "Receipt" ) );
                }
            }
        }
    }

    /**
     * This method returns the daily allowance for the given period.
     */
    private double getDailyAllowance
    ( DateTime date1, DateTime date2, Document flatRate ) {
        // The three rates are read from the flat rate document before the duration is known, so
        // the document must carry all three fields.
        double allowance24 = flatRate.getValue( "DailyAllowance24Internal" ).doubleValue();
        double allowance14 = flatRate.getValue( "DailyAllowance14Internal" ).doubleValue();
        double allowance08 = flatRate.getValue( "DailyAllowance08Internal" ).doubleValue();
        // The duration in hours is the difference in milliseconds divided by 3,600,000; for
        // example 08:00 to 18:30 gives 10.5.
        double hours = ( date2.getTime().getTime() - date1.getTime().getTime() ) / ( 60d * 60d * 1000d );

        // Only exactly 24 hours gets the full-day rate; 14 to under 24 hours gets the 14-hour
        // rate, 8 to under 14 the 8-hour rate, and anything else, including durations above 24
        // hours or below 8, gets 0.
        if( hours == 24 ) {
            return allowance24;
        }
        if( ( hours >= 14 ) && ( hours < 24 ) ) {
            return allowance14;
        }
        if( ( hours >= 8 ) && ( hours < 14 ) ) {
            return allowance08;
        }

        return 0;
    }

    private void addTravelData( DateTime date, DateTime date2, Document travelDoc,
            double allowance, double overnightBonus ) {
        // Writes one travel day onto the first line of that day: unlike the receipt and drive
        // paths, it overwrites the project number, cost center, start and end hour and day hours
        // that are already there.
        Document lineDoc = getDayLine( date, true, false );
        Document projectDoc = null;

        if( !travelDoc.getValue( "Project" ).isNull() ) {
            try {
                DocumentLink projectLink =
                        travelDoc.
                        documentLinkValue( "Project" );
                projectLink.setAccessControl( false );
                projectDoc = application.getDocument( projectLink );
            } catch( AccessException ignored ) {
                // no access
            } catch( DataNotFoundException ex ) {
                application.log( ex );
            }
        }

        // The project's Number is preferred; its Project field is used when Number is empty.
        if( projectDoc != null ) {
            // extract the project number and set it to the result
            String projectNumber = projectDoc.stringValue( "Project" );

            if( !projectDoc.getValue( "Number" ).isNull() ) {
                projectNumber = projectDoc.stringValue( "Number" );
            }

            lineDoc.setValue( "ProjectNumber", new Value( projectNumber ) );
            
            // also the cost center that was given in the project, use only if the project had a kost center
            if ( !projectDoc.getValue( "CostCenter" ).isNull() ) {
            	lineDoc.setValue( "CostCenter", projectDoc.getValue( "CostCenter" ) );
            }
        }

        // Billing follows the same rule as standalone receipts: an explicit ToBeBilled wins,
        // otherwise an External project makes the line billable.
        if( travelDoc.hasValue( "ToBeBilled" ) ) {
            lineDoc.setValue( "CanBeBilled", travelDoc.getValue( "ToBeBilled" ) );
        } else if( ( projectDoc != null ) && projectDoc.booleanValue( "External" ) ) {
            lineDoc.setValue( "CanBeBilled", true );
        }

        lineDoc.setValue( "StartHour", formatHours( date ) );
        lineDoc.setValue( "EndHour", formatHours( date2 ) );

        // The same millisecond-to-hours formula as getDailyAllowance, so DayHours matches the span
        // the allowance was chosen by.
        double hours = ( date2.getTime().getTime() - date.getTime().getTime() ) / ( 60d * 60d * 1000d );

        lineDoc.setValue( "DayHours", hours );

        // The allowance goes into both DailyAllowances and MealExpenses; evaluateMeal later
        // subtracts meal amounts from the second.
        lineDoc.setValue( "DailyAllowances",
                lineDoc.doubleValue( "DailyAllowances" ) + allowance );
        lineDoc.setValue( "MealExpenses",
                lineDoc.doubleValue( "MealExpenses" ) + allowance );

        // The overnight amount is counted as accommodation, and the flag records that the day had
        // an overnight allowance.
        if( overnightBonus > 0 ) {
            lineDoc.setValue( "AccommodationExpenses",
                    lineDoc.doubleValue( "AccommodationExpenses" ) + overnightBonus );
            lineDoc.setValue( "OvernightAllowance", true );
        }

        // The destination is set only on an empty EndLocation, while a drive's Route overwrites
        // it.
        if( lineDoc.getValue( "EndLocation" ).isNull() ) {
            lineDoc.setValue( "EndLocation", travelDoc.getValue( "Destination" ) );
        }
    }

    private void addDriveData( DateTime date, Document driveDoc, boolean setDistance ) {
        // Books one drive day: each drive after the first on a day gets its own line, because a
        // first line that already has a Distance forces a new one.
        Document lineDoc = getDayLine( date, true, false );

        // if the distance was already set, we need a new day line
        if( !lineDoc.getValue( "Distance" ).isNull() ) {
            lineDoc = getDayLine( date, true, true );
        }

        // A drive's Route replaces the end location on its line.
        if( !driveDoc.getValue( "Route" ).isNull() ) {
            lineDoc.setValue( "EndLocation", driveDoc.getValue( "Route" ) );
        }

        // Only the first day of a drive gets a distance; for example 120 with a rate of 0.30 gives
        // a DistancePrice of 36.0.
        if( setDistance ) {
        	// get the flat rate from the config document
        	Projectile projectile = (Projectile)application.getData( "Projectile" );
        	Document config = projectile.getConfig();
        	// The configured internal rate is the default; a vehicle with a Price above 0 replaces
        	// it, while an empty or zero Price keeps the default.
        	double rateInt = config.doubleValue( "DistanceFlatRateInternal" );

            Drive driveUtil = new Drive( driveDoc );
            Document vehicleDoc = driveUtil.getVehicle();

            if( vehicleDoc != null ) {
                double rateIntVehicle = 0;

                if( !vehicleDoc.getValue( "Price" ).isNull() ) {
                    rateIntVehicle = vehicleDoc.doubleValue( "Price" );
                    if ( rateIntVehicle > 0 ) {
                    	rateInt = rateIntVehicle;
                    }
                }
            }

            lineDoc.setValue( "Distance", driveDoc.getValue( "Distance" ) );

            double distancePrice = driveDoc.doubleValue( "Distance" );
            distancePrice *= rateInt;

            lineDoc.setValue( "DistancePrice", distancePrice );
        }

        // Project number and cost center are filled only on lines that have no project number yet,
        // so a travel's project on the same line is kept.
        if( lineDoc.getValue( "ProjectNumber" ).isNull() ) {
            Document projectDoc = null;

            if( !driveDoc.getValue( "Project" ).isNull() ) {
                try {
                    DocumentLink projectLink =
                            driveDoc.
                            documentLinkValue( "Project" );
                    projectLink.setAccessControl( false );
                    projectDoc = application.getDocument( projectLink );
                } catch( AccessException ignored ) {
                    // no access
                } catch( DataNotFoundException ex ) {
                    application.log( ex );
                }
            }

            if( projectDoc != null ) {
                // extract the project number and set it to the result
                String projectNumber = projectDoc.stringValue( "Project" );

                if( !projectDoc.getValue( "Number" ).isNull() ) {
                    projectNumber = projectDoc.stringValue( "Number" );
                }

                if( lineDoc.getValue( "ProjectNumber" ).isNull() ) {
                    lineDoc.setValue( "ProjectNumber", new Value( projectNumber ) );
                }
                
                // also the cost center that was given in the project, use only if the project had a kost center
                if ( lineDoc.getValue( "CostCenter" ).isNull() && !projectDoc.getValue( "CostCenter" ).isNull() ) {
                	lineDoc.setValue( "CostCenter", projectDoc.getValue( "CostCenter" ) );
                }
            }
        }
    }
    
    // returns the line, eventually create a new one for that day.
    // if the day does not exist, this method creates one entry, but not more.
    // if forceNewLine is true, it keeps the existing entries and adds another one.
    private Document getDayLine( DateTime date, boolean setDate, boolean forceNewLine ) {
    	// Returns the first line of the date's day, creating it when the day has no line yet; with
    	// forceNewLine a further line is added and returned. The key is moved to the start of the
    	// day so that all times on one calendar day share one entry.
    	DateTime keyDate = new DateTime( date );
        keyDate.setMidnight( false );

        // A document is created on every call, but it is kept only when it becomes a new line;
        // otherwise the existing line is returned.
        Document lineDoc = application.createDocument( chartDocumentType );

        if( !dayMap.containsKey( keyDate ) ) {
        	List linesPerDayList = new ArrayList();
        	linesPerDayList.add( lineDoc );
			dayMap.put( keyDate, linesPerDayList );
        } else {
        	List linesPerDayList = (List)dayMap.get( keyDate );
        	
        	// An empty list for a known day also receives the new line, so a key is not left
        	// without a line.
        	if ( linesPerDayList.size() < 1 ) {
        		linesPerDayList.add( lineDoc );
        	} else if ( forceNewLine ) {
        		linesPerDayList.add( lineDoc );
        	} else {
        		lineDoc = (Document)linesPerDayList.get( 0 );
        	}
        }
        
        // The full date with its time is written, so a line's Date holds the time given by the
        // last caller that set it, not the start-of-day key.
        if ( setDate ) {
        	lineDoc.setValue( "Date", date );
        }
        
        return lineDoc;
    }

    /**
     * This method formats the hour and minute in the given date.
     */
    private String formatHours( DateTime date ) {
        // Hour and minute are zero-padded to two digits, for example 7 and 5 give "07:05".
        String hour = "" + date.get( java.util.Calendar.HOUR_OF_DAY );

        if( hour.length() < 2 ) {
            hour = "0" + hour;
        }

        String minute = "" + date.get( java.util.Calendar.MINUTE );

        if( minute.length() < 2 ) {
            minute = "0" + minute;
        }

        String format = hour + ":" + minute;

        return format;
    }
    
    // sometimes, the date is out of the range of the travel dates.
    // in that case, adapt it to the closest.
    private DateTime getMatchingDate( Document travelDoc, DateTime date ) {
    	// Clamps a date into the travel's span: a date before TimeBegin becomes TimeBegin, one
    	// after TimeEnd becomes TimeEnd, and a date inside is returned unchanged.
    	DateTime travelBegin = travelDoc.dateTimeValue( "TimeBegin" );
    	DateTime travelEnd = travelDoc.dateTimeValue( "TimeEnd" );
    	
    	if ( date.compare( travelBegin ) < 0 ) {
    		return travelBegin;
    	}
    	
    	if ( date.compare( travelEnd ) > 0 ) {
    		return travelEnd;
    	}
    	
    	return date;
    }
}
