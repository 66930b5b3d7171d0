package de.norvovex.project.pricing;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

/**
 * One period of a job's pricing: the hourly price valid from begin to end (inclusive), where it
 * comes from (a contract or the pricing document), and the share of the job's estimated time that
 * falls into the period.
 */
public class PricingPeriod
{

	private DateTime beginDate;
	private DateTime endDate;
	private Value hourlyPrice;
	private double time;
	private double timeFactor;
	private Value source;


	public PricingPeriod( DateTime beginDate, DateTime endDate, Value hourlyPrice, double time,
						  double timeFactor, DocumentLink source )
	{
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.hourlyPrice = hourlyPrice;
		this.time = time;
		this.timeFactor = timeFactor;
		this.source = new Value( source );
	}


	public DateTime getBeginDate()
	{
		return beginDate;
	}


	public DateTime getEndDate()
	{
		return endDate;
	}


	public Value getHourlyPrice()
	{
		return hourlyPrice;
	}


	/**
	 * The hours of the job's estimate in this period.
	 */
	public double getTime()
	{
		return time;
	}


	/**
	 * The share of the job's working days in this period.
	 */
	public double getTimeFactor()
	{
		return timeFactor;
	}


	public Value getSource()
	{
		return source;
	}


	/**
	 * The period's hours at its hourly price.
	 */
	public double getCost()
	{
		return hourlyPrice == null || hourlyPrice.isNull() ? 0.0 : time * hourlyPrice.doubleValue();
	}

}
