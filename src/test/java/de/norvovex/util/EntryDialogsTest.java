package de.norvovex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The entry dialogs of times (tracked, assessable, normalized), presences and travels, each from its
 * menu action (the travel dialog as the configuration opens it), on a project with a job of the
 * user: what they save is read back (and the travels printed); a period cost is split over cost
 * centers from its document view. Each dialog works in a week of its own in the past.
 */
public class EntryDialogsTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Project Name=P1 ProjectBeginDatePlanning=" + day( -10, 0 ) + " ProjectEndDatePlanning=" + day( 4, 0 ),
                     "set Project/1 Active=Active",
                     "new Occupation Occupation=Dev",
                     "new Job Description=J1 Project=Project/1 Occupation=Occupation/Dev Employee=Employee/admin" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /** The day of the week that many weeks from now (0 Monday ... 6 Sunday). */
  private static String day( int weeks, int weekday ) {
    Calendar calendar = Calendar.getInstance();
    calendar.setFirstDayOfWeek( Calendar.MONDAY );
    calendar.add( Calendar.WEEK_OF_YEAR, weeks );
    calendar.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
    calendar.add( Calendar.DATE, weekday );
    return new SimpleDateFormat( "dd.MM.yyyy" ).format( calendar.getTime() );
  }

  @Test
  public void timesEnteredPerDayAreSavedAsTimeTrackings() throws Exception {
    program.perform( "action de.norvovex.util.EnterTimeTrackings_ViewStarter",
                     "fill Employees=[Employee/admin] Begin=" + day( -5, 0 ) + " End=" + day( -5, 4 ), "press Start",
                     "fill Jobs_0_1=Job/1 Times_0_1=6 Jobs_0_2=Job/1 Times_0_2=2.5", "press Save" );
    String saved = program.perform( "list TimeTracking" );
    assertTrue( saved, saved.contains( "TimeTracking/" + day( -5, 0 ) + "/1  Time=6" ) );
    assertTrue( saved, saved.contains( "TimeTracking/" + day( -5, 1 ) + "/1  Time=2.5" ) );
    assertFalse( saved, saved.contains( "Date=" + day( -5, 2 ) ) );
  }

  @Test
  public void aPresenceIsRecordedOnTheWorkingDaysOfThePeriod() throws Exception {
    String printed = program.perform( "action de.norvovex.util.EnterWorkingTimes_ViewStarter",
                                      "fill Presence=Holyday Begin=" + day( -4, 0 ) + " End=" + day( -4, 6 ), "press OK", "view" );
    assertTrue( printed, printed.contains( "Really record working times between these dates" ) );
    program.perform( "press Yes" );
    String saved = program.perform( "list WorkingTime" );
    for( int weekday = 0; weekday < 7; weekday++ ) {
      assertTrue( saved, saved.contains( "Date=" + day( -4, weekday ) + "  Presence=Holyday  Duration=8" ) == weekday < 5 );
    }
  }

  @Test
  public void aHalfVacationRecordedTwiceOnADayIsSavedOnce() throws Exception {
    for( int times = 0; times < 2; times++ ) {
      program.perform( "action de.norvovex.util.EnterWorkingTimes_ViewStarter",
                       "fill Presence=HalfVacation Begin=" + day( -12, 2 ) + " End=" + day( -12, 2 ), "press OK", "press Yes" );
    }
    String saved = program.perform( "list WorkingTime" );
    assertEquals( saved, saved.indexOf( "Date=" + day( -12, 2 ) ), saved.lastIndexOf( "Date=" + day( -12, 2 ) ) );
    assertTrue( saved, saved.contains( "Date=" + day( -12, 2 ) + "  Presence=Holyday" ) );
  }

  @Test
  public void aPresencePeriodEndingBeforeItBeginsIsNotRecorded() throws Exception {
    String printed = program.perform( "action de.norvovex.util.EnterWorkingTimes_ViewStarter",
                                      "fill Presence=Sickness Begin=" + day( -7, 4 ) + " End=" + day( -7, 0 ), "press OK", "view" );
    assertTrue( printed, printed.contains( "Statement of start or end of period is in wrong order" ) );
    assertFalse( program.perform( "list WorkingTime" ).contains( "Date=" + day( -7, 0 ) ) );
  }

  @Test
  public void presencesChosenPerDayAreSavedAsWorkingTimes() throws Exception {
    program.perform( "action de.norvovex.util.TrackEmployeePresencesViewStarter",
                     "fill Employees=[Employee/admin] Begin=" + day( -3, 0 ) + " End=" + day( -3, 4 ), "press Start",
                     "fill Data_0_2=Sickness Data_0_3=Sickness", "press Save" );
    String saved = program.perform( "list WorkingTime" );
    assertTrue( saved, saved.contains( "Date=" + day( -3, 0 ) + "  Presence=Sickness  Duration=8" ) );
    assertTrue( saved, saved.contains( "Date=" + day( -3, 1 ) + "  Presence=Sickness  Duration=8" ) );
    assertFalse( saved, saved.contains( "Date=" + day( -3, 2 ) ) );
  }

  @Test
  public void aJobsAssessableTimeIsSpreadOverItsTimeTrackings() throws Exception {
    program.perform( "new Project Name=P2 ParentProject=Project/1 ProjectBeginDatePlanning=" + day( -10, 0 ) + " ProjectEndDatePlanning=" + day( 4, 0 ),
                     "new Job Description=J2 Project=Project/2 Occupation=Occupation/Dev Employee=Employee/admin",
                     "new TimeTracking Job=2 Date=" + day( -6, 0 ) + " Time=2.5 Times=08:00-10:30",
                     "new TimeTracking Job=2 Date=" + day( -6, 1 ) + " Time=1.5 Times=09:00-10:30" );
    String printed = program.perform( "action de.norvovex.util.TrackAssessableTimeViewStarter",
                                      "fill Start=" + day( -6, 0 ) + " Ende=" + day( -6, 6 ) + " Projekte=[Project/2]", "press OK" );
    // the job's tracked 4 hours are all assessable; 3 are kept, half an hour less on each tracking
    assertTrue( printed, printed.contains( "field JobAssessableTime_0_0 = 4" ) );
    program.perform( "fill JobAssessableTime_0_0=3", "press Save" );
    String saved = program.perform( "list TimeTracking" );
    assertTrue( saved, saved.contains( "TimeTracking/" + day( -6, 0 ) + "/2  Time=2.5  Times=08:00-10:30  AssessableTime=2:2" ) );
    assertTrue( saved, saved.contains( "TimeTracking/" + day( -6, 1 ) + "/2  Time=1.5  Times=09:00-10:30  AssessableTime=1:1" ) );
  }

  /** A cut too large for a short tracking takes that one to 0 and the rest from the others: the job keeps the sum entered. */
  @Test
  public void aJobsAssessableTimeCutOverUnevenTrackingsKeepsTheSumEntered() throws Exception {
    String project = RunningProgram.created( program.perform( "new Project Name=P6 ParentProject=Project/1 ProjectBeginDatePlanning=" + day( -10, 0 ) + " ProjectEndDatePlanning=" + day( 4, 0 ) ) );
    project = project.substring( project.indexOf( "Project/" ) );
    String job = RunningProgram.created( program.perform( "new Job Description=J6 Project=" + project + " Occupation=Occupation/Dev Employee=Employee/admin" ) );
    job = job.substring( job.lastIndexOf( '/' ) + 1 );
    program.perform( "new TimeTracking Job=" + job + " Date=" + day( -11, 0 ) + " Time=0.5 Times=08:00-08:30",
                     "new TimeTracking Job=" + job + " Date=" + day( -11, 1 ) + " Time=2 Times=08:00-10:00",
                     "new TimeTracking Job=" + job + " Date=" + day( -11, 2 ) + " Time=2 Times=08:00-10:00" );
    String printed = program.perform( "action de.norvovex.util.TrackAssessableTimeViewStarter",
                                      "fill Start=" + day( -11, 0 ) + " Ende=" + day( -11, 6 ) + " Projekte=[" + project + "]", "press OK" );
    assertTrue( printed, printed.contains( "field JobAssessableTime_0_0 = 4.5" ) );
    // 3 hours less: the half hour goes whole, the other 2.5 half from each of the two
    program.perform( "fill JobAssessableTime_0_0=1.5", "press Save" );
    String saved = program.perform( "list TimeTracking" );
    assertTrue( saved, saved.contains( "Time=0.5  Times=08:00-08:30  AssessableTime=0:0" ) );
    assertTrue( saved, saved.contains( "TimeTracking/" + day( -11, 1 ) + "/" + job + "  Time=2  Times=08:00-10:00  AssessableTime=0.75:0.75" ) );
    assertTrue( saved, saved.contains( "TimeTracking/" + day( -11, 2 ) + "/" + job + "  Time=2  Times=08:00-10:00  AssessableTime=0.75:0.75" ) );
  }

  /** Periods of the same start and job each have their row: hours only (the tracking's day), or timed from the same minute. */
  @Test
  public void periodsOfTheSameStartAndJobEachHaveTheirRow() throws Exception {
    String project = RunningProgram.created( program.perform( "new Project Name=P7 ParentProject=Project/1 ProjectBeginDatePlanning=" + day( -10, 0 ) + " ProjectEndDatePlanning=" + day( 4, 0 ) ) );
    project = project.substring( project.indexOf( "Project/" ) );
    String job = RunningProgram.created( program.perform( "new Job Description=J7 Project=" + project + " Occupation=Occupation/Dev Employee=Employee/admin" ) );
    job = job.substring( job.lastIndexOf( '/' ) + 1 );
    program.perform( "new TimeTracking Job=" + job + " Date=" + day( -14, 0 ) + " Time=5 Times=2;3",
                     "new TimeTracking Job=" + job + " Date=" + day( -14, 1 ) + " Time=2 Times=08:00-08:00;08:00-10:00" );
    String printed = program.perform( "action de.norvovex.util.TrackAssessableTimeViewStarter",
                                      "fill Start=" + day( -14, 0 ) + " Ende=" + day( -14, 6 ) + " Projekte=[" + project + "] AnzeigeOption=Zeitschnipsel", "press OK" );
    assertTrue( printed, printed.contains( "field AssessableTime_0_0 = 2" ) && printed.contains( "field AssessableTime_1_1 = 3" ) );
    program.perform( "fill AssessableTime_0_0=1", "press Save" );
    assertTrue( program.perform( "list TimeTracking" ).contains( "Time=5  Times=2;3  AssessableTime=4:1;3" ) );
    printed = program.perform( "action de.norvovex.modules.consulting.TrackNormalizedAssessableTimeViewStarter",
                               "fill Start=" + day( -14, 0 ) + " Ende=" + day( -14, 6 ) + " Employee=Employee/admin", "press OK" );
    assertTrue( printed, printed.contains( "field AssessableTime_0_0 = 0" ) && printed.contains( "field AssessableTime_1_1 = 2" ) );
  }

  /** A shift that a preview clears is still stored, and Reset shows it again; Save removes it. */
  @Test
  public void aShiftClearedInThePreviewIsOnlyRemovedOnSave() throws Exception {
    String shift = RunningProgram.created( program.perform( "new WorkingTime Employee=Employee/admin Date=" + day( -13, 0 ) + " Presence=PresentPlanned SubType=dayShift Duration=0" ) );
    String printed = program.perform( "action de.norvovex.util.TrackEmployeePresencesViewStarter",
                                      "fill Employees=[Employee/admin] Begin=" + day( -13, 0 ) + " End=" + day( -13, 2 ), "press Start" );
    assertTrue( printed, printed.contains( "field Data_0_2 = PresentPlanneddayShift" ) );
    program.perform( "fill Data_0_2=Clear", "press Preview" );
    assertTrue( program.perform( "list WorkingTime" ).contains( shift + "  " ) );
    printed = program.perform( "press Reload", "view" );
    assertTrue( printed, printed.contains( "field Data_0_2 = PresentPlanneddayShift" ) );
    program.perform( "fill Data_0_2=Clear", "press Save" );
    assertFalse( program.perform( "list WorkingTime" ).contains( shift + "  " ) );
  }

  @Test
  public void normalizedTimesAndNotesAreSavedPerTimeTracking() throws Exception {
    program.perform( "new Job Description=J3 Project=Project/1 Occupation=Occupation/Dev Employee=Employee/admin",
                     "new TimeTracking Job=3 Date=" + day( -8, 0 ) + " Time=2.5 Times=08:00-10:30",
                     "new TimeTracking Job=3 Date=" + day( -8, 1 ) + " Time=1.5 Times=09:00-10:30" );
    String printed = program.perform( "action de.norvovex.modules.consulting.TrackNormalizedAssessableTimeViewStarter",
                                      "fill Start=" + day( -8, 0 ) + " Ende=" + day( -8, 6 ) + " Employee=Employee/admin", "press OK" );
    assertTrue( printed, printed.contains( "field AssessableTime_0_0 = 2.5" ) );
    assertTrue( printed, printed.contains( "field AssessableTime_1_0 = 1.5" ) );
    program.perform( "fill AssessableTime_0_0=2 Note_1_0=Checked", "press SaveSingle" );
    String saved = program.perform( "list TimeTracking" );
    assertTrue( saved, saved.contains( "TimeTracking/" + day( -8, 0 ) + "/3  Time=2.5  Times=08:00-10:30  NormalizedTime=2:2" ) );
    assertTrue( saved, saved.contains( "TimeTracking/" + day( -8, 1 ) + "/3  Time=1.5  Times=09:00-10:30  Note=Checked" ) );
  }

  @Test
  public void aTravelEnteredInTheListIsSavedWithItsDrive() throws Exception {
    program.perform( "new Vehicle Description=Car Employee=Employee/admin" );
    program.perform( "action entertravels" );
    // the module EnterTravels gives two rows; the second, not wanted, is unticked
    String printed = program.perform( "view" );
    assertTrue( printed, printed.contains( "field DoInclude_1 = true" ) );
    assertFalse( printed, printed.contains( "DoInclude_2" ) );
    printed = program.perform( "fill Begin_0=\"" + day( -2, 0 ) + " 08:00\" End_0=\"" + day( -2, 0 ) + " 18:00\" Destination_0=Hamburg"
                               + " Project_0=Project/1 Purpose_0=Meeting Distance_0=280 DoInclude_1=false", "press Confirm" );
    assertTrue( printed, printed.contains( "view Newly created travels" ) );
    String travel = program.perform( "list Travel" );
    assertTrue( travel, travel.contains( "Destination=Hamburg  Purpose=Meeting  Employee=//.:Default/Employee/admin  Project=//.:Default/Project/1" ) );
    String drive = program.perform( "list Drive" );
    assertTrue( drive, drive.contains( "CarCharacteristic=//.:Default/Vehicle/1" ) );
    assertTrue( drive, drive.contains( "Distance=280  Amount=84" ) );
    // both with the dialog's counter account, the module giving none
    assertTrue( travel, travel.matches( "(?s).*Destination=Hamburg[^\n]*CounterAccount=//.:Default/Account/1743.*" ) );
    assertTrue( drive, drive.matches( "(?s).*Distance=280[^\n]*CounterAccount=//.:Default/Account/1743.*" ) );
  }

  /** The sums list two jobs of the same name once each. */
  @Test
  public void jobsOfTheSameNameAreEachSummedOnce() throws Exception {
    for( int weekday = 0; weekday < 2; weekday++ ) {
      String job = RunningProgram.created( program.perform( "new Job Description=J4 Project=Project/1 Occupation=Occupation/Dev Employee=Employee/admin" ) );
      program.perform( "new TimeTracking Job=" + job.substring( job.lastIndexOf( '/' ) + 1 ) + " Date=" + day( -10, weekday ) + " Time=2 Times=08:00-10:00" );
    }
    String printed = program.perform( "action de.norvovex.modules.consulting.TrackNormalizedAssessableTimeViewStarter",
                                      "fill Start=" + day( -10, 0 ) + " Ende=" + day( -10, 6 ) + " Employee=Employee/admin AnzeigeOption=Summen", "press OK" );
    assertTrue( printed, printed.contains( "field JobAssessableTime_0_1 = 2" ) );
    assertFalse( printed, printed.contains( "JobAssessableTime_1_" ) );
  }

  /** A travel without its distance is named and not filled into the following days. */
  @Test
  public void aTravelWithoutDistanceIsNotFilledIntoTheFollowingDays() throws Exception {
    program.perform( "action entertravels" );
    String printed = program.perform( "fill Begin_0=\"" + day( -1, 0 ) + " 08:00\" End_0=\"" + day( -1, 0 ) + " 18:00\" Destination_0=Kiel"
                                      + " Project_0=Project/1 Purpose_0=Audit DateUntil=" + day( -1, 4 ), "press AutoFill", "view", "press Cancel" );
    assertTrue( printed, printed.contains( "Distance has to be set" ) );
    assertFalse( printed, printed.contains( "field Begin_2" ) );
  }

  @Test
  public void aDriveEnteredInTheListIsSavedWithItsDistance() throws Exception {
    program.perform( "new Vehicle Description=Van Employee=Employee/admin" );
    program.perform( "action enterdrives" );
    String printed = program.perform( "fill Project_0=Project/1 Purpose_0=Customer Route_0=Berlin-Potsdam DriveBegin_0=\"" + day( -2, 3 )
                                      + " 08:00\" DriveEnd_0=\"" + day( -2, 3 ) + " 10:00\" LevelOld_0=1000 LevelNew_0=1060 DoInclude_1=false",
                                      "press Confirm" );
    assertTrue( printed, printed.contains( "view Newly created drives" ) );
    String drive = program.perform( "list Drive" );
    // 60 km at the Config's 0.30, with the dialog's counter account
    assertTrue( drive, drive.contains( "Purpose=Customer  Route=Berlin-Potsdam  Alternative=Miles  LevelOld=1000  LevelNew=1060  Distance=60  Amount=18  CashUp=false  Status=Not Included  CounterAccount=//.:Default/Account/1743" ) );
  }

  @Test
  public void aPeriodCostIsSplitOverCostCentersByPercent() throws Exception {
    String periodCost = RunningProgram.created( program.perform(
      "new PeriodCosts Description=Rent DateBegin=01.01.2026 DateEnd=31.12.2026 Period=Monthly Amount=1200 CounterAccount=Account/1000" ) );
    program.perform( "new CostCenter CostCenter=K100", "new CostCenter CostCenter=K200", "show " + periodCost );
    String printed = program.perform( "press AutomaticDistributionPercentage" );
    assertTrue( printed, printed.contains( "view SplitPeriodCostView" ) );
    program.perform( "fill CostCenter_0=CostCenter/K100 PercentPart_0=60 Cost_0=Cost/Projektkosten"
                     + " CostCenter_1=CostCenter/K200 PercentPart_1=40 Cost_1=Cost/Projektkosten", "press Save" );
    String positions = program.perform( "list PeriodCostPosition" );
    assertTrue( positions, positions.contains( "PeriodCost=" + periodCost + "  PercentPart=60  AmountPart=720  AmountPartTotal=856.8" ) );
    assertTrue( positions, positions.contains( "PeriodCost=" + periodCost + "  PercentPart=40  AmountPart=480  AmountPartTotal=571.2" ) );
  }

  @Test
  public void theTravelsFoundForThePeriodArePrinted() throws Exception {
    program.perform( "new Travel Project=Project/1 Employee=Employee/admin Destination=Bremen Purpose=Audit TimeBegin=\"" + day( -9, 1 )
                     + " 08:00\" TimeEnd=\"" + day( -9, 2 ) + " 18:00\"" );
    String printed = program.perform( "action de.norvovex.util.PrintTravelsViewStarter",
                                      "fill Start=" + day( -9, 0 ) + " End=" + day( -9, 6 ), "press searching", "view" );
    assertTrue( printed, printed.contains( "field Travels = [//.:Default/Travel/" ) );
    assertTrue( program.perform( "choices Travels" ).contains( "  //.:Default/Travel/" ) );
    printed = program.perform( "press perform" );
    int at = printed.indexOf( "file " );
    assertTrue( printed, at >= 0 );
    String statement = new String( Files.readAllBytes( Paths.get( printed.substring( at + 5, printed.indexOf( '\n', at ) ).trim() ) ),
                                   StandardCharsets.ISO_8859_1 );
    assertTrue( statement, statement.contains( "Name: Administrator\\par" ) );
    assertTrue( statement, statement.contains( "Reiseziel: Bremen\\par" ) );
    assertTrue( statement, statement.contains( "Reiseanlass: Audit\\par" ) );
    assertTrue( statement, statement.contains( "ReisebeginnDatum: " + day( -9, 1 ) + "\\par" ) );
  }

}
