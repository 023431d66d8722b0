/*
 * List-screen counterpart of UcActivity, built on ListActivity with the same notification rules.
 * Resuming cancels the app notification. Stopping looks at the base activity of the top running
 * task: the notification is cancelled if that class name starts with this app's package name, and
 * started for anything else. List screens inherit this by extending the class.
 */
package cn.com.galvevio.uc.ui;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.res.Configuration;

import cn.com.galvevio.uc.util.UiUtils;

public class UcListActivity extends ListActivity
{
    private String activityName = null;
    private ActivityManager am = null;

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        // Runs before super.onResume, so the notification is hidden as the list comes to the
        // front.
        UiUtils.cancelUcNotification(this);
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Requests only one running task and takes its base activity, which is the task currently
        // in front when this list screen stops.
        activityName = am.getRunningTasks(1).get(0).baseActivity.getClassName();
        // Keep the notification hidden while another screen of this app is in front
        if (null != activityName && activityName.startsWith(this.getPackageName()))
        {
            UiUtils.cancelUcNotification(this);
        }
        else
        {
            UiUtils.startUcNotification(this);
        }
        super.onStop();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            int orientation = this.getResources().getConfiguration().orientation;
        }
    }
}
