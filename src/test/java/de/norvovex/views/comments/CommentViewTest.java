/*
 * Starts one running program shared by both tests, makes documents with console commands, opens a
 * comment view on them directly and drives it with fill and press. The first test checks the
 * stored Comment in the list output and in the view reopened from its link; the second checks how
 * the ticket's view shows comments. Both tests add documents to the same program, so each looks
 * for its own rows by their text.
 */
package de.norvovex.views.comments;

import static org.junit.Assert.assertTrue;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.View;

import de.norvovex.RunningProgram;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Comments on a document: the comment view (CommentView) saves the title and text the user writes
 * as a Comment of the document (its text in parts of 255 characters) and opens a saved comment again
 * with its text; a ticket's view is the comments view (CommentsView): it lists the ticket's comments on its Comments tab.
 */
public class CommentViewTest {

  /**
   * Shared by both tests; documents made in one stay in the program for the other.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void aCommentIsWrittenSavedAndOpenedAgain() throws Exception {
    Document customer = program.session.getDocument( new DocumentLink(
        RunningProgram.created( program.perform( "new Customer Customer1=Acme" ) ) ) );
    // The fill and press commands that follow act on the view this opens.
    new CommentView( customer, null, null, null );
    StringBuilder text = new StringBuilder();
    // Each sentence has 24 characters, so the text has 720: it is split into 255, 255 and 210
    // characters.
    for ( int i = 0; i < 30; i++ ) {
      text.append( "Parts arrive on Monday. " );
    }
    String printed = program.perform( "fill Title=Delivery", "fill Comment=\"" + text + "\"", "press Save", "list Comment" );
    assertTrue( printed, printed.contains( "Document=" + new DocumentLink( customer ) ) );
    assertTrue( printed, printed.contains( "Title=Delivery" ) );
    // The list prints a document's fields separated by two spaces, so the three parts must follow
    // one another in this order.
    assertTrue( printed, printed.contains( "Text1=" + text.substring( 0, 255 ) + "  Text2=" + text.substring( 255, 510 ) + "  Text3=" + text.substring( 510 ) ) );
    assertTrue( printed, printed.contains( "CreatedBy=//.:Default/Employee/admin" ) );

    // Searches backwards from the title, so the link found is the one that starts the row holding
    // this comment; the next line cuts it off at the first space.
    String comment = printed.substring( printed.lastIndexOf( "//.:Default/Comment/", printed.indexOf( "Title=Delivery" ) ) );
    program.perform( "show " + comment.substring( 0, comment.indexOf( ' ' ) ) );
    // Built from the view the show command opened, so the saved comment is shown in the comment
    // editor again.
    new CommentView( program.session.getCurrentView() );
    printed = program.perform( "view" );
    assertTrue( printed, printed.contains( "field Title = Delivery" ) );
    assertTrue( printed, printed.contains( "field Comment = " + text ) );
    // A saved comment's view offers Delete.
    assertTrue( printed, printed.contains( "button -> actionEvent:Delete" ) );
  }

  @Test
  public void aTicketsViewListsItsCommentsOnItsCommentsTab() throws Exception {
    // The ticket's Projects field links to Project/WEB, so that project must exist first.
    program.perform( "new Project Project=WEB Description=Website ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31" );
    Document ticket = program.session.getDocument( new DocumentLink( RunningProgram.created( program.perform(
        "new Ticket NameLong=Crash Developers=Employee/admin Testers=Employee/admin Projects=Project/WEB" ) ) ) );
    new CommentView( ticket, null, null, null );
    program.perform( "fill Title=Reproduced", "fill Comment=\"Crashes on <empty> input\"", "press Save" );

    program.perform( "show " + new DocumentLink( ticket ) );
    View ticketView = program.session.getCurrentView();
    String printed = program.perform( "view" );
    // The label shows the title in bold, then the text with its angle brackets escaped as HTML.
    assertTrue( printed, printed.contains( "label \"<b>Reproduced</b><br>Crashes on &lt;empty&gt; input\"" ) );
    assertTrue( printed, printed.contains( "button \"Reload Comments\" -> actionEvent:ReloadComments" ) );

    // a comment saved while the ticket's comments are shown is listed there at once
    new CommentView( ticket, null, null, null );
    program.perform( "fill Title=Fixed", "fill Comment=\"In the next release\"", "press Save" );
    // Shows the ticket view held from before, without pressing Reload Comments, so the new comment
    // must already be in its list.
    program.session.showView( ticketView );
    printed = program.perform( "view" );
    assertTrue( printed, printed.contains( "label \"<b>Fixed</b><br>In the next release\"" ) );
    assertTrue( printed, printed.contains( "label \"<b>Reproduced</b><br>Crashes on &lt;empty&gt; input\"" ) );
  }

}
