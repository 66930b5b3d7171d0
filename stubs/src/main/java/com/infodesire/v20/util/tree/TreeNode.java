// Stand-in for the host framework's TreeNode: written from the callers in both parts.
package com.infodesire.v20.util.tree;

public class TreeNode {

}
