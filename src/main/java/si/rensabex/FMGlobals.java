package si.rensabex;

import android.content.Context;

public class FMGlobals
{
    public static final boolean check_license = true;

    // If true, we're running on an Amazon device.
    public static boolean is_amazon_device;

    // Initialises the global variables.
    public static void initialise(Context context)
    {
        // Case-sensitive substring test: "amazon" anywhere in the package name sets the flag.
        if (context.getPackageName().contains("amazon"))
        {
            is_amazon_device = true;
        }
        else
        {
            is_amazon_device = false;
        }
    }
}
