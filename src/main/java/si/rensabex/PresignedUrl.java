/*
 * Sends download URLs to a server together with the app's stored license data, its signature and
 * the package name, and replaces those URLs in place with the ones the server returns. sign is the
 * entry point, and postLicenseRequest builds the JSON POST and reads the status from the reply.
 */
package si.rensabex;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.rensabex.license.LicenseChecker;

public class PresignedUrl
{
	/**
	 * sign returns the status integer from the server's reply as is, and SVR_ERR_EXCEPTION is also
	 * returned for every local failure.
	 */
	public static final int SVR_OK                   = 0;
	public static final int SVR_ERR_INVALID_SIGNATURE = 1;
	public static final int SVR_ERR_INVALID_LICENSE = 2;
	public static final int SVR_ERR_QUOTA_EXCEEDED = 3;
	public static final int SVR_ERR_INVALID_REQUEST = 4;
	public static final int SVR_ERR_EXCEPTION       = 5;

	private Context mContext = null;
	private String  mServerUrl = null;

	PresignedUrl(Context context, String serverUrl)
	{
		if( (context == null) || (serverUrl == null) )
		{
			throw new InvalidParameterException("Parameters cannot be null");
		}

		mContext = context;
		mServerUrl = serverUrl;
	}

	/**
	 * On SVR_OK the elements of urls have been overwritten with the server's URLs, so the caller
	 * reads the result from the array it passed in.
	 */
	public int sign(String[] urls)
	{
		int status = SVR_ERR_EXCEPTION;

		if(urls != null)
		{
			status = postLicenseRequest(mContext, urls);
		}

		return status;
	}

	private int postLicenseRequest(Context context, String [] urls)
	{
	    int status = SVR_ERR_EXCEPTION;
	    String serverResponse = "";

	    if(urls == null)
	    {
	    	return SVR_ERR_EXCEPTION;
	    }

	    LicenseChecker licenseChecker = new LicenseChecker();
	    LicenseChecker.License license = licenseChecker.loadLicense(context);
	    if( license == null )
	    {
	    	return SVR_ERR_EXCEPTION;
	    }

	    HttpParams params = new BasicHttpParams();
	    HttpClient httpClient = new DefaultHttpClient(params);

	    HttpPost postRequest = new HttpPost(mServerUrl);

	    JSONObject json = new JSONObject();
	    try {
	      json.put("data", license.data);
	      json.put("signature", license.signature);
	      json.put("package", context.getPackageName());
	      json.put("urls", new JSONArray(urls));
	    }
	    catch (JSONException e) { return status; }

	    try {
			postRequest.setEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			return status;
		}

	    try {
			// Any failure while sending the request or reading the reply returns SVR_ERR_EXCEPTION
			// and leaves urls unchanged.
			serverResponse = EntityUtils.toString(httpClient.execute(postRequest).getEntity());
		} catch (Exception e) {
			return status;
		}

	    try
	    {
			JSONObject jObject  = new JSONObject(serverResponse);
			status = jObject.getInt("status");
			if(status == SVR_OK)
			{
				JSONArray jArray = jObject.getJSONArray("urls");

				// URLs are written back by index, so the reply is matched to the request by order.
				// A shorter list leaves the later entries as they were sent. If an entry fails to
				// parse, the earlier ones stay replaced while the status becomes
				// SVR_ERR_EXCEPTION.
				for(int i = 0; i < jArray.length(); i++)
				{
					urls[i] = jArray.getString(i);
				}
			}
		}
	    catch(JSONException e)
	    {
	        status = SVR_ERR_EXCEPTION;
		}

	    return status;
	}
}
