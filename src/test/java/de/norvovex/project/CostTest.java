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
import com.infodesire.v20.document.Value;

import de.norvovex.RunningProgram;

/**
 * Cost types form a tree (ParentCost up, Subcosts down): the subcosts of a cost, flat or deep,
 * and the top cost above it.
 */
public class CostTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static Document cost( Application application, String name, Document parent ) throws Exception {
    Document cost = application.createDocument( "Cost" );
    cost.setValue( "Name", name );
    cost.setValue( "Subcosts", new Value( new Collection( application ) ) );
    if ( parent != null ) {
      cost.setValue( "ParentCost", new DocumentLink( parent ) );
    }
    cost.save( true );
    if ( parent != null ) {
      parent.collectionValue( "Subcosts" ).add( new Value( new DocumentLink( cost ) ), (byte) 1 );
      parent.save( true );
    }
    return cost;
  }

  @Test
  public void subcostsAreCollectedDepthFirstAndTheTopCostIsFoundAbove() throws Exception {
    Application application = program.session;
    Document travel = cost( application, "Travel", null );
    Document car = cost( application, "Car", travel );
    Document fuel = cost( application, "Fuel", car );
    Document train = cost( application, "Train", travel );

    Collection flat = new Cost( travel ).getSubcosts( false, false );
    assertEquals( 2, flat.size() );
    assertEquals( new DocumentLink( car ), flat.get( 0 ).documentLinkValue() );
    assertEquals( new DocumentLink( train ), flat.get( 1 ).documentLinkValue() );

    // deep: each cost before its own subcosts, this cost first
    Collection deep = new Cost( travel ).getSubcosts( true, true );
    assertEquals( 4, deep.size() );
    assertEquals( new DocumentLink( travel ), deep.get( 0 ).documentLinkValue() );
    assertEquals( new DocumentLink( car ), deep.get( 1 ).documentLinkValue() );
    assertEquals( new DocumentLink( fuel ), deep.get( 2 ).documentLinkValue() );
    assertEquals( new DocumentLink( train ), deep.get( 3 ).documentLinkValue() );

    assertEquals( "Travel", Cost.getTopCost( fuel, false ).stringValue( "Name" ) );
    assertEquals( "Travel", Cost.getTopCost( application, new DocumentLink( train ), false ).stringValue( "Name" ) );
    // a cost without parent is its own top
    assertEquals( "Travel", Cost.getTopCost( travel, false ).stringValue( "Name" ) );
    assertNull( Cost.getParent( travel, false ) );
  }

}
