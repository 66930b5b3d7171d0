// Stand-in for the host framework's DefaultViewActionListener: written from the callers in both parts.
package com.infodesire.v20.action.listener;

public class DefaultViewActionListener {

}
