/*
 * Passed to runOnUiThread as a Runnable, so run executes on the UI thread and tells the adapter
 * the task's position changed.
 */
package app.ui;

class NotifyChangeThread extends Thread
{
    final SessionRefreshTask task;
    
    NotifyChangeThread(SessionRefreshTask task)
    {
        this.task = task;
    }
    
    @Override
    public void run() 
    {                                                   
        task.adapter.notifyItemChanged(task.position);
    }
}
