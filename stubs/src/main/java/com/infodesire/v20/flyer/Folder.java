// Stand-in for the host framework's Folder: written from the callers in both parts.
package com.infodesire.v20.flyer;

public class Folder {

}
