// Stand-in for the host framework's DataTokenizer: written from the callers in both parts.
package com.infodesire.v20.util;

public class DataTokenizer {

}
