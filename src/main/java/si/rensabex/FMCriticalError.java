package si.rensabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import calrovex.fm15.R;

/**
 * Shows a single title and message alert; OK closes the activity.
 */
public class FMCriticalError
		extends Activity
{
	public static final String HEADER 	 	= "FMCriticalError_HEADER";
	public static final String TEXT 	 	= "FMCriticalError_TEXT";

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.splash_screen );

		// Reads the header and text that criticalError puts into the intent extras.
		final Bundle extras = getIntent().getExtras();
		final String title_string = extras.getString( HEADER );
		final String message_string = extras.getString( TEXT );

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				final String ok_string = getResources().getString( android.R.string.ok );
				new AlertDialog.Builder( FMCriticalError.this ).setTitle( title_string ).setMessage( message_string ).setPositiveButton( ok_string, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface di, int i )
					{
						finish();
					}
				} ).show();
			}
		});
	}

	/**
	 * Starts the error screen and finishes the calling activity. The returned intent has already
	 * been sent.
	 */
	public static Intent criticalError( Activity context_activity, String header, String text )
	{
		Intent intent = new Intent( context_activity, FMCriticalError.class );
		intent.putExtra( HEADER, header );
		intent.putExtra( TEXT, text );
		context_activity.startActivity( intent );
		context_activity.finish();
		return intent;
	}

}
