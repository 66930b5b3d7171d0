/*
 * Builds a per-employee worksheet that forecasts how the employee's working days in a date range
 * are filled. Recorded absences and holidays are entered first, and the remaining daily capacity
 * is then booked onto the employee's jobs in priority order until each job's estimated time is
 * used up. For each day d the label goes into column 2*d and the hours into column 2*d+1, with one
 * row per label. A final pass over the same job list tags jobs that overran their planned end with
 * note (*1) and jobs that were never reached with note (*2).
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ImageOnlyChart;
import com.infodesire.v20.chart.SpreadSheet;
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
import de.norvovex.project.Job;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Vector;

public class ProducingChartWithTimes extends ProducingChart implements ImageOnlyChart
{
    
    public ProducingChartWithTimes()
    {
        super();
    }
    
    public ProducingChartWithTimes(Application application)
    {
        super(application, "ProducingChartWithTimes");
    }
    
    
    /**
     * If units is not null then only employees belonging to units from units are evaluated
     */
    protected DocumentLink addToSheet(DocumentLink employeeLink, Hashtable projectPriority, SpreadSheet sheet, 
        DateTime begin, DateTime end, Collection units)        
    {
        // Returns null when the unit filter skips the employee or when the employee is fully
        // processed. Otherwise it returns a link to the document that stopped processing: the
        // employee link when the employee cannot be loaded, or a job link when that job lacks an
        // actual or estimated time. A job-link return leaves the sheet filled only up to the day
        // reached.
        Document employee = null;        
        // Access control is switched off only for this load and is switched back on once the load
        // succeeds.
        employeeLink.setAccessControl(false);
        try
        {
            employee = application.getDocument(employeeLink);
        }
        catch(AccessException ex)
        {
            application.handleException(ex);
            return employeeLink;
        }
        catch(DataNotFoundException ex)
        {
            application.handleException(ex);
            return employeeLink;
        }
        employeeLink.setAccessControl(true);
        if(units != null)
        {
            // With a unit filter, an employee that has no Unit collection, or none of the given
            // units, is skipped by returning null before anything is written.
            if(employee.collectionValue("Unit") == null || !employee.collectionValue("Unit").containsAny(units))
            {
                return null;
            }
        }
        
        sheet.selectWorksheet(application.getCaption(employeeLink, false));
        
        String filiale = employee.stringValue("Filiale");
        Calendar calendar = ((Projectile) application.getData("Projectile")).getCalendar(filiale);
        double hoursDay = calendar.getWorkingHoursDay();
        
        // MaxCapability is a percentage that scales the calendar's daily hours: 8 working hours at
        // 75 gives 6 hours of capacity per day.
        hoursDay = hoursDay * (employee.doubleValue("MaxCapability") / 100);
        
        double daysWeek = calendar.getWorkingDaysWeek();

        CollectionDocument allTimes = null;
        Query q = new Query();
        q.setDocumentType("WorkingTime");
        q.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(employeeLink)));
        q.addQueryExpression(new QueryExpression("Date", (byte) 5, new Value(begin)));
        q.addQueryExpression(new QueryExpression("Date", (byte) 3, new Value(end)));
        // Fetches the employee's WorkingTime entries once for the whole range; each day then picks
        // its own entries from this result by Date.
        allTimes = application.performQuery(q);

        Vector allJobsSorted = new Vector();
        
        ServerCollectionManager collectionManager = Server.getServerCollectionManager();
        Collection priority = collectionManager.getCollection("Priority");
        
        // Priority names are taken in reverse collection order, and the literal key "null" is
        // appended last: for a collection A, B, C the list is C, B, A, null.
        Vector priorityList = new Vector();
        int prioritySize = priority.size();
        for(int priorityIndex = prioritySize; priorityIndex > 0; priorityIndex--)
        {
            priorityList.addElement(priority.get(priorityIndex - 1).stringValue());
        }
        priorityList.addElement("null");
        
        // Walks project priorities in the list order and, inside each one, job priorities in the
        // same order. Jobs are therefore grouped first by project priority and then by job
        // priority. Missing keys are skipped, and the order within each group is kept.
        for(int p = 0; p < prioritySize + 1; p++)
        {
            // Jobs in der Reihenfolge ihrer priorisierten Arbeitspakete insgesamt sortieren und in einen Vector zusammenfassen
            // Jobs werden vom wichtigsten zum unwichtigsten sortiert.
            Hashtable jobPriority = (Hashtable) projectPriority.get((String) priorityList.elementAt(p));
            if(jobPriority != null)
            {
                for(int j = 0; j < prioritySize + 1; j++)
                {
                    CollectionDocument c = (CollectionDocument) jobPriority.get((String) priorityList.elementAt(j));
                    if(c != null)
                    {
                        for(int i = 0; i < c.getDocumentCount(); i++)
                        {
                            allJobsSorted.addElement(c.getDocument(i));
                        }
                    }
                }
            }
        }
            
        // Maps each job link to its remaining hours. An entry is filled when a job is first
        // considered and is shared across all days, so hours booked on one day are gone for the
        // next.
        Hashtable timeToCompletion = new Hashtable();

        DateTime actualDay = new DateTime(begin);
        while(actualDay.compare(end) <= 0)
        {
            // The day offset from begin decides the column pair: the fourth day, offset 3, writes
            // its labels to column 6 and its hours to column 7.
            int day = (int) begin.daysTill(actualDay);
            
            CollectionDocument entriesForDay = getAllEntries(actualDay, allTimes, "Date");
            
            int dayOfWeek = actualDay.get(java.util.Calendar.DAY_OF_WEEK);
            
            int row = 0;
            double dayTime = 0.0;
            for(int i = 0; i < entriesForDay.getDocumentCount(); i++)
            {
                Document work = (Document) entriesForDay.getDocument(i);
                
                // Datenzelle
                String presence = work.stringValue("Presence");
                // Only non-present entries are written, each as its own row under its captioned
                // label, and their durations count against the day's capacity.
                if(!presence.equals("Present"))
                {
                    presence = application.getCaption("Chart", presence);
                    getColor(presence);
                    sheet.set(2 * day, row, new Cell(presence));
                    double workTime = work.doubleValue("Duration");
                    sheet.set(2 * day + 1, row, new Cell(workTime));
                    dayTime += workTime;
                    row++;
                }
            }

            // Holiday type 2 books a full day of capacity and any other non-zero type books half:
            // with 6 hours per day that is 6 or 3 hours.
            byte holidayType = calendar.isHoliday(actualDay);
            if(holidayType != 0)
            {
                if(holidayType == 2)
                {
                    sheet.set(2 * day, row, new Cell(application.getCaption("Chart", "Holiday")));
                    getColor(application.getCaption("Chart", "Holiday"));
                    sheet.set(2 * day + 1, row, new Cell(hoursDay));
                    dayTime += hoursDay;
                }
                else
                {
                    sheet.set(2 * day, row, new Cell(application.getCaption("Chart", "Half Holiday")));
                    getColor(application.getCaption("Chart", "Half Holiday"));
                    sheet.set(2 * day + 1, row, new Cell(hoursDay / 2));
                    dayTime += hoursDay / 2;
                }
                row++;
            }
            
            // Working-day test on DAY_OF_WEEK modulo 7, where Sunday gives 1, Monday 2 through
            // Friday 6, and Saturday 0. With 5 working days a week the upper bound is 7, so Monday
            // to Friday pass and both weekend days fail.
            if(dayOfWeek % 7 >= 2 && ! (dayOfWeek % 7 > daysWeek + 2))
            {
                // Only capacity not already taken by absences and holidays is booked onto jobs; a
                // day fully covered by them books nothing.
                double timeLeftOnDay = hoursDay - dayTime;
                
                // Auf Jobs buchen in der Reihenfolge von allJobsSorted, bis der Tag voll ist
                int jobIndex = 0;
                while(timeLeftOnDay > 0.0 && jobIndex < allJobsSorted.size())
                {
                    Document job = (Document) allJobsSorted.elementAt(jobIndex);
                    jobIndex++;
                    // A job whose planned begin lies after the current day is passed over for this
                    // day only and may still be booked on later days.
                    if(job.dateTimeValue("BeginDatePlanning").compare(actualDay) > 0)
                    {
                        continue;
                    }
                    
                    DocumentLink jobLink = new DocumentLink(job);
                    // Remaining time is the estimated time minus the actual time, computed once
                    // per job. A missing value on either side aborts the whole method with this
                    // job's link.
                    if(timeToCompletion.get(jobLink) == null)
                    {
                        Job jobUtil = new Job(job);
                        Status jobState = jobUtil.getActualTime();
                        if(jobState.getTime() == null || jobState.getTime().isNull())
                        {
                            return new DocumentLink(job);
                        }
                        if(jobState.getEstimatedTime() == null || jobState.getEstimatedTime().isNull())
                        {
                            return new DocumentLink(job);
                        }
                        double time = jobState.getEstimatedTime().doubleValue() - jobState.getTime().doubleValue();
                        timeToCompletion.put(jobLink, new Double(time));
                    }
                    double timeLeftOnJob = ((Double) timeToCompletion.get(jobLink)).doubleValue();
                    
                    // Each job takes the smaller of its remaining time and the day's remaining
                    // time. With 6 hours free, a job with 4 hours left takes 4 and leaves 2; the
                    // next job, with 10 left, takes 2 and keeps 8.
                    if(timeLeftOnJob > 0.0)
                    {
                        double timeAdded = 0.0;
                        if(timeLeftOnJob > timeLeftOnDay)
                        {
                            timeAdded = timeLeftOnDay;
                            timeLeftOnJob -= timeLeftOnDay;
                            timeToCompletion.put(jobLink, new Double(timeLeftOnJob));
                            timeLeftOnDay = 0.0;
                        }
                        else
                        {
                            timeAdded = timeLeftOnJob;
                            timeLeftOnDay -= timeLeftOnJob;
                            timeToCompletion.put(jobLink, new Double(0.0));
                        }

                        // String defining the font and the color
                        String colorName = getColorName(job);

                        // Check if the job has extended its end date
                        if(actualDay.compare(job.dateTimeValue("EndDatePlanning")) > 0)
                        {
                            // Any hours booked after the planned end day tag the job's colour name
                            // with note (*1).
                            setNote(colorName, "(*1)");
                            addExplanationsToLegend = true;
                        }                  

                        // Search a cell that has the string colorName as a value
                        boolean newRow = true;
                        // Jobs that share a colour name are merged: if an earlier row of this day
                        // already holds that label, its hours cell is increased instead of a new
                        // row being added.
                        int oldLineIndex = -1;
                        for(int i = 0; i < row; i++)
                        {
                            Cell c = sheet.get(2 * day, i);
                            if(c != null)
                            {
                                if(c.getString().equals(colorName))
                                {
                                    newRow = false;
                                    oldLineIndex = i;
                                    break;
                                }
                            }
                        }

                        if(newRow)
                        {
                            sheet.set(2 * day, row, new Cell(colorName));
                            getColor(colorName);
                            sheet.set(2 * day + 1, row, new Cell(timeAdded));
                            row++;
                        }
                        else
                        {
                            double previousTime = 0.0;
                            Cell c = (Cell) sheet.get(2 * day + 1, oldLineIndex);
                            // Adds to the hours cell of the row found above, so two 2-hour
                            // bookings under one label show as 4.
                            c.setValue(c.getNumber() + timeAdded);
                        }
                    }
                }                    
            }
            actualDay.add(java.util.Calendar.DATE, 1);
        }
        
        // Jobs ermitteln, die nicht angefangen sind, obwohl sie beendet sein sollten
        for(int i = 0; i < allJobsSorted.size(); i++)
        {
            // After all days are processed, a job with no note whose planned end is on or before
            // the range end gets note (*1) if it still has hours left. It gets note (*2) if the
            // booking loop never reached it, which means it has no entry in timeToCompletion.
            Document job = (Document) allJobsSorted.elementAt(i);
            DocumentLink jobLink = new DocumentLink(job);
            String color = getColorName(job);
            
            String note = getNote(color);
            if(note == null)
            {
                if(job.dateTimeValue("EndDatePlanning").compare(end) <= 0)
                {
                    if(timeToCompletion.get(jobLink) != null)
                    {
                        if(((Double) timeToCompletion.get(jobLink)).doubleValue() > 0.0)
                        {
                            setNote(color, "(*1)");
                            addExplanationsToLegend = true;
                        }
                    }
                    else
                    {
                        getColor(color);
                        setNote(color, "(*2)");
                        addExplanationsToLegend = true;
                    }
                }
            }
            else
            if(note.equals("(*2)"))
            {
                // An existing (*2) note is raised to (*1) when this job still has hours left; an
                // existing (*1) note is left unchanged.
                if(timeToCompletion.get(jobLink) != null)
                {
                    if(((Double) timeToCompletion.get(jobLink)).doubleValue() > 0.0)
                    {
                        setNote(color, "(*1)");
                        addExplanationsToLegend = true;
                    }
                }
            }
        }
        return null;
    }

    public void registerChart()
    {
        // Registers the same class twice, under the capacity chart group and the employee chart
        // group, both times with the name PerformProducingChartWithTimes.
        ChartRegistry.registerChart("CapacityChart", "PerformProducingChartWithTimes", getClass());
        ChartRegistry.registerChart("EmployeeChart", "PerformProducingChartWithTimes", getClass());        
    }

}
