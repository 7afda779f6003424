package org.sytavik.wbpalmstar.plugin.uexim.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The @-mention of a group message: its type ("more" names the callers, "all" calls everyone),
 * whether it calls the current user, and the local parts of the callers named.
 */
public class AtCaller {
    private String type;
    private boolean callMe;
    private final List<String> caller = new ArrayList<String>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCallMe() {
        return callMe;
    }

    public void setCallMe(boolean callMe) {
        this.callMe = callMe;
    }

    public List<String> getCaller() {
        return caller;
    }

    public void addCaller(String caller) {
        this.caller.add(caller);
    }
}
