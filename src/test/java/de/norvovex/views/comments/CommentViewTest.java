package de.norvovex.views.comments;

import static org.junit.Assert.assertTrue;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.RunningProgram;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Comments on a document: the comment view saves the title and text the user writes as a Comment
 * of the document (its text in parts of 255 characters), and opens a saved comment again with its
 * text.
 */
public class CommentViewTest {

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
    new CommentView( customer, null, null, null );
    StringBuilder text = new StringBuilder();
    for ( int i = 0; i < 30; i++ ) {
      text.append( "Parts arrive on Monday. " );
    }
    String printed = program.perform( "fill Title=Delivery", "fill Comment=\"" + text + "\"", "press Save", "list Comment" );
    assertTrue( printed, printed.contains( "Document=" + new DocumentLink( customer ) ) );
    assertTrue( printed, printed.contains( "Title=Delivery" ) );
    assertTrue( printed, printed.contains( "Text1=" + text.substring( 0, 255 ) + "  Text2=" + text.substring( 255, 510 ) + "  Text3=" + text.substring( 510 ) ) );
    assertTrue( printed, printed.contains( "CreatedBy=//.:Default/Employee/admin" ) );

    program.perform( "show Comment/1" );
    new CommentView( program.session.getCurrentView() );
    printed = program.perform( "view" );
    assertTrue( printed, printed.contains( "field Title = Delivery" ) );
    assertTrue( printed, printed.contains( "field Comment = " + text ) );
    assertTrue( printed, printed.contains( "button -> actionEvent:Delete" ) );
  }

}
