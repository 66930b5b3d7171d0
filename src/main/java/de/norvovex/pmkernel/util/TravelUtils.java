/*
 * Provides travel helpers: two builders of datastore query conditions that rule out three
 * clearance statuses of the TravelChecked field, and a fixed table of allowed travel status
 * changes. One builder combines the three conditions into a single expression and the other
 * returns them loose in a Vector. The static initializer fills the table once when the class
 * loads, and afterwards isTransitionPossible only reads it. No code here uses the billing string
 * constants.
 */
package de.norvovex.pmkernel.util;

import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel2.constants.TravelStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class TravelUtils {

    public static String BILLING_NONE = "none";
    public static String BILLING_ACCORDING_EFFORT = "according to effort";
    public static String BILLING_DAILY_FLAT = "daily flat price";
    public static String BILLING_FLAT = "flat price";

    /** PMKernel Expression to select all values that require travel checking. */
    public static QueryExpression getExcludeClearanceStates() {
        // These three conditions are the same as in getExcludeClearanceStatesList, so keep both
        // methods in step when a status is added or removed.
        QueryExpression[] exp = new QueryExpression[3];
        exp[0] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.NO_CLEARANCE.toString()) );
        exp[1] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.APPLIED_FOR_CLEARANCE.toString()) );
        exp[2] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.CLEARANCE_DENIED.toString()));
        QueryExpression expression = new QueryExpression(true, exp);
        return expression;
    }

    /** PMKernel Expressions to select all values that require travel checking. */
    public static Vector getExcludeClearanceStatesList() {

        // Returns the three conditions uncombined, for callers that add each one to a query
        // themselves.
        Vector expressions = new Vector();
        QueryExpression[] exp = new QueryExpression[3];
        exp[0] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.NO_CLEARANCE.toString()) );
        exp[1] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.APPLIED_FOR_CLEARANCE.toString()) );
        exp[2] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.CLEARANCE_DENIED.toString()) );

        for (int i=0; i<exp.length; i++) {
            expressions.add(exp[i]);
        }

        return expressions;
    }

    /**
     * Maps each origin TravelStatus to the Set of statuses it may change to; only the static block
     * below writes to it.
     */
    private final static Map transitions = new HashMap();

    static {

        Set targets = new HashSet();
        targets.add(TravelStatus.APPLIED_FOR_CLEARANCE);
        targets.add(TravelStatus.CLEARANCE_DENIED);
        targets.add(TravelStatus.CLEARED);
        targets.add(TravelStatus.UNCHECKED);

        transitions.put(TravelStatus.NO_CLEARANCE, targets);

        targets = new HashSet();
        targets.add(TravelStatus.CHECKED_AND_CONFIRMED);
        targets.add(TravelStatus.CHECKED_BUT_REJECTED);

        transitions.put(TravelStatus.UNCHECKED, targets);

        targets = new HashSet();
        targets.add(TravelStatus.UNCHECKED);
        targets.add(TravelStatus.CHECKED_BUT_REJECTED);

        transitions.put(TravelStatus.CHECKED_AND_CONFIRMED, targets);
        targets = new HashSet();
        targets.add(TravelStatus.UNCHECKED);
        targets.add(TravelStatus.CHECKED_AND_CONFIRMED);

        transitions.put(TravelStatus.CHECKED_BUT_REJECTED, targets);
        targets = new HashSet();
        targets.add(TravelStatus.UNCHECKED);
        targets.add(TravelStatus.CHECKED_BUT_REJECTED);
        targets.add(TravelStatus.CHECKED_AND_CONFIRMED);

        transitions.put(TravelStatus.CHECKING, targets);
        targets = new HashSet();
        targets.add(TravelStatus.CLEARANCE_DENIED);
        targets.add(TravelStatus.UNCHECKED);

        transitions.put(TravelStatus.CLEARED, targets);
        targets = new HashSet();
        targets.add(TravelStatus.CLEARED);
        targets.add(TravelStatus.NO_CLEARANCE);
        targets.add(TravelStatus.UNCHECKED);

        transitions.put(TravelStatus.CLEARANCE_DENIED, targets);
    }

    /**
     * A null origin or a status with no entry, such as APPLIED_FOR_CLEARANCE, allows no change,
     * and no set contains its own key, so keeping the same status also yields false. Example:
     * CLEARED to UNCHECKED gives true, UNCHECKED to CLEARED gives false.
     */
    public static boolean isTransitionPossible(TravelStatus origin, TravelStatus target) {
        Set targets = (Set)transitions.get(origin);

        if (targets == null) {
            return false;
        }

        return (targets.contains(target));
    }

}
