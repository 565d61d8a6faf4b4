/*
 * Converts the content of <body> into segments. Each start tag flushes buffered text and pushes a
 * style, which gains alignment or footnote data from the class and uuid attributes. It emits
 * chapter and label segments for an id, then runs that tag's handler from a name-keyed table. Each
 * end tag flushes text, runs the handler's end step and pops the style. Character data is buffered
 * between tags and flushed as text segments, with whitespace collapsed or, under PRE, split into
 * lines. A depth counter sends the end tag that closes the body on to the next parser.
 */
package ru.lanvivan.lib.render.parsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.segments.ChapterSegment;
import ru.lanvivan.lib.render.segments.ElasticHSpaceSegment;
import ru.lanvivan.lib.render.segments.EmHSpaceSegment;
import ru.lanvivan.lib.render.segments.EmMarginsShiftSegment;
import ru.lanvivan.lib.render.segments.ImageSegment;
import ru.lanvivan.lib.render.segments.LabelSegment;
import ru.lanvivan.lib.render.segments.LineCloseSegment;
import ru.lanvivan.lib.render.segments.LineFeedSegment;
import ru.lanvivan.lib.render.segments.ListItemSegment;
import ru.lanvivan.lib.render.segments.TextSegment;
import ru.lanvivan.lib.render.segments.VSoftMarginSegment;

/** handles <body> */
class BodyParser extends Parser {

  private static final String TAG = "BodyParser";

  private boolean pCount = true;
  /**
   * Depth of open tags since the body started; the end tag that arrives at depth 0 belongs to the
   * body itself.
   */
  private int level = 0;
  /**
   * Name of the last end tag handled; P uses it to indent a paragraph that directly follows
   * another.
   */
  private String lastClosedTag = null;
  /**
   * Text received since the last tag; null when nothing is pending.
   */
  private StringBuilder accumulatedChars = null;

  /** Used to keep numbers of the all level lists. The list starts from 1 (if 'OL'),
    * and from -1 if 'UL'. We handle <li> that way: if the top value from stack of
    * list numbers (peek) >0, then we use it as a list number, and increment the
    * value. If the top value (peek) <=0, then we use a bullet chosen by the
    * depth of the stack.
    */
  private Stack<Integer> listItemNumbers = new Stack<Integer>();

  /** handled <Tag>... events */
  private interface TagHandler {
    /** Method called when start tag token found. */
    void onStart(Attributes atts);
    /** Method called when end tag token found. */
    void onEnd();
  }
  /**
   * Raised on every P start and lowered on every DIV start; each TextSegment records its current
   * value.
   */
  public int numOfTextSegment = 0;

  /**
   * Matches a run of any whitespace, so the run can be collapsed to one space.
   */
  private static final Pattern wsMerger = Pattern.compile("\\s+");
  
  /**
   * Keys are upper-case tag names, as BMHtmlParser supplies them.
   */
  private Map<String,TagHandler> mapTag2Handler = new HashMap<String,TagHandler>();
  
  /**
   * Depths below 1 give bullets[0], depths in range give bullets[depth], and deeper levels reuse
   * the last bullet.
   */
  private char getBullet(int depth) {
    return depth > 0 && depth < Constants.bullets.length ?
      Constants.bullets[depth] : 
        ( depth>= Constants.bullets.length ?
          Constants.bullets[Constants.bullets.length - 1] : Constants.bullets[0]                 
          ) ;
  }

  /**
   * Copies the current style and stores the heading number in the heading bits; for example H3
   * sets 3 * 16 = 48. Bold is turned on or off per level. The margin is measured with the
   * heading's own style.
   */
  private void pushHeading(int heading) {
    TextProperties tp1 = new TextProperties(parsingHost.getTopTextProperties());
    // heading level is kept in bits 4..6 of the flags
    tp1.flags &= ~TextProperties.MASK_HEADING;
    tp1.flags |= heading * 16;
    if (Constants.headingBold[heading])
      tp1.flags |= TextProperties.BOLD;
    else
      tp1.flags &= ~TextProperties.BOLD;
    tp1.fontScale = Constants.headingSizes[heading];
    parsingHost.pushTextProperties(tp1);
    parsingHost.addSegment(new LineFeedSegment());
    parsingHost.addSegment(new VSoftMarginSegment(tp1, Constants.emTopHeadingVMargin));
  }

  /**
   * The bottom margin is taken from the heading style before that style is popped, so its size
   * follows the heading font.
   */
  private void popHeading(int heading) {
    parsingHost.addSegment(new LineFeedSegment());
    TextProperties tp2 = parsingHost.getTopTextProperties();
    parsingHost.addSegment(new VSoftMarginSegment(tp2, Constants.emBottomHeadingVMargin));
    parsingHost.popTextProperties(); // end of heading, return to the normal text
  }

  BodyParser() {
    mapTag2Handler.put(
      "SPAN",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
        }
        @Override public void onEnd() {
        }
      });

    mapTag2Handler.put(
      "DIV",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          parsingHost.addSegment(new LineFeedSegment());
        }
        @Override public void onEnd() {
          parsingHost.addSegment(new LineFeedSegment());
          TextProperties tp2 = parsingHost.getTopTextProperties();
          parsingHost.addSegment(new VSoftMarginSegment(tp2, 1.3f));          
        }
      });

    mapTag2Handler.put(
      "BR",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          parsingHost.addSegment(new LineFeedSegment());
        }
        @Override public void onEnd() {
        }
      });
    
    mapTag2Handler.put(
      "P",
      new TagHandler() {
        // tp1 already includes any class set on this P, so centered or right-aligned paragraphs
        // are not indented. The indent only follows a closing </p>. In
        // "<h1>x</h1><p>a</p><p>b</p>", only "b" is indented.
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          // INSIDE_BLOCK marks content of this paragraph; IMG passes it on to its segment.
          tp2.flags |= TextProperties.INSIDE_BLOCK;
          parsingHost.pushTextProperties(tp2);
          parsingHost.addSegment(new LineCloseSegment());
          parsingHost.addSegment(new VSoftMarginSegment(tp1, Constants.emParagraphVMargin));
          if ("P".equals(lastClosedTag) && !tp1.isCentered() && !tp1.isRightAligned())
            parsingHost.addSegment(new EmHSpaceSegment(tp1, Constants.emParagraphHMargin));
        }
        @Override public void onEnd() {
          parsingHost.addSegment(new LineCloseSegment());
          TextProperties tp2 = parsingHost.getTopTextProperties();
          // Right-aligned paragraphs get their own bottom margin constant.
          float emCount = tp2.isRightAligned() ? Constants.emRightParagraphVMargin : Constants.emParagraphVMargin;
          parsingHost.addSegment(new VSoftMarginSegment(tp2, emCount));
          parsingHost.popTextProperties(); // remove paragraph style on </p>
        }
      });

    mapTag2Handler.put(
      "H1",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          pushHeading(1);
        }
        @Override public void onEnd() {
          popHeading(1);
        }
      });

    mapTag2Handler.put(
      "H2",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          pushHeading(2);
        }
        @Override public void onEnd() {
          popHeading(2);
        }
      });

    mapTag2Handler.put(
      "H3",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          pushHeading(3);
        }
        @Override public void onEnd() {
          popHeading(3);
        }
      });

    mapTag2Handler.put(
      "H4",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          pushHeading(4);
        }
        @Override public void onEnd() {
          popHeading(4);
        }
      });

    mapTag2Handler.put(
      "H5",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          pushHeading(5);
        }
        @Override public void onEnd() {
          popHeading(5);
        }
      });

    mapTag2Handler.put(
      "H6",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          pushHeading(6);
        }
        @Override public void onEnd() {
          popHeading(6);
        }
      });

    mapTag2Handler.put(
      "EM",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          tp2.flags |= TextProperties.STRESS;
          // Emphasis inside right-aligned text is also scaled by its own factor.
          if (tp1.isRightAligned())
              tp2.fontScale *= Constants.emEmWithRightSize;
          parsingHost.pushTextProperties(tp2);
        }
        @Override public void onEnd() {
          parsingHost.popTextProperties();
        }
      });

    mapTag2Handler.put(
      "STRONG",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          tp2.flags |= TextProperties.STRONG;
          parsingHost.pushTextProperties(tp2);
        }
        @Override public void onEnd() {
          parsingHost.popTextProperties();
        }
      });

    mapTag2Handler.put(
      "CODE",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          tp2.flags |= TextProperties.CODE;
          parsingHost.pushTextProperties(tp2);
        }
        @Override public void onEnd() {
          parsingHost.popTextProperties();
        }
      });

    mapTag2Handler.put(
      "PRE",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          tp2.flags |= TextProperties.PRE;
          parsingHost.pushTextProperties(tp2);
        }
        @Override public void onEnd() {
          parsingHost.popTextProperties();
        }
      });

    mapTag2Handler.put(
      "B",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          tp2.flags |= TextProperties.BOLD;
          parsingHost.pushTextProperties(tp2);
        }
        @Override public void onEnd() {
          parsingHost.popTextProperties();
        }
      });

    mapTag2Handler.put(
      "I",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          tp2.flags |= TextProperties.ITALIC;
          parsingHost.pushTextProperties(tp2);
        }
        @Override public void onEnd() {
          parsingHost.popTextProperties();
        }
      });

    mapTag2Handler.put(
      "SUB",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          tp2.flags |= TextProperties.SUB;
          tp2.fontScale *= Constants.emSubSupSize;
          parsingHost.pushTextProperties(tp2);
        }
        @Override public void onEnd() {
          parsingHost.popTextProperties();
        }
      });

    mapTag2Handler.put(
      "SUP",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          tp2.flags |= TextProperties.SUP;
          tp2.fontScale *= Constants.emSubSupSize;
          parsingHost.pushTextProperties(tp2);
        }
        @Override public void onEnd() {
          parsingHost.popTextProperties();
        }
      });

    mapTag2Handler.put(
      "IMG",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          String uuid = atts.getValue("uuid");
          // An IMG without a non-empty uuid adds nothing.
          if (uuid != null && uuid.length() > 0) {
            TextProperties tp = parsingHost.getTopTextProperties();
            parsingHost.addSegment(new ImageSegment(tp, uuid, (tp.flags & TextProperties.INSIDE_BLOCK) != 0));
          }
        }
        @Override public void onEnd() {
        }
      });
    
    mapTag2Handler.put(
      "OL",
      new TagHandler() {
        // Each list adds a 3 em margin shift that its end reverses. OL counters start at 1, and UL
        // pushes -1 to mark bullets.
        @Override public void onStart(Attributes atts) {
          parsingHost.addSegment(new LineCloseSegment());
          parsingHost.addSegment(new EmMarginsShiftSegment(parsingHost.getTopTextProperties(), 3, 0));
          listItemNumbers.push(1);
        }
        @Override public void onEnd() {
          parsingHost.addSegment(new EmMarginsShiftSegment(parsingHost.getTopTextProperties(), -3, 0));
          parsingHost.addSegment(new LineCloseSegment());
          listItemNumbers.pop();
        }
      });

    mapTag2Handler.put(
      "UL",
      new TagHandler() {
        @Override public void onStart(Attributes atts) {
          parsingHost.addSegment(new EmMarginsShiftSegment(parsingHost.getTopTextProperties(), 3, 0));
          parsingHost.addSegment(new LineCloseSegment());
          listItemNumbers.push(-1);
        }
        @Override public void onEnd() {
          parsingHost.addSegment(new EmMarginsShiftSegment(parsingHost.getTopTextProperties(), -3, 0));
          parsingHost.addSegment(new LineCloseSegment());
          listItemNumbers.pop();
        }
      });

    mapTag2Handler.put(
      "LI",
      new TagHandler() {
        // Expects an enclosing OL or UL to have pushed a counter. If UL is in UL, the stack is
        // [-1, -1], so depth 1 selects bullets[1]. If OL is in UL, the stack is [-1, 1]; the first
        // item shows "1) " and the counter becomes 2.
        @Override public void onStart(Attributes atts) {
          parsingHost.addSegment(new LineCloseSegment());
          int counter = listItemNumbers.peek();
          String nmStr;
          if (counter <= 0)
            nmStr = getBullet(listItemNumbers.size() - 1) + "  ";
          else {
            nmStr = counter + ") ";
            listItemNumbers.pop();
            listItemNumbers.push(counter + 1);
          }
          parsingHost.addSegment(new ListItemSegment(parsingHost.getTopTextProperties(), nmStr));
        }
        @Override public void onEnd() {
          parsingHost.addSegment(new LineCloseSegment());
        }
      });

    mapTag2Handler.put(
      "A",
      new TagHandler() {
        // The link flag and target are only set for a non-empty href; otherwise an unflagged copy
        // is pushed, which still balances the pop in onEnd.
        @Override public void onStart(Attributes atts) {
          TextProperties tp1 = parsingHost.getTopTextProperties();
          TextProperties tp2 = new TextProperties(tp1);
          String href = atts.getValue("href");
          if (href != null && href.length() > 0) {
            tp2.flags |= TextProperties.HREF;
            tp2.href = href;
          }
          parsingHost.pushTextProperties(tp2);
        }
        @Override public void onEnd() {
          parsingHost.popTextProperties();
        }
      });

  }

  @Override public void onStartTag(String tag, Attributes atts) {
    assert tag != null;
    // Text received before this tag is flushed first, so it keeps the style that was active before
    // the tag.
    level++;
    pCount = tag.equals("P");
    if (tag.equals("P")) {
        numOfTextSegment += 1;
    }
    if (tag.equals("DIV"))
        numOfTextSegment -= 1;
    flushCharacters();
    TagHandler handler = mapTag2Handler.get(tag);
    // An unknown tag pushes no style. onEndTag also pops none for it, so the stack stays balanced
    // while level still counts it.
    if (handler == null)
      Log.e(TAG, "Unknown tag:" + tag);
    else {
      // Only one class value is honoured, compared without regard to case: right, center or
      // footnote.
      String styleClass = atts.getValue("class");
      boolean needNewTextProperties = false;
      TextProperties tp2 = new TextProperties(parsingHost.getTopTextProperties());
      if (styleClass != null && styleClass.length() > 0) {
        if (styleClass.equalsIgnoreCase("right")) {
          tp2.flags |= TextProperties.ALIGN_RIGHT;
          needNewTextProperties = true;
        } else if (styleClass.equalsIgnoreCase("center")) {
          tp2.flags |= TextProperties.ALIGN_CENTER;
          needNewTextProperties = true;
        } else if (styleClass.equalsIgnoreCase("footnote")) {
          tp2.flags |= TextProperties.FOOTNOTE;
          needNewTextProperties = true;
        }
      }
      String uuid = atts.getValue("uuid");
      // The FOOTNOTE flag may come from this tag's class or from an enclosing element; the
      // footnote text is fetched by this tag's uuid.
      if ((tp2.flags & TextProperties.FOOTNOTE) != 0) {
        assert uuid != null && uuid.length() > 0;
        if (uuid != null && uuid.length() > 0) {
          tp2.footnote = parsingHost.getFootnoteById(uuid);
          needNewTextProperties = true;
        }
      }
      // When nothing changed, the current entry is pushed again and shared, giving each tag
      // exactly one entry to pop.
      parsingHost.pushTextProperties(needNewTextProperties ? tp2 : parsingHost.getTopTextProperties());

      // If tag has 'id' field we should remember correspond segment position:
      String id = atts.getValue("id");
      // These segments come before the handler's own segments, so a label lands ahead of, for
      // example, a heading's line feed. A chapter mark precedes its label.
      if (id != null && id.length() > 0) {
        String chapterId = parsingHost.labelToChapter(id);
        if (chapterId != null)
          parsingHost.addSegment(new ChapterSegment(chapterId));
        parsingHost.addSegment(new LabelSegment(id));
      }

      handler.onStart(atts);
    }
  }

  @Override public void onEndTag(String tag) {
    assert tag != null;
    // level is 0 only for the body's own end tag; that tag is passed down the parser chain.
    if (level-- <= 0)
      passEndTag(tag);    // pass event to upper parser
    else {
      flushCharacters();
      TagHandler handler = mapTag2Handler.get(tag);
      if (handler == null)
        Log.e(TAG, "Unknown tag:" + tag);
      else {
        // The handler's end step runs before the tag's own style is popped, because handlers such
        // as P pop the extra entry they pushed on top of it.
        handler.onEnd();
        lastClosedTag = tag;
        parsingHost.popTextProperties();  // pop the style
      }
    }
  }

  private void flushCharacters() {
    if (accumulatedChars != null) {
      TextProperties tp = parsingHost.getTopTextProperties();

      boolean isPre = (tp.flags & TextProperties.PRE) != 0;
      // Line endings are normalized: "\n\r" becomes "\n", "\r\n" becomes "\n\n", and a lone '\r'
      // becomes '\n'.
      if (isPre) {
        String str = accumulatedChars.toString()
          .replace("\n\r", "\n")
          .replace("\r\n", "\n\n")
          .replace('\r', '\n');
        // Line breaks are normalized before splitting: "a\r\nb" becomes "a\n\nb", which yields the
        // lines "a", "" and "b". Trailing empty strings are kept, so a break that ends this run
        // still ends its line before text that follows an inline tag.
        String[] lines = str.split("\n", -1);
        boolean firstLine = true;
        // Every line after the first is preceded by a line feed, and an empty line adds only that
        // line feed.
        for (String line: lines) {
          if (firstLine)
            firstLine = false;
          else
            parsingHost.addSegment(new LineFeedSegment()); 
          if (line.length() > 0)
            addTextSegment(tp, line.toCharArray());
        }
      } else {
        // Collapses every whitespace run to one space; for example, "  a \n b  " becomes " a b ".
        String str = wsMerger.matcher(accumulatedChars.toString()).replaceAll(" ");

        boolean startsWithSpace = str.startsWith(" ");
        if (startsWithSpace) {
            // A run that is only a single space returns here before accumulatedChars is cleared.
            // It stays buffered and merges into the next run.
            if (str.length() <= 1)
                return;
            parsingHost.addSegment(new ElasticHSpaceSegment(tp));
        }

        boolean endsWithSpace = str.endsWith(" ");
        // Outer spaces become elastic space segments instead of text; " a b " yields space, "a b",
        // space.
        if (startsWithSpace || endsWithSpace)
          str = str.trim();

        addTextSegment(tp, str.toCharArray());

        if (endsWithSpace)
          parsingHost.addSegment(new ElasticHSpaceSegment(tp));
      }

      accumulatedChars = null; // next characters should go to a new string buffer
    }
  }

  /**
   * Records, for each word, the index where it ends: the first whitespace of each run, plus the
   * text length. "ab  cd" gives [2, 6], and "" gives [0]. If a whitespace run reaches the end of
   * the text, no final entry is added, so "ab " gives [2].
   */
  private void addTextSegment(TextProperties tp, char[] text) {
    // Calculates ends for words (nearly strtok):
    ArrayList<Integer> tmpWordEnds = new ArrayList<Integer>();
    int textStart = 0;
    int textEnd = text.length;
    int i;
    for (i=textStart; i <= textEnd; i++) {
      if (i == textEnd) {
        tmpWordEnds.add(i);
        break;
      }
      skip: switch(text[i]) {
      case ' ':
      case '\t':
      case '\n':
      case '\r':
        tmpWordEnds.add(i);
        // skip the rest of the whitespace run
        for (i++; i<textEnd; i++) {
          switch(text[i]) {
          case ' ':
          case '\t':
          case '\n':
          case '\r':
            continue;
          default:
            // Leaves i on the first non-whitespace character; the outer loop's increment then
            // steps past it, which is harmless because it cannot end a word.
            break skip;
          }
        }
        break;
      default:
        break;
      }
    }

    int wordEnds[] = new int[tmpWordEnds.size()];
    for (i=0; i<tmpWordEnds.size(); i++)
      wordEnds[i] = tmpWordEnds.get(i);
    parsingHost.addSegment(
        new  TextSegment(tp, text, 0, text.length, wordEnds, 0, wordEnds.length, false, this.numOfTextSegment));
  }

  /**
   * SAX may split one text run over several calls, so pieces are joined before flushing. This lets
   * whitespace collapsing and word splitting see the whole run.
   */
  @Override public void characters(char[] ch, int start, int length) {
    String str = new String(ch, start, length);
    if (str.length() == 0)
      return;

    if (accumulatedChars == null)
      accumulatedChars = new StringBuilder(str);
    else
      accumulatedChars.append(str);
  }

}
