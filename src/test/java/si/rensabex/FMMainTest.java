package si.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicensingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class FMMainTest
{
    @Test
    public void refusedLicenceShowsTheInvalidLicenceScreenWithTheAndroidId()
    {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "LicensingService"), new LicensingServiceStandIn());
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d");

        FMMain main = Robolectric.buildActivity(FMMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FMCriticalError.class.getName(), next.getComponent().getClassName());
        assertEquals("Invalid licence", next.getStringExtra(FMCriticalError.HEADER));
        assertTrue(next.getStringExtra(FMCriticalError.TEXT).contains("1f2e3d"));
        assertTrue(main.isFinishing());
    }
}
