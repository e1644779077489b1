/*
 * Orders friend entries by ascending slot, using Integer.compare rather than subtraction, so no
 * overflow.
 */
package app.model;

import com.garnera.dranenix.MyFriendsActivity;

import java.util.Comparator;

public class FriendRankComparator implements Comparator<MyFriendsActivity.FriendEntry>
{
    @Override
    public int compare(MyFriendsActivity.FriendEntry f1, MyFriendsActivity.FriendEntry f2)
    {
        return Integer.compare(f1.slot, f2.slot);
    }
}
