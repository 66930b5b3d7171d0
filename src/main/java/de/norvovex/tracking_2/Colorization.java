/*
 * Splits a time period into sub-periods that carry text and background colours from colour
 * definition documents. addDefinition files each definition by type and item. colorize merges the
 * definitions that apply to a period into a tree whose branches are condition names and whose
 * "COLOR" leaves hold the definitions reached by that chain. The recursive colorize narrows the
 * time with checkCondition at each branch, so definitions under deeper chains claim time first,
 * and any unclaimed time is returned without colours.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.project.Employee;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Colorization implements TimeTrackerConstants {

    /**
     * typeMap the main 'map' of color definitions:
     * type -> item -> list of ColorStruct
     */
    protected Map typeMap = new HashMap();

    /**
     * The TimeTracker this colorization belongs to (for restrictions
     * and conditional processing)
     */
    private TimeTrackerBase timeTracker;

    public Colorization(TimeTrackerBase timeTracker) {
        this.timeTracker = timeTracker;
    }

    /**
     * One colour definition: its conditions, its colours, and the Restriction that limits which
     * times it may colour.
     */
    protected class ColorStruct {
        protected Collection conditions;
        protected String color;
        protected String bgColor;
        protected TTType type;
        protected String name;
        protected String colorName;
        protected Restriction times;

        public ColorStruct(TTType type, String name,
                Collection conditions, String color, String bgColor, Document document, String colorName)
                throws ClassNotFoundException {
            // Sorting means the same set of conditions, in any order, leads addCondition down the
            // same path of the tree.
            this.conditions = new ValueListImpl(conditions);
            Sorting s = new Sorting(document.getApplication());
            this.conditions.sort(s);
            // Hex text is stored as its decimal string, e.g. "FF0000" becomes "16711680"; blank or
            // null means no colour, and non-hex text makes Integer.valueOf throw
            // NumberFormatException.
            if (color == null || color.trim().equals(""))
                this.color = null;
            else
                this.color = Integer.valueOf(color, 16).toString();
            if (bgColor == null || bgColor.trim().equals(""))
                this.bgColor = null;
            else
                this.bgColor = Integer.valueOf(bgColor, 16).toString();
            times = timeTracker.createRestriction(document);
            this.type = type;
            this.name = name;
            this.colorName = colorName;
        }
        public String getColor() {
            return color;
        }
        public String getBGColor() {
            return bgColor;
        }
        public int conditionCount() {
            return conditions.size();
        }
        public String getCondition(int i) {
            return conditions.get(i).stringValue();
        }
        public TimePeriods cut(TimePeriods periods, Day dependent) {
            return times.restrict(periods, dependent, type, name, false);
        }
    }

    /**
     * Returns the coloured pieces of period for the day, followed by the uncoloured remainder; a
     * zero-hour piece is kept only when allowEmpty is set or the period is open.
     */
    public DependentTimePeriod[] colorize(
            DependentTimePeriod period,
            Day periods, boolean allowEmpty) {

        boolean open = period.isOpen();
        
        // Definitions are merged from any type and item, then the period's type and any item, then
        // its exact type and name; within one COLOR list earlier entries claim time first.
        Map conditions = new HashMap();
        Map t = getMap(typeMap, "*");
        List l;
        l = getList(t, "*");
        addConditions(conditions, l);
        t = getMap(typeMap, period.getType().getName());
        l = getList(t, "*");
        addConditions(conditions, l);
        l = getList(t, period.getName());
        addConditions(conditions, l);
        
        period = new DependentTimePeriod(period);
        TimePeriods times = new TimePeriods();
        times.add(period);
        List result = new ArrayList();
        // The recursive call fills result and returns the time it coloured; cutting that out
        // leaves the uncoloured time.
        times = times.cutOut(colorize(
                result, periods, period, times, conditions, allowEmpty));
        for (int i=0; i < times.periodCount(); i++) {
            TimePeriod cPeriod = times.getPeriod(i);
            if ( cPeriod.getHours() != 0
                    || allowEmpty
                    || open ) {
                DependentTimePeriod colorized = new DependentTimePeriod(period);
                colorized.setStart(cPeriod.getStart());
                colorized.setEnd(cPeriod.getEnd());
                colorized.setColor(null);
                colorized.setBGColor(null);
                result.add(colorized);
            }
        }
        DependentTimePeriod[] array =
            new DependentTimePeriod[result.size()];
        for (int i=0; i < result.size(); i++) {
            array[i] = (DependentTimePeriod) result.get(i);
        }
        return array;
    }
    
    /**
     * Colours the part of times meeting the conditions that lead to map and returns the time
     * coloured here or below. Each condition key, in HashMap order, is checked against what
     * earlier siblings left, and only then do this node's COLOR definitions take what remains.
     */
    protected TimePeriods colorize(
        List result, // to be filled
        Day periods,
        DependentTimePeriod period,
        TimePeriods times,
        Map map,
        boolean allowEmpty) {
        
        boolean open = period.isOpen();
        
        Iterator i = map.keySet().iterator();
        TimePeriods original = new TimePeriods(times);
        while (i.hasNext()) {
            String k = (String) i.next();
            if (k.equals("COLOR")) continue;
            DependentTimePeriod p = 
                new DependentTimePeriod(period);
            TimePeriods cond =
                checkCondition(k, p, periods, times);
            times = times.cutOut(
                colorize(
                    result, periods, new DependentTimePeriod(period), cond, getMap(map, k), allowEmpty));
        }
        TimePeriods left = new TimePeriods(times);
        List list = getList(map, "COLOR");
        for (int j=0; j < list.size(); j++) {
            ColorStruct colorStruct = (ColorStruct) list.get(j);
            if (colorStruct != null) {
                // Each definition works only on the time still left at this node, narrowed by its
                // own restriction.
                times = colorStruct.cut(original.cut(left), periods);
            }
            for (int i2=0; i2 < times.periodCount(); i2++) {
                TimePeriod cPeriod = times.getPeriod(i2);
                if ( cPeriod.getHours() != 0
                     || allowEmpty
                     || open ) {
                    DependentTimePeriod colorized = new DependentTimePeriod(period);
                    colorized.setStart(cPeriod.getStart());
                    colorized.setEnd(cPeriod.getEnd());
                    if (colorStruct == null) {
                        colorized.setColor(null);
                        colorized.setBGColor(null);
                    } else {
                        colorized.setColor(colorStruct.getColor());
                        colorized.setBGColor(colorStruct.getBGColor());
                    }
                    result.add(colorized);
                    // cut this timeperiod from the 'left' one, so its
                    // cut from any future parents AND the parents in this
                    // iteration (in case of multiple color conditions):
                    TimePeriods temp = new TimePeriods();
                    temp.add(new TimePeriod(colorized));
                    left = left.cutOut(temp);
                }
            }
        }
        // What is no longer left was coloured here or in a sub-branch; the caller cuts it out of
        // its own time.
        return original.cutOut(left);
    }

    /**
     * Returns the part of times for which condition holds; "*" and unknown names leave times
     * unchanged.
     */
    protected TimePeriods checkCondition(
        String condition,
        DependentTimePeriod period,
        Day periods,
        TimePeriods times) {

        TimePeriods result = new TimePeriods(times);
        if (condition.equals("*")) {
        } else if (condition.equals("JobActualClosed")) {
            // Passes times only for a job period whose job the tracker reports closed on that day.
            if (period.getType() != TTType.JOB) {
                result = new TimePeriods();
            } else if (!timeTracker.isJobClosed(
                    period.getName(), periods.getDay())) {
                result = new TimePeriods();
            }
        } else if (condition.equals("WorkingTimeMonthFulFilled")) {
            // Adds this month's hours before the day, excluding overtime, to the day's presences
            // other than OverTime, then compares the sum with the month's nominal hours.
            Employee empl = new Employee(timeTracker.getEmployee());
            DateTime start = new DateTime(periods.getDay());
            DateTime end = new DateTime(periods.getDay());
            start.set(Calendar.DAY_OF_MONTH, 1);
            end.add(Calendar.DAY_OF_MONTH, -1);
            double hoursWorked = 0;
            // Skips the lookup when start lies after end, as on the first of the month, where end
            // falls in the previous month.
            if (start.compare(end) != 1) {
                hoursWorked = empl.workTimeExceptOverTime(start, end);
            }
            Map dayTimes = periods.getTimes();
            Map presences = (Map) dayTimes.get("Presence");
            TimePeriods actualDay = new TimePeriods();
            if (presences != null) {
                Iterator i3 = presences.keySet().iterator();
                while (i3.hasNext()) {
                    String key = (String) i3.next();
                    if (key.equals("OverTime")) continue;
                    List list = (List) presences.get(key);
                    for (int i4=0; i4 < list.size(); i4++) {
                        actualDay.add((TimePeriod) list.get(i4));
                    }
                }
            }
            // A presence period under test is removed from the day's presences so its own hours
            // are not counted in advance.
            if (period.getType() == TTType.PRESENCE) {
                actualDay = actualDay.cutOut(times);
            }
            hoursWorked += actualDay.getTimeInHours();
            // Last day of the month, e.g. start 1 March gives 1 April, then 31 March; 8 hours a
            // day over 21 working days gives 168 nominal hours.
            end = new DateTime(start);
            end.add(Calendar.MONTH, 1);
            end.add(Calendar.DAY_OF_MONTH, -1);
            
            double nominalHours = timeTracker.getCalendar().getWorkingHoursDay() *
                    timeTracker.getCalendar().getWorkingDays(start, end);
            
            // Once the month is over its nominal hours, all of times qualifies; otherwise only
            // presence time other than OverTime can cross it.
            if (nominalHours < hoursWorked) {
                return result;
            }
            if (period.getType() != TTType.PRESENCE) {
                return new TimePeriods();
            }
            if (period.getName().equals("OverTime")) {
                return new TimePeriods();
            }
            times = new TimePeriods(times);
            // Consumes periods in list order until the total crosses the nominal hours; running
            // out first yields nothing.
            while (true) {
                if (nominalHours < hoursWorked) {
                    break;
                }
                if (times.periodCount() == 0) {
                    return new TimePeriods();
                }
                TimePeriod p = new TimePeriod(times.getPeriod(0));
                times.remove(0);
                double h = p.getHours();
                // The crossing period keeps only its excess at its end and is returned with the
                // later periods: at 166 of 168 hours, 09:00 to 12:00 becomes 11:00 to 12:00.
                // Minutes are truncated to an int.
                if (hoursWorked + h > nominalHours) {
                    h = hoursWorked + h - nominalHours;
                    DateTime start2 = new DateTime(p.getEnd());
                    start2.add(Calendar.MINUTE, (int) (-(h*60.)));
                    p.setStart(start2);
                    times.add(p);
                    return new TimePeriods(times);
                }
                hoursWorked += h;
            }
        }
        return result;
    }

    protected void addConditions(Map map, List conditions) {
        for (int i=0; i < conditions.size(); i++) {
            addCondition(map, (ColorStruct) conditions.get(i));
        }
    }

    /**
     * Descends by the sorted conditions, creating branches, and appends to the COLOR list at the
     * end: conditions [A, B] give map[A][B]["COLOR"].
     */
    protected void addCondition(Map map, ColorStruct colorStruct) {
        for (int i=0; i < colorStruct.conditionCount(); i++) {
            map = getMap(map, colorStruct.getCondition(i));
        }
        List conditions = getList(map, "COLOR");
        conditions.add(colorStruct);
    }

    /**
     * Files the definition by its Type and Item fields; forName throws ClassNotFoundException for
     * an unknown type.
     */
    public void addDefinition(Document definitionDocument)
    throws ClassNotFoundException {
        Map t = getMap(
            typeMap,
            definitionDocument.stringValue("Type"));
        List l = getList(
            t,
            definitionDocument.stringValue("Item"));
        ColorStruct condition =
            new ColorStruct(
                TTType.forName(definitionDocument.stringValue("Type")),
                definitionDocument.stringValue("Item"),
                definitionDocument.collectionValue("Conditions"),
                definitionDocument.stringValue("TextColor"),
                definitionDocument.stringValue("BGColor"),
                definitionDocument,
                definitionDocument.stringValue("Name"));
        l.add(condition);
    }

    /**
     * Get-or-create: a missing entry is stored in the map before being returned, which is how the
     * trees are built.
     */
    private static Map getMap(Map map, String name) {
        Map result = (Map) map.get(name);
        if (result == null) {
            result = new HashMap();
            map.put(name, result);
        }
        return result;
    }

    private static List getList(Map map, String name) {
        List result = (List) map.get(name);
        if (result == null) {
            result = new ArrayList();
            map.put(name, result);
        }
        return result;
    }
}
