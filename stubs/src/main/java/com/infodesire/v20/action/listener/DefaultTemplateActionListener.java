// Stand-in for the host framework's DefaultTemplateActionListener: written from the callers in both parts.
package com.infodesire.v20.action.listener;

public class DefaultTemplateActionListener {

}
