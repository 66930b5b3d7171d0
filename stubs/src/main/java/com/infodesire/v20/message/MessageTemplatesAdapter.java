// Stand-in for the host framework's MessageTemplatesAdapter: the templates of message documents; the
// stand-in's message documents need none (PersistentMessageQueue writes plain "Message" documents).
package com.infodesire.v20.message;

public class MessageTemplatesAdapter {

}
