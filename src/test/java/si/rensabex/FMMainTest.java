package si.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import si.rensabex.license.LicenseChecker;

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

    @Test
    public void failedBindShowsTheBindFailureScreen()
    {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(LicenseChecker.getServiceName());

        FMMain main = Robolectric.buildActivity(FMMain.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("Licence check failed", next.getStringExtra(FMCriticalError.HEADER));
        assertTrue(main.isFinishing());
    }

    private static boolean serviceAsked()
    {
        return ShadowLog.getLogsForTag("LicenseChecker").stream().anyMatch(item -> item.msg.startsWith("---- onTransact"));
    }

    @Test
    public void cachedLicenceThatDoesNotVerifyIsRefusedAndRemoved() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        File data = new File(application.getFilesDir(), "fmc2015j.lic");
        File signature = new File(application.getFilesDir(), "fmc2015j.cil");
        Files.write(data.toPath(), "0|42|calrovex.fm15|1|user|0".getBytes());
        Files.write(signature.toPath(), "AAAA".getBytes());

        assertEquals(LicenseChecker.NOT_LICENSED, new LicenseChecker().validate(new LicensingServiceStandIn(), application, 42));
        assertFalse(serviceAsked());
        assertFalse(data.exists());
        assertFalse(signature.exists());
    }

    @Test
    public void dataFileWithoutItsSignatureIsNoLicenceSoTheServiceIsAsked() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        File data = new File(application.getFilesDir(), "fmc2015j.lic");
        Files.write(data.toPath(), "0|42|calrovex.fm15|1|user|0".getBytes());

        assertEquals(LicenseChecker.NOT_LICENSED, new LicenseChecker().validate(new LicensingServiceStandIn(), application, 42));
        assertTrue(serviceAsked());
        assertFalse(data.exists());
    }
}
