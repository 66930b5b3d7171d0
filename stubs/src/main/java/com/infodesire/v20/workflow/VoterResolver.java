// Stand-in for the host framework's VoterResolver: written from the callers in both parts.
package com.infodesire.v20.workflow;

public interface VoterResolver {

}
