// Stand-in for the host framework's InfoMarketModule: written from the callers in both parts.
package com.infodesire.v20.infomarket.component;

public class InfoMarketModule {

}
