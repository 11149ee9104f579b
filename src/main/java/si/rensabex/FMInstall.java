/*
 * Shows a progress dialog while the shared InstallState runs the install on a worker thread. On
 * success it opens FMActivity; on failure it shows an error dialog whose button closes this
 * activity. It implements ProgressHandler and passes itself to attemptInstall. Its set_progress
 * and set_total scale byte counts to megabytes for the dialog, and progress updates are limited to
 * one every 250 ms.
 */
package si.rensabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import calrovex.fm15.R;

public class FMInstall extends Activity implements ProgressHandler
{
    private ProgressDialog dialog;
    /**
     * Time of the last posted progress update in milliseconds; starting at 0 lets the first call
     * through.
     */
    private long last_update;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        last_update = 0;

        // Set the splash screen.
        setContentView(R.layout.splash_screen);

        // Set up the installation progress dialog.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                String title_string       = getResources().getString(R.string.installing_header);
                String description_string = getResources().getString(R.string.installing_text);

                dialog = new ProgressDialog(FMInstall.this);
                dialog.setTitle(title_string);
                dialog.setMessage(description_string);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setProgressNumberFormat(null);
                dialog.show();
            }

        }
                            );

        // onCreate runs on the UI thread, so the runnable above has already run and dialog exists
        // before the worker thread uses it.
        install_files();
    }

    @Override
    public void set_progress(final int progress)
    {
        long cur_time = System.currentTimeMillis();

        // For example, calls 100 ms and 300 ms after the last posted update: the first is dropped
        // and the second is posted. Dropped values are not replayed, so the bar waits for the next
        // call that passes.
        if ((cur_time - last_update) > 250)
        {
            // Try to add a bit of breathing room for the UI updating.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    dialog.setProgress(progress / 1000000);
                }

            }
                                );

            // Recorded only when an update is posted, so the 250 ms window counts from the last
            // visible change.
            last_update = cur_time;

        }
    }

    @Override
    public void set_total(final int total)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                dialog.setProgressNumberFormat("%1d/%2d MB");
                // Whole megabytes, so 52,428,800 bytes gives a maximum of 52.
                dialog.setMax(total / 1000000);
            }

        }
                            );
    }

    private void install_files()
    {
        // Starting a new thread because install
        // operations can't run on the main thread.

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean install_completed;

                try
                {
                    InstallState install_state = InstallState.getInstance();
                    // attemptInstall reports whether the install finished; an exception is logged
                    // and treated as a failure.
                    install_completed = install_state.attemptInstall(FMInstall.this);
                }
                catch (Exception exception)
                {
                    android.util.Log.e("FMInstall", "Exception occurred - " + exception.toString());
                    install_completed = false;
                }

                // Dismiss the progress dialog.
                if (dialog.isShowing()) { dialog.dismiss(); }

                // On success, FMActivity starts and this activity finishes; on failure, the error
                // dialog's only button finishes it.
                if (install_completed)
                {
                    Intent next_activity = new Intent(FMInstall.this, FMActivity.class);
                    startActivity(next_activity);
                    finish();
                }
                else
                {
                    // Install was not completed.
                    FMInstall.this.runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            String header_string;
                            header_string = getResources().getString(R.string.install_error_header);

                            String text_string;
                            text_string = getResources().getString(R.string.install_error_text);

                            String dismiss_button_string;
                            dismiss_button_string = getResources().getString(android.R.string.ok);

                            // Show an error message.
                            new AlertDialog.Builder(FMInstall.this)
                                .setTitle(header_string)
                                .setMessage(text_string)
                                .setPositiveButton(dismiss_button_string, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            }
                                                 )
                                .show();

                        }
                    }
                                       );
                }
            }
        }
        ).start();
    }
}
