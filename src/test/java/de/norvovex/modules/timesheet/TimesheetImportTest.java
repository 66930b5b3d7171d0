/*
 * Starts one program for the whole class and enters a project, an occupation and the job J1. It
 * then writes a one-sheet XLS workbook of four rows into the program's folder: a header, two rows
 * for J1 and one row for an unknown job. Each test drives the upload view through console commands
 * and checks the printed text and the listed time trackings. All tests share the same program and
 * its data, so the deletion test deletes the tracking it leaves behind. That keeps the other
 * test's count of two trackings true.
 */
package de.norvovex.modules.timesheet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Timesheet Excel import (the view UploadView of the module Timesheet): the rows of a workbook
 * (processing, date, hours, job, note) are read through the module's script, checked and saved as
 * time trackings; a row whose job is unknown is refused, a row already tracked is offered as an
 * update.
 */
public class TimesheetImportTest {

  /**
   * Started once before all tests and stopped after them, so documents one test creates stay
   * visible to the others.
   */
  private static RunningProgram program;
  private static File workbook;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Project ProjectBeginDatePlanning=01.01.2026 ProjectEndDatePlanning=31.12.2026",
                     "new Occupation Occupation=Dev",
                     "new Job Description=J1 Project=Project/1 Occupation=Occupation/Dev" );
    // The workbook lives in the program's folder and is uploaded by its path.
    workbook = new File( program.folder, "timesheet.xls" );
    // Column 1 holds the processing, 2 the date, 3 the hours, 7 the job and 8 the note; the other
    // columns stay empty. Every cell, even a number, is written as text.
    String[][] rows = { { "", "Processing", "Date", "Hours", "", "", "", "Job", "Note" },
                        { "", "1", "03.11.2026", "2.5", "", "", "", "J1", "first" },
                        { "", "1", "04.11.2026", "1.5", "", "", "", "J1", "second" },
                        { "", "1", "05.11.2026", "3", "", "", "", "Nope", "unknown job" } };
    HSSFWorkbook book = new HSSFWorkbook();
    HSSFSheet sheet = book.createSheet( "Timesheet" );
    // Sheet row r takes rows[r], so the header lands in sheet row 0.
    for( int r = 0; r < rows.length; r++ ) {
      HSSFRow row = sheet.createRow( r );
      for( int c = 0; c < rows[r].length; c++ ) {
        row.createCell( c ).setCellValue( rows[r][c] );
      }
    }
    // The stream is closed by the try block; the workbook itself is closed after it has been
    // written.
    try( FileOutputStream out = new FileOutputStream( workbook ) ) {
      book.write( out );
    }
    book.close();
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /**
   * Opens the upload view, fills Files with the workbook's path in brackets and presses Upload;
   * returns what these commands print.
   */
  private static String upload() throws Exception {
    return program.perform( "action de.norvovex.modules.timesheet.view.UploadView",
                            "fill Files=[" + workbook.getPath() + "]", "press Upload" );
  }

  @Test
  public void theRowsAreReadCheckedAndSavedAsTimeTrackingsOnceOnly() throws Exception {
    String printed = upload();
    // I_0 and I_1 stand for the two J1 rows; the row with job "Nope" gets no I_2 field but the
    // message below.
    assertTrue( printed, printed.contains( "view ImportView" ) );
    assertTrue( printed, printed.contains( "field I_0 = true" ) );
    assertTrue( printed, printed.contains( "field I_1 = true" ) );
    assertFalse( printed, printed.contains( "field I_2" ) );
    assertTrue( printed, printed.contains( "Job for entry cannot be found" ) );

    // Save stores the checked rows; each tracking is listed by its date and the suffix /1.
    printed = program.perform( "press Save", "list TimeTracking" );
    assertTrue( printed, printed.contains( "TimeTracking/03.11.2026/1  Time=2.5" ) );
    assertTrue( printed, printed.contains( "TimeTracking/04.11.2026/1  Time=1.5" ) );
    assertTrue( printed, printed.contains( "2 TimeTracking document(s)" ) );

    // the same sheet again: the rows are tracked already, so they are offered as updates
    upload();
    // Check after the second upload shows the rows as U_ fields rather than I_ fields.
    printed = program.perform( "press Check", "view" );
    assertFalse( printed, printed.contains( "field I_0" ) );
    assertTrue( printed, printed.contains( "field U_0 = true" ) );
  }

  @Test
  public void aDeletedRowRemovesAllTheTrackingsOfItsJobAndDayAndNoOther() throws Exception {
    // created gives the new job's link; its id is the text after the last slash, as in ".../Job/2"
    // giving "2".
    String other = RunningProgram.created( program.perform( "new Job Description=J2 Project=Project/1 Occupation=Occupation/Dev" ) );
    // J1's tracking of two periods, then J2's
    program.perform( "new TimeTracking Job=1 Date=10.11.2026 Time=3 Times=8:00-9:00;10:00-12:00",
                     "new TimeTracking Job=" + other.substring( other.lastIndexOf( '/' ) + 1 ) + " Date=10.11.2026 Time=3 Times=12:00-15:00" );
    File deletion = new File( program.folder, "deletion.xls" );
    try( HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream( deletion ) ) {
      // Processing "4" on 10.11.2026 for J1; only sheet row 1 is created, so there is no header
      // row.
      String[] row = { "", "4", "10.11.2026", "3", "", "", "", "J1", "" };
      HSSFRow sheetRow = book.createSheet( "Timesheet" ).createRow( 1 );
      for( int c = 0; c < row.length; c++ ) {
        sheetRow.createCell( c ).setCellValue( row[c] );
      }
      book.write( out );
    }
    String printed = program.perform( "action de.norvovex.modules.timesheet.view.UploadView",
                                      "fill Files=[" + deletion.getPath() + "]", "press Upload", "press Save", "list TimeTracking" );
    // J2's 3 hours are the day's only tracking left
    Matcher left = Pattern.compile( "\n(//\\S+/TimeTracking/10\\.11\\.2026/\\d+)  (.*)" ).matcher( printed );
    // Exactly one match must exist, and its fields must begin with "Time=3  ".
    assertTrue( printed, left.find() && left.group( 2 ).startsWith( "Time=3  " ) && !left.find() );
    // the other test counts the time trackings
    left.reset().find();
    program.perform( "delete " + left.group( 1 ) );
  }

  @Test
  public void anUploadWithoutFilesIsRefused() throws Exception {
    // Files is left unfilled.
    String printed = program.perform( "action de.norvovex.modules.timesheet.view.UploadView", "press Upload" );
    assertTrue( printed, printed.contains( "Please select at least one file." ) );
    assertFalse( printed, printed.contains( "view ImportView" ) );
  }

}
