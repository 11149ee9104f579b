/*
 * Robolectric tests of FMActivity and the screens around it, checked mainly through what reaches
 * the native engine. Those calls are logged under the "si-fm15" tag, and engineCalls turns that
 * log into a list to compare. Most tests build the game with startGame, which idles the main
 * looper and clears the log so that only the test's own calls count. idle and waitFor are shared
 * with ContentTest for running posted work and polling background work. Tests cover lifecycle and
 * surface events, gestures and drags, keys, the soft keyboard, volume, language codes, the picture
 * picker, the error screen and the Facebook login and wall post.
 */
package si.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import calrovex.fm15.R;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;

@RunWith(RobolectricTestRunner.class)
public class FMActivityTest
{
    /**
     * Captured when the test instance is made, so restoreLocale can undo the defaults the language
     * test sets.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale()
    {
        Locale.setDefault(locale);
    }

    /** What reached the engine stand-in, in order. */
    static List<String> engineCalls()
    {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("si-fm15"))
        {
            // Only messages shaped like a call, a word followed by "(", count.
            if (item.msg.matches("\\w+\\(.*"))
            {
                // Strips identity hashes, so "si.rensabex.FMActivity@1a2b" becomes
                // "si.rensabex.FMActivity" and expectations do not change from run to run.
                calls.add(item.msg.replaceAll("@\\w+", ""));
            }
        }
        return calls;
    }

    static boolean logged(String tag, String message)
    {
        // Matches the whole message exactly.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    static void idle()
    {
        // Runs everything already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, ten seconds at the most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 100 rounds of a 100 ms sleep followed by an idle. The condition is checked first,
        // so one that already holds costs nothing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
            idle();
        }
        // Fails the test if the condition never held.
        assertTrue(condition.getAsBoolean());
    }

    private static FMActivity startGame()
    {
        // setup runs the activity up to resumed.
        FMActivity activity = Robolectric.buildActivity(FMActivity.class).setup().get();
        idle();
        // Drops the startup calls, so engineCalls shows only what the test itself causes.
        ShadowLog.clear();
        return activity;
    }

    @Test
    public void lifecycleSurfaceAndSplashReachTheEngine()
    {
        // The save on pause runs on the AsyncTask's executor: run it in place, so the order is fixed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built directly rather than through startGame, so the startup calls stay in the log.
        ActivityController<FMActivity> controller = Robolectric.buildActivity(FMActivity.class).setup();
        FMActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.fm_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder's callbacks are called by hand, so the surface is created and destroyed
        // once before the lifecycle winds down.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceDestroyed(holder);
        }
        // One stop and restart, then the final teardown; each pause is followed by a save of the
        // game state.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        idle();

        // The activity reaches the engine with its hash stripped, and both the saved state and the
        // surface arrive as null.
        assertEquals(List.of("onCreateNative()", "isAmazonDevice() = false", "nativeOnActivityCreated(si.rensabex.FMActivity, null)",
                "onStartNative()", "onResumeNative()", "surfaceCreatedNative(null)", "surfaceDestroyedNative()",
                "onPauseNative()", "saveApplicationStateNative()", "onStopNative()", "onRestartNative()", "onStartNative()",
                "onResumeNative()", "onPauseNative()", "saveApplicationStateNative()", "onStopNative()", "onDestroyNative()"),
                engineCalls());
    }

    @Test
    public void splashHidesAndShowsAboveTheSurface()
    {
        FMActivity activity = startGame();
        FrameLayout layout = activity.findViewById(R.id.fm_layout);
        View splash = activity.findViewById(R.id.fm_image_view);

        activity.HideSplash();
        // -1: the splash is no longer a child of the layout.
        assertEquals(-1, layout.indexOfChild(splash));
        activity.ShowSplash();
        // Put back at index 1, above the child at index 0.
        assertEquals(1, layout.indexOfChild(splash));
    }

    private static void touch(View view, int action, long downTime, float x, float y)
    {
        // The same downTime for every event of one gesture ties them together; metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void drag(View view, int action, float x, float y)
    {
        // Only the action and position are filled in; the other DragEvent fields stay empty.
        view.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, null, null, null, null, null, false));
    }

    @Test
    public void touchesOnTheSurfaceReachTheEngine()
    {
        FMActivity activity = startGame();
        View surface = activity.findViewById(R.id.fm_view);

        long down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down, 10, 20);
        touch(surface, MotionEvent.ACTION_UP, down, 10, 20);
        // A second with no further touch lets the tap settle, so this one is reported as OnTap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down, 30, 40);
        touch(surface, MotionEvent.ACTION_UP, down, 30, 40);
        // The second tap comes 50 ms after the first, so the engine gets OnDoubleTap and no OnTap
        // for this pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down, 30, 40);
        touch(surface, MotionEvent.ACTION_UP, down, 30, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down, 50, 60);
        // Held a second before release: a long press, for which the expected list shows no
        // OnTapBegin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(surface, MotionEvent.ACTION_UP, down, 50, 60);

        // Mostly downwards: a scroll.
        down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down, 100, 100);
        // 5 across against 100 down, which the activity treats as a scroll.
        touch(surface, MotionEvent.ACTION_MOVE, down, 105, 200);
        touch(surface, MotionEvent.ACTION_UP, down, 105, 200);

        // Sideways: a drag, whose events the system then delivers to the surface.
        down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down, 200, 300);
        touch(surface, MotionEvent.ACTION_MOVE, down, 300, 305);
        // The test delivers the started, location and drop events itself, as the system would
        // after a drag starts.
        drag(surface, DragEvent.ACTION_DRAG_STARTED, 200, 300);
        drag(surface, DragEvent.ACTION_DRAG_LOCATION, 300, 305);
        drag(surface, DragEvent.ACTION_DROP, 310, 305);
        idle();

        // Every gesture above appears once and in order, and each long or double gesture has no
        // OnTap after it.
        assertEquals(List.of("OnTapBegin(10.0, 20.0)", "OnTap(10.0, 20.0)", "OnTapBegin(30.0, 40.0)", "OnDoubleTap(30.0, 40.0)",
                "OnLongPress(50.0, 60.0)", "OnScroll(95.0, 0.0, 100.0, 100.0)",
                "OnDragBegin(200.0, 300.0)", "OnDrag(300.0, 305.0)", "OnDragEnd(310.0, 305.0)"), engineCalls());
    }

    @Test
    public void typedKeysReachTheEngine()
    {
        FMActivity activity = startGame();
        View view = activity.findViewById(R.id.fm_view);

        // Character keys are passed as their character, so 'a' gives 97. Its key up reaches the
        // engine as nothing.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Enter goes by key code, 66.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertEquals(List.of("onKeyEventUnicodeCharNative(97)", "onKeyEventKeyCodeNative(66)"), engineCalls());
    }

    @Test
    public void pickedPictureIsSavedAsProfileJpegAndTheEngineTold() throws Exception
    {
        FMActivity activity = startGame();
        activity.PickUpPictureFromGallery();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The picker uses request code 237, which startActivityForResult keeps unchanged, as a
        // later test checks.
        assertEquals(237, pick.requestCode);

        // The gallery's part: it answers with an image that the content resolver can open.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The gallery answers with a 4 by 4 PNG behind a content URI that the resolver opens.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // receiveResult routes the result back under the request code of pick.intent.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        File saved = new File(activity.getCacheDir(), "profile.jpeg");
        FileInputStream in = new FileInputStream(saved);
        // 0xFF then 0xD8 is the JPEG start-of-image marker, so the PNG was re-encoded as JPEG.
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
        in.close();
        assertTrue(engineCalls().contains("onPictureChoosenFromGalleryNative()"));
    }

    @Test
    public void errorScreenShowsTheTitleAndMessageAndOkClosesIt()
    {
        FMActivity activity = startGame();
        Intent intent = FMCriticalError.criticalError(activity, "A title", "A message");
        // criticalError finishes the calling activity and starts the error screen with the intent
        // it returns.
        assertTrue(activity.isFinishing());
        assertEquals(intent, shadowOf(activity).getNextStartedActivity());

        FMCriticalError error = Robolectric.buildActivity(FMCriticalError.class, intent).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A title", shadowOf(dialog).getTitle());
        assertEquals("A message", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(error.isFinishing());
    }

    @Test
    public void keyboardTogglesOnlyOnAChange()
    {
        FMActivity activity = startGame();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        activity.SetKeyboardVisible(true);
        assertTrue(activity.GetKeyboardVisible());
        // The keyboard really shows, and the activity records it as visible.
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Closed by the user: the activity still takes it as shown, so asking again does nothing.
        imm.hideSoftInputFromWindow(null, 0);
        activity.SetKeyboardVisible(true);
        // Still hidden: the activity only toggles the keyboard when its own flag changes.
        assertFalse(shadowOf(imm).isSoftInputVisible());

        activity.SetKeyboardVisible(false);
        assertFalse(activity.GetKeyboardVisible());
        activity.SetKeyboardVisible(true);
        // After the flag goes to false, asking for true toggles the keyboard again.
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void volumeKeysChangeTheMusicVolumeOnAShortReleaseOrALongPress()
    {
        FMActivity activity = startGame();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starts at 5, so a step in either direction shows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // The key down is consumed but does not change the volume yet.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // Releasing a short press raises the volume by one step.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // A long press lowers the volume at once.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        KeyEvent longUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 0, 0, 0, KeyEvent.FLAG_CANCELED_LONG_PRESS);
        // Its release carries FLAG_CANCELED_LONG_PRESS and must not change the volume a second
        // time.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, longUp);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void userLanguageFollowsTheLocaleOrder()
    {
        FMActivity activity = startGame();
        String[] locales = { "en_US", "en_GB", "pt_BR", "pt_PT", "da_DK", "da", "ko_KR", "ko", "nb_NO", "xx_YY" };
        // Paired with the locales by index; xx_YY and the bare da and ko give 0.
        int[] languages = { 1, 0, 18, 9, 3, 0, 11, 0, 8, 0 };
        for (int i = 0; i < locales.length; i++)
        {
            // The appended "_" lets a bare language split too. "da_" gives ["da"], so the country
            // is empty, while "en_US_" gives ["en", "US"] because split drops trailing empty
            // strings.
            String[] parts = (locales[i] + "_").split("_");
            Locale.setDefault(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
            assertEquals(locales[i], languages[i], activity.GetUserDefaultLanguage());
        }
    }

    @Test
    public void startActivityForResultKeepsThePictureCodeAndTurnsOthersInto100()
    {
        FMActivity activity = startGame();
        activity.startActivityForResult(new Intent("a"), 237);
        // The picture code passes through unchanged.
        assertEquals(237, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.startActivityForResult(new Intent("b"), 1);
        // Any other code is replaced by 100.
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void facebookLoginStartsAndAnOpenedSessionTellsTheEngine() throws Exception
    {
        FMActivity activity = startGame();
        // Starting the login opens the SDK's login activity.
        activity.LoadFacebook();
        idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Facebook's part: a session opens with a token that it made.
        AccessToken token = AccessToken.createFromExistingAccessToken("token", null, null, AccessTokenSource.TEST_USER, List.of("publish_actions"));
        // Opening a session with this token is what makes the engine hear notifyLoginNative.
        Session.openActiveSessionWithAccessToken(activity, token, null);
        idle();
        assertTrue(engineCalls().contains("notifyLoginNative()"));

        // Facebook's part: its Graph server keeps what each request sends and answers with a new id.
        StringBuffer sent = new StringBuffer();
        // The factory can be set only once per JVM and catches every https URL. Other protocols
        // get null, which keeps the default handler.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler()
        {
            protected URLConnection openConnection(URL url)
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                return new HttpURLConnection(url)
                {
                    public void connect() {}
                    public void disconnect() {}
                    public boolean usingProxy() { return false; }
                    // Each connection keeps its own request body, which getInputStream reads back.
                    public OutputStream getOutputStream() { return body; }
                    public int getResponseCode() { return 200; }
                    public InputStream getInputStream() throws IOException
                    {
                        InputStream request = new ByteArrayInputStream(body.toByteArray());
                        // The SDK may gzip the body, so it is decoded before being kept.
                        boolean gzip = "gzip".equals(getRequestProperty("Content-Encoding"));
                        sent.append(new String((gzip ? new GZIPInputStream(request) : request).readAllBytes()));
                        // Every request gets a 200 answer carrying a new id.
                        return new ByteArrayInputStream("{\"id\":\"1\"}".getBytes());
                    }
                };
            }
        });
        activity.PostFacebookWall("Won the cup", "https://game.example/cup", "Cup", "A final", "https://game.example/cup.png");
        // The post runs in the background, so waitFor polls the log for the SDK's success message.
        waitFor(() -> logged("SDKFragment", "Facebook Posted to Wall!"));
        // The link argument must appear URL-encoded as its own form field in what was sent.
        assertTrue(sent.toString(), sent.toString().contains("&link=https%3A%2F%2Fgame.example%2Fcup&"));
    }
}
