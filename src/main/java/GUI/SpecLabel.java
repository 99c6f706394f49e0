package GUI;

import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;

/**
 * This class contains the String to AttributedString converter and all other functions to deal with styling/informations of the spectrum panel.
 */
public class SpecLabel {

    /**
     * Turns <sup>…</sup> and <sub>…</sub> markup into plain text carrying superscript or subscript
     * ranges, set in 15-point type.
     */
    public static AttributedString styleString(String input) {
        AttributedString as = new AttributedString(input);
        ArrayList<StringAttribute> atts = new ArrayList<StringAttribute>();
        int index = input.indexOf("<");
        while (index >= 0) {
            //should be a open tag <XXX>
            String tag = input.substring(index, Math.min(index + 5, input.length()));
            
            if (tag.equals("<sup>")) {
                int from = index;
                int to = input.indexOf("</sup>");                
                // Cuts out both tags; the text between them shifts left by the five characters of
                // the opening tag.
                input = input.substring(0, from) + input.substring(from + 5, to) + input.substring(to + 6, input.length());
                // The range ends at to - 5 because of that shift. Example: in "m<sup>2</sup>",
                // from is 1 and "</sup>" is at 7, giving "m2" with range 1 to 2.
                atts.add(new StringAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, from, to - 5));
                
            } else if (tag.equals("<sub>")) {
                int from = index;
                int to = input.indexOf("</sub>");
                input = input.substring(0, from) + input.substring(from + 5, to) + input.substring(to + 6, input.length());
                atts.add(new StringAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, from, to - 5));
            } else {
                // a "<" that opens neither tag stays in the text
                index++;
            }
            
            // The text before index holds no tag; after a cut, the text that followed the tag
            // starts at index.
            index = input.indexOf("<", index);
        }

        //create the attributed string with new text string. length now matches with atts.ranges!
        as = new AttributedString(input);
        
        as.addAttribute(TextAttribute.SIZE, 15);
        for (StringAttribute attribute : atts) {
            as.addAttribute(attribute.getAtt(), attribute.getAttValue(), attribute.getFrom(), attribute.getTo());
        }
        
        return as;
    }

    /**
     * Removes the same tags as styleString and returns plain text, e.g. "m<sub>2</sub>" gives
     * "m2".
     */
    public static String noStyle(String input) {
        int index = input.indexOf("<");
        while (index >= 0) {
            //should be a open tag <XXX>
            String tag = input.substring(index, Math.min(index + 5, input.length()));

            if (tag.equals("<sup>")) {
                int from = index;
                int to = input.indexOf("</sup>");
                input = input.substring(0, from) + input.substring(from + 5, to) + input.substring(to + 6, input.length());
            } else if (tag.equals("<sub>")) {
                int from = index;
                int to = input.indexOf("</sub>");
                input = input.substring(0, from) + input.substring(from + 5, to) + input.substring(to + 6, input.length());
            } else {
                index++;
            }
            index = input.indexOf("<", index);
        }

        return input;
    }

    /**
     * A single attribute together with its start (inclusive) and end (exclusive) index in the
     * stripped text.
     */
    private static class StringAttribute {

        TextAttribute att;
        Integer attValue;
        int from;
        int to;

        public StringAttribute(TextAttribute att, Integer attValue, int from, int to) {
            this.att = att;
            this.attValue = attValue;
            this.from = from;
            this.to = to;
        }

        public TextAttribute getAtt() {
            return att;
        }

        public Integer getAttValue() {
            return attValue;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }
    }
}
