// Stand-in for the host framework's FolderView: written from the callers in both parts.
package com.infodesire.v20.flyer;

public class FolderView {

}
