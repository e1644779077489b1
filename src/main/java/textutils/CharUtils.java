/*
 * Re-exposes ChatRoom.codeOf; the qualified call avoids this hiding method calling itself.
 */
package textutils;

public final class CharUtils extends ChatRoom {
    public CharUtils() {
    }

    public static final int codeOf(char ch) {
        return ChatRoom.codeOf(ch);
    }
}
