// Stand-in for the host framework's SimpleHypergridConfig: the configuration of the grid on a user's
// start page; the host builds the session's registered one when the user logs in. The program calls
// none of its members, so the stand-in's holds nothing and the console shows no grid.
package com.infodesire.v20.gui.cgi.hypergrid.config;

public class SimpleHypergridConfig {

}
