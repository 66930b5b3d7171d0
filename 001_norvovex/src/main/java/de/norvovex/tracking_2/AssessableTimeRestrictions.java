package de.norvovex.tracking_2;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Value;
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
 * Reduce assessable time of timeBits in such a way that at most maxHours
 * are assessable.
 * <p>
 * The time is distributed EVEN or PROPORTIONAL and reduced by category, in this order:
 * <ul>
 *  <li>internal projects (project is null or project.external==false)
 *  <li>fixed commissions  (project.typeCommission equals "Festpreis")
 *  <li>effort based projects (anything that is not internal or fixed)
 * </ul>
 * <p>
 * If there is more than one customer, effort based time is limited per customer.
 * Within a category, time bits keep the order of adding.
 */
public class AssessableTimeRestrictions {

  // statics
  public static final byte MODE_SICNUM_EVEN = 1;
  /**
   * calculate accepts only these two modes. Any other value, including the default 0 when setMode
   * is never called, throws.
   */
  public static final byte MODE_SICNUM_PROPORTIONAL = 2;


  // statics
  private static Logger logger = Logger.getLogger( "bsm.application.Application" );


  // attributes
  private Map input = new HashMap();
  /**
   * The key is the entry count at insertion time, so iteration follows the order of add calls.
   */
  private SortedMap inputOrdered = new TreeMap();
  private Map output = new HashMap();
  private double maxHours;
  private byte mode;
  private Collection preferedOccupationsForNormalization;


  /**
   * Strategy: PROPORTINAL or EVEN
   */
  public byte getMode() {
    return mode;
  }

  /**
   * Strategy: PROPORTINAL or EVEN
   */
  public void setMode( byte mode ) {
    this.mode = mode;
  }

  public double getMaxHours() {
    return maxHours;
  }

  public void setMaxHours( double maxHours ) {
    this.maxHours = maxHours;
  }

  /**
   * Effort based jobs having an occupation among these ids will be normalized separately 
   * from jobs having any other occupation.
   */
  public Collection getPreferedOccupationsForNormalization() {
    return preferedOccupationsForNormalization;
  }

  public void setPreferedOccupationsForNormalization( Collection preferedOccupationsForNormalization ) {
    this.preferedOccupationsForNormalization = preferedOccupationsForNormalization;
  }

  /**
   * Add a time bit for potential reduction.
   * @param assessableTime Assessable hours of the time bit
   */
  public void add( TimeBit timeBit, double assessableTime ) {
    // Adding the same time bit again replaces its hours here but leaves a second entry in
    // inputOrdered.
    input.put( timeBit, new Double( assessableTime ) );

    // also remember sorting
    inputOrdered.put( new Integer( inputOrdered.size() ), timeBit );
  }

  /**
   * Return reduced assessable hours of given time bit. Must be invoked after 
   * {@link #calculate()}.
   */
  public double getAssessableTime( TimeBit timeBit ) {
    // Throws NullPointerException for a time bit that was never added, or when calculate has not
    // run.
    return ((Double)output.get( timeBit )).doubleValue();
  }

  /**
   * Calculate reduced time.
   */
  public void calculate () {
    logger.debug( "input=" + input );

    if ( mode == MODE_SICNUM_EVEN || mode == MODE_SICNUM_PROPORTIONAL ) {
      calculateSicnum();
    }
    else {
      throw new RuntimeException( "Unsupported mode: " + mode );
    }

    logger.debug( "output=" + output );
  }


  /**
   * Calculate reduced time by category.
   */
  public void calculateSicnum() {

    // simple case

    output = input;

    // output is the same map as input. Within the limit the added hours come back unchanged, and
    // the final loop overwrites entries in input too. All reads of original hours happen before
    // that loop.
    double totalTime = 0;
    for ( Iterator it = input.values().iterator(); it.hasNext(); ) {
      Double d = (Double) it.next();
      totalTime += d.doubleValue();
    }
    logger.debug( "Total/Max/Reducable assessable time: " + totalTime + "/" + maxHours + "/" + (totalTime-maxHours) );

    // A total equal to the maximum needs no reduction. With 10h total and an 8h maximum, 2h must
    // go.
    if ( totalTime <= maxHours ) {
      logger.debug( "No restriction necessary" );
    }
    else {
      // restriction is needed
      
      // collect customers of effort based projects; with more than one customer,
      // effort based time is limited per customer

      Set customers = new HashSet();
      // Only customers of external projects that are not "Festpreis" are counted, which matches
      // category 3 below.
      for ( Iterator it = input.keySet().iterator(); it.hasNext(); ) {
        TimeBit timeBit = (TimeBit)it.next();
        Double dassessableTime = (Double)input.get( timeBit );
        Project project = timeBit.getTimeTracking().getJob().getProject();
        boolean internal = false;
        if ( project == null ) {
          internal = true;
        }
        else {
          String typeCommission = project.getTypeCommission();
          if ( typeCommission != null && typeCommission.equals( "Festpreis" ) ||
            !project.getExternal()) {
            internal = true;
          }
        }
        Customer customer = project == null ? null : project.getCustomer();
        if ( customer != null && !internal ) {
          customers.add( customer );
        }
      }




      // sort time bits by strategy

      // It's important to maintain sorting order within a grouping category.


      // ordered collection time bits

      int ix = 0;
      // Keys sort by category first (1 internal or no project, 2 "Festpreis", 3 effort based) and
      // then by add index, so bits keep their add order within a category.
      SortedMap restrictables = new TreeMap();

      for ( Iterator it = inputOrdered.values().iterator(); it.hasNext(); ) {
        TimeBit timeBit = (TimeBit)it.next();
        Job job = timeBit.getTimeTracking().getJob();
        Project project = job.getProject();
        int order = 0;

        if ( project == null ) {
          order = 1;
          logger.debug( "Time bit '" + timeBit + "' is reduceable: no project, considered internal, order=" + order );
        }
        else if ( !project.getExternal() ) {
          order = 1;
          logger.debug( "Time bit '" + timeBit + "' is reduceable: internal, order=" + order );
        }
        else if ( project.getTypeCommission() != null &&
            project.getTypeCommission().equals( "Festpreis" ) ) {

          order = 2;
          logger.debug( "Time bit '" + timeBit + "' is reduceable: TYPE_COMMISSION_FIXED, order=" + order );
        }
        else {
          order = 3;
          logger.debug( "Time bit '" + timeBit + "' is reduceable: EFFORT_BASED, order=" + order );
        }

        // add to list

        Comparable sortCriterion = new SimpleCompoundComparable( new Integer( order ), new Integer( ix++ ) );
        restrictables.put( sortCriterion, timeBit );
      }


      // combine to lists as distribution objects

      Map distributionsPerCategory = new HashMap();
      SortedMap totalsPerCategory = new TreeMap();
      Map totalsPerCustomer = new HashMap();

      // Zero or one customer counts as one customer. In that case effort based time shares a
      // single category total.
      boolean oneCustomer = customers.size() <= 1;

      for ( Iterator it = restrictables.keySet().iterator(); it.hasNext(); ) {
        SimpleCompoundComparable sicsi = (SimpleCompoundComparable)it.next();
        Integer category = (Integer)sicsi.getComparable( 0 );
        TimeBit timeBit = (TimeBit)restrictables.get( sicsi );
        Job job = timeBit.getTimeTracking().getJob();
        double originalAssessableTime = ((Double)input.get( timeBit )).doubleValue();

        // category by occupation, used for effort based projects
        String occupationCategory = "B";
        Value vOccupationId = new Value( job.getOccupation().getId() );
        // Requires setPreferedOccupationsForNormalization before calculate and an occupation on
        // every job. Otherwise a NullPointerException occurs once reduction is needed.
        if ( preferedOccupationsForNormalization.contains( vOccupationId )) {
          occupationCategory = "A";
        }

        // get category total, may not exist yet
        Double dTotal = null;

        Object key = category;
        // With several customers, effort based time is grouped by customer instead of by category.
        if ( category.intValue() >= 3  && !oneCustomer ) {

          // effort based project, several customers: calculate total per customer, not per category

          Customer customer = job.getProject().getCustomer();
          key = customer;
          dTotal = (Double) totalsPerCustomer.get( customer );
        }
        else {

          // get total for category

          key = category;
          dTotal = (Double) totalsPerCategory.get( category );
        }
        Distribution distribution = (Distribution) distributionsPerCategory.get( key );
        CompoundDistribution compoundDistribution = null;

        // if a compound distribution exists, pick the part for the occupation category

        if ( distribution != null && distribution instanceof CompoundDistribution ) {
          compoundDistribution = (CompoundDistribution) distribution;
          distribution = compoundDistribution.get( occupationCategory );
        }

        // distribution may have existed yet etc., create if necessary

        if ( distribution == null ) {
          if ( mode == MODE_SICNUM_EVEN ) {
            distribution = new EvenDistribution();
          }
          else {
            distribution = new ProportionalDistribution();
          }

          if ( category.intValue() == 3 ) {

            // add to compound

            // compound may already exist
            if ( compoundDistribution == null ) {
              compoundDistribution = new CompoundDistribution();
              distributionsPerCategory.put( key, compoundDistribution );
              // A total starts at zero only when the key's first distribution is created. A new
              // occupation part under an existing compound continues the running total, so each
              // key has exactly one total.
              dTotal = new Double( 0.0 );
            }

            compoundDistribution.add( occupationCategory, distribution );
          }
          else {

            // put distribution to the map per category

            distributionsPerCategory.put( key, distribution );
            dTotal = new Double( 0.0 );
          }
        }

        distribution.addBucket( timeBit, originalAssessableTime );

        if ( category.intValue() >= 3 && !oneCustomer ) {
          totalsPerCustomer.put( key, new Double( dTotal.doubleValue() + originalAssessableTime ) );
        }
        else {
          totalsPerCategory.put( key, new Double( dTotal.doubleValue() + originalAssessableTime ) );
        }
      }


      // adapt to maximum assessable hours

      double reducable = totalTime - maxHours;

      // adapt totals

      Map restrictedTotalsPerCategory = new HashMap();

      // Categories are reduced in ascending order until reducable is used up. With 5h to cut,
      // category 1 at 3h drops to 0h and category 2 at 4h drops to 2h.
      for ( Iterator it = totalsPerCategory.keySet().iterator(); it.hasNext(); ) {
        Integer category = (Integer)it.next();
        double time = ((Double)totalsPerCategory.get( category )).doubleValue();
        if ( reducable > time ) {
          reducable -= time;
          logger.debug( "Reducing category " + category + " by " + time + "h (now 0h)" );
          time = 0.0;
        }
        else if ( reducable > 0.0 ) {
          time -= reducable;
          logger.debug( "Reducing category " + category + " by " + reducable + "h (now " + time + "h)" );
          reducable = 0.0;
        }
          restrictedTotalsPerCategory.put( category, new Double( time ) );
      }

      for ( Iterator it = totalsPerCustomer.keySet().iterator(); it.hasNext(); ) {
        Customer customer = (Customer)it.next();
        double time = ((Double)totalsPerCustomer.get( customer )).doubleValue();
        // Each customer is capped at maxHours on its own, regardless of what remains of reducable.
        // For example, 10h becomes 8h with an 8h maximum.
        if ( time > maxHours ) {
          logger.debug( "Reducing time for '" + customer + "' by " + (time-maxHours) + "h (now " + maxHours + "h)" );
          time = maxHours;
        }
        restrictedTotalsPerCategory.put( customer, new Double( time ) );
      }

      // distribute

      for ( Iterator it = distributionsPerCategory.keySet().iterator(); it.hasNext(); ) {
        Object key = it.next();
        Distribution distribution = (Distribution) distributionsPerCategory.get( key );
        // Every distribution key has a restricted total, because a total was stored for each key
        // created during grouping.
        double availableTimePerCategory = ((Double)restrictedTotalsPerCategory.get( key )).doubleValue();
        distribution.distribute( availableTimePerCategory );
      }

      // distribution done. Store time per original time bit

      for ( Iterator it = restrictables.keySet().iterator(); it.hasNext(); ) {
        SimpleCompoundComparable sicsi = (SimpleCompoundComparable)it.next();
        Integer category = (Integer) sicsi.getComparable( 0 );
        TimeBit timeBit = (TimeBit)restrictables.get( sicsi );
        Job job = timeBit.getTimeTracking().getJob();

        // category by occupation, used for effort based projects
        String occupationCategory = "B";
        // The occupation category must be computed exactly as in the grouping loop, or the wrong
        // part of the compound is read.
        Value vOccupationId = new Value( job.getOccupation().getId() );
        if ( preferedOccupationsForNormalization.contains( vOccupationId )) {
          occupationCategory = "A";
        }

        Distribution dis = null;

        // The key is chosen the same way as during grouping: by customer for effort based time
        // with several customers, otherwise by category.
        if ( category.intValue() >= 3 && !oneCustomer ) {
          Customer customer = job.getProject().getCustomer();
          dis = (Distribution) distributionsPerCategory.get( customer );
        }
        else {
          dis = (Distribution) distributionsPerCategory.get( category );
        }

        if ( dis instanceof CompoundDistribution ) {
          dis = ((CompoundDistribution)dis).get( occupationCategory );
        }

        double assessableTime = dis.getBucket( timeBit );
        output.put( timeBit, new Double( assessableTime ) );
        logger.debug( "Set time for '" + timeBit + "' to: " + assessableTime );
      }
    }
  }
}
