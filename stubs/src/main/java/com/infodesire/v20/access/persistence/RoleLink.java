// Stand-in for the host framework's RoleLink: written from the callers in both parts.
package com.infodesire.v20.access.persistence;

public class RoleLink {

}
