/*
 * Computes and prints planned-versus-actual figures for work items: hours, costs, an earned-value
 * percentage and a status text. Both constructors use commonConstructor for the time fields,
 * progress rounding and status. The first constructor takes costs and progress as given; the
 * second multiplies hours by a price and takes progress from a supplied value. createEffort reads
 * a Job and its Progress and feeds the second constructor, while add merges two instances through
 * the first. The print methods write one table row of cells per instance to an IOWriter.
 */
package de.norvovex.util.aareon;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.writer.IOWriter;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.cache.TimeTrackingCache;

import java.text.DecimalFormat;

public class Effort {
  private double targetTime;

  private double estimatedTime;

  private double actualTime;

  private double timeToCompletion;

  /**
   * Forecast total hours: actualTime plus timeToCompletion.
   */
  private double actualAndRestTime;

  /**
   * Forecast minus estimatedTime; a positive value means the forecast exceeds the estimate.
   */
  private double diffTime;

  /**
   * How far the forecast exceeds the estimate, in percent; 0 when there is no estimate.
   */
  private double diffPercent;

  /**
   * Percent complete, passed through Value.round(3) in commonConstructor before status is derived
   * from it.
   */
  private double earnedValueProgress;

  /**
   * One of the status texts set in commonConstructor, or empty when progress is negative.
   */
  private String status;

  private double targetCost;

  private double estimatedCost;

  private double actualCost;

  private double restCost;

  private double actualAndRestCost;

  private double diffCost;

  private double diffCostPercent;

  /**
   * Takes costs and progress as given, as add does with summed values. earnedValueProgress must be
   * stored before commonConstructor runs, because that method rounds it and derives the status
   * from it; it receives null, so nothing overrides the value.
   */
  public Effort(double targetTime, double estimatedTime, double actualTime,
      double timeToCompletion, double targetCost,
      double estimatedCost, double actualCost, double restCost,
      double earnedValueProgress) {
    this.earnedValueProgress = earnedValueProgress;

    commonConstructor( targetTime, estimatedTime, actualTime, null,
      timeToCompletion );

    this.targetCost = targetCost;
    this.estimatedCost = estimatedCost;
    this.actualCost = actualCost;
    this.restCost = restCost;
    actualAndRestCost = actualCost + restCost;
    // Here diffCost is the estimate minus the forecast. Estimated 3200 with actual plus rest 4000
    // gives -800, and diffCostPercent is 4000*100/3200 = 125.
    diffCost = this.estimatedCost - actualAndRestCost;

    diffCostPercent = 0;

    if (this.estimatedCost > 0.0) {
      diffCostPercent = actualAndRestCost * 100 / this.estimatedCost;
    }
  }

  /**
   * Derives each cost by multiplying the matching hours by internalPrice. With price 80, 40
   * estimated hours and 30 actual plus 20 remaining hours: estimatedCost is 3200,
   * actualAndRestCost is 4000, diffCost is 10*80 = 800 and diffCostPercent is 125.
   */
  public Effort(double targetTime, double estimatedTime, double actualTime,
      double timeToCompletion, Double eudEffortCalc, double internalPrice) {
    // Must run before the cost lines, because actualAndRestTime and diffTime used below are set
    // there.
    commonConstructor(
      targetTime,
      estimatedTime,
      actualTime,
      eudEffortCalc,
      timeToCompletion
    );

    targetCost = targetTime * internalPrice;
    estimatedCost = estimatedTime * internalPrice;
    actualCost = actualTime * internalPrice;
    restCost = timeToCompletion * internalPrice;
    actualAndRestCost = actualAndRestTime * internalPrice;
    diffCost = diffTime * internalPrice;

    diffCostPercent = 0;

    if (estimatedCost > 0.0) {
      diffCostPercent = actualAndRestCost * 100 / estimatedCost;
    }
  }

  private void commonConstructor(double targetTime, double estimatedTime,
      double actualTime, Double eudEffortCalc,
      double timeToCompletion) {
    this.targetTime = targetTime;
    this.estimatedTime = estimatedTime;
    this.actualTime = actualTime;
    this.timeToCompletion = timeToCompletion;
    actualAndRestTime = actualTime + timeToCompletion;

    // Worked example: 30 actual plus 20 remaining against 40 estimated gives diffTime 10 and
    // diffPercent 50/40*100-100 = 25. With an estimate of 0 or less, diffPercent stays 0.
    diffTime = actualAndRestTime - estimatedTime;

    diffPercent = 0;

    if (estimatedTime > 0.0) {
      diffPercent = actualAndRestTime / estimatedTime * 100 - 100;

      if (eudEffortCalc != null) {
        earnedValueProgress = actualTime * 100 / estimatedTime;
      }
    }

    // A non-null eudEffortCalc is assigned last, so it is the value that gets rounded and
    // classified.
    if (eudEffortCalc != null) {
      earnedValueProgress = eudEffortCalc.doubleValue();
    }

    Value temp = new Value( earnedValueProgress );
    temp.round( 3 );
    earnedValueProgress = temp.doubleValue();

    status = "";

    // Thresholds use the rounded value. Above 100 is past plan, exactly 100 is completed, and
    // between 0 and 100 is in progress. At exactly 0, booked hours decide between in progress and
    // planned. These texts are also caption keys in printEffortTimes.
    if (earnedValueProgress > 100) {
      status = "completed > Plan";
    }
    else if (earnedValueProgress == 100) {
      status = "completed";
    }
    else if (earnedValueProgress > 0) {
      status = "in progress";
    }
    else if (earnedValueProgress == 0) {
      if (actualTime > 0) {
        status = "in progress";
      }
      else {
        status = "planned";
      }
    }
  }

  /**
   * Target and estimated time both come from the job's estimated time. The job's progress at the
   * application's current time supplies the remaining hours, and jobPrice prices every hour.
   */
  public static Effort createEffort(Job job, Application application,
      double jobPrice,
      TimeTrackingCache timeTrackingCache) {
    double targetTime = job.getEstimatedTime();
    double estimatedTime = job.getEstimatedTime();
    double actualTime = job.getActualTime();

    Double state = new Double( 0 );

    Progress progress = job.findProgress(
      application.now().getTime(),
      timeTrackingCache
    );

    double timeToCompletion;

    // With a progress calculation whose value is not "1", only a closed job counts as done and the
    // state otherwise stays 0. Without one, a closed job gives 1; otherwise booked hours are
    // divided by the estimate and capped at 1. So 30 of 40 hours gives 0.75 and 50 of 40 gives 1.
    // An open job with no estimate stays 0.
    if (job.getHasProgressCalculation()
        && ( job.getProgressCalculation() == null || !job.getProgressCalculation()
          .equals( "1" ) )) {
      if (job.getClosed() != null) {
        state = new Double( 1 );
      }
    }
    else if (job.getClosed() != null) {
      state = new Double( 1 );
    }
    else if (estimatedTime > 0.0) {
      if (actualTime > estimatedTime) {
        state = new Double( 1 );
      }
      else {
        state = new Double( actualTime / estimatedTime );
      }
    }

    timeToCompletion = progress.getTimeToCompletion();

    // Turns the fraction into a percent, so 0.75 becomes 75; the constructor uses this as
    // earnedValueProgress.
    if (state != null) {
      state = new Double( state.doubleValue() * 100 );
    }

    return new Effort(
      targetTime,
      estimatedTime,
      actualTime,
      timeToCompletion,
      state,
      jobPrice
    );
  }

  public double getTargetTime() {
    return targetTime;
  }

  public double getEstimatedTime() {
    return estimatedTime;
  }

  public double getActualTime() {
    return actualTime;
  }

  public double getTimeToCompletion() {
    return timeToCompletion;
  }

  public double getActualAndRestTime() {
    return actualAndRestTime;
  }

  public double getDiffTime() {
    return diffTime;
  }

  public double getDiffPercent() {
    return diffPercent;
  }

  public double getEarnedValueProgress() {
    return earnedValueProgress;
  }

  public String getStatus() {
    return status;
  }

  public double getTargetCost() {
    return targetCost;
  }

  public double getEstimatedCost() {
    return estimatedCost;
  }

  public double getActualCost() {
    return actualCost;
  }

  public double getRestCost() {
    return restCost;
  }

  public double getActualAndRestCost() {
    return actualAndRestCost;
  }

  /**
   * Sums every hour and cost field and combines progress as an average weighted by estimated
   * hours. For example, 10 hours at 100 and 30 hours at 50 give 100*10/40 + 50*30/40 = 62.5. A
   * side with no estimate gets weight 0, so the result is 0 when neither side has one. The first
   * constructor recomputes the derived fields instead of summing them.
   */
  public static Effort add(Effort effort1, Effort effort2) {
    double targetTime = effort1.getTargetTime() + effort2.getTargetTime();
    double estimatedTime1 = effort1.getEstimatedTime();
    double estimatedTime2 = effort2.getEstimatedTime();
    double estimatedTime = estimatedTime1 + estimatedTime2;
    double actualTime = effort1.getActualTime() + effort2.getActualTime();
    double timeToCompletion = effort1.getTimeToCompletion()
        + effort2.getTimeToCompletion();
    double targetCost = effort1.getTargetCost() + effort2.getTargetCost();
    double estimatedCost = effort1.getEstimatedCost()
        + effort2.getEstimatedCost();
    double actualCost = effort1.getActualCost() + effort2.getActualCost();
    double restCost = effort1.getRestCost() + effort2.getRestCost();
    
    double state1 = effort1.getEarnedValueProgress();
    double state2 = effort2.getEarnedValueProgress();
    
    double weighting = 0.0;
    if( estimatedTime1 > 0 ) weighting = estimatedTime1 / estimatedTime;
    state1 *= weighting;
    // The else branch is needed because weighting may still hold the first side's share.
    if( estimatedTime2 > 0 ) weighting = estimatedTime2 / estimatedTime; else weighting = 0;
    state2 *= weighting;
    double overallState = state1 + state2;

    Effort effortSum = new Effort(
      targetTime,
      estimatedTime,
      actualTime,
      timeToCompletion,
      targetCost,
      estimatedCost,
      actualCost,
      restCost,
      overallState
    );

    return effortSum;
  }

  /**
   * Short form for rows without volume: volume and costs are 0 and useVolumen is false, so the
   * last three cells print 0.
   */
  public static void printEffortCosts(Effort effort, String caption,
      Application application, IOWriter writer)
      throws FormatterException {
    printEffortCosts(
      effort,
      caption,
      0.0,
      0.0,
      false,
      application,
      writer
    );
  }

  /**
   * Writes one row of eleven cells: the caption, seven cost cells and three volume cells. A null
   * effort still writes the caption plus ten "0,00" text cells, so columns stay aligned. Costs
   * appear in thousands with pattern #,##0.00, so 3200 becomes 3.2 before formatting.
   */
  public static void printEffortCosts(Effort effort, String caption,
      double volumen, double costs,
      boolean useVolumen,
      Application application,
      IOWriter writer) throws FormatterException {
    if (effort == null) {
      SimpleCell sc = new SimpleCell( caption );
      sc.setBorder( 1 );
      writer.write( sc );

      for (int i = 0; i < 10; i++) {
        sc = new SimpleCell( "0,00" );
        sc.setBorder( 1 );
        writer.write( sc );
      }

      return;
    }

    final DecimalFormat numberFormat = new DecimalFormat( "#,##0.00" );
    final double thousand = 1000.0;

    SimpleCell sc = new SimpleCell( caption );
    sc.setBorder( 1 );
    writer.write( sc );

    sc = new SimpleCell( effort.getTargetCost() / thousand );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    double estimatedCost = effort.getEstimatedCost();

    sc = new SimpleCell( estimatedCost / thousand );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    sc = new SimpleCell( effort.getActualCost() / thousand );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    sc = new SimpleCell( effort.getRestCost() / thousand );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    double actAndRestCost = effort.getActualAndRestCost();

    sc = new SimpleCell( actAndRestCost / thousand );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    // The difference and percent are computed here from actual plus rest and the estimate, not
    // read from stored fields. 4000 against 3200 gives 0.8 and 25.
    sc = new SimpleCell( ( actAndRestCost - estimatedCost ) / thousand );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    double diffCostPercent = 0.0;

    if (estimatedCost > 0.0) {
      diffCostPercent = actAndRestCost / estimatedCost * 100 - 100;
    }

    sc = new SimpleCell( diffCostPercent );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    if (useVolumen) {
      sc = new SimpleCell( volumen / thousand );
      sc.setBorder( 1 );
      sc.setNumberFormat( numberFormat );
      writer.write( sc );

      // Cover is the volume minus the other costs and this effort's actual and remaining cost.
      // Volume 100000, costs 20000, actual 30000 and rest 10000 give cover 40000, shown as 40.00,
      // and coverPercent 0.4 as a plain ratio. With volume 0 or less the ratio stays 0.
      double cover = volumen - ( costs + effort.getActualCost()
          + effort.getRestCost() );
      sc = new SimpleCell( cover / thousand );
      sc.setBorder( 1 );
      sc.setNumberFormat( numberFormat );
      writer.write( sc );

      double coverPercent = 0.0;

      if (volumen > 0.0) {
        coverPercent = cover / volumen;
      }

      sc = new SimpleCell( coverPercent );
      sc.setBorder( 1 );
      sc.setNumberFormat( numberFormat );
      writer.write( sc );
    }
    else {
      // Three zero cells keep this row as wide as the volume branch.
      sc = new SimpleCell( 0.0 );
      sc.setBorder( 1 );
      sc.setNumberFormat( numberFormat );
      writer.write( sc );

      sc = new SimpleCell( 0.0 );
      sc.setBorder( 1 );
      sc.setNumberFormat( numberFormat );
      writer.write( sc );

      sc = new SimpleCell( 0.0 );
      sc.setBorder( 1 );
      sc.setNumberFormat( numberFormat );
      writer.write( sc );
    }
  }

  /**
   * Writes one row of times in days by dividing each hour value by hoursPerDay: 40 hours at 8 per
   * day gives 5.00. The two percentages are written unscaled. A null effort writes no cells at
   * all, unlike printEffortCosts. A zero hoursPerDay yields infinite or NaN cells, because double
   * division does not throw.
   */
  public static void printEffortTimes(Effort effort, String phase,
      Application application, double hoursPerDay,
      IOWriter writer) throws FormatterException {
    if (effort == null) {
      return;
    }

    final DecimalFormat numberFormat = new DecimalFormat( "0.00" );

    SimpleCell sc = new SimpleCell( phase );
    sc.setBorder( 1 );
    writer.write( sc );

    sc = new SimpleCell( effort.getTargetTime() / hoursPerDay );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    sc = new SimpleCell( effort.getEstimatedTime() / hoursPerDay );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    sc = new SimpleCell( effort.getActualTime() / hoursPerDay );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    sc = new SimpleCell( effort.getTimeToCompletion() / hoursPerDay );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    sc = new SimpleCell( effort.getActualAndRestTime() / hoursPerDay );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    sc = new SimpleCell( effort.getDiffTime() / hoursPerDay );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    sc = new SimpleCell( effort.getDiffPercent() );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    sc = new SimpleCell( effort.getEarnedValueProgress() );
    sc.setBorder( 1 );
    sc.setNumberFormat( numberFormat );
    writer.write( sc );

    // The status text is localized through the EarnedValue caption group, using the status string
    // as the key.
    sc = new SimpleCell( application.getCaption(
      "EarnedValue",
      effort.getStatus()
    ) );
    sc.setBorder( 1 );
    writer.write( sc );
  }
}
