// Stand-in for the host framework's DefaultViewCreator: written from the callers in both parts.
package com.infodesire.v20.gui;

public interface DefaultViewCreator {

}
