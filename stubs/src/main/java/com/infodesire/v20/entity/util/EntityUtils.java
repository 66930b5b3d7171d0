// Stand-in for the host framework's EntityUtils: written from the callers in both parts.
package com.infodesire.v20.entity.util;

public class EntityUtils {

}
