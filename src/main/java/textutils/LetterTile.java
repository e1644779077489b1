/*
 * Gathers string, character and number helpers in one stateless final class. Each helper is a
 * static method that passes its arguments unchanged to a static method of another class and
 * returns that result as is. Most calls go to FacebookFriend. The starts-with, ends-with, replace,
 * blank and byte-encoding helpers go to StringOps, the number parsers to NumberParsing,
 * appendElement to Appending, normalizeText to Target and singleChar to StringsBase. Behavior on
 * null, empty or out-of-range input is whatever the target method does.
 */
package textutils;

import functions.Transform;

import java.io.IOException;
import java.util.List;

public final class LetterTile extends StringsBase {
    /**
     * Three-argument form; the padToLengthDefault variant adds an int and an Object that this
     * class passes along without reading.
     */
    public static final String padToLength(String text, int length, char padChar) {
        return FacebookFriend.padToLength(text, length, padChar);
    }

    /**
     * Returns a raw List, so the element type is set by FacebookFriend.splitByChars and reads by
     * callers are unchecked.
     */
    public static final List splitByChars(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int defaults, Object marker) {
        return FacebookFriend.splitByChars(text, delimiters, ignoreCase, limit, defaults, marker);
    }

    public static final int lastIndexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase, int defaults, Object marker) {
        return FacebookFriend.lastIndexOfChar(text, ch, startIndex, ignoreCase, defaults, marker);
    }

    public static final List splitByStrings(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int defaults, Object marker) {
        return FacebookFriend.splitByStrings(text, delimiters, ignoreCase, limit, defaults, marker);
    }

    public static final String substringBeforeChar(String text, char delimiter, String missing, int defaults, Object marker) {
        return FacebookFriend.substringBeforeChar(text, delimiter, missing, defaults, marker);
    }

    /**
     * Plain form in StringOps; startsWithDefault below takes the extra int and Object arguments as
     * well.
     */
    public static final boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringOps.startsWith(text, prefix, ignoreCase);
    }

    public static final String substringAfterLast(String text, char delimiter, String missing) {
        return FacebookFriend.substringAfterLast(text, delimiter, missing);
    }

    public static final String substringBeforeString(String text, String delimiter, String missing, int defaults, Object marker) {
        return FacebookFriend.substringBeforeString(text, delimiter, missing, defaults, marker);
    }

    public static final int indexOfString(CharSequence text, String str, int startIndex, boolean ignoreCase, int defaults, Object marker) {
        return FacebookFriend.indexOfString(text, str, startIndex, ignoreCase, defaults, marker);
    }

    public static final String padToLengthDefault(String text, int length, char padChar, int defaults, Object marker) {
        return FacebookFriend.padToLengthDefault(text, length, padChar, defaults, marker);
    }

    public static final boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int defaults, Object marker) {
        return FacebookFriend.contains(text, other, ignoreCase, defaults, marker);
    }

    public static final CharSequence trim(CharSequence text) {
        return FacebookFriend.trim(text);
    }

    /**
     * Declares IOException because writing to an Appendable can fail, and the exception propagates
     * from Appending.appendElement uncaught.
     */
    public static final void appendElement(Appendable appendable, Object element, Transform transform) throws IOException {
        Appending.appendElement(appendable, element, transform);
    }

    public static final String substringAfterChar(String text, char delimiter, String missing, int defaults, Object marker) {
        return FacebookFriend.substringAfterChar(text, delimiter, missing, defaults, marker);
    }

    public static final int lastIndexOfString(CharSequence text, String str, int startIndex, boolean ignoreCase, int defaults, Object marker) {
        return FacebookFriend.lastIndexOfString(text, str, startIndex, ignoreCase, defaults, marker);
    }

    /**
     * This is the only helper here that forwards to Target.
     */
    public static final String normalizeText(String text) {
        return Target.normalizeText(text);
    }

    public static final int indexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase, int defaults, Object marker) {
        return FacebookFriend.indexOfChar(text, ch, startIndex, ignoreCase, defaults, marker);
    }

    public static final boolean startsWithDefault(String text, String prefix, boolean ignoreCase, int defaults, Object marker) {
        return StringOps.startsWithDefault(text, prefix, ignoreCase, defaults, marker);
    }

    public static final String replaceChar(String text, char oldChar, char newChar, boolean ignoreCase, int defaults, Object marker) {
        return StringOps.replaceChar(text, oldChar, newChar, ignoreCase, defaults, marker);
    }

    public static final String replaceString(String text, String oldValue, String newValue, boolean ignoreCase, int defaults, Object marker) {
        return StringOps.replaceString(text, oldValue, newValue, ignoreCase, defaults, marker);
    }

    /**
     * A boxed Integer lets a null result pass through; unboxing it into an int without a check
     * throws NullPointerException.
     */
    public static final Integer parseIntOrNull(String text) {
        return NumberParsing.parseIntOrNull(text);
    }

    public static final String substringAfterLastDefault(String text, char delimiter, String missing, int defaults, Object marker) {
        return FacebookFriend.substringAfterLastDefault(text, delimiter, missing, defaults, marker);
    }

    /**
     * Like parseIntOrNull, a null Long must be checked before unboxing.
     */
    public static final Long parseLongOrNull(String text) {
        return NumberParsing.parseLongOrNull(text);
    }

    public static final boolean endsWithDefault(String text, String suffix, boolean ignoreCase, int defaults, Object marker) {
        return StringOps.endsWithDefault(text, suffix, ignoreCase, defaults, marker);
    }

    /**
     * The byte encoding, including its charset, is chosen entirely by StringOps.encodeToBytes.
     */
    public static final byte[] encodeToBytes(String text) {
        return StringOps.encodeToBytes(text);
    }

    /**
     * Qualified with StringsBase because this static method hides the inherited one with the same
     * signature; an unqualified call would call itself and recurse until the stack overflows.
     */
    public static final char singleChar(CharSequence text) {
        return StringsBase.singleChar(text);
    }

    /**
     * Forwards to StringOps, not to the superclass.
     */
    public static final boolean isBlank(CharSequence text) {
        return StringOps.isBlank(text);
    }

    /**
     * Same argument order as substringAfterChar, with a String delimiter in place of a char.
     */
    public static final String substringAfterString(String text, String delimiter, String missing, int defaults, Object marker) {
        return FacebookFriend.substringAfterString(text, delimiter, missing, defaults, marker);
    }
}
