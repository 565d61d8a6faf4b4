/*
 * Base for SAX tag handlers kept on a parsing host's stack, each receiving start, end and
 * character events.
 */
package ru.lanvivan.lib.render.parsers;

import org.xml.sax.Attributes;

abstract class Parser {
    IParsingHost parsingHost;
    Parser nextParser = null;

    public abstract void onStartTag(String name, Attributes attrs);
    public abstract void onEndTag(String name);
    public abstract void characters(char[] ch, int start, int length);

    /**
     * Pops this handler off the host, then replays the end tag on nextParser, which must already
     * be set.
     */
    protected final void passEndTag(String name) {
        parsingHost.dropTopParser();
        assert nextParser != null;
        nextParser.onEndTag(name);
    }
}
