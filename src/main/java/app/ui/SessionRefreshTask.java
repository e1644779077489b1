/*
 * Runs on a background thread to load a status friend's profile picture once, then posts a
 * NotifyChangeThread so that the adapter rebinds that row.
 */
package app.ui;

import app.codec2.GameSettings;
import app.model.Friend;
import app.model.ProfileImageLoader;

class SessionRefreshTask implements Runnable
{
    final FriendsAdapter adapter;
    final int position;
    
    SessionRefreshTask(FriendsAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void run()
    {          
        try
        {
            ProfileImageLoader imageLoader = new ProfileImageLoader(adapter.activity, GameSettings.FacebookDataType.FB_SESSIONS);
            Friend friend = adapter.friends.get(position);
            
            // The flag is set before the load, so the rebind this triggers, which starts another
            // task, stops here instead of looping. Any exception, such as a position past a
            // shrunken list, is swallowed.
            if (!friend.hasDetails)
            {
                friend.hasDetails = true;
                imageLoader.loadFacebookPicture(friend.getGuid(), friend.getStatus());
                
                adapter.activity.runOnUiThread(new NotifyChangeThread(this));
            }
            
        }
        catch (Exception ex) {}
    }
}
