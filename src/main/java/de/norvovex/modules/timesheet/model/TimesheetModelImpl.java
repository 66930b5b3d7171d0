/*
 * Presents per-employee time trackers as a timesheet of entries, one entry per employee, day, type
 * and key. A map from each employee's DocumentLink to a TimeTrackerBase holds every tracker, all
 * loaded over the shared start and end range. getEntries turns a tracker Day's periods into
 * entries, merging periods that share a hash. processEntry dispatches on an entry's processing
 * code to insert, update, add or delete, each editing the tracker's Day in memory; save then
 * writes every tracker. Set start and end before addEmployee, because new trackers are built with
 * the range current at that moment.
 */
package de.norvovex.modules.timesheet.model;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetEntry;
import de.norvovex.modules.timesheet.TimesheetEntryFactory;
import de.norvovex.modules.timesheet.TimesheetModel;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.Day;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.config.TTScriptConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TimesheetModelImpl implements TimesheetConstants, TimesheetEntryFactory, TimesheetModel, TimeTrackerConstants {
    
    private DateTime start;
    private DateTime end;
    
    /**
     * Keys are the DocumentLinks returned by employee.createDocumentLink() and values are
     * TimeTrackerBase instances; getTimeTracker looks them up the same way, so both must use that
     * link form.
     */
    private Map timeTrackersByEmployee;
    
    
    private Application application;
    private static final boolean useAccessRights = true;
    
    private TimeTracker ttConfig;
    
    
    public TimesheetModelImpl(Application application, TimeTracker ttConfig) {
        super();
        timeTrackersByEmployee = new HashMap();
        employees = new HashSet();
        this.application = application;
        this.ttConfig = ttConfig;
    }
    /**
     * Holds the employee Documents in step with timeTrackersByEmployee; addEmployee fills both,
     * and getEmployees hands out this live set.
     */
    private Set employees;
    
    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        // A null argument fails here with a NullPointerException. The day rounding makes later
        // equals checks against Day dates line up.
        start.round(Calendar.DATE, true);
        if ((this.start == null) || (!start.equals(this.start))) {
            // Every existing tracker is re-ranged to the new start and the still-current end
            // field, and only then is the field stored; an unchanged start skips the reload.
            Iterator i = timeTrackersByEmployee.values().iterator();
            while (i.hasNext()) {
                TimeTrackerBase timeTracker = (TimeTrackerBase)i.next();
                timeTracker.setTime(start,end,true);
            }
            this.start = start;
        }
    }

    
    public DateTime getEnd() {
        return end;
    }

    public void setEnd(DateTime end) {
        // Mirrors setStart: existing trackers are re-ranged to the current start field and the new
        // end.
        end.round(Calendar.DATE, true);
        if ((this.end == null) || (!end.equals(this.end))) {
            Iterator i = timeTrackersByEmployee.values().iterator();
            while (i.hasNext()) {
                TimeTrackerBase timeTracker = (TimeTrackerBase)i.next();
                timeTracker.setTime(start,end,true);
            }
            this.end = end;
        }
    }

    public Set getEmployees() {
        return employees;
    }
    
    public void addEmployee(Document employee) {
        DocumentLink employeeLink = employee.createDocumentLink();
        // Linear scan by link equality, so adding the same employee twice leaves the first tracker
        // in place and returns quietly.
        Iterator i = timeTrackersByEmployee.keySet().iterator();
        while (i.hasNext()) {
            DocumentLink iEmployee = (DocumentLink)i.next();
            if (employeeLink.equals(iEmployee)) {
                return;
            }
        }
        // The tracker covers whatever start and end hold now; later setStart or setEnd calls
        // re-range it through setTime.
        TimeTrackerBase timeTracker = new TimeTrackerBase(application,employee,start,end,true,ttConfig,(Projectile)application.getComponentOfType(Projectile.class),(TTScriptConfig)application.getComponentOfType(TTScriptConfig.class));
        timeTrackersByEmployee.put(employeeLink,timeTracker);
        employees.add(employee);
    }
    

    /**
     * An employee never passed to addEmployee gives a null tracker, and a day outside the range
     * makes getDay throw.
     */
    public List getEntries(DateTime day, Document employee)  {
        TimeTrackerBase timeTracker = getTimeTracker(employee);
        Day timeTrackerDay = getDay(timeTracker,day);
        Map entries = new HashMap();
        int count = timeTrackerDay.periodCount(0,true,true);
        for (int i = 0; i < count; i++) {
            DependentTimePeriod period = timeTrackerDay.getPeriod(i,0,true,true);
            TTType type = period.getType();
            // Periods with the same employee, date, type and name share one hash and become one
            // entry. For example, two JOB periods for the same key with 1.5 and 2.0 hours give one
            // entry of 3.5 hours; the note, customer and other fields come from the first period
            // only.
            String hash = createHash(employee,day,period);
            TimesheetEntry entry = (TimesheetEntry)entries.get(hash);
            if (entry == null) {
                String caption = null;
                if (type == TTType.JOB) {
                    caption = getJobCaption(period.getName());
                } else {
                    caption = getPresenceCaption(period.getName());
                }
                entry = createEntry(
                        employee,
                        day,
                        type,
                        period.getName(),
                        period.getHours(),
                        period.getAssessableTime().doubleValue(),
                        caption,
                        period.getNote(),
                        period.getCustomer(),
                        period.getOccupation(),
                        period.getLocation(),
                        period.getMode(),
                        (byte) 5,
                        (byte) 0
                );
                entries.put(hash,entry);
            } else {
                entry.setDuration(entry.getDuration()+period.getHours());
            }
        }
        // Values come from a HashMap, so the order of the returned list is not defined.
        Collection c = entries.values();
        List result = new ArrayList();
        result.addAll(c);
        return result;
    }
    

    /**
     * Codes are 1 insert, 2 update (replace duration), 3 add (sum duration), 4 delete and 5 fetch;
     * any other code sets status 34. The status is stored on the entry and returned.
     */
    public byte processEntry(TimesheetEntry entry) {
        if (entry.getProcessing() == 1) {
            byte status = insertEntry(entry);
            entry.setStatus(status);
        } else if (entry.getProcessing() == 2) {
            byte status = updateEntry(entry);
            entry.setStatus(status);
        } else if (entry.getProcessing() == 3) {
            byte status = addEntry(entry);
            entry.setStatus(status);
        } else if (entry.getProcessing() == 4) {
            byte status = deleteEntry(entry);
            entry.setStatus(status);
        } else if (entry.getProcessing() == 5) {
            // fetch only: status is left unchanged
        } else {
            entry.setStatus((byte) 34);
        }
        return entry.getStatus();
    }
    
    
    private byte insertEntry(TimesheetEntry entry) {
        // Status 32 means an entry with this type and key already exists on that date, so insert
        // refuses to create a second one.
        if (findEntry(entry.getDate(),entry.getEmployee(),entry.getType(),entry.getKey()) != null) {
            return 32;
        }
        TimeTrackerBase timeTracker = getTimeTracker(entry.getEmployee());
        // A date after the current moment is rejected with 36 unless the tracker's config allows
        // future tracking.
        if (entry.getDate().compareTo(new DateTime()) > 0) {
            if (!timeTracker.getConfig().getAllowFutureTracking()) {
                return 36;
            }
        }
        // throws if the date is outside the loaded range
        getDay(timeTracker,entry.getDate());
        byte status = timeTracker.addPeriod(
                timeTracker.getDayIndex(entry.getDate()),
                entry.getType(),
                entry.getKey(),
                entry.getNote(),
                entry.getInternalNote(),
                new Value(entry.getAssessableTime()),
                null,
                null,
                new Double(entry.getDuration()),
                entry.getCustomer(),
                entry.getOccupation(),
                entry.getLocation(),
                null,
                null,
                entry.getMode(),
                true
        );
        return status;
    }
    

    
    private byte updateEntry(TimesheetEntry entry) {
        // Status 33 when no entry with this type and key exists on the date.
        TimesheetEntry oldEntry = findEntry(entry.getDate(),entry.getEmployee(),entry.getType(),entry.getKey());
        if (oldEntry == null) {
            return 33;
        }
        
        TimeTrackerBase timeTracker = getTimeTracker(entry.getEmployee());
        if (entry.getDate().compareTo(new DateTime()) > 0) {
            if (!timeTracker.getConfig().getAllowFutureTracking()) {
                return 36;
            }
        }
        
        Day day = getDay(timeTracker,entry.getDate());
        // Indices come back in descending order, so removing them one by one keeps the remaining
        // indices valid. For example, with matches at 1 and 4, 4 is removed first; removing 1
        // first would shift the other match to 3.
        Map periods = findPeriods(entry.getEmployee(),day,entry);
        Iterator i = periods.keySet().iterator();
        while (i.hasNext()) {
            Integer index = (Integer)i.next();
            day.remove(index);
        }
        
        // All merged periods are replaced by one period carrying the entry's new duration.
        byte status = timeTracker.addPeriod(
                timeTracker.getDayIndex(entry.getDate()),
                entry.getType(),
                entry.getKey(),
                entry.getNote(),
                entry.getInternalNote(),
                new Value(entry.getAssessableTime()),
                null,
                null,
                new Double(entry.getDuration()),
                entry.getCustomer(),
                entry.getOccupation(),
                entry.getLocation(),
                null,
                null,
                entry.getMode(),
                true
        );
        return status;
    }
    
    /**
     * Works like updateEntry, but the new period's duration is the merged old total plus the
     * entry's duration.
     */
    private byte addEntry(TimesheetEntry entry) {
        TimesheetEntry oldEntry = findEntry(entry.getDate(),entry.getEmployee(),entry.getType(),entry.getKey());
        if (oldEntry == null) {
            return 33;
        }
        
        TimeTrackerBase timeTracker = getTimeTracker(entry.getEmployee());
        if (entry.getDate().compareTo(new DateTime()) > 0) {
            if (!timeTracker.getConfig().getAllowFutureTracking()) {
                return 36;
            }
        }
        
        Day day = getDay(timeTracker,entry.getDate());
        Map periods = findPeriods(entry.getEmployee(),day,entry);
        Iterator i = periods.keySet().iterator();
        while (i.hasNext()) {
            Integer index = (Integer)i.next();
            day.remove(index);
        }
        
        byte status = timeTracker.addPeriod(
                timeTracker.getDayIndex(entry.getDate()),
                entry.getType(),
                entry.getKey(),
                entry.getNote(),
                entry.getInternalNote(),
                new Value(entry.getAssessableTime()),
                null,
                null,
                new Double(oldEntry.getDuration()+entry.getDuration()),
                entry.getCustomer(),
                entry.getOccupation(),
                entry.getLocation(),
                null,
                null,
                entry.getMode(),
                true
        );
        return status;
    }
    
    /**
     * Removes every period matching the entry's hash and returns 0; the future-date and not-found
     * checks are the same as for update.
     */
    public byte deleteEntry(TimesheetEntry entry) {
        TimesheetEntry oldEntry = findEntry(entry.getDate(),entry.getEmployee(),entry.getType(),entry.getKey());
        if (oldEntry == null) {
            return 33;
        }
        
        TimeTrackerBase timeTracker = getTimeTracker(entry.getEmployee());
        if (entry.getDate().compareTo(new DateTime()) > 0) {
            if (!timeTracker.getConfig().getAllowFutureTracking()) {
                return 36;
            }
        }
        
        Day day = getDay(timeTracker,entry.getDate());
        Map periods = findPeriods(entry.getEmployee(),day,entry);
        Iterator i = periods.keySet().iterator();
        while (i.hasNext()) {
            Integer index = (Integer)i.next();
            day.remove(index);
        }
        
        return 0;
    }


    /**
     * Trackers are saved in map order. An exception stops the loop, so trackers saved before it
     * keep their changes and later ones are not written.
     */
    public void save() throws ApplicationException, DatastoreException {
        Iterator i = timeTrackersByEmployee.values().iterator();
        while (i.hasNext()) {
            TimeTrackerBase timeTracker = (TimeTrackerBase)i.next();
            timeTracker.save(false);
        }
    }


    private TimeTrackerBase getTimeTracker(Document employee) {
        // Returns null for an employee that addEmployee has not registered.
        return (TimeTrackerBase)timeTrackersByEmployee.get(employee.createDocumentLink());
    }


    /**
     * Linear scan comparing with equals, so the date must equal a Day's date exactly; a date
     * outside the loaded range, or one carrying a different time, ends in the RuntimeException.
     */
    private static Day getDay(TimeTrackerBase timeTracker, DateTime date) {
        for (int i = 0; i < timeTracker.getDayCount(); i++) {
            Day day = timeTracker.getDay(i);
            if (day.getDay().equals(date)) {
                return day;
            }
        }
        throw new RuntimeException("Invalid date '"+date+"' is out of range.");
    }


    private Map findPeriods(Document employee,Day day, TimesheetEntry entry) {
        // Reverse ordering of the Integer keys makes callers remove higher period indices first.
        Map result = new TreeMap(Collections.reverseOrder());
        DateTime date = day.getDay();
        // The entry and each period are hashed in the same format, so they match exactly when
        // employee, date string, type and key or name agree.
        String hash = createHash(employee,date,entry);
        int count = day.periodCount(0,true,true);
        for (int i = 0; i < count; i++) {
            DependentTimePeriod period = day.getPeriod(i,0,true,true);
            String hash2 = createHash(employee,date,period);
            if (hash.equals(hash2)) {
                result.put(new Integer(i),period);
            }
        }
        return result;
    }
    
    private String createHash(Document employee, DateTime date, TimesheetEntry entry) {
        // Format is employee link, date string, type and key joined by colons; it must stay
        // identical to the period overload.
        return new DocumentLink(employee).toString()+":"+date.getDateString()+":"+entry.getType()+":"+entry.getKey();
    }
    
    private String createHash(Document employee, DateTime date, DependentTimePeriod period) {
        return new DocumentLink(employee).toString()+":"+date.getDateString()+":"+period.getType()+":"+period.getName();
    }
    
    
    
    private String getJobCaption(String key) {
        try {
            // Builds a link to the Job document whose key is the given value, with access control
            // turned off for the caption lookup.
            DocumentLink documentLink = new DocumentLink(".","Default","Job",Value.create(key));
            documentLink.setAccessControl(false);
            return application.getCaption(documentLink);
        } catch(Exception ex) {
            // Any failure, for example a missing job, falls back to showing the raw key as the
            // caption.
            return key;
        }
    }
    
    private String getPresenceCaption(String key) {
        // Presence captions are looked up in the Value.Presence value list by key.
        return application.getCaption("Value.Presence",key);
    }
    
    
    
    /**
     * Copies every argument into a new TimesheetEntryImpl without checking it; getEntries uses
     * this to build fetched entries.
     */
    public TimesheetEntry createEntry(
            Document employee,
            DateTime date,
            TTType type,
            String key,
            double duration,
            double assessableTime,
            String caption,
            String note,
            DocumentLink customer,
            DocumentLink occupation,
            String location,
            byte mode,
            byte processing,
            byte status) {
        TimesheetEntryImpl entry = new TimesheetEntryImpl();
        entry.setEmployee(employee);
        entry.setDate(date);
        entry.setType(type);
        entry.setKey(key);
        entry.setDuration(duration);
        entry.setAssessableTime(assessableTime);
        entry.setCaption(caption);
        entry.setNote(note);
        entry.setCustomer(customer);
        entry.setOccupation(occupation);
        entry.setLocation(location);
        entry.setMode(mode);
        entry.setProcessing(processing);
        entry.setStatus(status);
        return entry;
    }

    
    public String debug() throws Exception {
        StringBuffer result = new StringBuffer();
        Iterator e = getEmployees().iterator();
        while (e.hasNext()) {
            Document employee = (Document)e.next();
            result.append("Employee "+employee+":\n");
            result.append("Messages: "+getTimeTracker(employee).getMessages()+"\n");
            // Walks each day from start through end inclusive, advancing this local DateTime with
            // add; every day must lie in the tracker range or getEntries throws.
            DateTime day = new DateTime(getStart());
            while(day.compareTo(getEnd()) <= 0) {
                List entries = getEntries(day,employee);
                result.append(day+": "+entries+"\n");
                day.add(Calendar.DATE,1);
            }
        }
        return result.toString();
    }
    
    public TimesheetEntry findEntry(DateTime day, Document employee, TTType type, String key) {
        // Rebuilds the day's merged entries on every call, so the returned entry reflects current
        // periods and summed hours.
        List entries = getEntries(day,employee);
        for (int i = 0; i < entries.size(); i++) {
            TimesheetEntry entry = (TimesheetEntry)entries.get(i);
            // Type is compared by identity, as with the TTType constants used elsewhere, and key
            // by equals.
            if ((entry.getType() == type) && (entry.getKey().equals(key))) {
                return entry;
            }
        }
        return null;
    }
    
    /**
     * Drops all trackers and the range; changes not yet written with save are lost, and start and
     * end must be set again before adding employees.
     */
    public void clear() {
        employees.clear();
        timeTrackersByEmployee.clear();
        start = null;
        end = null;
    }
    
    
    public TimeTracker getTtConfig() {
        return ttConfig;
    }


    /**
     * Affects only trackers created by later addEmployee calls; existing trackers keep the config
     * they were built with.
     */
    public void setTtConfig(TimeTracker ttConfig) {
        this.ttConfig = ttConfig;
    }

}
