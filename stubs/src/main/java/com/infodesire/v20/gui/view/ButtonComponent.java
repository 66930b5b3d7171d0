// Stand-in for the host framework's ButtonComponent: written from the callers in both parts.
package com.infodesire.v20.gui.view;

public class ButtonComponent {

}
