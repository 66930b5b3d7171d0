package de.norvovex.modules.timesExport;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Times export (menu action TimesExportStarter): the time trackings of the period, summed by the
 * entry's key fields (cost unit, employee and time), as a report; confirming books them, so a second export finds none; cancelling
 * the bookings makes them exportable again.
 */
public class TimesExportTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Project Name=P1 ProjectBeginDatePlanning=01.01.2026 ProjectEndDatePlanning=31.12.2026 CostUnit=CU1",
                     "new Occupation Occupation=Dev",
                     "new Job Description=J1 Project=Project/1 Occupation=Occupation/Dev",
                     "new TimeTracking Job=1 Date=03.11.2026 Time=2",
                     "new TimeTracking Job=1 Date=04.11.2026 Time=2",
                     "new TimeTracking Job=1 Date=04.12.2026 Time=6" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static String export( String action ) throws Exception {
    return program.perform( "action de.norvovex.modules.timesExport.TimesExportStarter",
                            "fill Start=01.11.2026 End=30.11.2026 \"Action=" + action + "\"", "press OK" );
  }

  @Test
  public void theTimesOfThePeriodAreSummedThenBookedThenCancelled() throws Exception {
    String printed = export( TimesExportStarter.EXPORT );
    // the report's one row: cost unit, employee and the 4 hours (its key)
    assertTrue( printed, printed.contains( "view ReportMaker\n  //.:Default/TimesExportEntry/CU1/Administrator/4  CostCenter=10\n" ) );

    // the report closed, the dialog below asks to book the two time trackings
    printed = program.perform( "close", "press OK" );
    assertTrue( printed, printed.contains( "2 Zeiteintr\u00e4ge wurden gebucht." ) );
    printed = export( TimesExportStarter.EXPORT );
    assertTrue( printed, printed.contains( "wurden keine ungebuchten Zeiteintr\u00e4ge gefunden." ) );

    printed = export( TimesExportStarter.CANCEL );
    assertTrue( printed, printed.contains( "2 Zeiteintr\u00e4ge wurden storniert." ) );
    printed = export( TimesExportStarter.EXPORT );
    assertTrue( printed, printed.contains( "view ReportMaker" ) );
  }

}
