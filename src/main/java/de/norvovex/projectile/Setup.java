/*
 * Entry point for a text-mode setup: main builds a Setup, whose constructor opens a ShellGUI with
 * a title, shows a welcome message and then offers a main menu of installation steps.
 */
package de.norvovex.projectile;

import com.infodesire.v20.util.ShellGUI;

public class Setup {

  protected ShellGUI shell;
  
  public static void main( String[] args ) {
    new Setup();
  }
  
  public Setup() {
    shell = new ShellGUI( "Projectile 2.0 Setup", 80 );
    shell.message( 
      "Welcome to the Projectile installation." +
      "\nThis program will guide you through the installation" + 
      "\nof a projectile application server, database connect" +
      "\nand webserver setup."
    );
    // The menu entries are passed as one string, separated by semicolons.
    shell.menu( 
      "Main menu",
      "Set installation directory;Extract files to installation directory;Adjust startscripts;Setup SQL-DBMS connection;Start test system"
    );
  }

  
}
