// Stand-in for the host framework's MessageConstants: written from the callers in both parts.
package com.infodesire.v20.message;

public interface MessageConstants {

}
