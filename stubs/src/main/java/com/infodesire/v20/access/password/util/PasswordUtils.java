// Stand-in for the host framework's PasswordUtils: written from the callers in both parts.
package com.infodesire.v20.access.password.util;

public class PasswordUtils {

}
