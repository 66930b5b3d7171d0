/*
 * Adapts a Projectile to the framework's MoneyExchange component. Currency lists and defaults are
 * read from the Projectile, conversion is delegated to Cost.exchange, and formatting uses each
 * currency's CurrencyPrecision field.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import java.util.Vector;

public class MoneyExchange implements
		com.infodesire.v20.application.MoneyExchange, ApplicationComponent {

	protected Projectile projectile;

	public MoneyExchange(Projectile projectile) {
		this.projectile = projectile;
	}

	public Vector getCurrencies() {
		return projectile.getCurrencies();
	}
	
	public String getDefaultCurrency() {
		return projectile.getDefaultCurrency().stringValue("PrintConstant");
	}
	
	public String getAlternativeCurrency() {
		return projectile.getSecondaryCurrency().stringValue("PrintConstant");
	}
	
	public double convert(double amount, String sourceCurrency,
			String targetCurrency, DateTime date) throws NoExchangeRateException {
		// Equal currencies return the amount untouched, without reading any rate table.
		if (sourceCurrency.equals(targetCurrency)) {
			return amount;
		}
		double converted = 0.0;
		try {
			converted = Cost.exchange(amount, sourceCurrency, targetCurrency, projectile, date);
		} catch (NullPointerException e) {
			throw new NoExchangeRateException(e.getMessage());
		}
		return converted;
	}

	public int getPrecision(String currency) {
		Document cDoc = projectile.getCurrency(currency);
		return cDoc.intValue("CurrencyPrecision");
	}
	
	public String format(double amount, String currency) {
		return StringUtils.printPrecision(amount, getPrecision(currency));
	}

}
