// Stand-in for the host framework's Image: written from the callers in both parts.
package com.infodesire.v20.format.token;

public class Image {

}
