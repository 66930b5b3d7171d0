// Stand-in for the host framework's StandardApplicationBuilder: written from the callers in both parts.
package com.infodesire.v20.build.standard;

public class StandardApplicationBuilder {

}
