package stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's licensing service, which can't be reached here. It reads the check
 * that LicenseChecker sends (nonce, package name, listener) and answers the listener
 * NOT_LICENSED, with no data and no signature. It always refuses.
 */
public class LicensingServiceStandIn extends Binder
{
    private static final String SERVICE = "com.android.vending.licensing.ILicensingService";
    private static final String LISTENER = "com.android.vending.licensing.ILicenseResultListener";
    private static final int CHECK_LICENSE = 1;
    private static final int VERIFY_LICENSE = 1;
    private static final int NOT_LICENSED = 0x1;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        if (code != CHECK_LICENSE)
        {
            return false;
        }

        data.enforceInterface(SERVICE);
        data.readLong();
        data.readString();
        IBinder listener = data.readStrongBinder();

        Parcel answer = Parcel.obtain();
        answer.writeInterfaceToken(LISTENER);
        answer.writeInt(NOT_LICENSED);
        answer.writeString(null);
        answer.writeString(null);
        listener.transact(VERIFY_LICENSE, answer, null, FLAG_ONEWAY);
        answer.recycle();
        return true;
    }
}
