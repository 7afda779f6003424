// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A message stanza. Beside the body it carries the @-calls of a group message and, for a message
 * delivered late, the stamp of its delay (XEP-0082 UTC).
 */
public class Message extends Packet {
    private Type type = Type.normal;
    private String body;
    private String stamp;
    private Calls calls;

    public Message() {
    }

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public Calls getCalls() {
        return calls;
    }

    public void setCalls(Calls calls) {
        this.calls = calls;
    }

    public String toXML() {
        return openTag("message", type)
                + (body == null ? "" : "<body>" + StringUtils.escapeForXML(body) + "</body>")
                + (calls == null ? "" : calls.toXML()) + getExtensionsXML() + "</message>";
    }

    public enum Type {
        normal, chat, groupchat, headline, error
    }

    /**
     * Whom a group message calls: type "more" with the called jids, or "all".
     */
    public static class Calls {
        private final String type;
        private final List<Call> call = new ArrayList<Call>();

        public Calls(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public Collection<Call> getCall() {
            return call;
        }

        public void addCall(String jid) {
            call.add(new Call(jid));
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<calls").append(attribute("type", type)).append(">");
            for (Call one : call) {
                buf.append("<call").append(attribute("jid", one.getJid())).append("/>");
            }
            return buf.append("</calls>").toString();
        }

        public static class Call {
            private final String jid;

            public Call(String jid) {
                this.jid = jid;
            }

            public String getJid() {
                return jid;
            }
        }
    }
}
