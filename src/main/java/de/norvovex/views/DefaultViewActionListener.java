package de.norvovex.views;

/**
 * Base of the view listeners of this package that extend DefaultViewActionListener without an
 * import: the framework's default view listener, which passes each command to the method named
 * after it.
 */
public class DefaultViewActionListener extends com.infodesire.v20.action.listener.DefaultViewActionListener {
}
