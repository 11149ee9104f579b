package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import si.rensabex.FMMain;

/**
 * Starts the app as a device would, with Robolectric as the host: the host's part is only to bind
 * Google Play's licensing service (its stand-in) and to mount external storage. It launches FMMain,
 * follows the screens it starts, and prints the one it reached with its text, then the app's log.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "LicensingService"), new LicensingServiceStandIn());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Activity screen = Robolectric.buildActivity(FMMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity())
        {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("  " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
        }
        System.out.println("Log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            System.out.println("  " + item.tag + ": " + item.msg);
        }
    }
}
