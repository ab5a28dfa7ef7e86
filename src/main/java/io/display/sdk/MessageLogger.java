/*
 * Collects messages in a StringBuffer, each followed by a newline, until clear empties it;
 * getString returns everything logged since then.
 */
package io.display.sdk;

public class MessageLogger {

    public StringBuffer buffer;

    public MessageLogger () {
        buffer = new StringBuffer();
    }

    public void log(String message) {
        buffer.append(message).append('\n');
    }

    public String getString() {
        return buffer.toString();
    }

    public void clear() {
        if (buffer.length() > 0)
            buffer.setLength(0);
    }
}
