// Stand-in for the host framework's InfoMarket: written from the callers in both parts.
package com.infodesire.v20.infomarket;

public class InfoMarket {

}
