/*
 * Enters four cost types: Travel at the top, Car and Train under it, and Fuel under Car. Each link
 * is set both ways, as ParentCost on the child and Subcosts on the parent. The tests read the
 * documents straight from the session by link. They check Cost's flat and deep subcost
 * collections, its top-cost and parent lookups, and CostDocument's parent.
 */
package de.norvovex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.RunningProgram;
import de.norvovex.pmkernel.document.CostDocument;

/**
 * Cost types form a tree (ParentCost up, Subcosts down): the subcosts of a cost, flat or deep,
 * and the top cost above it. The cost types are entered on the console.
 */
public class CostTest {

  private static RunningProgram program;
  /**
   * The program's session, used to read documents without the console.
   */
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
    // Each parent is created before the child whose ParentCost points at it; Subcosts are set only
    // once all four exist.
    program.perform( "new Cost Cost=Travel",
                     "new Cost Cost=Car ParentCost=Cost/Travel",
                     "new Cost Cost=Fuel ParentCost=Cost/Car",
                     "new Cost Cost=Train ParentCost=Cost/Travel",
                     "set Cost/Travel Subcosts=[Cost/Car,Cost/Train]",
                     "set Cost/Car Subcosts=[Cost/Fuel]" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /**
   * Builds the link in the default datastore from the name, as "Fuel" giving
   * "//.:Default/Cost/Fuel".
   */
  private static DocumentLink link( String cost ) {
    return new DocumentLink( "//.:Default/Cost/" + cost );
  }

  private static Document cost( String cost ) {
    return session.getDocument( link( cost ) );
  }

  @Test
  public void subcostsAreCollectedDepthFirstAndTheTopCostIsFoundAbove() throws Exception {
    // With both flags false, only the direct subcosts come back, in their Subcosts order.
    Collection flat = new Cost( cost( "Travel" ) ).getSubcosts( false, false );
    assertEquals( 2, flat.size() );
    assertEquals( link( "Car" ), flat.get( 0 ).documentLinkValue() );
    assertEquals( link( "Train" ), flat.get( 1 ).documentLinkValue() );

    // deep: each cost before its own subcosts, this cost first
    Collection deep = new Cost( cost( "Travel" ) ).getSubcosts( true, true );
    // Travel itself plus Car, Fuel and Train.
    assertEquals( 4, deep.size() );
    assertEquals( link( "Travel" ), deep.get( 0 ).documentLinkValue() );
    assertEquals( link( "Car" ), deep.get( 1 ).documentLinkValue() );
    assertEquals( link( "Fuel" ), deep.get( 2 ).documentLinkValue() );
    assertEquals( link( "Train" ), deep.get( 3 ).documentLinkValue() );

    // From Fuel the lookup climbs through Car to Travel.
    assertEquals( "Travel", Cost.getTopCost( cost( "Fuel" ), false ).stringValue( "Cost" ) );
    assertEquals( "Travel", Cost.getTopCost( session, link( "Train" ), false ).stringValue( "Cost" ) );
    // a cost without parent is its own top
    assertEquals( "Travel", Cost.getTopCost( cost( "Travel" ), false ).stringValue( "Cost" ) );
    // A cost with no ParentCost has a null parent.
    assertNull( Cost.getParent( cost( "Travel" ), false ) );
  }

  @Test
  public void aCostEntitysParentIsTheCostItsParentCostLinks() throws Exception {
    // Fuel's ParentCost is Cost/Car, and its id is the name "Car".
    assertEquals( "Car", new CostDocument( cost( "Fuel" ) ).getParentCost().getId() );
    assertNull( new CostDocument( cost( "Travel" ) ).getParentCost() );
  }

}
