package de.norvovex.tracking_2;

import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.TimeBit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This class encapsulates the <em>Ermittlung des anrechenbaren
 * Zeitaufwandes</em>, which is an optimizing procedure to restrict your
 * daily TimeTrackings to a given maximum, using this total time of all your
 * TimeTrackings for each day as your workload.
 * <p>
 *
 * TimeTrackings appear in three types: 1) internal only (planning,
 * letters, accounting, ...) 2) effort based: external and time based
 * commission calculation 3) comissioned: fixed price commissions (Festpreis)
 */
public class AssessableTimeRestrictions {

    /** 
     * given times for the different TimeTrackings  (timeBit -> double)
     */
    private Map input = new HashMap();

    /**
     * input in insertion order (int -> timeBit)
     */
    private SortedMap inputOrdered = new TreeMap();

    /** 
     * output values of counted TimeTrackings  (timeBit -> double)
     */
    private Map output = new HashMap();

    /** 
     * The maximal amount of time returned. If the input is bigger, the
     * categories (all internal bits, all fixed bits etc.) are reduced.
     */
    private double maxHours;

    /**
     * Must be MODE_SICNUM_EVEN or MODE_SICNUM_PROPORTIONAL before calculate(); the default 0 makes
     * calculate() throw.
     */
    private byte mode;

    /** The mode used to <em>even out</em> a given input set to the defined
     * maxHours. */
    public static final byte MODE_SICNUM_EVEN = 1;

    /** The mode used to <em>even out</em> a given input set to the defined
     * maxHours using proportional relations. */
    public static final byte MODE_SICNUM_PROPORTIONAL = 2;

    /** Contains a list of Value objects, so that we can ask contains
     * with Occupation Ids */
    private ValueList preferedOccupationsForNormalization;


    /**
     * Standard constructor
     */
    public AssessableTimeRestrictions() {
    } /* ---- Constructor AssessableTimeRestrictions() ---- */


    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public double getMaxHours() {
        return maxHours;
    }

    public void setMaxHours(double maxHours) {
        this.maxHours = maxHours;
    }

    public ValueList getPreferedOccupationsForNormalization() {
        return preferedOccupationsForNormalization;
    }

    public void setPreferedOccupationsForNormalization(ValueList list) {
        preferedOccupationsForNormalization = list;
    }

    /**
     * Add a new entry.
     *
     * @param timeBit the timeBit to be accounted
     * @param assessableTime the pre-restricted amount of time assessable
     */
    public void add(TimeBit timeBit, double assessableTime) {
        input.put(timeBit, new Double(assessableTime));
        // Keys are 0, 1, 2, ... so the TreeMap iterates in insertion order. Adding the same
        // timeBit twice replaces its hours in input but leaves two entries here.
        inputOrdered.put(new Integer(inputOrdered.size()),
                timeBit);
    }

    /**
     * Get the final output, the assessable amount of time
     * for one timeBit.
     *
     * @param timeBit the timeBit to look up
     * @return assessable time in h
     */
    public double getAssessableTime(TimeBit timeBit) {
        // Throws NullPointerException for a timeBit that was never added, and for any timeBit
        // before calculate() has run.
        return ((Double) output.get(timeBit)).doubleValue();
    }

    /**
     * Calculate the final result...
     */
    public void calculate() {
        logger.debug("input=" + input);

        switch (mode) {
        case MODE_SICNUM_EVEN:
        case MODE_SICNUM_PROPORTIONAL:
            calculateSicnum();
            break;
        default:
            throw new RuntimeException("Unsupported mode: " + mode);
        }

        logger.debug("output=" + output);
    }

    public void calculateSicnum() {

        // output is the same map object as input, so the puts in the copy loop overwrite the input
        // hours. A second calculate() therefore starts from already restricted values. When no
        // restriction is needed, output is simply the input.
        output = input;

        /* calculate total of input */
        double total = 0;
        Iterator i = input.values().iterator();
        while (i.hasNext()) {
            total += ((Double) i.next()).doubleValue();
        }
        logger.debug("Total/Max/Reducable assessable time: " + total + "/" +
                maxHours + "/" + (total-maxHours));
        // Example: maxHours 8 with bits of 5h and 4h gives total 9, so 1h must be removed.
        if (total <= maxHours) {
            logger.debug("No restriction necessary");
        } else {
            /* find out all different customers the user worked for (at
             * least one TimeTracking for one Customer)
             */
            Set customers = new HashSet();
            i = input.keySet().iterator();
            while (i.hasNext()) {
                TimeBit timeBit = (TimeBit) i.next();
                Double h = (Double) input.get(timeBit);
                Project project =
                        timeBit.getTimeTracking().getJob().getProject();
                // A bit is reducable when it has no project, a fixed price ("Festpreis") project
                // or an internal project. Only customers of external, effort based projects are
                // collected.
                boolean reducable = false;
                if (project == null) {
                    reducable = true;
                } else {
                    String tc = project.getTypeCommission();
                    if ( tc != null && tc.equals("Festpreis") ||
                            ! project.getExternal() ) {
                        reducable = true;
                    }
                }
                Customer customer =
                        (project == null ? null : project.getCustomer());
                if (customer != null && ! reducable) {
                    customers.add(customer);
                }
            }

            int i2 = 0;
            SortedMap reducables = new TreeMap();
            i = inputOrdered.values().iterator();

            /* find reducable timeBits and sort them into order by type */
            while (i.hasNext()) {
                TimeBit timeBit = (TimeBit) i.next();
                Job job = timeBit.getTimeTracking().getJob();
                Project project = job.getProject();
                // Order 1 is internal or no project, 2 is fixed price and 3 is effort based. The
                // key (order, insertion index) sorts by category first and keeps bits of equal
                // order distinct.
                int order = 0;
                if (project == null) {
                    order = 1;
                    logger.debug("Time bit '" + timeBit +
                            "' is reduceable: no project, considered internal, order=" + order);
                } else if (!project.getExternal()) {
                    order = 1;
                    logger.debug("Time bit '" +
                            timeBit + "' is reduceable: internal, order=" + order);
                } else if (project.getTypeCommission() != null &&
                           project.getTypeCommission().equals("Festpreis")) {
                    order = 2;
                    logger.debug("Time bit '" + timeBit +
                            "' is reduceable: TYPE_COMMISSION_FIXED, order=" + order);
                } else {
                    order = 3;
                    logger.debug("Time bit '" + timeBit +
                            "' is reduceable: EFFORT_BASED, order=" + order);
                }
                Comparable key = new SimpleCompoundComparable(
                        new Integer(order),
                        new Integer(i2++));
                reducables.put(key, timeBit);
            }

            /* Create bins for these different reducable types, or part-types */
            Map distributionsPerCategory = new HashMap();
            SortedMap totalsPerCategory = new TreeMap();
            Map totalsPerCustomer = new HashMap();
            // With at most one customer, effort based bits share category 3 instead of getting one
            // bin per customer.
            boolean oneCustomer = (customers.size() <= 1);

            /*!
             * Description of the algorithm if more than one customer:
             * Do the normal procedure, now creating the distributionsPerCategory
             * only for 'internal' and 'fixed'. For effort based they are created
             * for each customer.
             *
             * Then, calculate the distributionsPerCategory, and
             * set output values to be the ones in distributionsPerCategory,
             * including the total amount of <em>top</em> limit for effort based
             * customers (not costs, but effort on that day!).
             */
            i = reducables.keySet().iterator();
            while (i.hasNext()) {
                SimpleCompoundComparable key2 = (SimpleCompoundComparable) i.next();
                Integer key = (Integer) key2.getComparable(0);
                TimeBit timeBit = (TimeBit) reducables.get(key2);
                Job job = timeBit.getTimeTracking().getJob();
                double assTime =
                        ((Double) input.get(timeBit)).doubleValue();

                // "A" for jobs whose occupation is in preferedOccupationsForNormalization,
                // otherwise "B". That list and each job's occupation must be non-null whenever
                // total exceeds maxHours.
                String final_ = "B";
                if (preferedOccupationsForNormalization.contains(
                        new Value(job.getOccupation().getId()))) {
                    final_ = "A";
                }
                Double lsum = null;
                Object k = null;
                // The bin key is a Customer for effort based bits when there are several
                // customers, otherwise the Integer category. Both kinds live in
                // distributionsPerCategory.
                if (key.intValue() >= 3 && ! oneCustomer) {
                    k = job.getProject().getCustomer();
                    lsum = (Double) totalsPerCustomer.get(k);
                } else {
                    k = key;
                    lsum = (Double) totalsPerCategory.get(k);
                }
                Distribution list =
                        (Distribution) distributionsPerCategory.get(k);
                CompoundDistribution cl = null;
                if (list != null && list instanceof CompoundDistribution) {
                    cl = (CompoundDistribution) list;
                    list = cl.get(final_);
                }
                // Only order 3 bins are CompoundDistributions split into A and B. When the
                // compound already exists, lsum keeps its running total, so the bin total spans
                // both parts.
                if (list == null) {
                    if (mode == MODE_SICNUM_EVEN) {
                        list = new EvenDistribution();
                    } else {
                        list = new ProportionalDistribution();
                    }
                    if (key.intValue() == 3) {
                        if (cl == null) {
                            cl = new CompoundDistribution();
                            distributionsPerCategory.put(k, cl);
                            lsum = new Double(0);
                        }
                        cl.add(final_, list);
                    } else {
                        distributionsPerCategory.put(k, list);
                        lsum = new Double(0);
                    }
                }
                list.addBucket(timeBit, assTime);
                if (key.intValue() >= 3 && ! oneCustomer) {
                    totalsPerCustomer.put(
                            k, new Double(lsum.doubleValue() + assTime));
                } else {
                    totalsPerCategory.put(
                            k,
                            new Double(lsum.doubleValue() + assTime));
                }
            }

            double reduce = total - maxHours;

            /* reduce categories sequentially, starting with 1 - 3... */
            Map restrictedTotals = new HashMap();
            // totalsPerCategory is sorted by category, so internal time is removed first, then
            // fixed price, then effort based. Example: totals 1h, 2h and 7h with maxHours 8 leave
            // reduce 2; category 1 drops to 0h, category 2 to 1h, and category 3 stays at 7h.
            i = totalsPerCategory.keySet().iterator();
            while (i.hasNext()) {
                Integer key = (Integer) i.next();
                double total_ = ((Double) totalsPerCategory.get(key)).doubleValue();
                // A category whose total equals the remaining reduce takes the second branch and
                // also ends at 0h.
                if (reduce > total_) {
                    reduce -= total_;
                    logger.debug("Reducing category " +
                            key + " by " + total_ + "h (now 0h)");
                    total_ = 0;
                } else if (reduce > 0) {
                    total_ -= reduce;
                    logger.debug("Reducing category " +
                            key + " by " + reduce + "h (now " + total_ + "h)");
                    reduce = 0;
                }
                restrictedTotals.put(key, new Double(total_));
            }

            /* now reduce each customer by refusing to count more than
             * maxHours for that customer */
            i = totalsPerCustomer.keySet().iterator();
            // Per customer bins are not part of the sequential reduction above; each customer is
            // only capped at maxHours on its own.
            while (i.hasNext()) {
                Customer key = (Customer) i.next();
                double total_ = ((Double) totalsPerCustomer.get(key)).doubleValue();
                if (total_ > maxHours) {
                    logger.debug("Reducing time for '" + key +
                            "' by " + (total_-maxHours) + "h (now " + maxHours + "h)");
                    total_ = maxHours;
                }
                restrictedTotals.put(key, new Double(total_));
            }

            /* Execute the distribution relative to restrictedTotals */
            i = distributionsPerCategory.keySet().iterator();
            // Every bin key was also put into totalsPerCategory or totalsPerCustomer, so
            // restrictedTotals has an entry for it.
            while (i.hasNext()) {
                Object key = i.next();
                Distribution list =
                        (Distribution) distributionsPerCategory.get(key);
                double total_ =
                        ((Double) restrictedTotals.get(key)).doubleValue();
                list.distribute(total_);
            }

            /* Copy the stable results to the output array */
            i = reducables.keySet().iterator();
            while (i.hasNext()) {
                SimpleCompoundComparable key2 = (SimpleCompoundComparable) i.next();
                Integer key = (Integer) key2.getComparable(0);
                TimeBit timeBit = (TimeBit) reducables.get(key2);
                Job job = timeBit.getTimeTracking().getJob();
                String final_ = "B";
                if (preferedOccupationsForNormalization.contains(
                        new Value(job.getOccupation().getId()))) {
                    final_ = "A";
                }
                Distribution list = null;
                if (key.intValue() >= 3 && ! oneCustomer) {
                    Customer k = job.getProject().getCustomer();
                    list = (Distribution)
                            distributionsPerCategory.get(k);
                } else {
                    list = (Distribution)
                            distributionsPerCategory.get(key);
                }
                if (list instanceof CompoundDistribution) {
                    list = ((CompoundDistribution) list).get(final_);
                }
                double h = list.getBucket(timeBit);
                output.put(timeBit, new Double(h));
                logger.debug("Set time for '" + timeBit + "' to: " + h);
            }
        }
    } /* ---- calculateSicnum() ---- */


    private static Logger logger = Logger.getLogger("bsm.application.Application");
} /* ----- Class AssessableTimeRestrictions ----- */
