// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack;

/** A group of the roster. */
public class RosterGroup {
    private final String name;

    public RosterGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
