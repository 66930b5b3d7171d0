// Stand-in for the host framework's Constants: written from the callers in both parts.
package com.infodesire.v20.util;

public class Constants {

}
