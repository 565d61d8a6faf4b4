/*
 * Routes the top-level HEAD and BODY start tags by pushing a SkippingParser or a BodyParser to
 * take the content that follows. Other start tags are not expected, and end tags and text are
 * ignored here.
 */
package ru.lanvivan.lib.render.parsers;

import org.xml.sax.Attributes;

class HeadAndBodyParser extends Parser {

  @Override public void onStartTag(String tagName, Attributes atts) {
    if ("HEAD".equals(tagName))
      parsingHost.addParser(new SkippingParser());
    else if ("BODY".equals(tagName))
      parsingHost.addParser(new BodyParser());
    else
      assert false;
  }

  @Override public void onEndTag(String tagName) {
  }

  @Override public void characters(char[] ch, int start, int length) {
  }

}
