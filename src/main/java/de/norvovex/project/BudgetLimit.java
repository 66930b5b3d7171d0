package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;

import java.util.List;

/**
 * A budget limit of a project: target costs and times over a period (DateBegin to DateEnd), held
 * in the project's BudgetLimits. Its rights follow the project.
 */
public class BudgetLimit extends DirectProjectDependant {

	public BudgetLimit( Document bobData ) {
		super( bobData );
	}


	/**
	 * True when the period of another limit of the same project overlaps this one's.
	 */
	public boolean checkLimitOverlap() {
		if( bobData.getValue( "DateBegin" ).isNull() || bobData.getValue( "DateEnd" ).isNull() ) {
			return false;
		}
		Project project = getProject();
		if( project == null || !project.getBobData().hasValue( "BudgetLimits" ) ) {
			return false;
		}
		DateTime begin = bobData.dateTimeValue( "DateBegin" );
		DateTime end = bobData.dateTimeValue( "DateEnd" );
		DocumentLink self = bobData.createDocumentLink();
		ValueList limits = project.getBobData().collectionValue( "BudgetLimits" );
		for( int i = 0; i < limits.size(); i++ ) {
			DocumentLink link = limits.get( i ).documentLinkValue();
			if( link == null || link.equals( self ) ) {
				continue;
			}
			link.setAccessControl( false );
			try {
				Document other = application.getDocument( link );
				if( other.getValue( "DateBegin" ).isNull() || other.getValue( "DateEnd" ).isNull() ) {
					continue;
				}
				if( other.dateTimeValue( "DateBegin" ).compare( end ) <= 0
					&& other.dateTimeValue( "DateEnd" ).compare( begin ) >= 0 ) {
					return true;
				}
			} catch( AccessException ex ) {
				application.log( ex );
			} catch( DataNotFoundException ex ) {
				application.log( ex );
			}
		}
		return false;
	}


	/**
	 * The limit's target time (internal plus external) in each period between the time stamps:
	 * entry i is the share from stamp i to stamp i+1 (exclusive), spread evenly over the days of
	 * the limit's period. The last entry stays 0.
	 */
	public static double[] getTimes( Document budgetLimit, List timeStamps ) {
		double[] result = new double[ timeStamps.size() ];
		if( budgetLimit.getValue( "DateBegin" ).isNull() || budgetLimit.getValue( "DateEnd" ).isNull() ) {
			return result;
		}
		double target = 0.0;
		if( !budgetLimit.getValue( "InternalTargetTime" ).isNull() )
			target += budgetLimit.doubleValue( "InternalTargetTime" );
		if( !budgetLimit.getValue( "ExternalTargetTime" ).isNull() )
			target += budgetLimit.doubleValue( "ExternalTargetTime" );

		DateTime begin = new DateTime( budgetLimit.dateTimeValue( "DateBegin" ) );
		begin.setMidnight( false );
		// the limit's last day counts in full
		DateTime endExclusive = new DateTime( budgetLimit.dateTimeValue( "DateEnd" ) );
		endExclusive.setMidnight( false );
		endExclusive.add( java.util.Calendar.DATE, 1 );
		long days = begin.daysTill( endExclusive );
		if( days <= 0 ) {
			return result;
		}
		for( int i = 0; i < timeStamps.size() - 1; i++ ) {
			DateTime from = (DateTime) timeStamps.get( i );
			DateTime to = (DateTime) timeStamps.get( i + 1 );
			DateTime overlapFrom = from.compare( begin ) > 0 ? from : begin;
			DateTime overlapTo = to.compare( endExclusive ) < 0 ? to : endExclusive;
			if( overlapFrom.compare( overlapTo ) < 0 ) {
				result[ i ] = target * overlapFrom.daysTill( overlapTo ) / days;
			}
		}
		return result;
	}

}
