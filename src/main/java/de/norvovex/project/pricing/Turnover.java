package de.norvovex.project.pricing;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Project;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Methods to calculate the payments from a customer during a given timeperiod.
 */
public class Turnover {

  /**
   * Returns the amount of billed sales from a specific document during a
   * specific time interval.
   *
   * @param application    the Application.
   * @param internal       use the internal amounts.
   * @param document       the document.
   * @param begin          the start date (inclusive).
   * @param end            the end date (inclusive).
   *
   * @return the amount.
   */
  public static double getBilledAmountsDocument(
    Application application,
    boolean internal,
    Document document,
    DateTime begin,
    DateTime end ) {
    // Without breakdown, a line whose invoice has a service period counts in full whenever that
    // period touches the interval.
    return getBilledAmountsDocument( application, internal, document, begin, end, false );
  }

  /**
   * Returns the amount of billed sales from a specific document during a
   * specific time interval.
   *
   * @param application the Application
   * @param internal use the internal amounts
   * @param document the document
   * @param begin the start date (inclusive)
   * @param end the end date (inclusive, may be null)
   * @param breakDownToInterval use logic that breaks invoice amounts down to
   * invoice-periods
   *
   * @return the amount
   */
  public static double getBilledAmountsDocument(
    Application application,
    boolean internal,
    Document document,
    DateTime begin,
    DateTime end,
    boolean breakDownToInterval ) {

    double billedAmounts = 0;

    // Query the invoice-lines fitting to the document.

    // Access control is disabled for this query, so it does not check if the
    // current user can access the linked document.

    Query query = new Query();
    query.setAccessControl( false );
    query.setDocumentType( "InvoiceLine" );
    // Selects the invoice lines whose Source links to the given document.
    query.addQueryExpression( new QueryExpression( "Source", (byte) 0, new Value( new DocumentLink(
      document ) ) ) );
    // Links each line to its header so the status filter below can test the header's
    // InvoiceStatus. Only lines of billed invoices are summed.
    query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
    query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED
      .toString() ) ) );

    CollectionDocument jobLines = application.performQuery( query );

    // Calculate turnover
    billedAmounts = calculateTurnover( jobLines, begin, end, internal, breakDownToInterval );

    return billedAmounts;

  }

  /**
   * Calculates the billed amounts for a specific project, optionally including
   * its subprojects.
   *
   * @param application         the application object
   * @param projectDoc          the project document
   * @param begin               the start date
   * @param end                 the end date
   * @param breakDownToInterval break the invoice amount down to the
   *                            time-interval of the invoice
   * @param deep                also look for sub-projects
   *
   * @return amount
   */
  public static double getBilledAmountsProject(
    Application application,
    Document projectDoc,
    DateTime begin,
    DateTime end,
    boolean breakDownToInterval,
    boolean deep ) {
    double billedAmounts = 0;

    // This collection is replaced in both branches.
    CollectionDocument billedInvoices = new CollectionDocumentImpl( application );

    if( deep ) {
      // start from project and get the invoices from all subproject

      Project projectUtil = new Project( projectDoc );

      // get the billed invoices from this project
      List<QueryExpression> queryExpressions = new ArrayList<>();
      QueryExpression exp = new QueryExpression( "InvoiceStatus", (byte) 0, new Value( InvoiceStatus.BILLED
        .toString() ) );

      queryExpressions.add( exp );

      billedInvoices = projectUtil.getActualOfType( true, false,
        "InvoiceHeader", new ArrayList<>(), queryExpressions );

    } else {

      // get the billed invoices from this project
      Query query = new Query();
      query.setAccessControl( false );
      query.setDocumentType( "InvoiceHeader" );
      query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED
        .toString() ) ) );
      // Without deep, only invoices linked directly to this project are read, and the query has no
      // date restriction.
      query.add( Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) ) );

      // TODO add time period restriction

      billedInvoices = application.performQuery( query );

    }

    for( int i = 0; i < billedInvoices.getDocumentCount(); i++ ) {

      Document invoiceDoc = billedInvoices.getDocument( i );

      double invoiceNetAmount = invoiceDoc.doubleValue( "InvoiceAmount" );

      // Add the amount to the overall turnover
      if( begin == null && end == null ) {
        // With no interval, the whole invoice amount is added and breakDownToInterval is ignored.
        billedAmounts += invoiceNetAmount;
      } else {

        // Get the service period of the invoice
        if( invoiceDoc.getValue( "DateBegin" ).isNull() &&
          invoiceDoc.getValue( "DateEnd" ).isNull() ) {
          // if the invoice has no service period, check if the invoice date
          // fits into the given interval
          DateTime invoiceDate = invoiceDoc.dateValue( "InvoiceDate" );
          // Both bounds are inclusive here.
          if( invoiceDate != null && ( begin == null || begin.compare( invoiceDate ) <= 0 )
            && ( end == null || invoiceDate.compare( end ) <= 0 ) ) {
            billedAmounts += invoiceNetAmount;
          }
        }

        // Check if the period of the invoice is inside the interval
        DateTime invoiceBegin = invoiceDoc.dateValue( "DateBegin" );
        // A missing DateBegin is taken as time zero. An invoice without DateEnd gets weighting 0
        // below, so an invoice already counted by its invoice date adds nothing more.
        if( invoiceBegin == null )
          invoiceBegin = new DateTime( 0L );
        DateTime invoiceEnd = invoiceDoc.dateValue( "DateEnd" );

        // take timeframe into account
        if( breakDownToInterval && begin != null && end != null ) {
          double weighting = calculateOverlapPart( begin, end, invoiceBegin, invoiceEnd );
          billedAmounts += ( invoiceNetAmount * weighting );
        } else if( !breakDownToInterval && invoiceEnd != null
          && ( begin == null || invoiceEnd.compare( begin ) >= 0 ) && ( end == null || invoiceBegin.compare( end ) <= 0 ) ) {
          // Without breakDownToInterval, an invoice whose service period shares a day with the
          // interval counts in full, as in calculateTurnover.
          billedAmounts += invoiceNetAmount;
        }
      }

    }

    return billedAmounts;
  }

  public static double calculateOverlapPart(
    TimePeriod chartInterval,
    TimePeriod documentInterval ) {
    return calculateOverlapPart(
      chartInterval.getStart(), chartInterval.getEnd(), documentInterval.getStart(),
      documentInterval.getEnd() );
  }

  /**
   * Returns the part of the invoice which fits to the interval.
   *
   * @param begin        the begin of the interval.
   * @param end          the end of the time interval.
   * @param intervalBegin     the begin date of the invoice.
   * @param intervalEnd       the end date of the invoice.
   *
   * @return the part (value between 0.0 and 1.0).
   */
  public static double calculateOverlapPart(
    Date begin,
    Date end,
    Date intervalBegin,
    Date intervalEnd ) {
    return calculateOverlapPart( new DateTime( begin ), new DateTime( end ), new DateTime(
      intervalBegin ), new DateTime( intervalEnd ) );
  }

  /**
   * Returns the part of the interval which fits to the period.
   *
   * @param begin        the begin of the interval.
   * @param end          the end of the time interval.
   * @param invoiceBegin the begin date of the invoice.
   * @param invoiceEnd   the end date of the invoice.
   *
   * @return the part (value between 0.0 and 1.0).
   */
  private static double calculateOverlapPart(
    DateTime begin,
    DateTime end,
    DateTime invoiceBegin,
    DateTime invoiceEnd ) {
    // Both intervals become half-open by moving their end one day on. An end date then counts as a
    // whole day, and a one-day period lasts a day rather than zero.
    double weighting = 0;

    DateTime endInclusive = new DateTime( end );
    endInclusive.add( Calendar.DAY_OF_MONTH, 1 );
    TimePeriod timePeriodInterval = new TimePeriod( begin, endInclusive );

    TimePeriod timePeriodInvoice = null;
    if( invoiceBegin != null && invoiceEnd != null ) {
      // This moves the invoiceEnd object passed in, so a caller that reuses it afterwards sees the
      // shifted date.
      invoiceEnd.add( Calendar.DAY_OF_MONTH, 1 );
      timePeriodInvoice = new TimePeriod( invoiceBegin, invoiceEnd );
    }
    if( timePeriodInvoice != null ) {
      TimePeriod cut = null;
      // An invoice period lying fully inside the interval takes the whole interval as its cut, so
      // the ratio exceeds 1 and is clamped below. Example: interval Jan 1–31 against invoice Jan
      // 10–19 gives 31/10 = 3.1, clamped to 1.0.
      if( begin.compare( invoiceBegin ) <= 0 && invoiceEnd.compare( endInclusive ) <= 0 ) {
        cut = timePeriodInterval;
      } else {
        // invoice period
        cut = timePeriodInterval.cut( timePeriodInvoice );
      }
      // With no overlap, the weighting stays 0.
      if( cut != null ) {
        long ms = cut.getMsecs();
        long ms2 = timePeriodInvoice.getMsecs();
        // Fraction of the invoice period that lies inside the interval. Example: interval Jan 1–31
        // and invoice Jan 16–Feb 14 (30 days) overlap on Jan 16–31, which is 16 days, so the
        // weighting is 16/30 ≈ 0.53.
        weighting = ( ms / (double) ms2 );
        if( weighting > 1.0 ) {
          weighting = 1.0;
        }
      }
    }
    return weighting;
  }

  /**
   * Calculate the turnover.
   *
   * @param invoiceLines        the list of invoice-lines that should be considered
   * @param begin               the begin date of the interval.
   * @param end                 the end date of the interval.
   * @param internal            consider the internal price.
   * @param breakDownToInterval break the invoice amounts down to the
   *                            time-interval of the invoice.
   * @return the turnover
   */
  public static double calculateTurnover(
    CollectionDocument invoiceLines,
    DateTime begin,
    DateTime end,
    boolean internal,
    boolean breakDownToInterval ) {
    double billedAmounts = 0;
    Application application = invoiceLines.getApplication();

    for( int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++ ) {

      Document lineDoc = invoiceLines.getDocument( lineIndex );
      Document invoice = null;

      // returns the amount with respect to the internal parameter
      double internalExternalAmount = 0.0;
      if( internal ) {
        // A missing amount counts as 0, but the line is still processed.
        if( !lineDoc.getValue( "AmountInternal" ).isNull() ) {
          internalExternalAmount = lineDoc.doubleValue( "AmountInternal" );
        }
      } else {
        if( !lineDoc.getValue( "AmountExternal" ).isNull() ) {
          internalExternalAmount = lineDoc.doubleValue( "AmountExternal" );
        }
      }

      // get the corresponding invoice
      try {
        if( !lineDoc.getValue( "Invoice" ).isNull() ) {
          DocumentLink invoiceLink = lineDoc.documentLinkValue( "Invoice" );
          // This disables access restrictions for the invoice lookup.
          invoiceLink.setAccessControl( false );
          invoice = application.getDocument( invoiceLink );
        }
      } catch( AccessException ex ) {
        // Inaccessible invoices are skipped.
      } catch( DatastoreException ex ) {
        // After a datastore error the invoice stays null and the line adds nothing.
        application.handleException( ex );
      }

      // For each invoice that was found
      if( invoice != null ) {
        // consider timeframe
        if( begin == null && end == null ) {
          billedAmounts += internalExternalAmount;
        } else {
          // If either service date is missing, the invoice date decides, inclusive at both ends.
          // An invoice with no invoice date adds nothing.
          if( invoice.getValue( "DateBegin" ).isNull() || invoice.getValue( "DateEnd" ).isNull() ) {
            DateTime invoiceDate = null;
            if( !invoice.getValue( "InvoiceDate" ).isNull() ) {
              invoiceDate = invoice.dateValue( "InvoiceDate" );

              if( begin != null && end != null ) {
                if( begin.compareTo( invoiceDate ) <= 0 && invoiceDate.compareTo( end ) <= 0 ) {
                  billedAmounts += internalExternalAmount;
                }
              } else if( begin != null ) {
                if( begin.compareTo( invoiceDate ) <= 0 ) {
                  billedAmounts += internalExternalAmount;
                }
              } else if( end != null ) {
                if( invoiceDate.compareTo( end ) <= 0 ) {
                  billedAmounts += internalExternalAmount;
                }
              }
            }
          } else {
            DateTime invoiceBegin = invoice.dateValue( "DateBegin" );
            DateTime invoiceEnd = invoice.dateValue( "DateEnd" );

            // With breakdown, the amount is weighted by overlap, but only when both bounds are
            // given; an open-ended interval adds nothing here. Without breakdown, the three checks
            // below together add the full amount once for any service period sharing at least one
            // day with the interval.
            if( breakDownToInterval ) {
              // Check if the period of the invoice is inside the interval

              // invoice end date inclusive
              DateTime invoiceEndInclusive = new DateTime( invoiceEnd );
              invoiceEndInclusive.add( Calendar.DAY_OF_MONTH, 1 );

              // interval end date inclusive
              DateTime endInclusive = new DateTime( end );
              endInclusive.add( Calendar.DAY_OF_MONTH, 1 );
              if( begin != null && end != null ) {
                double weighting = calculateOverlapPart( begin, end, invoiceBegin, invoiceEnd );
                billedAmounts += ( internalExternalAmount * weighting );
              }

            } else {
              // fits into the period?
              if( begin != null && end != null ) {
                // invoice covers the begin of the interval
                if( invoiceEnd.compareTo( begin ) >= 0 && invoiceBegin.compareTo( begin ) <= 0 ) {
                  billedAmounts += internalExternalAmount;
                }
                // invoice covers the end of the interval
                else if( invoiceEnd.compareTo( end ) >= 0 && invoiceBegin.compareTo( end ) <= 0 ) {
                  billedAmounts += internalExternalAmount;
                }
                // invoice starts and ends in the interval
                else if( invoiceEnd.compareTo( end ) <= 0 && invoiceBegin.compareTo( begin ) >= 0 ) {
                  billedAmounts += internalExternalAmount;
                }
              } else if( begin != null ) {
                // With only a begin, the line counts if the service period ends on or after it.
                if( invoiceEnd.compareTo( begin ) >= 0 ) {
                  billedAmounts += internalExternalAmount;
                }
              } else if( end != null ) {
                // With only an end, the line counts if the service period starts on or before it.
                if( invoiceBegin.compareTo( end ) <= 0 ) {
                  billedAmounts += internalExternalAmount;
                }
              }
            }
          }
        }
      }
    }
    return billedAmounts;
  }

  /**
   * Get the offers amount, optionally including sub-projects.
   *
   * @param projectDocument The root project document.
   * @param start           Start date for offers (can be null).
   * @param end             End date for offers (can be null).
   * @param deep            If true, sub-projects will taken into account as well.
   * @return Amount of included offers.
   */
  public static double getOffersAmount(
    Document projectDocument,
    DateTime start,
    DateTime end,
    boolean deep ) {
    double result = 0.0;

    Application application = projectDocument.getApplication();
    Query query = Query.create( false, "OfferHeader" );
    query.add( Query.exp( "OfferStatus", "=", new Value( OfferStatus.INCLUDED.getName() ) ) );
    query.add( Query.exp( "Project", "=", new Value( new DocumentLink( projectDocument ) ) ) );
    // A null bound leaves that side open. Both bounds on OfferDate are inclusive.
    if( start != null )
      query.add( Query.exp( "OfferDate", ">=", new Value( start ) ) );
    if( end != null )
      query.add( Query.exp( "OfferDate", "<=", new Value( end ) ) );
    CollectionDocument offers = application.perform( query, projectDocument.getDatastore() );
    for( Document offerDocument : offers ) {
      result += offerDocument.doubleValue( "Amount" );
    }

    if( deep ) {
      de.norvovex.pmkernel.Project project = new ProjectDocument( projectDocument );
      // Each sub-project is summed recursively with the same bounds, so the whole tree below is
      // included. The cast requires every sub-project to be a ProjectDocument.
      for( de.norvovex.pmkernel.Project subProject : project.getSubprojects() ) {
        result += getOffersAmount( ( (ProjectDocument) subProject ).getDocument(), start, end, deep );
      }
    }

    return result;
  }

  /**
   * Get the order confirmations' amount, optionally including sub-projects.
   *
   * @param projectDocument The root project document.
   * @param start           Start date for order confirmations (can be null).
   * @param end             End date for order confirmations (can be null).
   * @param deep            If true, sub-projects will taken into account as well.
   * @return Amount of billed order confirmations.
   */
  public static double getOrderConfirmationsAmount(
    Document projectDocument,
    DateTime start,
    DateTime end,
    boolean deep ) {
    double result = 0.0;

    Application application = projectDocument.getApplication();
    Query query = Query.create( false, "ConfirmationHeader" );
    query.add(
      Query.exp( "ConfirmationStatus", "=", new Value( ConfirmationStatus.BILLED.getName() ) ) );
    query.add( Query.exp( "Project", "=", new Value( new DocumentLink( projectDocument ) ) ) );
    // Same optional, inclusive bounds as getOffersAmount, applied to ConfirmationDate.
    if( start != null )
      query.add( Query.exp( "ConfirmationDate", ">=", new Value( start ) ) );
    if( end != null )
      query.add( Query.exp( "ConfirmationDate", "<=", new Value( end ) ) );
    CollectionDocument offers = application.perform( query, projectDocument.getDatastore() );
    for( Document offerDocument : offers ) {
      result += offerDocument.doubleValue( "Amount" );
    }

    if( deep ) {
      de.norvovex.pmkernel.Project project = new ProjectDocument( projectDocument );
      // Recurses like getOffersAmount, with the same ProjectDocument cast.
      for( de.norvovex.pmkernel.Project subProject : project.getSubprojects() ) {
        result += getOrderConfirmationsAmount(
          ( (ProjectDocument) subProject ).getDocument(), start, end, deep );
      }
    }

    return result;
  }

}
