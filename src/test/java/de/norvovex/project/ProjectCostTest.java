package de.norvovex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Host;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.norvovex.RunningProgram;
import de.norvovex.pmkernel.document.DetailBudgetDocument;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

/**
 * A project's costs and budget as the project computes them when its jobs or budgets change: its
 * budget (external) is its jobs' hours at their prices plus its budgets' external amounts, its
 * work cost the jobs' salaries, its other cost the budgets' internal amounts; a subproject's
 * figures add to its parent's.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ProjectCostTest {

  private static RunningProgram program;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
    program.perform( "new Occupation Occupation=Development HourlyPrice=100 HourlyPriceInternal=40",
                     "new Project Project=SHOP Description=Shop ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024",
                     "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Design EstimatedTime=16" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static Document project( String key ) {
    return session.getDocument( new DocumentLink( "//.:Default/Project/" + key ) );
  }

  @Test
  public void aBudgetAddsToTheProjectsBudgetAndOtherCost() throws Exception {
    program.perform( "new Budget Project=Project/SHOP Description=Licences BudgetExtern=5000 BudgetIntern=3000" );

    Document shop = project( "SHOP" );
    // 16 hours at 100 and the licences' 5000; 16 hours at a salary of 40; the licences' 3000
    assertEquals( 6600.0, shop.doubleValue( "ProjectBudget" ), 1e-9 );
    assertEquals( 640.0, shop.doubleValue( "ProjectWorkCost" ), 1e-9 );
    assertEquals( 3000.0, shop.doubleValue( "ProjectMiscCost" ), 1e-9 );
    assertEquals( 3640.0, shop.doubleValue( "ProjectCostPlanning" ), 1e-9 );
    // the budget runs over the project's period unless given one: 12 of its 25 days lie before 15 June
    assertEquals( 5000.0 * 12 / 25, new Project( shop ).getBudgetCost( false, new DateTime( "03.06.2024" ), new DateTime( "15.06.2024" ) ), 1e-9 );
  }

  @Test
  public void bASubprojectsFiguresAddToItsParents() throws Exception {
    program.perform( "new Project ParentProject=Project/SHOP Project=SUB Description=Delivery ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024",
                     "new Job Project=Project/SUB Occupation=Occupation/Development Description=Build EstimatedTime=4",
                     // a revised estimate makes the subproject (and its parent) compute their figures again
                     "set Job/2 EstimatedTime=8" );

    Document sub = project( "SUB" );
    assertEquals( 800.0, sub.doubleValue( "ProjectBudget" ), 1e-9 );
    assertEquals( new DocumentLink( "//.:Default/Project/SHOP" ), sub.documentLinkValue( "TopProject" ) );
    Document shop = project( "SHOP" );
    assertEquals( 7400.0, shop.doubleValue( "ProjectBudget" ), 1e-9 );
    assertEquals( 960.0, shop.doubleValue( "ProjectWorkCost" ), 1e-9 );
    assertEquals( 3960.0, shop.doubleValue( "ProjectCostPlanning" ), 1e-9 );
    assertEquals( 24.0, shop.doubleValue( "ProjectTimePlanning" ), 1e-9 );
  }

  @Test
  public void cAProjectStatesEntityIsIdentifiedByItsId() throws Exception {
    program.perform( "set Project/SHOP Active=Active" );
    String state = RunningProgram.created( program.perform( "new State Project=Project/SHOP Text=Fine" ) );

    Document document = session.getDocument( new DocumentLink( state ) );
    assertEquals( document.stringValue( "ID" ), DocumentEntityFactory.create( document ).getId() );
  }

  /** A detail budget that its user may read but not delete stays, and its removal says so. */
  @Test
  public void dADetailBudgetRemovedWithoutTheRightToDeleteIsRefused() throws Exception {
    String budget = RunningProgram.created( program.perform( "new DetailBudget Description=Licences" ) );
    // others only read it
    Document stored = session.getDocument( new DocumentLink( budget ) );
    stored.setProperty( "AccessRights", Value.create( "0:0:0:5 5 2 2" ) );
    stored.save( true, false );
    program.perform( "new Employee Employee=jdoe Name=Doe Login=jdoe Active=false",
                     "set Employee/admin Active=false", "set Employee/jdoe Active=true" );
    try {
      Application jdoe = Host.login( program.server, "jdoe", new PrintStream( new ByteArrayOutputStream(), true, "UTF-8" ) );
      try {
        new DetailBudgetDocument( jdoe.getDocument( new DocumentLink( budget ) ) ).remove();
        fail( "the budget was removed" );
      }
      catch( AccessException expected ) {
      }
      assertTrue( program.perform( "list DetailBudget" ).contains( budget ) );
    }
    finally {
      program.perform( "set Employee/jdoe Active=false", "set Employee/admin Active=true" );
    }
  }

}
