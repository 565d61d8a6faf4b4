/*
 * Top-level handler that pushes a head-and-body handler on an HTML start tag, fails an assertion
 * on any other start tag, and ignores end tags and text.
 */
package ru.lanvivan.lib.render.parsers;

import org.xml.sax.Attributes;

public class RootParser extends Parser {
    @Override
    public void onStartTag(String name, Attributes attrs) {
        if ("HTML".equals(name)) {
            parsingHost.addParser(new HeadAndBodyParser());
        } else {
            assert false;
        }
    }

    @Override
    public void onEndTag(String name) {
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    }
}
