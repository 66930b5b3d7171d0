/*
 * Defines a fixed set of working time types as shared instances, plus further types created at run
 * time for applied-for and denied special vacations. Each instance has a name, used for lookup and
 * display, and an ordinal taken from a static counter, so the constants sort in declaration order.
 * forName resolves names against VALS first and builds new instances only for the special vacation
 * name patterns, the same patterns that getAppliedForType and getDeniedType produce. The
 * classification methods test name prefixes, and readResolve maps deserialized objects back to the
 * constants so the == comparisons used throughout keep matching.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.document.ValueList;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Typesafe enum for working time types. 
 */
public class WorkingTimeType 
        implements Comparable, Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Same text as the prefix that isAppliedFor tests; DENIED likewise equals the prefix tested by
     * isDenied.
     */
    public static final String APPLIED_FOR = "AppliedFor";
    public static final String DENIED = "Denied";
    
    public static final String EARLY_SHIFT = "earlyShift";
    public static final String DAY_SHIFT = "dayShift";
    public static final String LATE_SHIFT = "lateShift";
    public static final String NIGHT_SHIFT = "nightShift";
    
    
    /**
     * Key matched by forName and readResolve and the text toString returns; equals is not
     * overridden, so two instances with the same name are still different objects.
     */
    private final String name;
    /**
     * Taken from the shared counter as each object is built. Static fields initialize in textual
     * order, so nextOrdinal is already 0 when PRESENT is created, giving PRESENT 0,
     * PRESENT_PLANNED 1, HOLIDAY 2 and so on; instances made later by forName or the get*Type
     * methods get higher numbers.
     */
    private final int ordinal = WorkingTimeType.nextOrdinal++;
    
    /**
     * Must stay declared before the constants; placed after them, its initializer would reset the
     * counter to 0 once the constants had taken their numbers, and later instances would reuse
     * those numbers.
     */
    private static int nextOrdinal = 0;

    /**
     * Apart from deserialization, instances come only from the constants, forName,
     * getAppliedForType and getDeniedType.
     */
    private WorkingTimeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    public String toString() {
        return getName();
    }

    /**
     * Orders by creation order: PRESENT (0) against HOLIDAY (2) gives -2. An argument that is not
     * a WorkingTimeType throws ClassCastException, and a null argument throws
     * NullPointerException.
     */
    public int compareTo(Object object) {
        return ordinal - ((WorkingTimeType)object).ordinal;
    }

    /**
     * Declaration order of these constants fixes their ordinals and therefore the compareTo order,
     * so inserting or reordering constants changes how types sort.
     */
    public static final WorkingTimeType PRESENT = new WorkingTimeType("Present");
    public static final WorkingTimeType PRESENT_PLANNED = new WorkingTimeType("PresentPlanned");
    public static final WorkingTimeType HOLIDAY = new WorkingTimeType("Holyday");
    public static final WorkingTimeType SICKNESS = new WorkingTimeType("Sickness");
    public static final WorkingTimeType HALF_SICKNESS = new WorkingTimeType("HalfSickness");
    public static final WorkingTimeType APPLIED_FOR_HOLIDAY = new WorkingTimeType("AppliedForHoliday");
    public static final WorkingTimeType DENIED_HOLIDAY = new WorkingTimeType("DeniedHoliday");
    public static final WorkingTimeType SPARE_TIME_COMPENSATION = new WorkingTimeType("SpareTimeCompensation");
    public static final WorkingTimeType APPLIED_FOR_SPARE_TIME_COMPENSATION = 
            new WorkingTimeType("AppliedForSparetimeCompensation");
    public static final WorkingTimeType DENIED_SPARE_TIME_COMPENSATION = new WorkingTimeType("DeniedSparetimeCompensation");
    public static final WorkingTimeType SPECIAL_TIME = new WorkingTimeType("SpecialTime");
    public static final WorkingTimeType ABSENT = new WorkingTimeType("Absent");
    public static final WorkingTimeType FLEXIBLE_TIME = new WorkingTimeType("FlexibleTime");
    public static final WorkingTimeType FURTHER_EDUCATION = new WorkingTimeType("FurtherEducation");
    public static final WorkingTimeType HALF_VACATION = new WorkingTimeType("HalfVacation");
    public static final WorkingTimeType MISC = new WorkingTimeType("Misc");
    public static final WorkingTimeType OVERTIME = new WorkingTimeType("OverTime");
    public static final WorkingTimeType SPECIAL_VACATION = new WorkingTimeType("SpecialVacation");
    public static final WorkingTimeType TRAVEL = new WorkingTimeType("Travel");
    
    public static final WorkingTimeType SICKNESS_CHILDREN = new WorkingTimeType("SicknessChildren");
    
    public static final WorkingTimeType APPLIED_FOR_SPECIAL_VACATION = new WorkingTimeType("AppliedForSpecialVacation");
    public static final WorkingTimeType DENIED_SPECIAL_VACATION = new WorkingTimeType("DeniedSpecialVacation");
    public static final WorkingTimeType SCHEDULED_VACATION = new WorkingTimeType("ScheduledVacation");

    public static final WorkingTimeType SPECIAL_VACATION_BIRTH = new WorkingTimeType("SpecialVacation_Birth");
    public static final WorkingTimeType SPECIAL_VACATION_DEATH_RELATION = new WorkingTimeType("SpecialVacation_DeathRelation");
    public static final WorkingTimeType SPECIAL_VACATION_DEATH_SPOUSE = new WorkingTimeType("SpecialVacation_DeathSpouse");
    public static final WorkingTimeType SPECIAL_VACATION_EMPLOYEE_ANNIVERSARY = 
            new WorkingTimeType("SpecialVacation_EmployeeAnniversary");
    public static final WorkingTimeType SPECIAL_VACATION_GOLDEN_WEDDING_PARENTS = new WorkingTimeType("SpecialVacation_GoldenWeddingParents");
    public static final WorkingTimeType SPECIAL_VACATION_MOVE = new WorkingTimeType("SpecialVacation_Move");
    public static final WorkingTimeType SPECIAL_VACATION_MOVE_JOBREASONS = 
            new WorkingTimeType("SpecialVacation_MoveJobReasons");
    public static final WorkingTimeType SPECIAL_VACATION_SICKNESS_RELATIONS = 
            new WorkingTimeType("SpecialVacation_SicknessRelations");
    public static final WorkingTimeType SPECIAL_VACATION_WEDDING = new WorkingTimeType("SpecialVacation_Wedding");
    public static final WorkingTimeType SPECIAL_VACATION_WEDDING_CHILDREN = 
            new WorkingTimeType("SpecialVacation_WeddingChildren");
    public static final WorkingTimeType SUMMER_WORKING_TIME = new WorkingTimeType("Summer_WorkingTime");

    /**
     * Lookup, getAll and the getAll* filters see only the types listed here. HALF_SICKNESS and the
     * SPECIAL_VACATION_* constants are not listed, so forName never returns those constants.
     */
    private static final WorkingTimeType[] VALS = new WorkingTimeType[] {
        PRESENT,
        PRESENT_PLANNED,
        HOLIDAY,
        SICKNESS,
        APPLIED_FOR_HOLIDAY,
        DENIED_HOLIDAY,
        SCHEDULED_VACATION,
        SPARE_TIME_COMPENSATION,
        APPLIED_FOR_SPARE_TIME_COMPENSATION,
        DENIED_SPARE_TIME_COMPENSATION,
        SPECIAL_TIME,
        ABSENT,
        FLEXIBLE_TIME,
        FURTHER_EDUCATION,
        HALF_VACATION,
        MISC,
        OVERTIME,
        SPECIAL_VACATION,
        TRAVEL,
        SICKNESS_CHILDREN,
        APPLIED_FOR_SPECIAL_VACATION,
        DENIED_SPECIAL_VACATION,
        SUMMER_WORKING_TIME,
    };
    
    // Resolve by name: ordinals follow creation order, not positions in VALS
    private Object readResolve() throws java.io.ObjectStreamException {
        // Constants in VALS are checked first; a match replaces the deserialized copy with the
        // shared instance.
        for (int i = 0; i < VALS.length; i++) {
            if (VALS[i].name.equals(name)) {
                return VALS[i];
            }
        }
        // The subtypes left out of VALS still have constant instances, so they are matched here by
        // name.
        WorkingTimeType[] others = new WorkingTimeType[] {
            HALF_SICKNESS,
            SPECIAL_VACATION_BIRTH,
            SPECIAL_VACATION_DEATH_RELATION,
            SPECIAL_VACATION_DEATH_SPOUSE,
            SPECIAL_VACATION_EMPLOYEE_ANNIVERSARY,
            SPECIAL_VACATION_GOLDEN_WEDDING_PARENTS,
            SPECIAL_VACATION_MOVE,
            SPECIAL_VACATION_MOVE_JOBREASONS,
            SPECIAL_VACATION_SICKNESS_RELATIONS,
            SPECIAL_VACATION_WEDDING,
            SPECIAL_VACATION_WEDDING_CHILDREN,
        };
        for (int i = 0; i < others.length; i++) {
            if (others[i].name.equals(name)) {
                return others[i];
            }
        }
        // Names built at run time, such as AppliedFor_SpecialVacation_Move, have no constant, so
        // the deserialized object is kept as it is.
        return this;
    }
    
    /**
     * Returns the shared constant when the name is in VALS. Otherwise it accepts three patterns
     * and returns a fresh instance on every call: SpecialVacation_ followed by anything;
     * AppliedFor_ or Denied_ followed by SpecialVacation_ and anything; and exactly
     * AppliedFor_SicknessChildren or Denied_SicknessChildren. For example, SpecialVacation_Wedding
     * yields a new object rather than SPECIAL_VACATION_WEDDING, Foo throws ClassNotFoundException,
     * and a null name throws NullPointerException at the first startsWith.
     */
    public static WorkingTimeType forName(String name)
            throws ClassNotFoundException {
        for (int i = 0; i < VALS.length; i++) {
            if (VALS[i].name.equals(name)) {
                return VALS[i];
            }
        }
        if (name.startsWith(SPECIAL_VACATION.toString() + "_")) {
            return new WorkingTimeType(name);
        }
        if (name.startsWith("AppliedFor_" + SPECIAL_VACATION.toString() + "_") ||
                name.equals("AppliedFor_" + SICKNESS_CHILDREN.toString())) {
            return new WorkingTimeType(name);
        }
        if (name.startsWith("Denied_" + SPECIAL_VACATION.toString() + "_") ||
                name.equals("Denied_" + SICKNESS_CHILDREN.toString())) {
            return new WorkingTimeType(name);
        }
        throw new ClassNotFoundException(
                "Invalid working time type name: '" + name + "'");
    }
    
    /**
     * True for the three AppliedFor constants and for every runtime AppliedFor_ name, since the
     * tested prefix has no underscore.
     */
    public boolean isAppliedFor() {
        return getName().startsWith("AppliedFor");
    }
    
    public boolean isDenied() {
        return getName().startsWith("Denied");
    }
    
    public boolean isPreliminary() {
        return isAppliedFor() || isDenied();
    }

    /**
     * Among the constants, only SCHEDULED_VACATION has this prefix.
     */
    public boolean isScheduled() {
        return getName().startsWith("Scheduled");
    }

    public static List getAllPreliminary() {
        return getAllPreliminary(true);
    }
    
    /**
     * Scans VALS only, so runtime-created applied-for or denied types never appear. With true, the
     * result is the six AppliedFor and Denied constants plus SCHEDULED_VACATION, in VALS order;
     * with false, just the six. A new list is built on each call.
     */
    public static List getAllPreliminary(boolean addScheduledTypes) {
        List all = Arrays.asList(VALS);
        List<WorkingTimeType> preliminaryTypes = new ArrayList<>();
        Iterator iterator = all.iterator();
        while (iterator.hasNext()) {
            WorkingTimeType type = (WorkingTimeType)iterator.next();
            if (type.isPreliminary() ||
                    (addScheduledTypes && type.isScheduled())) {
                preliminaryTypes.add(type);
            }
        }
        return preliminaryTypes;
    }
    
    /**
     * Yields DENIED_HOLIDAY, DENIED_SPARE_TIME_COMPENSATION and DENIED_SPECIAL_VACATION, the only
     * Denied names in VALS.
     */
    public static List getAllDenied() {
        List all = Arrays.asList(VALS);
        List<WorkingTimeType> deniedTypes = new ArrayList<>();
        Iterator iterator = all.iterator();
        while (iterator.hasNext()) {
            WorkingTimeType type = (WorkingTimeType)iterator.next();
            if (type.isDenied()) {
                deniedTypes.add(type);
            }
        }
        return deniedTypes;
    }
    
    /**
     * SICKNESS_CHILDREN needs its own check because its name lacks the SpecialVacation prefix. The
     * prefix test catches the SpecialVacation_ constants and the instances forName creates from
     * them, but not AppliedFor_ or Denied_ names, which start differently. A null argument throws
     * NullPointerException.
     */
    public static boolean isSpecialVacation(WorkingTimeType workingTimeType) {
        if (workingTimeType == SPECIAL_VACATION ||
                workingTimeType == SICKNESS_CHILDREN ||
                workingTimeType.toString().startsWith(
                        SPECIAL_VACATION.toString())) {
            return true;
        }
        return false;
    }
    
    /**
     * Starts with SPECIAL_VACATION and SICKNESS_CHILDREN, the special vacations in VALS. It then
     * appends, in collection order, the ApplyForPresence entries that forName accepts and
     * isSpecialVacation classifies as special vacations.
     */
    public static List<WorkingTimeType> getAllSpecialVacations(Application application) {
        List all = Arrays.asList(VALS);
        List<WorkingTimeType> types = new ArrayList<>();
        Iterator iterator = all.iterator();
        while (iterator.hasNext()) {
            WorkingTimeType type = (WorkingTimeType)iterator.next();
            if (isSpecialVacation(type)) {
                types.add(type);
            }
        }
        CollectionManager collectionManager = application.getCollectionManager();
        ValueList absences = collectionManager.getCollection("ApplyForPresence");
        for (int i = 0; i < absences.size(); ++i) {
            // Entries that forName rejects are skipped silently, so one unknown name never aborts
            // the list.
            try {
                WorkingTimeType wt = forName(absences.get(i).stringValue());
                // contains compares by identity because equals is not overridden; it keeps out
                // entries that resolve to VALS constants already in the list, such as
                // SicknessChildren.
                if (isSpecialVacation(wt) && !types.contains(wt)) {
                    types.add(wt);
                }
            } 
            catch (ClassNotFoundException ex) {}
        }
        return types;
    }
    
    public static List getAll() {
        // Arrays.asList gives a fixed-size list backed by VALS, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(VALS);
    }
    
    public static WorkingTimeType[] all() {
        // Hands out VALS itself, not a copy, so callers share the array that forName and the
        // filters read.
        return VALS;
    }
    
    /**
     * SPECIAL_VACATION must be tested before isSpecialVacation, which also matches it; in the
     * reverse order it would yield a new AppliedFor_SpecialVacation instance instead of
     * APPLIED_FOR_SPECIAL_VACATION. Other special vacations get a new instance whose name forName
     * accepts; for example, SICKNESS_CHILDREN gives AppliedFor_SicknessChildren. Types with no
     * applied-for form return null.
     */
    public static WorkingTimeType getAppliedForType(WorkingTimeType workingTimeType) {
        if (workingTimeType == HOLIDAY || workingTimeType == HALF_VACATION) {
            return APPLIED_FOR_HOLIDAY;
        }
        else if (workingTimeType == SPARE_TIME_COMPENSATION) {
            return APPLIED_FOR_SPARE_TIME_COMPENSATION;
        }
        else if (workingTimeType == SPECIAL_VACATION) {
            return APPLIED_FOR_SPECIAL_VACATION;
        }
        else if (isSpecialVacation(workingTimeType)) {
            return new WorkingTimeType("AppliedFor_" +
                    workingTimeType.toString());
        }
        return null;
    }
    
    /**
     * Inverse of getScheduledType: only SCHEDULED_VACATION maps to HOLIDAY, and anything else maps
     * to null.
     */
    public static WorkingTimeType getApprovedType(WorkingTimeType workingTimeType) {
        if (workingTimeType == SCHEDULED_VACATION) {
            return HOLIDAY;
        }
        return null;
    }
    
    public static WorkingTimeType getScheduledType(WorkingTimeType workingTimeType) {
        if (workingTimeType == HOLIDAY) {
            return SCHEDULED_VACATION;
        }
        return null;
    }
    
    /**
     * Mirrors getAppliedForType with the Denied forms and the same check order; for example,
     * SPECIAL_VACATION_MOVE gives a new Denied_SpecialVacation_Move instance.
     */
    public static WorkingTimeType getDeniedType(WorkingTimeType workingTimeType) {
        if (workingTimeType == HOLIDAY || workingTimeType == HALF_VACATION) {
            return DENIED_HOLIDAY;
        }
        else if (workingTimeType == SPARE_TIME_COMPENSATION) {
            return DENIED_SPARE_TIME_COMPENSATION;
        }
        else if (workingTimeType == SPECIAL_VACATION) {
            return DENIED_SPECIAL_VACATION;
        }
        else if (isSpecialVacation(workingTimeType)) {
            return new WorkingTimeType("Denied_" +
                    workingTimeType.toString());
        }
        return null;
    }
}
