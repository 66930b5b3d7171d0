// Stand-in for the host framework's ExtendedActionListener: written from the callers in both parts.
package com.infodesire.v20.application;

public interface ExtendedActionListener {

}
