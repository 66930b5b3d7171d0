// Stand-in for the host framework's MessageTemplatesAdapter: written from the callers in both parts.
package com.infodesire.v20.message;

public class MessageTemplatesAdapter {

}
