package de.norvovex.views.comments;

import static org.junit.Assert.assertTrue;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.RunningProgram;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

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
  public void aCommentIsWrittenAndSaved() throws Exception {
    Document customer = program.session.getDocument( new DocumentLink(
        RunningProgram.created( program.perform( "new Customer Customer1=Acme" ) ) ) );
    new CommentView( customer, null, null, null );
    String printed = program.perform( "view", "fill Title=Delivery", "fill Comment=\"Parts arrive on Monday\"", "press Save", "list Comment", "view" );
    System.out.println( printed );
  }

}
