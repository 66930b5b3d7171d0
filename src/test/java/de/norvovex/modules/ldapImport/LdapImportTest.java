package de.norvovex.modules.ldapImport;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.norvovex.RunningProgram;

/**
 * LDAP import of the employees from the directory on 127.0.0.1:10389 (the shipped datastore LDAP,
 * an in-memory directory server here): the menu action LdapImportStarter and the cron job
 * LdapImportDaemon update the employees found by their login (uid), add the persons that are no
 * employee yet and mark active employees the directory no longer has as inactive. The licence
 * allows one active employee: the user.
 */
public class LdapImportTest {

  private static InMemoryDirectoryServer directory;
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig( "dc=example,dc=com" );
    config.addAdditionalBindCredentials( "cn=Directory Manager", "secret" );
    config.setListenerConfigs( InMemoryListenerConfig.createLDAPConfig( "default", InetAddress.getByName( "127.0.0.1" ), 10389, null ) );
    directory = new InMemoryDirectoryServer( config );
    directory.add( "dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example" );
    directory.add( "dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people" );
    person( "admin", "Ada", "Administrator" );
    person( "jdoe", "John", "Doe" );
    person( "asmith", "Anne", "Smith" );
    directory.startListening();

    program = new RunningProgram();
    program.perform( "set Employee/admin Login=admin", "new Employee Employee=jdoe Login=jdoe Name=Doe-Old FirstName=John Active=false" );
  }

  private static void person( String uid, String givenName, String sn ) throws Exception {
    directory.add( "dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: top", "objectClass: person",
      "objectClass: organizationalPerson", "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + givenName + " " + sn,
      "givenName: " + givenName, "sn: " + sn, "mail: " + uid + "@example.com" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
    directory.shutDown( true );
  }

  @Test
  public void theMenuActionUpdatesTheEmployeesAndAddsTheNewPersons() throws Exception {
    String printed = program.perform( "action de.norvovex.modules.ldapImport.LdapImportStarter", "list Employee" );

    assertTrue( printed, printed.contains( "Der LDAP-Import wurde gestartet." ) );
    // found by their login: the directory's names and mail are taken over
    assertTrue( printed, printed.contains( "//.:Default/Employee/admin  FirstName=Ada  Name=Administrator" ) );
    assertTrue( printed, printed.contains( "//.:Default/Employee/jdoe  FirstName=John  Name=Doe  " ) );
    assertTrue( printed, printed.contains( "Email=jdoe@example.com" ) );
    // a person without an employee becomes one
    assertTrue( printed, printed.contains( "//.:Default/Employee/asmith  FirstName=Anne  Name=Smith" ) );
  }

  @Test
  public void theCronJobMarksAnActiveEmployeeTheDirectoryNoLongerHasAsInactive() throws Exception {
    directory.delete( "uid=admin,ou=people,dc=example,dc=com" );
    try {
      String printed = program.perform( "daemon de.norvovex.modules.ldapImport.LdapImportDaemon //.:Config/Daemon/LdapImport",
        "show Employee/admin" );

      assertTrue( printed, printed.contains( "daemon LdapImportDaemon done" ) );
      assertTrue( printed, printed.contains( "field Active = false" ) );
    }
    finally {
      person( "admin", "Ada", "Administrator" );
      program.perform( "set Employee/admin Active=true" );
    }
  }

}
