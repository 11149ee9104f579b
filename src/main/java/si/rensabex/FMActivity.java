package si.rensabex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import calrovex.fm15.R;

/**
 * Hosts the native game. Lifecycle, surface, keyboard, gallery and store events are forwarded to
 * the native library, which is loaded once when the class is first used.
 */
public class FMActivity
		extends FragmentActivity
		implements SurfaceHolder.Callback2
{
	// Load our library
	static
	{
		System.loadLibrary( "si-fm15" );
	}

	private static final String TAG = "si-fm15";
	private static final int LEADERBOARDS_REQUEST_CODE = 100;

	// Declare private instances
	private StoreHandler storeHandler;
	private FMGestureListener gesture_listener;
	private FMSdks         sdks;
	private ImageView      splash_screen;
	private static final String ManagerPicTmpFilename = "profile.jpeg";

	private static int ENGLISH=0;
	private static int ENGLISH_AMERICAN=1;
	private static int SPANISH=2;
	private static int DANISH=3;
	private static int DUTCH=4;
	private static int FRENCH=5;
	private static int GERMAN=6;
	private static int ITALIAN=7;
	private static int NORWEGIAN=8;
	private static int PORTUGUESE=9;
	private static int SWEDISH=10;
	private static int KOREAN=11;
	private static int CHINESE_SIMPLIFIED=12;
	private static int JAPANESE=13;
	private static int RUSSIAN=14;
	private static int POLISH=15;
	private static int CZECH=16;
	private static int TURKISH=17;
	private static int BRAZILIAN_PORTUGUESE=18;
	private static int GREEK=19;
	private boolean isKeyboardShown = false;

  private static final int IMAGE_PICK = 237;

  /**
   * Volume keys are consumed here and only tracked, so onKeyLongPress can fire for them. The
   * volume is changed in onKeyLongPress or onKeyUp.
   */
  @Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean result = true;

    if( keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
        event.startTracking();
    } else {
        result = super.onKeyDown( keyCode, event );
    }

    return result;
	}

	/**
	 * Adjusts the music stream and shows the system volume UI.
	 */
	private void OnAudioVolumeDownButton() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

	private void OnAudioVolumeUpButton() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
  }

	/**
	 * A held volume key steps the music volume here; every other key takes the default handling.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			OnAudioVolumeUpButton();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			OnAudioVolumeDownButton();
		} else {
			result = super.onKeyLongPress(keyCode, event);
		}

		return result;
	}

  /**
   * A short press changes the volume on release. An up event that ends a long press (flagged
   * FLAG_CANCELED_LONG_PRESS) and every non-volume key take the default handling.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean result = true;
			final int flags = event.getFlags();
			final boolean isLongPress = ( flags & KeyEvent.FLAG_CANCELED_LONG_PRESS) != 0;

			if (!isLongPress) {
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							OnAudioVolumeUpButton();
					} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
							OnAudioVolumeDownButton();
					} else {
							result = super.onKeyUp(keyCode, event);
					}
			} else {
					result = super.onKeyUp(keyCode, event);
			}

			return result;
	}

	public StoreHandler getStore() {
		Log.d(TAG, "got store handler");
		return storeHandler;
	}

 	/**
 	 * The result comes back to onActivityResult under IMAGE_PICK.
 	 */
 	public void PickUpPictureFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent , IMAGE_PICK);
	}

	@Override
	public void onLowMemory()
	{
		Log.i( TAG , "\n\n\n\n !!!!! << VERY LOW MEMORY >> !!!!! \n\n" );
		Log.i( TAG , "\n\t The game will probably get killed by the OS\n" );
		Log.i( TAG , "\n\n\n\n" );

		super.onLowMemory();
	}

	/**
	 * Maps Locale.getDefault().toString() (for example "pt_BR") to one of the language constants
	 * above. Order matters: "en_US" must be tested before "en", and "pt_BR" before "pt". Danish
	 * and Korean need the exact "da_DK" or "ko_KR". Any unmatched locale gives ENGLISH.
	 */
	public int GetUserDefaultLanguage() {
		int result=ENGLISH;
		String language_string = Locale.getDefault().toString();
		Log.i( "FMActivity",  "Default language code: "+language_string );
		if( language_string.equals( "en_US" ) ) {
			result =  ENGLISH_AMERICAN;
		} else if( language_string.startsWith( "en" ) ) {
			result = ENGLISH;
		} else if( language_string.startsWith( "es" ) ) {
			result = SPANISH;
		} else if( language_string.equals( "da_DK" )) {
			result = DANISH;
		} else if( language_string.startsWith( "nl" )) {
			result = DUTCH;
		} else if( language_string.startsWith( "fr" ) ) {
			result = FRENCH;
		} else if( language_string.startsWith( "de" ) ) {
			result = GERMAN;
		} else if( language_string.startsWith( "it" ) ) {
			result = ITALIAN;
		} else if( language_string.startsWith( "no" ) || language_string.startsWith( "nb" ) || language_string.startsWith( "nn" )) {
			result = NORWEGIAN;
		} else if( language_string.equals( "pt_BR" )) {
			result = BRAZILIAN_PORTUGUESE;
		} else if( language_string.startsWith( "pt" ) ) {
			result = PORTUGUESE;
		} else if( language_string.startsWith( "sv" )) {
			result = SWEDISH;
		} else if( language_string.equals( "ko_KR" )) {
			result = KOREAN;
		} else if( language_string.startsWith( "zh" )) {
			result = CHINESE_SIMPLIFIED;
		} else if( language_string.startsWith( "ja" )) {
			result = JAPANESE;
		} else if( language_string.startsWith( "ru" )) {
			result = RUSSIAN;
		} else if( language_string.startsWith( "pl" )) {
			result = POLISH;
		} else if( language_string.startsWith( "cs" )) {
			result = CZECH;
		} else if( language_string.startsWith( "tr" )) {
			result = TURKISH;
		} else if( language_string.startsWith( "el" )) {
			result = GREEK;
		}

		return result;
	}

	/**
	 * Must run before either Facebook post method, because sdks is assigned only here.
	 */
	public void LoadFacebook() {
		sdks = new FMSdks();
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, sdks).commit();
	}

	/**
	 * The post runs on the UI thread; it uses the sdks fragment added by LoadFacebook.
	 */
	public void PostFacebookWall( final String status , final String link , final String caption , final  String description , final String picture ) {
		runOnUiThread(new Runnable() {
			public void run() {
				sdks.PostFacebookWall( status, link, caption, description, picture );
			}
		});
	}

	public void PostFacebookNote( final String status ) {
		runOnUiThread(new Runnable() {
			public void run() {
				sdks.PostFacebookNote( status );
			}
		});
	}

	/**
	 * Only writes the title and message to the log; no dialog is shown.
	 */
	public void ShowAlertDialog( final String Title, final String Message ) {
		Log.i( TAG , "\n\n\n\n !!!!! << ALERT >> !!!!! \n\n" );
		Log.i( TAG , "\n\t " + Title + "\n" );
		Log.i( TAG , "\n\t " + Message + "\n" );
		Log.i( TAG , "\n\n\n\n" );
	}

	/**
	 * Returns the state last requested through SetKeyboardVisible, not what the IME reports.
	 */
	public boolean GetKeyboardVisible() {
		return isKeyboardShown;
	}

	/**
	 * Index 1 puts the splash above the layout's first child.
	 */
	public void ShowSplash() {
		runOnUiThread(new Runnable() {
			public void run() {
				FrameLayout layout = findViewById(R.id.fm_layout);
				layout.addView(splash_screen,1);
			}
		});
	}

	public void HideSplash() {
		runOnUiThread(new Runnable() {
			public void run() {
				FrameLayout layout = findViewById(R.id.fm_layout);
				layout.removeView(splash_screen);
			}
		});
	}

	/**
	 * Acts only when the requested state differs from the tracked one, so repeated calls are
	 * no-ops. Focus is requested first so the soft input has a target view.
	 */
	public void SetKeyboardVisible( boolean isVisible )
	{
		FMView view = findViewById( R.id.fm_view );
		InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );

		if( isKeyboardShown == false && isVisible == true ) {
			view.requestFocus();
			imm.showSoftInput( view, 0 );
			isKeyboardShown = true;
		} else if( isKeyboardShown == true && isVisible == false ) {
			imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
			isKeyboardShown = false;
		}
	}

	public void ShowUrl( String urlString )
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( urlString ) );
		startActivity(i);
	}

	/**
	 * Any request code other than IMAGE_PICK is replaced with LEADERBOARDS_REQUEST_CODE.
	 * onActivityResult therefore sees only 237 or 100 from launches routed through here.
	 */
	@Override public void startActivityForResult( Intent intent, int requestCode ) {
		if( requestCode == IMAGE_PICK ) {
			super.startActivityForResult( intent, requestCode );
		} else {
			Log.d( TAG, "startActivityForResult " + LEADERBOARDS_REQUEST_CODE );
			super.startActivityForResult( intent, LEADERBOARDS_REQUEST_CODE );
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		set_immersive_mode();

		// Set our contentview, from .xml
		setContentView(R.layout.main);

		// Obtain handle to our splash_screen image
		splash_screen = findViewById(R.id.fm_image_view);
		// Swallows touches on the splash so they don't reach the surface underneath.
		splash_screen.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch( View v , MotionEvent event )
			{
				return true;
			}
		});

		// get our surface view
		SurfaceView surface_view = findViewById( R.id.fm_view );
		// Reapplies immersive mode whenever the system bars become visible again.
		surface_view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange( int visibility )
			{
				set_immersive_mode();
			}
		});

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		SurfaceHolder surface_holder = surface_view.getHolder();
		// Registered before the surface exists, so surfaceCreated reaches the native side.
		surface_holder.addCallback( this );

		// Create new FMGestureListener
		gesture_listener = new FMGestureListener( this, surface_view );

		// Set all listeners on our surface view
		surface_view.setOnTouchListener( gesture_listener );
		surface_view.setOnDragListener( gesture_listener );

		// do this on the native side
		onCreateNative();

		// let the native side know the activity has been created
		if( !isAmazonDevice() ) {
			nativeOnActivityCreated( this, savedInstanceState );

			// Create global store instance
			storeHandler = new StoreHandler(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

		}
	}

	/**
	 * A setup failure is only logged.
	 */
	public void StartStore() {
		storeHandler.startSetup(new StoreHandler.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(BillingResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					StoreHandler.logDebug("Problem setting up in-app billing: " + result);
				}
			}
		});
	}

	public void addProduct(int id, String ids) {
		storeHandler.addProduct(id, ids);
	}

	public void consumeProduct(String id) {
		storeHandler.consumeProduct(id);
	}

	/**
	 * Any exception is printed and dropped.
	 */
	public void queryInventoryFromStore() {
		try {
			storeHandler.queryInventoryFromStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getCurrency() {
		return (storeHandler.getCurrency());
	}

	/**
	 * isFinishing() false means the system, not the app, ended this activity.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();

		// are we also going to be killed
		if( this.isFinishing() == false ) {
			Log.d( TAG, "\n\n The OS is killing the game \n\n" );
		}

		onDestroyNative();
	}

	/**
	 * After the native pause, state is saved by the native side on a background thread.
	 */
	@Override protected void onPause()
	{
		super.onPause();

		onPauseNative();
		new SaveApplicationStateTask().execute();
	}

	@Override protected void onResume()
	{
		super.onResume();

		set_immersive_mode();
		onResumeNative();
	}

	@Override protected void onStart()
	{
		super.onStart();

		onStartNative();
	}

	@Override protected void onStop()
	{
		super.onStop();

		onStopNative();
	}

	@Override protected void onRestart()
	{
		super.onRestart();

		onRestartNative();
	}

	/**
	 * A picked image is re-encoded as JPEG at quality 85 into the native temp folder, replacing
	 * any earlier file. If that folder is missing the method returns without notifying native. An
	 * IO failure still notifies native. A non-OK result does nothing. Other results go to the
	 * store first, then always to native, but only when storeHandler exists.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d( TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if( requestCode == IMAGE_PICK ) {
			if (resultCode == FMActivity.RESULT_OK) {
				Uri selectedImageUri = data.getData();

				try {
					Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

					String file_path = this.GetTemporartFolderNative();
					File dir = new File(file_path);
					if (!dir.exists()) {
						return;
					}

					File file = new File(dir, ManagerPicTmpFilename);
					if (file.exists()) {
						file.delete();
					}

					FileOutputStream fOut = new FileOutputStream(file);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}

					String imgPath = selectedImageUri.getPath();
					Log.d( TAG, "Image Path " + imgPath + " bitmap " + bitmap);
				} catch (FileNotFoundException e) {
					Log.d( TAG, "Error cannot create file");
				} catch (IOException e) {
					Log.d( TAG, "Error cannot create file");
				}

				onPictureChoosenFromGalleryNative();
			}
		} else {
			if (storeHandler != null) {
				if (!storeHandler.handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					Log.d(TAG, "onActivityResult handled by StoreHandler.");
				}
				nativeOnActivityResult(this, requestCode, resultCode, data);
			}
		}
	}


	// set immersive mode
	private void set_immersive_mode()
	{
		// ORs the flags into the current visibility, so other flags already set are kept.
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		getWindow().getDecorView().setSystemUiVisibility( uiOptions );
	}

	/**
	 * Purchases use type "inapp", request code 1001 and an empty payload.
	 */
	public void BuyItem(String sku) {
		String payload = "";
		storeHandler.launchPurchaseFlow(this, sku, "inapp", 1001, payload);
	}

	/**
	 * Returns null, or false below, when no store handler was created.
	 */
	public int[] getAllOwnedItems() {
		return storeHandler != null ? storeHandler.getAllOwnedSkuId() : null;
	}

	public boolean hasOwnedItems() {
		return storeHandler != null ? storeHandler.hasOwnedSkuId() : false;
	}

	/**
	 * Hands the new Surface to native; surfaceDestroyed tells native it is gone.
	 */
	public void surfaceCreated( SurfaceHolder holder )
	{
		surfaceCreatedNative( holder.getSurface() );
	}

	public void surfaceChanged( SurfaceHolder holder , int format , int width , int height )
	{
	}

	public void surfaceRedrawNeeded( SurfaceHolder holder )
	{
	}

	public void surfaceDestroyed( SurfaceHolder holder )
	{
		surfaceDestroyedNative();
	}

	private native boolean isAmazonDevice();

	private native void nativeOnActivityCreated( android.app.Activity activity , android.os.Bundle savedInstanceState );

	private static native void nativeOnActivityResult( android.app.Activity activity , int requestCode , int resultCode , android.content.Intent data );

	public final native String GetTemporartFolderNative();

	public native void onCreateNative();

	public native void onDestroyNative();

	public native void onPauseNative();

	public native void onResumeNative();

	public native void onStartNative();

	public native void onStopNative();

	public native void onRestartNative();

	public native void onVolumeUpNative();

	public native void onVolumeDownNative();

	public native void onPictureChoosenFromGalleryNative();

	public native void surfaceCreatedNative( Surface surface );

	public native void surfaceDestroyedNative();

	public native void saveApplicationStateNative();

	// helper class to call saveApplicationStateNative()
	class SaveApplicationStateTask extends AsyncTask<Void,Integer,Long>
	{
		/**
		 * The returned value is not read.
		 */
		@Override
		protected Long doInBackground( Void... params )
		{
			Log.d( TAG, "\n\nSaveApplicationStateTask saving state" );
			saveApplicationStateNative();
			return 0L;
		}
	}

	/**
	 * The OK button has no action beyond the dialog's default dismissal.
	 */
	public class AlertDialogFragment extends DialogFragment {
		private final String mMessage;
		private final String mTitle;

		public AlertDialogFragment( String Title, String Msg ) {
			super();
			mMessage = Msg;
			mTitle = Title;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle( mTitle );
			builder.setMessage( mMessage );
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { }

			});

			return builder.create();
		}
	}
}
