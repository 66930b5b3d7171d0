// Stand-in for the host framework's EditListView: written from the callers in both parts.
package com.infodesire.v20.gui.editlist;

public class EditListView {

}
