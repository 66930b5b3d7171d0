/*
 * Checks the session's MoneyExchange against a single ExchangeRate: Euro to Dollar at 1.25 with
 * factor 1. The setup creates the Dollar currency with two decimals, then the rate, and only then
 * takes MoneyExchange from the session data.
 */
package de.norvovex.projectile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.RunningProgram;

/**
 * Currency exchange (the session's MoneyExchange): a rate entered as an ExchangeRate document
 * converts amounts after its date, both ways; the currency's precision formats them.
 */
public class MoneyExchangeTest {

  private static RunningProgram program;
  private static MoneyExchange exchange;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Currency Currency=Dollar PrintConstant=USD CurrencyPrecision=2",
                     "new ExchangeRate FromCurrency=Currency/Euro ToCurrency=Currency/Dollar Rate=1.25 Factor=1 Date=01.01.2026" );
    // Shared by both tests.
    exchange = (MoneyExchange) program.session.getData( "MoneyExchange" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static DateTime date( String text ) {
    return new DateTime( text );
  }

  @Test
  public void amountsAreConvertedAtTheRateOfTheirDateBothWays() throws Exception {
    // 100 EUR times 1.25 gives 125 USD, and 125 USD divided by 1.25 gives back 100 EUR, so one
    // rate serves both directions.
    assertEquals( 125.0, exchange.convert( 100.0, "EUR", "USD", date( "15.03.2026" ) ), 0.0001 );
    assertEquals( 100.0, exchange.convert( 125.0, "USD", "EUR", date( "15.03.2026" ) ), 0.0001 );
    // CurrencyPrecision 2 gives two decimals.
    assertEquals( "125.00", exchange.format( 125.0, "USD" ) );
  }

  @Test
  public void aSameCurrencyNeedsNoRateAndADateBeforeTheFirstRateHasNone() throws Exception {
    assertEquals( 7.5, exchange.convert( 7.5, "USD", "USD", date( "01.01.2000" ) ), 0.0 );
    try {
      // The rate's own date is already too early, so NoExchangeRateException is expected.
      exchange.convert( 100.0, "EUR", "USD", date( "01.01.2026" ) );
      fail( "a rate counts only after its date" );
    }
    catch( NoExchangeRateException expected ) {
    }
  }

}
