/*
 * Entry activity. It sets up the globals, the Log package name and a fresh InstallState, then
 * decides whether the game can start. When license checks are on and is_amazon_device is false, it
 * binds the license service and continues only from onServiceConnected, after LicenseChecker
 * accepts the license for the parsed Android ID. Otherwise it goes straight on. checkInstallData
 * then either sends the user to FMTextureDetector when an install is needed or lets the game
 * activity launch. The failure cases end in FMCriticalError.
 */
package si.rensabex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import java.math.BigInteger;

import si.rensabex.license.LicenseChecker;

import calrovex.fm15.R;

public class FMMain extends Activity
{
    private static final boolean ENABLE_LOGGING = true;

    /**
     * Null until onCreate creates it; the ServiceConnection callbacks log through it.
     */
    Log log = null;

    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that was made.
     */
    boolean service_bound = false;
    Context application_context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        application_context = this.getApplicationContext();

        // Must run before is_amazon_device is read below.
        FMGlobals.initialise(application_context);

        // Set before this class creates its Log.
        Log.set_package_name(application_context.getPackageName());
        log = new Log(getClass(), ENABLE_LOGGING);

        // Reset the install state.

        InstallState.createInstance(application_context);

        // setPackage makes the service intent explicit, as service binding expects.
        Intent intent = new Intent(LicenseChecker.getServiceName());
        intent.setPackage(LicenseChecker.getServicePackage());

        if (FMGlobals.check_license && !FMGlobals.is_amazon_device)
        {
            // BIND_AUTO_CREATE starts the service if needed. The result arrives later in
            // onServiceConnected, which carries on from here.
            service_bound = bindService(intent, license_service, Context.BIND_AUTO_CREATE);

            // A false result means the system could not bind the service, and the app stops at the
            // error.
            if (!service_bound)
            {
                String header_string;
                header_string = getResources().getString(R.string.failed_bind_license_header);

                String text_string;
                text_string = getResources().getString(R.string.failed_bind_license_text);

                FMCriticalError.criticalError(FMMain.this, header_string, text_string);
            }
        }
        else
        {
            // If we're running on a device
            // that doesn't need license checks,
            // we can proceed directly.

            if (checkInstallData())
            {
                launchGameActivity();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (this.service_bound)
        {
            unbindService(license_service);
            // Clearing the flag keeps a repeated onDestroy from unbinding twice.
            service_bound = false;
        }
    }



    private ServiceConnection license_service = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service_binder)
        {
            log.i("onServiceConnected");

            // Install data is checked only after a valid license, and the game launches only if
            // both pass.
            if (checkLicense(service_binder))
            {
                if (checkInstallData())
                {
                    launchGameActivity();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            log.i("onServiceDisconnected");
        }
    };

    private boolean checkLicense(IBinder service_binder)
    {
        log.i("checkLicense - checking license");

        // Check the license status.
        LicenseChecker checker = new LicenseChecker();

        // Force an exit with an error message if the check fails.
        // Used for error messages.
        String android_id;
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID is replaced by "0" for both parsing and the message.
        if (android_id == null) { android_id = "0"; }

        // Convert the Android ID string to a long.
        BigInteger hex_integer;
        hex_integer = BigInteger.ZERO;

        final int HEXADECIMAL = 16;

        try
        {
            // Parsed as base 16, so "ff" gives 255. An ID with non-hex characters leaves zero, and
            // longValue keeps only the low 64 bits of a longer number.
            hex_integer = new BigInteger(android_id, HEXADECIMAL);
        }
        catch (NumberFormatException error)
        {
            // We failed to convert the Android ID.
            // Just set the number to zero.

            hex_integer = BigInteger.ZERO;
        }

        boolean valid_license;
        // Only a return value of 0 from validate counts as valid.
        valid_license = (checker.validate(service_binder, this.application_context, hex_integer.longValue()) == 0);

        if (!valid_license)
        {
            String header_string;
            header_string = getResources().getString(R.string.invalid_license_header);

            String quota_string;
            quota_string = getResources().getString(R.string.invalid_license_text);

            String android_id_string;
            android_id_string = getResources().getString(R.string.android_id_message);
            // The message shows the raw ID string, not the parsed number.
            android_id_string = String.format(android_id_string, android_id);

            String error_text;
            error_text = quota_string + " " + android_id_string;

            // Show an error message text and force an application exit.
            FMCriticalError.criticalError(FMMain.this, header_string, error_text);
        }

        log.i("checkLicense - valid license: " + String.valueOf(valid_license));

        // When the result is false, the error has already been shown, so the caller only has to
        // stop.
        return valid_license;
    }

    private boolean checkInstallData()
    {
        log.i("checkInstallData - checking install data");

        // Install the files if we haven't verified a successful install.
        boolean has_correct_data = false;

        InstallState install_state = InstallState.getInstance();

        String install_location = install_state.get_install_location();

        if (install_location == null)
        {
            // There is no install location.

            String header_string;
            header_string = getResources().getString(R.string.no_storage_detected_header);

            String body_string;
            body_string = getResources().getString(R.string.no_storage_detected_body);

            FMCriticalError.criticalError(FMMain.this, header_string, body_string);

        }
        else
        {
            // Check the install state.
            install_state.checkInstallSituation();

            boolean needs_install;
            // Read after checkInstallSituation has run on the same singleton.
            needs_install = InstallState.getInstance().needsInstall();

            if (needs_install)
            {
                // When an install is needed, this activity hands over to FMTextureDetector and
                // finishes. It returns false, so callers do not also launch the game.
                Intent next_activity = new Intent(this, FMTextureDetector.class);
                startActivity(next_activity);
                finish();
            }

            log.i("checkInstallData - install needed: " + String.valueOf(needs_install));

            has_correct_data = !needs_install;
        }

        // Also false when there is no install location, after that error has been shown.
        return has_correct_data;
    }

    private void launchGameActivity()
    {
        log.i("launchGameActivity - launching main activity");

        Intent next_activity = new Intent(this, FMActivity.class);
        startActivity(next_activity);
        // Finishing keeps back navigation from returning to this entry activity.
        finish();
    }
}
