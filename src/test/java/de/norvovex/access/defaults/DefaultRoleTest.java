package de.norvovex.access.defaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.Group;

import org.junit.Test;

/**
 * A default role is a rights group of its name in each client, made once and marked as a role.
 */
public class DefaultRoleTest {

  @Test
  public void theRoleGroupIsMadeOnceAsARoleOfEachClient() {
    AccessManager accessManager = new AccessManager();
    EmployeeRole role = new EmployeeRole( accessManager );

    Group group = role.getGroup( "0" );
    assertEquals( "Employee", group.getName() );
    assertTrue( group.getIsRole() );
    assertSame( group, role.getGroup( "0" ) );
    assertSame( group, accessManager.getGroupByName( "0", "Employee" ) );
    assertEquals( group.getId(), role.getRoleLink( "0" ).getGroupId() );

    assertNotSame( group, role.getGroup( "1" ) );
  }

}
