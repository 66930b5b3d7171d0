/*
 * Takes DefaultTemplateActionListener's behaviour unchanged and adds no handlers of its own.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.action.listener.DefaultTemplateActionListener;

public class ActionListener_Objective extends DefaultTemplateActionListener {

}
