/*
 * Declares a calendar entity as getter/setter pairs. It holds descriptive text, daily and weekly
 * working hours, working days per week, flexible-hour and special-time bounds, a period String, an
 * int time difference, a note, twelve monthly FTE ints and a holiday EntityList. Its date queries
 * return a DayMode or a planned time for one date, or a DateList of Doubles for a range. It also
 * gives a vacation limit per WorkingTimeType.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateList;
import java.awt.Color;
import java.util.Date;

public interface Calendar extends Entity {

	public String getFiliale();

	public void setFiliale(String filiale);

	public String getDescription();

	public void setDescription(String description);

	/**
	 * Hours and days are doubles, so fractional values such as 7.5 hours or 4.5 days fit.
	 */
	public double getWorkingHoursDay();

	public void setWorkingHoursDay(double workingHoursDay);

	public double getWorkingHoursWeek();

	public void setWorkingHoursWeek(double workingHoursWeek);

	public double getWorkingDaysWeek();

	public void setWorkingDaysWeek(double workingDaysWeek);

	public Date getVacationExpiresDate();

	public void setVacationExpiresDate(Date vacationExpiresDate);

	public double getMaxFlexibleWorkingHours();

	public void setMaxFlexibleWorkingHours(double maxFlexibleWorkingHours);

	public double getMinFlexibleWorkingHours();

	public void setMinFlexibleWorkingHours(double minFlexibleWorkingHours);

	public double getMaxSpecialTime();

	public void setMaxSpecialTime(double maxSpecialTime);

	public double getMinSpecialTime();

	public void setMinSpecialTime(double minSpecialTime);

	public String getPeriod();

	public void setPeriod(String period);

	public int getTimeDifference();

	public void setTimeDifference(int timeDifference);

	public String getNote();

	public void setNote(String note);

	/**
	 * The monthly FTE values are ints, unlike the double hour fields above, so a fractional share
	 * cannot be stored.
	 */
	public int getFTEJanuary();

	public void setFTEJanuary(int fTEJanuary);

	public int getFTEFebruary();

	public void setFTEFebruary(int fTEFebruary);

	public int getFTEMarch();

	public void setFTEMarch(int fTEMarch);

	public int getFTEApril();

	public void setFTEApril(int fTEApril);

	public int getFTEMay();

	public void setFTEMay(int fTEMay);

	public int getFTEJune();

	public void setFTEJune(int fTEJune);

	public int getFTEJuly();

	public void setFTEJuly(int fTEJuly);

	public int getFTEAugust();

	public void setFTEAugust(int fTEAugust);

	public int getFTESeptember();

	public void setFTESeptember(int fTESeptember);

	public int getFTEOctober();

	public void setFTEOctober(int fTEOctober);

	public int getFTENovember();

	public void setFTENovember(int fTENovember);

	public int getFTEDecember();

	public void setFTEDecember(int fTEDecember);

	public void setId(String id);

	public EntityList getHolidays();

	public void setHolidays(EntityList holidays);

	/**
	 * The boxed Double return type lets an implementation return null, which a caller must check
	 * before unboxing into a double.
	 */
	public Double getVacationLimit(WorkingTimeType workingTimeType);

	public Date findHolidayExpiryDate(Date date);

	/**
	 * DayMode.getWorkingTime turns the result into a percent of a normal day. WORKING_DAY gives
	 * 100 and HALF_HOLIDAY 50, while NON_WORKING_DAY, FULL_HOLIDAY or null give 0.
	 */
	public DayMode getDayMode(Date date);

	public double findPlannedWorkingTime(Date date);

	public DateList<Double> findPlannedWorkingTimes(Date start, Date end);

	public LocalizedString getStateValue();

	public Color getStateColor();

}
