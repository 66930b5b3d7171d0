package de.norvovex.projectile;

import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import java.util.Vector;

/**
 * Serves pmkernel with currency information and monetary exchange functions.
 */
public class MoneyExchange implements com.infodesire.v20.application.MoneyExchange
{
    protected Projectile projectile;

    /**
     * @param projectile the Projectile to use the CostValues from
     */
    public MoneyExchange( Projectile projectile )
    {
        this.projectile = projectile;
    }

    /**
     * @return the available currencies from projectile.
     */
    public Vector getCurrencies()
    {
        return projectile.getCurrencies();
    }

    /**
     * @return the default currency from projectile.
     */
    public String getDefaultCurrency()
    {
        return projectile.getDefaultCurrency().stringValue("PrintConstant");
    }

    /**
     * @return the alternative or second currency
     */
    public String getAlternativeCurrency()
    {
        return projectile.getSecondaryCurrency().stringValue("PrintConstant");
    }

    /**
     * @param amount the amount to convert
     * @param sourceCurrency currency to convert from
     * @param targetCurrency currency to convert into
     * @param date the date for the exchange
     * @throws NoExchangeRateException if there is no reasonable
     * exchange rate available
     */
    public double convert( double amount, String sourceCurrency, String targetCurrency,
          DateTime date ) throws NoExchangeRateException
    {
        // Equal codes skip the rate lookup, so no rate table is needed for this case.
        if ( sourceCurrency.equals( targetCurrency ) )
        {
            return amount; //In case of the same currency, return same amount
        }
        else
        {
            double temp = 0;
            try
            {
                temp = Cost.exchange( amount, sourceCurrency, targetCurrency, projectile, date );
                return temp;
            }
            catch ( NullPointerException e )
            {
                // Cost.exchange reports missing rates as NullPointerException. Any
                // NullPointerException raised during the conversion is reported this way, whatever
                // its source.
                throw new NoExchangeRateException( e.getMessage() );
            }
        }
    }

    public int getPrecision( String currency )
    {
        Document cDoc = projectile.getCurrency( currency );
        // format passes this value, the currency's CurrencyPrecision field, to
        // StringUtils.printPrecision.
        return cDoc.intValue( "CurrencyPrecision" );
    }

    /**
     * @param  amount  the amount to format
     * @param currency a String for the currency if available
     * @return the String representing the amount
     */
    public String format( double amount, String currency )
    {
        return StringUtils.printPrecision( amount, getPrecision( currency ) );
    }

}
