package de.norvovex.modules.datev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Lexware export of drives (the Drive view's BookToDatev) with the Lexware settings: the bookings
 * of drives go into the folder the Lexware prefix of drives names, and only drives of the private
 * car Lexware names are booked.
 */
public class LexwareExportTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // the administrator's Lexware settings (the shipped ones with drives), before the first export
    program.perform( "set //.:Config/Lexware/Default PrefixDrive=Fahrten Privatfahrzeug=B-PR-1" );
    program.perform( "new Cost Cost=4670 DatevCostAccount=4670", "new Vehicle Vehicle=B-PR-1", "new Vehicle Vehicle=B-CO-2" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  @Test
  public void aDriveOfThePrivateCarIsBookedIntoTheLexwareFolderOfDrives() throws Exception {
    String drive = RunningProgram.created( program.perform( "new Drive CarCharacteristic=Vehicle/B-PR-1 Purpose=\"Customer visit\" "
      + "LevelOld=1000 LevelNew=1100 Cost=Cost/4670 CounterAccount=Account/1000" ) );

    String printed = program.perform( "show " + drive, "press BookToDatev", "list Drive" );

    File data = new File( program.folder, "datev/Fahrten/DE001" );
    String booking = new String( Files.readAllBytes( data.toPath() ), StandardCharsets.ISO_8859_1 );
    // 100 km at the Config's 0.30: 30,00 from the counter account 1000 to the cost account 4670
    assertTrue( booking, booking.contains( "y+3000a1000" ) );
    assertTrue( booking, booking.contains( "e00004670" ) );
    assertTrue( booking, booking.contains( "\u001eCustomer visit\u001c" ) );
    assertTrue( new File( program.folder, "datev/Fahrten/DV01" ).isFile() );
    assertFalse( new File( program.folder, "datev/DE001" ).exists() );
    assertTrue( printed, printed.contains( "Status=Included" ) );
  }

  @Test
  public void aDriveOfAnotherCarIsNotBooked() throws Exception {
    String drive = RunningProgram.created( program.perform( "new Drive CarCharacteristic=Vehicle/B-CO-2 Purpose=Fair "
      + "LevelOld=1100 LevelNew=1300 Cost=Cost/4670 CounterAccount=Account/1000" ) );

    String printed = program.perform( "show " + drive, "press BookToDatev", "view" );

    assertTrue( printed, printed.contains( "dialog: Only drives for privately owned cars may be exported to Datev" ) );
    assertTrue( printed, printed.contains( "field Status = Not Included" ) );
  }

}
