/*
 * Turns an HTML document into a ParsedText made of layout segments, using a validator.nu
 * HtmlParser that reports SAX events. Each start tag, end tag and character run is forwarded to
 * the parser on top of a linked stack of Parser objects, with tag names upper-cased. Those parsers
 * call back into this host to append segments, push and pop TextProperties, and look up chapter
 * labels and footnotes. Every parse call first resets all of this state, so one instance handles
 * one document at a time. Each segment's rawOffset is the sum of the raw lengths of the segments
 * appended before it.
 */
package ru.lanvivan.lib.render.parsers;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Stack;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.sax.HtmlParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import ru.lanvivan.lib.render.ParsedText;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.segments.Segment;

public class BMHtmlParser implements IParsingHost {
  static final String TAG = "BMHtmlParser";

  /** Top element of the parsers stack. We need to go from top [last added]
    * to the bottom [RootParser] also covered by fields 'nextParser'.
    * If some parser needs to intercept some part of html, it should push its
    * parser to the top of the stack.
   */
  private Parser topParser = null;
  
  private ParsedText parsedText = null;
  /**
   * Running raw offset; it becomes the next segment's rawOffset and, after parsing, the total
   * rawLength.
   */
  private int rawOffset = 0;
  /**
   * Style stack; its bottom entry is the default TextProperties pushed by reset.
   */
  private Stack<TextProperties> propStack;
  
  /**
   * Links the new parser above the current top so it receives all following events, and gives it
   * this host to call back into.
   */
  @Override
  public void addParser(Parser newParser) {
    newParser.parsingHost = this;
    newParser.nextParser = topParser;
    topParser = newParser;
  }
  
  @Override
  public void dropTopParser() {
    assert topParser != null;
    topParser = topParser.nextParser;
  }

  @Override
  public void addSegment(Segment segment) {
    // A segment must arrive unplaced (negative rawOffset). It takes the running offset, which then
    // grows by its raw length; lengths 5 and 3 give offsets 0 and 5 and a total of 8.
    assert segment.rawOffset < 0;
    segment.rawOffset = rawOffset;
    parsedText.segments.add(segment);
    rawOffset += segment.getRawLength();
  }

  @Override
  public TextProperties getTopTextProperties() {
    return propStack.peek();
  }

  @Override
  public void pushTextProperties(TextProperties textProperties) {
    propStack.push(textProperties);
  }

  @Override
  public void popTextProperties() {
    propStack.pop();
  }

  /**
   * Either map may be null; lookups then return null instead of failing.
   */
  private Map<String,String> mapLabelToChapter;
  private Map<String,String> mapFootnoteIdToText;

  @Override
  public String labelToChapter(String label) {
    return mapLabelToChapter == null ? null : mapLabelToChapter.get(label);
  }

  @Override
  public String getFootnoteById(String id) {
    return mapFootnoteIdToText == null ? null : mapFootnoteIdToText.get(id);
  }

  /**
   * Starts each document with one default style entry and a RootParser at the bottom of the parser
   * chain.
   */
  private void reset() {
    propStack = new Stack<TextProperties>();
    pushTextProperties(new TextProperties());
    parsedText = new ParsedText();
    rawOffset = 0;
    topParser = null;
    addParser(new RootParser());
  }

  public ParsedText parse(
      Reader reader,
      Map<String,String> mapLabelToChapter,
      Map<String,String> mapFootnoteIdToText) {
    reset();
    // These maps are kept after parse returns and are used until the next call replaces them.
    this.mapLabelToChapter = mapLabelToChapter;
    this.mapFootnoteIdToText = mapFootnoteIdToText;

    HtmlParser htmlParser = new HtmlParser();
    // A streamability violation then ends the parse with a SAXException, which is handled below.
    htmlParser.setStreamabilityViolationPolicy(XmlViolationPolicy.FATAL);
    htmlParser.setContentHandler(
      new ContentHandler() {
        @Override public void startPrefixMapping(String prefix, String uri) throws SAXException{}
        // Every style pushed during the document must be popped by its end, leaving only the entry
        // from reset.
        @Override public void startDocument() throws SAXException {
          assert propStack.size() == 1;
        }
        @Override public void endDocument() throws SAXException {
          assert propStack.size() == 1;
        }
        @Override public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
          // Upper-casing lets the parsers match names such as "P" or "BODY" whatever case the
          // source uses.
          topParser.onStartTag(localName.toUpperCase(), atts);
        }
        @Override public void characters(char[] ch, int start, int length) throws SAXException {
          topParser.characters(ch, start, length);
        }
        @Override public void endElement(String uri, String localName, String qName) throws SAXException {
          topParser.onEndTag(localName.toUpperCase());
        }
        @Override public void skippedEntity(String name) throws SAXException {}
        @Override public void setDocumentLocator(Locator locator) {}
        @Override public void processingInstruction(String target, String data) throws SAXException {}
        @Override public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
        @Override public void endPrefixMapping(String prefix) throws SAXException {}
      });
    // Failures are only logged; the segments built before the failure are still returned, with
    // rawLength taken from the offset reached.
    try {
      htmlParser.parse(new InputSource(reader));
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    } catch (SAXException e) {
      Log.e(TAG, e.getMessage());
    }

    parsedText.rawLength = rawOffset;
    return parsedText;
  }
}
