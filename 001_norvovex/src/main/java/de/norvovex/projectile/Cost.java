/*
 * Holds six cost amounts in a base currency and converts them into a chosen target currency using
 * dated exchange-rate documents from the Projectile. setExchangeRateFor picks the rate documents
 * and stores them in the euro and otherCurrency fields. Each getExchanged* getter then runs a new
 * Value through exchangedValue, which applies euro first when it is set and otherCurrency last.
 * When at least one of the two currencies carries the Euro flag but neither is the euro currency
 * itself, the conversion goes in two steps through the euro; otherwise one direct rate is used.
 * setExchangeRateFor must run before any getExchanged* call, and the static exchange applies the
 * same rules to a single amount without touching any instance state.
 */
package de.norvovex.projectile;

import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import java.util.Hashtable;

/**
 * Hält verschiedene Kosten-Werte vor und rechnet diese untereinander um.
 */
public class Cost
{
    /**
     * Amounts in the base currency. The plain getters return these objects, while the
     * getExchanged* getters convert a new Value built from them rather than the field objects.
     */
    protected Value internalEstimated, internalActual;
    protected Value externalEstimatedBrutto, externalActualBrutto;
    protected Value externalEstimatedNetto, externalActualNetto;
    
    protected String currency; // Basis Currency
    /**
     * Rate from the base currency to the euro currency. It is set only on the two-step path and is
     * null otherwise, which is how exchangedValue knows to skip the first step.
     */
    protected Document euro;
    /**
     * Rate applied last: euro-to-target on the two-step path, or base-to-target on the direct
     * path. It stays null until setExchangeRateFor has run.
     */
    protected Document otherCurrency;
    protected Projectile projectile;
    
    public Cost(Value internalEstimated, Value internalActual,
    Value externalEstimatedBrutto, Value externalActualBrutto,
    Value externalEstimatedNetto, Value externalActualNetto,
    Projectile projectile, String currency)
    {
        this.internalEstimated = internalEstimated;
        this.internalActual = internalActual;
        this.externalEstimatedBrutto = externalEstimatedBrutto;
        this.externalActualBrutto = externalActualBrutto;
        this.externalEstimatedNetto = externalEstimatedNetto;
        this.externalActualNetto = externalActualNetto;
        this.projectile = projectile;
        this.currency = currency;
    }
    
    /**
     * Same as the first constructor, except that the base currency code is read from the
     * PrintConstant of the Projectile's default currency document.
     */
    public Cost(Value internalEstimated, Value internalActual,
    Value externalEstimatedBrutto, Value externalActualBrutto,
    Value externalEstimatedNetto, Value externalActualNetto,
    Projectile projectile)
    {
        this.internalEstimated = internalEstimated;
        this.internalActual = internalActual;
        this.externalEstimatedBrutto = externalEstimatedBrutto;
        this.externalActualBrutto = externalActualBrutto;
        this.externalEstimatedNetto = externalEstimatedNetto;
        this.externalActualNetto = externalActualNetto;
        this.projectile = projectile;
        
        Document currency = projectile.getDefaultCurrency();
        this.currency = currency.stringValue("PrintConstant");
    }
    
    /**
     * Delegates to the two-argument overload with a DateTime created here; that overload chooses
     * the conversion path.
     */
    public void setExchangeRateFor(String currency)
    {
        setExchangeRateFor(currency, new DateTime());
    }
    
    /**
     * Decides between a direct and a two-step conversion. For example, take a base currency B that
     * has the Euro flag, a target T without it, and neither equal to the euro code: otherCurrency
     * becomes the euro-to-T rate and euro becomes the B-to-euro rate. If T were the euro code
     * itself, the flag is cleared and the single B-to-euro rate goes into otherCurrency. A missing
     * rate surfaces as the NullPointerException thrown by getExchangeRateFor.
     */
    public void setExchangeRateFor(String currency, DateTime date)
    {
        // The euro currency code, compared by string equality against both currency codes below.
        String euroString = projectile.getEuroCurrency().stringValue("PrintConstant");
        boolean euroCurrency = false;
        Document currencyDocument = projectile.getCurrency(currency);
        if (currencyDocument.booleanValue("Euro"))
            euroCurrency = true;
        currencyDocument = projectile.getCurrency(this.currency);
        if (currencyDocument.booleanValue("Euro"))
            euroCurrency = true;
            
        if (euroCurrency)  // mindestens eine finden
        {
            if (currency.equals(euroString) || this.currency.equals(euroString))
                euroCurrency = false; // wenn mindestens eine Euro ist.
        }
        
        if (euroCurrency)
        {
            // temporär alle von euro auf Sekudär und Sekundär auf Tertiär
            this.otherCurrency = getExchangeRateFor(projectile, euroString, currency, date);
            this.euro = getExchangeRateFor(projectile, this.currency, euroString, date);
        }
        else
        {
            // direkt von Primär nach Sekundär
            this.euro = null;
            this.otherCurrency = getExchangeRateFor(projectile, this.currency, currency, date);
        }
    }
    
    /**
     * Liefert die Hauswährung der Cost zurück
     */
    public String getCurrency()
    {
        return currency;
    }
    
    public Value getInternalEstimated()
    {
        return this.internalEstimated;
    }
    
    public Value getInternalActual()
    {
        return this.internalActual;
    }
    
    public Value getExternalEstimatedBrutto()
    {
        return this.externalEstimatedBrutto;
    }
    
    public Value getExternalActualBrutto()
    {
        return this.externalActualBrutto;
    }
    
    public Value getExternalEstimatedNetto()
    {
        return this.externalEstimatedNetto;
    }
    
    public Value getExternalActualNetto()
    {
        return this.externalActualNetto;
    }
    
    //======================================================
    
    public Value getExchangedInternalEstimated()
    {
        // The rates are applied to a new Value built from the stored amount and not to the field
        // object, so repeated calls do not compound the conversion onto the field.
        Value exchanged = new Value(internalEstimated);
        exchangedValue(exchanged);
        return exchanged;
    }
    
    public Value getExchangedInternalActual()
    {
        Value exchanged = new Value(internalActual);
        exchangedValue(exchanged);
        return exchanged;
    }
    
    public Value getExchangedExternalEstimatedBrutto()
    {
        Value exchanged = new Value(externalEstimatedBrutto);
        exchangedValue(exchanged);
        return exchanged;
    }
    
    public Value getExchangedExternalActualBrutto()
    {
        Value exchanged = new Value(externalActualBrutto);
        exchangedValue(exchanged);
        return exchanged;
    }
    
    public Value getExchangedExternalEstimatedNetto()
    {
        Value exchanged = new Value(externalEstimatedNetto);
        exchangedValue(exchanged);
        return exchanged;
    }
    
    public Value getExchangedExternalActualNetto()
    {
        Value exchanged = new Value(externalActualNetto);
        exchangedValue(exchanged);
        return exchanged;
    }
    
    
    /**
     * Walks a two-level table: getExchangeRates maps the base code to a Hashtable, which maps the
     * target code to a collection of dated rate documents. Each missing level throws a
     * NullPointerException with a message naming the currency pair, and so does a collection with
     * no rate before the date. MoneyExchange.convert catches that exception and rethrows it as
     * NoExchangeRateException.
     */
    protected static Document getExchangeRateFor(Projectile projectile,
    String baseCurrency, String currency, DateTime date)
    {
        Hashtable exchangeRates = projectile.getExchangeRates();
        if (exchangeRates == null)
            throw new NullPointerException(
            "Unable to set CurrencyExchange: No Exchangerates in Projectile");
            
        Hashtable currencyRates = (Hashtable) exchangeRates.get(baseCurrency);
        if (currencyRates == null)
            throw new NullPointerException(
            "Unable to set CurrencyExchange: No ExchangeRates for " + baseCurrency);
            
        CollectionDocument allExchange =
        (CollectionDocument) currencyRates.get(currency);
        if (allExchange == null)
            throw new NullPointerException(
            "Unable to set CurrencyExchange: No ExchangeRates for "
            + baseCurrency + " to " + currency);
            
        Document exchangeRate = getExchangeRate(allExchange, date);
        if (exchangeRate == null)
            throw new NullPointerException(
            "Unable to set CurrencyExchange: No ExchangeRates for "
            + baseCurrency + " to " + currency + " at " + date
            );
        return exchangeRate;
    }
    
    
    // Liefert den jüngsten Kurs, dessen Datum vor dem angegebenen Datum liegt
    protected static Document getExchangeRate(CollectionDocument allExchange, DateTime date)
    {
        // Keeps the latest qualifying date seen so far in next. For example, rates dated on days
        // 1, 10 and 20 with a lookup on day 15 give the day-10 rate. An empty collection, or one
        // whose rates all fall on or after the date, gives null.
        DateTime next = null;
        Document exchangeRate = null;
        for (int i = 0; i < allExchange.getDocumentCount(); i++)
        {
            DateTime actual = allExchange.getDocument(i).dateTimeValue("Date");
            // Only rates dated before the requested date qualify. Of two rates with the same date,
            // the one earlier in the collection is kept, because a later one must compare strictly
            // greater to replace it.
            if (actual.compare(date) == -1)
            {
                if (next == null || actual.compare(next) == 1)
                {
                    next = actual;
                    exchangeRate = allExchange.getDocument(i);
                }
            }
        }
        return exchangeRate;
    }
    
    //======================================================
    protected void exchangedValue(Value exchange)
    {
        // exchanged 1. Is in Euro immer eine and 2. Vorhanden.
        if (euro != null)
            exchange(euro, exchange);
        // otherCurrency must already have been set by setExchangeRateFor. It is applied after the
        // optional euro step so that the two-step path runs base to euro to target.
        exchange(otherCurrency, exchange);
    }
    
    //======================================================
    protected static void exchange(Document exchangeRate, Value exchange)
    {
        // Multiplies the passed Value in place by Factor and Rate. For example, an amount of 20
        // with Factor 100 and Rate 0.5 becomes 20 × 100 × 0.5 = 1000.
        double rate = exchangeRate.doubleValue("Rate");
        double factor = exchangeRate.doubleValue("Factor");
        exchange.setValue(exchange.doubleValue() * factor * rate);
    }
    
    /**
     * Liefert aus dem gesammen Projekt den Wert amount von base nach target umgerechnet.
     */
    public static double exchange(double amount, String base, String target,
         Projectile projectile, DateTime date)
    {
        // Makes the same path choice as setExchangeRateFor, with base and target taken as
        // parameters. The rate documents are kept in locals, so no Cost instance is needed and no
        // state is left behind. For example, with no Euro flag on either currency, an amount of 10
        // and a single base-to-target rate with Rate 3 and Factor 1 returns 30.
        String euroString = projectile.getEuroCurrency().stringValue("PrintConstant");
        Document euro = null;
        Document otherCurrency = null;
        Value exchange = new Value(amount);
        boolean euroCurrency = false;
        Document currencyDocument = projectile.getCurrency(target);
        if (currencyDocument.booleanValue("Euro"))
            euroCurrency = true;
        currencyDocument = projectile.getCurrency(base);
        if (currencyDocument.booleanValue("Euro"))
            euroCurrency = true;
            
        if (euroCurrency)  // mindestens eine finden
        {
            if (target.equals(euroString) || base.equals(euroString))
                euroCurrency = false; // wenn mindestens eine Euro ist.
        }
        
        if (euroCurrency)
        {
            // temporär alle von euro auf Other und Other auf Euro
            otherCurrency = getExchangeRateFor(projectile, euroString, target, date);
            euro = getExchangeRateFor(projectile, base, euroString, date);
        }
        else
        {
            // direkt von Other nach Other
            euro = null;
            otherCurrency = getExchangeRateFor(projectile, base, target, date);
        }
        
        if (euro != null) // exchanged 1. Is in Euro immer eine and 2. Vorhanden.
            exchange(euro, exchange);
        exchange(otherCurrency, exchange);
        return exchange.doubleValue();
    }
    
}
