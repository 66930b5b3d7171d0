// Stand-in for the host framework's InfoMarketModule: marks that the information market module is
// installed (a component of the server when it is).
package com.infodesire.v20.infomarket.component;

public class InfoMarketModule {

}
