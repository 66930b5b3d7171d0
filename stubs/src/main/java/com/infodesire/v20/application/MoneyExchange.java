// Stand-in for the host framework's MoneyExchange: the currency service the application offers
// (the program supplies it under the application data "MoneyExchange").
package com.infodesire.v20.application;

import com.infodesire.v20.util.DateTime;

import java.util.Vector;

public interface MoneyExchange {

  Vector getCurrencies();

  String getDefaultCurrency();

  String getAlternativeCurrency();

  double convert( double amount, String sourceCurrency, String targetCurrency, DateTime date );

  int getPrecision( String currency );

  String format( double amount, String currency );

}
