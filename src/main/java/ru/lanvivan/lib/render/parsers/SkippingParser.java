/*
 * Swallows a whole element subtree by counting nested start tags; the end tag that arrives at
 * depth zero pops this handler and is passed on.
 */
package ru.lanvivan.lib.render.parsers;

import org.xml.sax.Attributes;

class SkippingParser extends Parser {
    private int level = 0;

    @Override
    public void onStartTag(String name, Attributes attrs) {
        ++level;
    }

    @Override
    public void onEndTag(String name) {
        // Example: start A, start B, end B, end A moves level 1, 2, 1, 0; the next end tag then
        // leaves.
        if (level <= 0) {
            passEndTag(name);
        } else {
            --level;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    }
}
