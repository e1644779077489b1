/*
 * Formats list tags during Html rendering: ul and ol items get a bullet or a number, plus a left
 * margin that grows by 15 per nesting level. A stack of open ul, ol and dd tags gives the depth,
 * and its top picks the style when an li closes.
 */
package app.model;

import android.text.Editable;
import android.text.Html;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Vector;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
    private int orderedIndex = 0;
    private Vector<String> listStack = new Vector<String>();

    @Override
    public void handleTag(
            boolean opening, 
            String tag, 
            Editable output, 
            XMLReader xmlReader) {
        if(tag.equals("ul") || tag.equals("ol") || tag.equals("dd")) {
            if(opening) {
                listStack.add(tag);
            } else {
            	listStack.remove(tag);
            }
            // Any list boundary, opening or closing, restarts ordered numbering at 1.
            orderedIndex = 0;
        } else if(tag.equals("li") && !opening) {
            appendListItem(output);
        }
    }

    private void appendListItem(Editable output) {
        if(listStack.lastElement().equals("ul")) {
            output.append("\n");
            String[] split = output.toString().split("\n");
            int lastIndex = split.length - 1;
            // split drops trailing empty strings, so the last element is the item's own line. For
            // example, output a, newline, foo, newline has length 6 and the last line foo has
            // length 3, so start is 6 minus 3 minus 1, which is 2, the index of f.
            int start = output.length() - split[lastIndex].length() - 1;
            output.setSpan(new BulletSpan(listStack.size() * 15), start, output.length(), 0);
        } else if(listStack.lastElement().equals("ol")) {
            orderedIndex++;
            output.append("\n");
            String[] split = output.toString().split("\n");
            int lastIndex = split.length - 1;
            int start = output.length() - split[lastIndex].length() - 1;
            output.insert(start, orderedIndex + ". ");
            output.setSpan(new LeadingMarginSpan.Standard(listStack.size() * 15), start, output.length(), 0);
        }
    }
}
