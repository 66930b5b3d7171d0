// Stand-in for the host framework's XlsTemplate: written from the callers in both parts.
package com.infodesire.v20.util.poi;

public class XlsTemplate {

}
