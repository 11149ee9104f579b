/*
 * Hosts a Facebook login flow and lets native code post to the user's feed. onCreate builds a
 * UiLifecycleHelper around a state callback, and each lifecycle method passes its event on to that
 * helper. Creating the view immediately clicks a login button that asks for publish permission.
 * State changes, from the callback or re-checked in onResume, reach session_state_change, which
 * tells native code once a session is open. The two Post methods send asynchronous POSTs to
 * /me/feed on the active session and only log how they turned out.
 */
package si.rensabex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

import calrovex.fm15.R;

public class FMSdks extends Fragment 
{
	private static final String TAG = "SDKFragment";
	
	// Facebook Stuff
	private UiLifecycleHelper helper;
	private Session session;
	
	/**
	 * Receives session state changes from the library through the helper built in onCreate, and
	 * sends each one to session_state_change.
	 */
	private Session.StatusCallback callback = 
		new Session.StatusCallback() 
		{
			@Override    
			public void call(Session session, 
				SessionState state, Exception exception)
			{
				session_state_change(session, state, exception);    
			}  
		};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		android.util.Log.d(TAG, "SI_Facebook Creating View");
		
		View view = inflater.inflate(R.layout.sdks_layout, container, false);
		
		// Facebook Login Button
		android.util.Log.d(TAG, "SI_Facebook Finding Login Button");
		LoginButton login_button = view.findViewById(R.id.facebook_login_button);
		// Setting the fragment sends the login activity's result back to this fragment's
		// onActivityResult.
		login_button.setFragment(this);
		
		android.util.Log.d(TAG, "SI_Facebook Setting Read Permissions");
		// publish_actions is the permission needed for the /me/feed posts made by the Post methods
		// below.
		login_button.setPublishPermissions(Arrays.asList("publish_actions"));
		
		android.util.Log.d(TAG, "SI_Facebook Performing Click");	
		// Starts the login as soon as the view is built, without waiting for the user to tap the
		// button.
		login_button.performClick();
		return view;
	}
	
	@Override
	public void onCreate (Bundle saved_instance_state)
	{
		super.onCreate(saved_instance_state);
		// The helper must exist before onResume, onPause, onSaveInstanceState and onDestroy run,
		// since they all call it directly.
		helper = new UiLifecycleHelper(getActivity(), callback); 
		helper.onCreate(saved_instance_state);	
		android.util.Log.d(TAG, "SI_Facebook Created");
	}
	
    @Override
    public void onResume() 
    { 
		super.onResume();  
		Session session = Session.getActiveSession();  
		// Only the settled opened and closed states are sent on, so transitional states such as
		// opening are skipped. An already open session therefore triggers session_state_change
		// again on every resume.
		if (session != null && (session.isOpened() || session.isClosed()) ) 
		{
			session_state_change(session, session.getState(), null);  
		} 
		helper.onResume();
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		android.util.Log.d(TAG, "Facebook On Activity Result");
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login activity's result to the active session so it can finish opening; the
		// helper is not involved here.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data); 
	}
	
	@Override
	public void onPause() 
	{
		android.util.Log.d(TAG, "Facebook Pausing");
		super.onPause(); 
		helper.onPause();
	}

	@Override
	public void onDestroy() 
	{
		android.util.Log.d(TAG, "Facebook Destorying");
		super.onDestroy(); 
		helper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle out_state) 
	{
		android.util.Log.d(TAG, "Facebook On Save Instance State");
		super.onSaveInstanceState(out_state); 
		helper.onSaveInstanceState(out_state);
	}
	
	/**
	 * Maps the arguments onto feed fields: status becomes "name", alongside caption, description,
	 * link and picture. It posts for whoever the active session belongs to.
	 */
	public void PostFacebookWall(String status, String link, String caption, String description, String picture)
	{
		android.util.Log.d(TAG, "Facebook Posting To Wall");
		android.util.Log.d("status", status);
		android.util.Log.d("link", link);
		android.util.Log.d("caption", caption);
		android.util.Log.d("description", description);
		android.util.Log.d("picture", picture);
		
		Bundle params = new Bundle();
		params.putString("name", status);
		params.putString("caption", caption);
		params.putString("description",description);
		params.putString("link", link);
		params.putString("picture", picture);
		
		Request request = new Request(Session.getActiveSession(), "/me/feed",params,HttpMethod.POST, new Request.Callback() 
		{
			@Override            
			public void onCompleted(Response response) 
			{                
				// A null error means the post succeeded. Otherwise only the code, type and message
				// are logged, and nothing is returned to the caller.
				FacebookRequestError error = response.getError();                
				if (error == null) 
				{                    
					// Action created!                    
					android.util.Log.d(TAG, "Facebook Posted to Wall!");
				} 
				else 
				{                    
					android.util.Log.d(TAG, "Facebook Something Went Wrong!");  
					android.util.Log.d(TAG, "Error code: " + error.getErrorCode());
					android.util.Log.d(TAG, "Error type: " + error.getErrorType());
					android.util.Log.d(TAG, "Error message: " + error.getErrorMessage());
				}        
			}    
		});
		// executeAsync returns at once, so the "Request Sent" log below does not mean the post
		// succeeded; onCompleted reports that later.
		request.executeAsync();
		android.util.Log.d(TAG,"Facebook Request Sent!");
	}
	
	/**
	 * Same request as PostFacebookWall, but it sends only a "message" field with the status text.
	 */
	public void PostFacebookNote(String status)
	{
		android.util.Log.d(TAG, "Facebook Posting Status");
		android.util.Log.d("status", status);
		
		Bundle params = new Bundle();
		params.putString("message", status);
		
		Request request = new Request(Session.getActiveSession(), "/me/feed",params,HttpMethod.POST, new Request.Callback() 
		{
			@Override            
			public void onCompleted(Response response) 
			{                
				FacebookRequestError error = response.getError();                
				if (error == null) 
				{                    
					// Action created!                    
					android.util.Log.d(TAG, "Facebook Posted Status!");
				} 
				else 
				{                    
					android.util.Log.d(TAG, "Facebook Something Went Wrong!");  
					android.util.Log.d(TAG, "Error code: " + error.getErrorCode());
					android.util.Log.d(TAG, "Error type: " + error.getErrorType());
					android.util.Log.d(TAG, "Error message: " + error.getErrorMessage());
				}        
			}    
		});
		request.executeAsync();
		android.util.Log.d(TAG,"Facebook Request Sent!");
	}
	
	private void session_state_change(Session session, SessionState state, Exception exception) 
	{    
		// The opened check comes first, so only an opened state reaches native code; closed is
		// just logged and other states do nothing.
		if (state.isOpened()) 
		{      
			android.util.Log.d(TAG, "Facebook Logged in");
			notifyLoginNative();
		} 
		else if (state.isClosed()) 
		{      
			android.util.Log.d(TAG, "Facebook Logged out");
		}  
	}
	
	/**
	 * Implemented in native code. It may be called more than once per login, because onResume
	 * repeats an open state.
	 */
	public native void notifyLoginNative();
}
