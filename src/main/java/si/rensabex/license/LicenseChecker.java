/*
 * Checks whether the app is licensed through the platform's com.android.vending licensing service,
 * and caches a verified response in two private files. validate either loads the cached response
 * from the app's files directory, or sends a request over the given service binder and polls until
 * a callback arrives. The listener is a fresh LicenseChecker passed as a binder; its onTransact
 * fills the static License and clears the busy flag. The response is then checked against the
 * nonce, package name and signature. A LICENSED result is saved for later calls, and any other
 * result deletes the cached files. Because this state lives in static fields, it is shared by all
 * instances.
 */
package si.rensabex.license;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.concurrent.Semaphore;

import si.rensabex.thirdparty.Security;

public class LicenseChecker extends Binder
{
    // License response codes.
    public static final int LICENSED = 0x0;
    /**
     * verifyLicenseResponse passes any code other than LICENSED through unchanged as the result of
     * validate.
     */
    public static final int NOT_LICENSED = 0x1;
    public static final int LICENSED_OLD_KEY = 0x2;
    public static final int ERROR_NOT_MARKET_MANAGED = 0x3;
    public static final int ERROR_SERVER_FAILURE = 0x4;
    public static final int ERROR_OVER_QUOTA = 0x5;

    /**
     * Interface descriptor written as the token of the outgoing request.
     */
    private static final String LICENSE_SERVICE = "com.android.vending.licensing.ILicensingService";
    private static final String LICENSE_PACKAGE = "com.android.vending";
    /**
     * Interface descriptor that the service's callback must carry; onTransact enforces it before
     * reading.
     */
    private static final String LICENSE_LISTENER =  "com.android.vending.licensing.ILicenseResultListener";

    public static String getServicePackage()
    {
        return LICENSE_PACKAGE;
    }

    public static String getServiceName()
    {
        return LICENSE_SERVICE;
    }

    @Override
    public boolean onTransact(int op, Parcel in, Parcel reply, int flags)
    {
        Log.i("LicenseChecker", "---- onTransact: op=" +
                String.valueOf(op));

        switch (op)
        {
            // Transaction code 1 is the result callback: an int response code followed by the
            // signed data string and the signature string, read in that order.
            case 1:
                in.enforceInterface(LICENSE_LISTENER);

                // mLicense is static, so the callback fills the License that validate created,
                // even though it runs on the separate listener instance.
                if (mLicense != null)
                {
                    mLicense.result = in.readInt();
                    mLicense.data = in.readString();
                    mLicense.signature = in.readString();
                }

                // Clearing the flag releases the polling loop in waitForTransaction; this happens
                // even when no License is waiting.
                isBusy = false;
                break;
            default:
                break;
        }

        // Returning true for every code reports each transaction as handled.
        return true;
    }

    // License data received from the licensing service.
    public class License
    {
        public int result = NOT_LICENSED;
        public String data = null;
        public String signature = null;
    }

    /**
     * Returns -1 for a null license and 0 when a LICENSED response matches the nonce and package
     * name and its signature verifies against the embedded key. A LICENSED response that fails any
     * of these checks returns 1; otherwise the service's own code is returned.
     */
    int verifyLicenseResponse(long nonce, String packageName, License result)
    {
        if (result == null)
            return -1;

        int response = 1;//NOT_LICENSED;
        // Parsed before the code is checked, but its fields are used only in the LICENSED branch.
        LicenseResponse licenseResponce = LicenseResponse.parse(result.data);

        if (result.result == LICENSED)
        {
            // Initialize the public key.
            PublicKey key = Security.generatePublicKey(mBase64PublicKey);

            // Validate response
            if ((nonce == licenseResponce.nonce) &&
                    (packageName.compareTo(licenseResponce.packageName) == 0) &&
                    (Security.verify(key, result.data, result.signature) == true))
            {
                response = 0; //LICENSED;
            }
        }
        else
        {
            response = result.result;
        }

        return response;
    }

    /**
     * Set in initiateTransaction and cleared by onTransact.
     */
    private static boolean isBusy = false;
    /**
     * The License being filled for the current validate call; validate sets it back to null once
     * verification is done.
     */
    private static License mLicense = null;
    /**
     * Names of the data file and the signature file in the app's private files directory; both
     * must exist for the cache to be used.
     */
    private static String FMC_LICENSE_FILE_NAME = "fmc2015j.lic";
    private static String FMC_LICENSE_SIG_FILE_NAME = "fmc2015j.cil";

    /**
     * Base64 text passed to Security.generatePublicKey to verify response signatures.
     */
    static final String mBase64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl9vyYgH3yphdDNqZsrpmPf4lUr7P4/bRYHtWX6HeI/Wuw5//+pchtA3Mjqr0RrlXjk12EZ/nABuwVrMicMB3rBWp7umNj0CO+X95WTBqEUHKo70tUEYVO/r4ya9+Wz7z0eJantQxHCTCvDMzCPn7zlJuaqPSyYgBwKluPu32/kVp9Ta6U0JPBR5WDuSaDpLl4jREoH5EL4O6CX+PpEvEvVDaa5Tns7VXmHDYWjExegJhASZQAUuQVL3Qe2OgPaeSMNouVPpTaVLvWt4CMlUsaeI+VJyVz1ZsYBSE1L79khsYCfL8u+hnCSF+IJq+CO40lxv6Q/DOfI0fk+lXATT8cwIDAQAB";

    static Semaphore mSemaphore = new Semaphore(1);

    // Blocks until we know whether we're licensed or not.
    public int validate(IBinder service, Context context, long master_code)
    {
        // The package name is sent to the service and later compared with the one inside the
        // response; master_code serves as the nonce in both places.
        String packageName = context.getPackageName();

        // Create a new license and use this in the callback.
        mLicense = new License();

        // Does the license exist as a file in our internal storage?
        boolean exists = isLicenseAvailable(context);

        // loadLicense returns null when a file cannot be read or its data does not parse;
        // verification then yields -1, which also removes the cache.
        if (exists == true)
        {
            // Recreate the license in memory
            mLicense = loadLicense(context);
        }
        else
        {
            // The license file doesn't exist, contact the licensing service and remember the result

            // Initiate the service call...
            initiateTransaction(service, context, master_code, packageName);

            // Wait for service to finish...
            waitForTransaction();
        }

        // Verify the license response...
        int result = verifyTransaction(master_code, context, packageName, mLicense);

        // Don't hold on to objects!
        mLicense = null;

        return result;
    }

    private void waitForTransaction()
    {
        // Polls every 50 ms, and an interrupt is ignored so waiting resumes.
        while (isBusy == true)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private int verifyTransaction(long master_code, Context context, String packageName, License license)
    {
        int result = verifyLicenseResponse(master_code, packageName, license);

        // A response that fails verification, whether cached or fresh, removes both cache files,
        // so the next call contacts the service again.
        if (result != LICENSED)
        {
            // After a successful check both cache files are rewritten, even when the license was
            // just loaded from them.
            removeLicense(context);
        }
        else
        {
            // Save file to allow future checks to work
            saveLicense(context,  license.data, mLicense.signature);
        }

        return result;
    }

    public License loadLicense(Context context)
    {
        License license = null;

        byte [] data;
        byte [] signature;

        try
        {
            File file = new File(context.getFilesDir() + "/" + FMC_LICENSE_FILE_NAME);

            FileInputStream fin = new FileInputStream(file);
            // The buffer is sized to the whole file, and the data is read with a single read call.
            data = new byte[(int) file.length()];
            fin.read(data);
            fin.close();

            File file1 = new File(context.getFilesDir() + "/" + FMC_LICENSE_SIG_FILE_NAME);

            FileInputStream fin1 = new FileInputStream(file1);
            signature = new byte[(int) file1.length()];
            fin1.read(signature);
            fin1.close();
        }
        catch (FileNotFoundException ex)
        {
            // A missing or unreadable file makes the method return null.
            return license;
        }
        catch (IOException ex)
        {
            return license;
        }

        license = this.new License();

        LicenseResponse licenseResponce = LicenseResponse.parse(new String(data));
        // Data that does not parse discards the cached license entirely.
        if (licenseResponce == null)
        {
            license = null;
        }
        else
        {
            license.data = new String(data);
            license.signature = new String (signature);
            // The result code comes from the parsed data, since the cache stores no separate code.
            license.result = licenseResponce.responseCode;
        }

        return license;
    }

    private boolean isLicenseAvailable(Context context)
    {
        File lic = new File(context.getFilesDir() + "/" + FMC_LICENSE_FILE_NAME);
        File lic2 = new File(context.getFilesDir() + "/" + FMC_LICENSE_SIG_FILE_NAME);

        if (lic.exists() == true && lic2.exists() == true)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void saveLicense(Context context, String data, String signature)
    {
        try
        {
            // MODE_PRIVATE restricts the files to this app; an IOException is ignored, so a failed
            // save does not change the result returned.
            FileOutputStream outputStream = context.openFileOutput(FMC_LICENSE_FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
            outputStream.close();

            FileOutputStream outputStream2 = context.openFileOutput(FMC_LICENSE_SIG_FILE_NAME, Context.MODE_PRIVATE);
            outputStream2.write(signature.getBytes());
            outputStream2.close();
        }
        catch (IOException e)
        {
        }
    }

    private void removeLicense(Context context)
    {
        // Each file is checked and deleted separately, so one is removed even when the other is
        // missing.
        File lic1 = new File(context.getFilesDir() + "/" + FMC_LICENSE_FILE_NAME);
        if (lic1.exists() == true)
        {
            context.deleteFile(FMC_LICENSE_FILE_NAME);
        }

        File lic2 = new File(context.getFilesDir() + "/" + FMC_LICENSE_SIG_FILE_NAME);
        if (lic2.exists() == true)
        {
            context.deleteFile(FMC_LICENSE_SIG_FILE_NAME);
        }
    }

    private void initiateTransaction(IBinder service, Context context, long master_code, String packageName)
    {
        // Use parcels to marshal the transaction

        Parcel data = Parcel.obtain();

        try
        {
            // The request carries, in order, the interface token, the nonce, the package name and
            // the listener binder the service calls back.
            data.writeInterfaceToken(LICENSE_SERVICE);
            data.writeLong(master_code);
            data.writeString(packageName);

            // A fresh LicenseChecker acts as the listener; its onTransact fills the static
            // mLicense.
            LicenseChecker checker = new LicenseChecker();
            data.writeStrongBinder(checker);

            // Start the binder transaction
            isBusy = true;
            // No reply parcel is passed; isBusy is raised just before this call, so the listener's
            // callback cannot clear it before it is set.
            service.transact(1, data, null, 0);

        }
        catch (RemoteException e)
        {
        }

        // The parcel is recycled after the call whether or not it threw a RemoteException.
        data.recycle();
    }
}
