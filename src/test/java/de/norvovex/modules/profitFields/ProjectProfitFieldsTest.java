/*
 * Tests that the project view's recalculation derives the profit fields from one job and one
 * budget. With 40 estimated hours at 100 external and 60 internal, revenue is 4000 and cost is
 * 2400, so profit is (4000 - 2400) / 4000 = 40 %.
 */
package de.norvovex.modules.profitFields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.RunningProgram;

/**
 * The project's profit fields, recomputed by the project view's command "recalculate": revenue and
 * cost of the jobs' estimates (external and internal hourly price), the budgets as secondary
 * figures, and the risk surcharge on the total revenue.
 */
public class ProjectProfitFieldsTest {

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
  public void recalculateWritesRevenueCostsProfitAndSurcharges() throws Exception {
    // The commands build the whole project: an occupation with two prices, admin as a fixed
    // employee, a job with 40 estimated hours and a budget of 800 external and 500 internal. Job
    // and budget are linked to the project, and its view then recalculates.
    String printed = program.perform(
      "new Occupation Occupation=Consulting HourlyPrice=100 HourlyPriceInternal=60",
      "new Project Project=P1 Description=\"Project One\" Active=Active ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-03-31 SurchargeRisk=10",
      "set Employee/admin WorkTime=100 Status=Fixed",
      "new Job Description=Design Project=Project/P1 Employee=Employee/admin Occupation=Occupation/Consulting BeginDatePlanning=2024-01-01 EndDatePlanning=2024-03-31 EstimatedTime=40",
      "set Project/P1 Jobs=Job/1",
      "new Budget Budget=B1 Description=Travel Project=Project/P1 BudgetIntern=500 BudgetExtern=800",
      "set Project/P1 Budgets=Budget/B1",
      "show Project/P1",
      "press recalculate" );
    assertFalse( printed, printed.contains( "error:" ) );

    Document project = program.session.getDocument( new DocumentLink( "//.:Default/Project/P1" ) );
    assertEquals( 4000, project.doubleValue( "RevenuePrim" ), 0.001 );
    assertEquals( 2400, project.doubleValue( "CostsInternalPrim" ), 0.001 );
    assertEquals( 40, project.doubleValue( "ProfitPercentPrim" ), 0.001 );
    // The totals add the budget to the primary figures: revenue 4000 + 800 = 4800 and cost 2400 +
    // 500 = 2900.
    assertEquals( 4800, project.doubleValue( "RevenueTotal" ), 0.001 );
    assertEquals( 2900, project.doubleValue( "CostsTotal" ), 0.001 );
    // 10 % risk on the total revenue of 4800 is 480, so the final revenue is 5280 and the final
    // profit 5280 - 2900 = 2380.
    assertEquals( 480, project.doubleValue( "SurchargeRiskAbs" ), 0.001 );
    assertEquals( 5280, project.doubleValue( "RevenueTotalFinal" ), 0.001 );
    assertEquals( 2380, project.doubleValue( "ProfitTotalFinal" ), 0.001 );
  }

}
