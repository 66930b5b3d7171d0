// Stand-in for the host framework's Message: written from the callers in both parts.
package com.infodesire.v20.message;

public class Message {

}
