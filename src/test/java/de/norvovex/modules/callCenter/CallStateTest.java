/*
 * Drives a running program through text commands, creating a call and then issues under it, and
 * reads the call's stored State after each issue is added, changed or deleted. One program serves
 * the whole class and is started and stopped once.
 */
package de.norvovex.modules.callCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.document.DocumentLink;

import de.norvovex.RunningProgram;

/**
 * Call centre: each insert, change or deletion of an issue (ActionListener_Issue) sets the state of
 * its call to the state its issues add up to (CallCenterUtilities, IssueState.add).
 */
public class CallStateTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static String callState( String call ) {
    // Reads the State field straight from the stored call document, not from the printed output,
    // so the check sees the value as it stands after the last command.
    return program.session.getDocument( new DocumentLink( call ) ).stringValue( "State" );
  }

  @Test
  public void theCallTakesTheStateItsIssuesAddUpTo() throws Exception {
    String call = RunningProgram.created( program.perform( "new Call CallType=Support Note=Printer" ) );
    String printed = program.perform( "new Issue Call=" + call + " Name=Paper State=Closed" );
    assertFalse( printed, printed.contains( "error:" ) );
    assertEquals( "Closed", callState( call ) );

    String toner = RunningProgram.created( program.perform( "new Issue Call=" + call + " Name=Toner State=Processing" ) );
    // Closed plus Processing gives Processing; the later change to ToBeAnswered and the deletion
    // show the call's state is worked out again each time.
    assertEquals( "Processing", callState( call ) );

    program.perform( "set " + toner + " State=ToBeAnswered" );
    assertEquals( "ToBeAnswered", callState( call ) );

    program.perform( "delete " + toner );
    assertEquals( "Closed", callState( call ) );
  }

}
