// Stand-in for the host framework's ImageMap: written from the callers in both parts.
package com.infodesire.v20.util;

public class ImageMap {

}
