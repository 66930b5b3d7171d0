// Stand-in for the host framework's UserPrefUtils: written from the callers in both parts.
package com.infodesire.v20.userpref.util;

public class UserPrefUtils {

}
