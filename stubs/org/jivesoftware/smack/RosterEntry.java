// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack;

import java.util.Collection;

/** A contact of the roster. */
public class RosterEntry {
    private final String user;
    private final String name;
    private final String type;
    private final String status;
    private final Collection<RosterGroup> groups;

    public RosterEntry(String user, String name, String type, String status, Collection<RosterGroup> groups) {
        this.user = user;
        this.name = name;
        this.type = type;
        this.status = status;
        this.groups = groups;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public Collection<RosterGroup> getGroups() {
        return groups;
    }
}
