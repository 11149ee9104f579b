/*
 * Runs the download stage of installation. When the shared InstallState says no download is
 * needed, it goes straight on to FMInstall. Otherwise it checks for a storage location and enough
 * free space, asks for confirmation, and looks at the network type: it warns before a mobile
 * download and ends on an error when there is no network. download_files then works on a
 * background thread. It creates the install directory, has the URLs signed unless is_amazon_device
 * is set, stores them back in InstallState, queues every pending item in FMDownloadManager and
 * shows byte progress in megabytes. Success leads to FMInstall, and failure offers a retry or
 * exit.
 */
package si.rensabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;
import java.text.DecimalFormat;

import si.rensabex.download.FMDownloadCallback;
import si.rensabex.download.FMDownloadManager;

import calrovex.fm15.R;

public class FMDownload extends Activity
{
    /**
     * Passed as the enable flag to the Log that download_files creates.
     */
    private static final boolean ENABLE_LOGGING = true;

    // The server that signs the download URLs; runs and tests point it at this machine.
    static String signing_url = "https://signing.example/sign.php";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        // InstallState is the singleton that FMMain creates. When its needs-download flag is
        // false, no dialog is shown and the activity passes straight to FMInstall.
        if (InstallState.getInstance().get_needs_download() == false)
        {
            install_file();
        }
        else
        {
            start_download();
        }
    }

    /**
     * Reached only after the user has accepted the download: from the WiFi branch of the
     * confirmation dialog, the mobile warning's OK button or the retry button. Each of these runs
     * on the UI thread, so each call builds a new progress dialog there before starting its worker
     * thread.
     */
    private void download_files()
    {
        // Set up logging.
        Log log = new Log(FMDownload.class, ENABLE_LOGGING);

        // Set up the download progress dialog.
        final ProgressDialog progress_dialog;
        progress_dialog = new ProgressDialog(this);
        progress_dialog.setTitle(getResources().getString(R.string.downloading_header));
        progress_dialog.setMessage(getResources().getString(R.string.downloading_text));
        // The horizontal style is what makes setMax and setProgress show as a bar.
        progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user cannot close the dialog by back or by touching outside; only the code paths
        // below dismiss it.
        progress_dialog.setCancelable(false);
        progress_dialog.setCanceledOnTouchOutside(false);
        // A null format hides the number text until set_total switches it to the megabyte format.
        progress_dialog.setProgressNumberFormat(null);
        progress_dialog.show();

        // Starting a new thread because network
        // operations can't run on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run()
            {
                // Get the data needed for the downloads.
                InstallState install_state = InstallState.getInstance();

                String base_directory = install_state.get_install_location();

                // With no install location this path also ends in a critical error, after closing
                // the progress dialog.
                if (base_directory == null)
                {
                    String header_string;
                    header_string = getResources().getString(R.string.no_storage_detected_header);

                    String body_string;
                    body_string = getResources().getString(R.string.no_storage_detected_body);

                    progress_dialog.dismiss();
                    FMCriticalError.criticalError(FMDownload.this, header_string, body_string);
                }
                else
                {
                    // Check that the install location exists.

                    File directory = new File(base_directory);

                    if (!directory.exists())
                    {
                        // mkdirs also creates any missing parent directories of the install
                        // location.
                        directory.mkdirs();
                    }

                    // Get the source URLs of the files that
                    // need to be downloaded.

                    String[] download_urls = install_state.get_download_urls();

                    // Unless running on an Amazon device, have the
                    // download URLs signed by the remote server.

                    if (!FMGlobals.is_amazon_device)
                    {
                        // The same array object is later given to set_download_urls, so whatever
                        // sign leaves in it is what InstallState stores.
                        PresignedUrl url_transform = new PresignedUrl(getApplicationContext(), signing_url);
                        int sign_status = url_transform.sign(download_urls);

                        // 0 continues. 3 shows the quota message. Any other value shows the
                        // generic message with the code. Both error paths close the progress
                        // dialog and return before anything is queued.
                        if (sign_status == PresignedUrl.SVR_ERR_QUOTA_EXCEEDED)
                        {
                            progress_dialog.dismiss();
                            show_url_quota_error();
                            return;
                        }
                        else if (sign_status != PresignedUrl.SVR_OK)
                        {
                            progress_dialog.dismiss();
                            show_url_generic_error(sign_status);
                            return;
                        }
                    }

                    try
                    {
                        // This runs whether or not signing took place. If it throws, the exception
                        // goes to the log and a fixed English critical error is shown instead of a
                        // resource string.
                        install_state.set_download_urls(download_urls);
                    }
                    catch (Exception exception)
                    {
                        log.e("Could not modify URLs: " + exception.toString());
                        progress_dialog.dismiss();
                        FMCriticalError.criticalError(FMDownload.this,
                                                      "Critical error",
                                                      "Could not modify the download URLs. Check the log for details.");
                        return;
                    }

                    // Set up a download manager and prepare the downloads.
                    DownloadManager android_download_manager;
                    android_download_manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                    // The platform DownloadManager system service is wrapped here; every
                    // add_download call below is made before start.
                    FMDownloadManager download_manager = new FMDownloadManager(android_download_manager);

                    // Each pending item supplies its own source_url and destination name; the
                    // array handled above is not read in this loop.
                    for (InstallItem item : install_state.get_pending_downloads())
                    {
                        // Data on the current item.
                        String destination_file = item.destination_name;
                        String source_url       = item.source_url;

                        // Build the destination URL string.
                        StringBuilder destination_url_builder = new StringBuilder();
                        // The destination is the install location, a slash, then the item's file
                        // name. For example, a location of /storage/game and a name of data.pak
                        // give /storage/game/data.pak.
                        destination_url_builder.append(base_directory);
                        destination_url_builder.append('/');
                        destination_url_builder.append(destination_file);

                        String destination_url = destination_url_builder.toString();

                        // Hand over the file to download manager.
                        download_manager.add_download(source_url, destination_url);
                    }

                    // Set download progress updating.
                    download_manager.set_progress_handler(new ProgressHandler()
                    {
                        // The update is posted to the UI thread. Integer division by 1,000,000
                        // matches the MB label, so 2,500,000 shows as 2 and anything below
                        // 1,000,000 shows as 0.
                        @Override
                        public void set_progress(int progressValue)
                        {
                            FMDownload.this.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        progress_dialog.setProgress(progressValue / 1000000);
                                    }
                                    catch (Exception exception)
                                    {
                                        // A failed update is only logged and does not stop the
                                        // downloads.
                                        log.e(exception.toString());
                                    }
                                }
                            });
                        }

                        @Override
                        public void set_total(int totalValue)
                        {
                            // With this format the dialog shows current and maximum values, such
                            // as 120/350 MB.
                            progress_dialog.setProgressNumberFormat("%1d/%2d MB");
                            // This uses the same truncating division as the progress value, so a
                            // total of 350,900,000 gives a maximum of 350.
                            progress_dialog.setMax(totalValue / 1000000);
                        }
                    });

                    // Set the callback for when the downloads have finished running.
                    download_manager.set_callback(new FMDownloadCallback()
                    {
                        @Override
                        public void on_success()
                        {
                            // All downloads were successful!
                            progress_dialog.dismiss();
                            // install_file starts FMInstall and finishes this activity, so the
                            // download dialog is dismissed first and does not outlive it.
                            install_file();
                        }

                        // The error dialog offers retry, which calls download_files again with a
                        // new progress dialog, or exit.
                        @Override
                        public void on_failure()
                        {
                            // Downloads failed.
                            progress_dialog.dismiss();
                            // show_download_error posts its own dialog to the UI thread, so it can
                            // be called from whichever thread reports the failure.
                            show_download_error();
                        }
                    });

                    // Start the download process.
                    download_manager.start();
                }
            }


        }
       ).start();

    }

    /*
     * Checks the current network state.
     *
     * @return -1 if there is no network connection available,
     *          0 if a mobile network is available,
     *          1 if a WiFI network is available.
     */

    protected int get_network_state()
    {
        // Starts at -1, so a missing ConnectivityManager, missing network info or no connected
        // network all return the no-connection value.
        int network_state = -1;

        ConnectivityManager network_manager;
        network_manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (network_manager != null)
        {
            // WiFi is checked first and wins: when WiFi and mobile are both up, the result is 1.
            NetworkInfo wifi_network = network_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifi_network != null)
            {
                // A network that is still connecting counts as available.
                boolean is_wifi = wifi_network.isConnectedOrConnecting();

                if (is_wifi)
                {
                    network_state = 1;
                    return network_state;
                }
            }

            // Reached only when WiFi is absent or not connected.
            NetworkInfo mobile_network = network_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mobile_network != null)
            {
                boolean is_3g = mobile_network.isConnectedOrConnecting();

                if (is_3g)
                {
                    network_state = 0;
                }
            }
        }

        return network_state;
    }

    /**
     * Used both when no download is needed and after a successful download. finish removes this
     * activity, so going back does not return to it.
     */
    private void install_file()
    {
        Intent next_activity = new Intent(this, FMInstall.class);
        startActivity(next_activity);
        finish();
    }

    /**
     * Starts FMCriticalError directly as an activity, passing the HEADER and TEXT extras, rather
     * than calling criticalError, and then finishes this activity.
     */
    private void show_connection_error()
    {
        String header_string;
        header_string = getResources().getString(R.string.connection_error_header);

        String text_string;
        text_string = getResources().getString(R.string.connection_error_text);

        Intent next_activity = new Intent(this, FMCriticalError.class);
        next_activity.putExtra(FMCriticalError.HEADER, header_string);
        next_activity.putExtra(FMCriticalError.TEXT, text_string);
        startActivity(next_activity);
        finish();
    }

    private void show_download_error()
    {
        // Build a dialog with an informative message
        // and two possible actions (retry and exit).

        AlertDialog.Builder builder = new AlertDialog.Builder(FMDownload.this);

        String title_string = getResources().getString(R.string.download_error_header);
        builder.setTitle(title_string);

        String message_string = getResources().getString(R.string.download_error_text);
        builder.setMessage(message_string);

        // Back cannot close this dialog, so the user has to choose between retry and exit.
        builder.setCancelable(false);

        final String confirm_button_string;
        confirm_button_string = getResources().getString(android.R.string.ok);

        final String cancel_button_string;
        cancel_button_string = getResources().getString(android.R.string.cancel);

        // Buttons are attached and the dialog is created and shown inside runOnUiThread, because
        // this method is reached from the download failure callback.
        FMDownload.this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                builder.setPositiveButton(confirm_button_string, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        download_files();
                    }

                }
                                         );

                builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        FMDownload.this.finish();
                    }

                }
                                         );

                AlertDialog alert = builder.create();
                alert.show();
            }

        }
                                  );
    }

    /**
     * Reached only from the confirmation dialog when get_network_state returns 0. OK starts
     * download_files over mobile data, and Cancel finishes the activity.
     */
    private void show_mobile_download_warning()
    {
        // Build a dialog with an informative message
        // and two possible actions (continue and exit).

        AlertDialog.Builder builder = new AlertDialog.Builder(FMDownload.this);

        String title_string = getResources().getString(R.string.mobile_download_warning_header);
        builder.setTitle(title_string);

        String message_string = getResources().getString(R.string.mobile_download_warning_text);
        builder.setMessage(message_string);

        // As with the other dialogs here, back cannot close it without a choice being made.
        builder.setCancelable(false);

        final String confirm_button_string;
        confirm_button_string = getResources().getString(android.R.string.ok);

        final String cancel_button_string;
        cancel_button_string = getResources().getString(android.R.string.cancel);

        FMDownload.this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                builder.setPositiveButton(confirm_button_string, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        download_files();
                    }

                }
                                         );

                builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        FMDownload.this.finish();
                    }

                }
                                         );

                AlertDialog alert = builder.create();
                alert.show();
            }

        }
                                  );
    }

    /**
     * Builds one message from three resource strings joined by single spaces: the server error
     * text, the text holding the device's Android ID, and the text holding the error code.
     */
    private void show_url_generic_error(int error_code)
    {
        // Used for error messages.
        String android_id;
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is replaced by "0", so the format call below always has a value to
        // insert.
        if (android_id == null) { android_id = "0"; }

        // Get the strings to be shown to the player.
        String error_header      = getResources().getString(R.string.download_server_error_header);
        String quota_text        = getResources().getString(R.string.download_server_error_message);
        String android_id_text   = getResources().getString(R.string.android_id_message);
        String error_code_string = getResources().getString(R.string.error_code_message);

        // Insert the codes into their strings.
        android_id_text   = String.format(android_id_text, android_id);
        // The code is passed as a String, so the resource must use a string-style placeholder such
        // as %s for the number to appear.
        error_code_string = String.format(error_code_string, String.valueOf(error_code));

        // Build the final text.
        String error_text;
        error_text = quota_text + " " + android_id_text + " " + error_code_string;

        // Show an error message text and force an application exit.
        FMCriticalError.criticalError(FMDownload.this, error_header, error_text);
    }

    /**
     * Follows the same layout as show_url_generic_error, but uses the limit message and carries no
     * error code.
     */
    private void show_url_quota_error()
    {
        // Used for error messages.
        String android_id;
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id == null) { android_id = "0"; }

        // Get the strings to be shown to the player.
        String error_header    = getResources().getString(R.string.download_server_error_header);
        String quota_text      = getResources().getString(R.string.download_server_error_limit_message);
        String android_id_text = getResources().getString(R.string.android_id_message);

        // Insert the code into its string.
        android_id_text = String.format(android_id_text, android_id);

        // Build the final text.
        String error_text;
        // For example, with a limit text L and an ID text I, the result is "L I".
        error_text = quota_text + " " + android_id_text;

        // Show an error message text and force an application exit.
        FMCriticalError.criticalError(FMDownload.this, error_header, error_text);
    }

    /**
     * Runs on the UI thread from onCreate. It checks storage and space before any network check
     * happens.
     */
    private void start_download()
    {
        InstallState install_state = InstallState.getInstance();

        String base_directory = install_state.get_install_location();

        if (base_directory == null)
        {
            String header_string;
            header_string = getResources().getString(R.string.no_storage_detected_header);

            String body_string;
            body_string = getResources().getString(R.string.no_storage_detected_body);

            FMCriticalError.criticalError(FMDownload.this, header_string, body_string);

        }
        else
        {
            long required_space = install_state.get_required_space();
            long available_space = install_state.get_available_space();

            // Equal values pass; only needing strictly more space than is available stops the
            // install.
            if (required_space > available_space)
            {
                // Shown in decimal gigabytes with at most two decimal places; for example,
                // 1,234,567,890 becomes "1.23" and 2,000,000,000 becomes "2".
                double gigabytes = required_space / 1000000000.0;
                DecimalFormat formatter = new DecimalFormat("#.##");

                String header_string;
                header_string = getResources().getString(R.string.insufficient_space_header);

                String body_string;
                body_string = getResources().getString(R.string.insufficient_space_text);
                body_string = String.format(body_string, formatter.format(gigabytes));

                FMCriticalError.criticalError(FMDownload.this, header_string, body_string);

            }
            else
            {
                // Build a confirmation dialog with an informative
                // message and a button indicating confirmation.

                AlertDialog.Builder builder = new AlertDialog.Builder(FMDownload.this);

                String title_string = getResources().getString(R.string.confirm_download_header);
                builder.setTitle(title_string);

                String message_string = getResources().getString(R.string.confirm_download_text);
                builder.setMessage(message_string);

                builder.setCancelable(false);

                final String confirm_button_string;
                confirm_button_string = getResources().getString(android.R.string.ok);

                final String cancel_button_string;
                cancel_button_string = getResources().getString(android.R.string.cancel);

                // This path is already on the UI thread, so runOnUiThread runs the block at once.
                FMDownload.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        builder.setPositiveButton(confirm_button_string, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // If the user agrees, run the install:
                                // If connected via WiFi, just do it.
                                // If connected via a mobile network, show a warning and allow confirm.
                                // If no connection is detected, show an error and force an exit.

                                int network_state = get_network_state();

                                // The network is checked when OK is pressed, not when the dialog
                                // opened, so a connection made in the meantime counts.
                                if (network_state == 1)
                                {
                                    download_files();
                                }
                                else if (network_state == 0)
                                {
                                    // A value of 0 means mobile only, so the user must confirm
                                    // again before any data is used.
                                    show_mobile_download_warning();
                                }
                                else
                                {
                                    // -1 covers every case where neither WiFi nor mobile is
                                    // connected or connecting.
                                    show_connection_error();
                                }
                            }

                        }
                                                 );

                        builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                FMDownload.this.finish();
                            }

                        }
                                                 );

                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                }
                                          );
            }
        }
    }
}
