package si.rensabex.license;

/**
 * The licensing service's signed response data: "responseCode|nonce|packageName|versionCode|userId|timestamp",
 * with optional extras after a ':'.
 */
public class LicenseResponse
{
    public int responseCode;
    public long nonce;
    public String packageName;

    /**
     * Returns null for null data, or for data without the six fields or with a code or nonce that is
     * not a number.
     */
    public static LicenseResponse parse(String data)
    {
        if (data == null)
        {
            return null;
        }

        int extras_start = data.indexOf(':');
        String main_data = (extras_start == -1) ? data : data.substring(0, extras_start);

        String[] fields = main_data.split("\\|", -1);
        if (fields.length < 6)
        {
            return null;
        }

        LicenseResponse response = new LicenseResponse();
        try
        {
            response.responseCode = Integer.parseInt(fields[0]);
            response.nonce = Long.parseLong(fields[1]);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        response.packageName = fields[2];

        return response;
    }
}
