/*
 * Orders friends alphabetically by name, ignoring case, reducing compareToIgnoreCase's result to
 * -1, 0 or 1.
 */
package app.model;

import java.util.Comparator;

public class FriendNameComparator implements Comparator<Friend> {
    @Override
    public int compare(Friend f1, Friend f2) {
        if (f1.getName().compareToIgnoreCase(f2.getName()) < 0) {
            return -1;
        } else if (f1.getName().compareToIgnoreCase(f2.getName()) > 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
