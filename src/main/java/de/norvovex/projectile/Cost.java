/*
 * Holds six amounts (internal and external Brutto/Netto, estimated and actual) in one currency and
 * converts copies of them into another currency. setExchangeRateFor selects one or two rate
 * documents from the Projectile's exchange-rate tables. The getExchanged getters apply them, so
 * that call must come first. Conversion goes through the euro as an intermediate when either side
 * is flagged Euro but neither side is the euro itself. The static exchange method repeats the same
 * rate selection for a single amount.
 */
package de.norvovex.projectile;

import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import java.util.Hashtable;

public class Cost {
  protected Value internalEstimated;
  protected Value internalActual;
  
  protected Value externalEstimatedBrutto;
  protected Value externalActualBrutto;
  
  protected Value externalEstimatedNetto;
  protected Value externalActualNetto;
  
  /**
   * Print constant of the currency the stored amounts are expressed in.
   */
  protected String currency;
  
  /**
   * Rate from this currency to the euro; set only when conversion goes through the euro, otherwise
   * null.
   */
  protected Document euro;
  /**
   * Rate for the last, or only, conversion step into the target currency.
   */
  protected Document otherCurrency;

  protected Projectile projectile;

  public Cost(
    Value internalEstimated, Value internalActual,
    Value externalEstimatedBrutto, Value externalActualBrutto,
    Value externalEstimatedNetto, Value externalActualNetto, Projectile projectile, String currency)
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
   * Takes the amounts' currency from the Projectile's default currency print constant.
   */
  public Cost(
      Value internalEstimated, Value internalActual,
      Value externalEstimatedBrutto, Value externalActualBrutto,
      Value externalEstimatedNetto, Value externalActualNetto, Projectile projectile)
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
  
  public void setExchangeRateFor(String currency) {
	  setExchangeRateFor(currency, new DateTime());
  }

  /**
   * The euro route is used when the target or the own currency is flagged Euro and neither one
   * equals the euro print constant. Example: own currency X flagged Euro converting to Y takes
   * rate X→euro, then euro→Y. If X is the euro itself, a direct X→Y rate is looked up. Rates are
   * those valid before the given date.
   */
  public void setExchangeRateFor(String currency, DateTime date) {
    String euroString = projectile.getEuroCurrency().stringValue("PrintConstant");
    boolean euroCurrency = false;
    Document currencyDocument = projectile.getCurrency(currency);
    if (currencyDocument.booleanValue("Euro")) {
    	euroCurrency = true;
    }
    currencyDocument = projectile.getCurrency(this.currency);
    if (currencyDocument.booleanValue("Euro")) {
    	euroCurrency = true;
    }
    if (euroCurrency && (currency.equals(euroString) || this.currency.equals(euroString))) {
    	euroCurrency = false;
    }
    if (euroCurrency) {
      this.otherCurrency = getExchangeRateFor(projectile, euroString, currency, date);
      this.euro = getExchangeRateFor(projectile, this.currency, euroString, date);
    } else {
      this.euro = null;
      this.otherCurrency = getExchangeRateFor(projectile, this.currency, currency, date);
    }
  }

  public String getCurrency() {
    return currency;
  }

  public Value getInternalEstimated() {
    return internalEstimated;
  }

  public Value getInternalActual() {
    return internalActual;
  }

  public Value getExternalEstimatedBrutto() {
    return externalEstimatedBrutto;
  }

  public Value getExternalActualBrutto() {
    return externalActualBrutto;
  }

  public Value getExternalEstimatedNetto() {
    return externalEstimatedNetto;
  }

  public Value getExternalActualNetto() {
    return externalActualNetto;
  }

  /**
   * Each getExchanged getter converts a copy, so the stored amounts stay in the original currency
   * and can be re-exchanged after another setExchangeRateFor call.
   */
  public Value getExchangedInternalEstimated() {
    Value exchanged = new Value(internalEstimated);
    exchangedValue(exchanged);
    return exchanged;
  }

  public Value getExchangedInternalActual() {
    Value exchanged = new Value(internalActual);
    exchangedValue(exchanged);
    return exchanged;
  }

  public Value getExchangedExternalEstimatedBrutto() {
    Value exchanged = new Value(externalEstimatedBrutto);
    exchangedValue(exchanged);
    return exchanged;
  }

  public Value getExchangedExternalActualBrutto() {
    Value exchanged = new Value(externalActualBrutto);
    exchangedValue(exchanged);
    return exchanged;
  }

  public Value getExchangedExternalEstimatedNetto() {
    Value exchanged = new Value(externalEstimatedNetto);
    exchangedValue(exchanged);
    return exchanged;
  }

  public Value getExchangedExternalActualNetto() {
    Value exchanged = new Value(externalActualNetto);
    exchangedValue(exchanged);
    return exchanged;
  }

  /**
   * Looks up a two-level table: base currency, then target currency, then a collection of dated
   * rate documents. Any missing level, or no rate before the date, throws a NullPointerException
   * whose message names the missing pair. MoneyExchange.convert relies on this to report the
   * absence of a rate.
   */
  protected static Document getExchangeRateFor(Projectile projectile, String baseCurrency, String currency, DateTime date) {
	Hashtable exchangeRates = projectile.getExchangeRates();
	if (exchangeRates == null) {
		throw new NullPointerException("Unable to set CurrencyExchange: No Exchangerates in Projectile");
	}
	Hashtable currencyRates = (Hashtable) exchangeRates.get(baseCurrency);
	if (currencyRates == null) {
		throw new NullPointerException("Unable to set CurrencyExchange: No ExchangeRates for " + baseCurrency);
	}
    CollectionDocument allExchange = (CollectionDocument)currencyRates.get(currency);
	if (allExchange == null) {
		throw new NullPointerException("Unable to set CurrencyExchange: No ExchangeRates for " + baseCurrency + " to " + currency);
	}
    Document exchangeRate = getExchangeRate(allExchange, date);
    if (exchangeRate == null) {
      throw new NullPointerException("Unable to set CurrencyExchange: No ExchangeRates for " + baseCurrency + " to " + currency + " at " + date);
    }
    return exchangeRate;
  }

  /**
   * Returns the rate with the latest Date strictly before the given date. Rates dated t1 < t2 < t3
   * and a date between t2 and t3 give t2. A rate dated exactly at the given date is not chosen. If
   * no rate precedes the date, the result is null.
   */
  protected static Document getExchangeRate(CollectionDocument allExchange, DateTime date) {
	  DateTime next = null;
	  Document exchangeRate = null;
	  for (int i = 0; i < allExchange.getDocumentCount(); i++) {
	      DateTime actual =  allExchange.getDocument(i).dateTimeValue("Date");
	      if (actual.compare(date) == -1) {
	    	  if (next == null || (actual.compare(next) == 1)) {
	    		  next = actual;
	    		  exchangeRate = allExchange.getDocument(i);
	    	  }
	      }
	  }
	  return exchangeRate;
  }
  
  protected void exchangedValue(Value exchange) {
    if (euro != null) {
      exchange(euro, exchange);
    }
    exchange(otherCurrency, exchange);
  }

  /**
   * Multiplies the value in place by Factor and Rate; 100 with Rate 1.2 and Factor 1 becomes 120.
   */
  protected static void exchange(Document exchangeRate, Value exchange) {
    double rate = exchangeRate.doubleValue("Rate");
    double factor = exchangeRate.doubleValue("Factor");
    exchange.setValue(exchange.doubleValue() * factor * rate);
  }

  /**
   * When the route goes through the euro, the base-to-euro rate is applied before the
   * euro-to-target rate. There is no shortcut for equal currencies here.
   */
  public static double exchange(double amount, String base, String target, Projectile projectile, DateTime date) {
	    String euroString = projectile.getEuroCurrency().stringValue("PrintConstant");
	    Document euro = null;
	    Document otherCurrency = null;
	    Value exchange = new Value(amount);
	    boolean euroCurrency = false;
	    Document currencyDocument = projectile.getCurrency(target);
	    if (currencyDocument.booleanValue("Euro")) {
	    	euroCurrency = true;
	    }
	    currencyDocument = projectile.getCurrency(base);
	    if (currencyDocument.booleanValue("Euro")) {
	    	euroCurrency = true;
	    }
	    if (euroCurrency && (target.equals(euroString) || base.equals(euroString))) {
	    	euroCurrency = false;
	    }
	    if (euroCurrency) {
	      otherCurrency = getExchangeRateFor(projectile, euroString, target, date);
	      euro = getExchangeRateFor(projectile, base, euroString, date);
	    } else {
	      euro = null;
	      otherCurrency = getExchangeRateFor(projectile, base, target, date);
	    }
	    if (euro != null) {
	      exchange(euro, exchange);
	    }
	    exchange(otherCurrency, exchange);
	    return exchange.doubleValue();
	  }
}
