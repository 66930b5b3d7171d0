// Stand-in for the host framework's SimpleHypergridConfig: written from the callers in both parts.
package com.infodesire.v20.gui.cgi.hypergrid.config;

public class SimpleHypergridConfig {

}
