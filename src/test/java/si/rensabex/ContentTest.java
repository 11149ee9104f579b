/*
 * Robolectric tests of getting the game data onto the device. They cover texture detection
 * choosing which archive to fetch, the download screen's storage, space and network checks, a
 * download from a local GameServerStandIn, and the install that unpacks the archive. freshDevice
 * gives each test mounted storage, 5000000000 free bytes, wifi only, and a newly created
 * InstallState whose install location the checks read. Tests drive the flow by building activities
 * and idling the main looper through FMActivityTest's helpers. They then read the next started
 * activity, the shown dialogs and the files left in the install location.
 */
package si.rensabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;

import stubs.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContentTest
{
    /**
     * The downloaded archive's name in the install location. When it is present and the marker is
     * absent, only the install remains to do.
     */
    private static final String ZIP = InstallState.UPDATE_MARKER_FILE_NAME + ".zip";
    /**
     * The file whose presence marks the install as finished.
     */
    private static final String MARKER = InstallState.UPDATE_MARKER_FILE_NAME + ".txt";

    private Application application;
    private InstallState install_state;
    private File install_location;
    /**
     * Set only by serveContent; stopServer stops it after the test.
     */
    private GameServerStandIn server;

    @Before
    public void freshDevice() throws Exception
    {
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The install state is made once per process; each test's device starts it anew.
        Field instance = InstallState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        install_state = InstallState.createInstance(application);
        // Taken from the new instance, since freeSpace registers its figures for this exact path.
        install_location = new File(install_state.get_install_location());
        // Well above the 4 GB a fresh install needs, so only the space test runs short.
        freeSpace(5000000000L);
        network(true, false);
    }

    @After
    public void stopServer()
    {
        // A static flag, reset so that a test which sets it does not leak into the next one.
        FMGlobals.is_amazon_device = false;
        if (server != null)
        {
            server.stop();
        }
    }

    private void freeSpace(long bytes)
    {
        // Given in blocks of 4096 bytes for total, free and available alike. 5000000000 bytes
        // become 1220703 blocks, with the remainder dropped, and the int casts hold up to about
        // 8.8 TB.
        ShadowStatFs.registerStats(install_location, (int) (bytes / 4096), (int) (bytes / 4096), (int) (bytes / 4096));
    }

    private void network(boolean wifi, boolean mobile)
    {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each type gets an available network whose connected state follows its flag, so
        // network(false, true) leaves only mobile connected.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
    }

    private static byte[] zip(String... names_and_texts) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments alternate entry name and text, so zip("a.txt", "A", "b.txt", "B") yields two
        // entries.
        for (int i = 0; i < names_and_texts.length; i += 2)
        {
            zip.putNextEntry(new ZipEntry(names_and_texts[i]));
            zip.write(names_and_texts[i + 1].getBytes());
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static String startedClass(Activity activity)
    {
        // peek leaves the intent queued, so polling this in waitFor does not consume it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    private static boolean progressShowing()
    {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
    }

    private static String criticalErrorText(Activity activity)
    {
        // Takes the intent off the queue and fails unless it opens FMCriticalError. The result
        // joins the header and the text with ": ", which the tests match by prefix or suffix.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FMCriticalError.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra(FMCriticalError.HEADER) + ": " + next.getStringExtra(FMCriticalError.TEXT);
    }

    /** The GPU's part: the renderer is handed a GL10 whose extension list is the given one. */
    private static FMTextureDetector detect(String extensions) throws Exception
    {
        FMTextureDetector detector = Robolectric.buildActivity(FMTextureDetector.class).setup().get();
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) detector.findViewById(android.R.id.content)).getChildAt(0);
        // Reaches GLSurfaceView's private renderer and calls onSurfaceCreated on the test thread.
        // The proxy GL10 answers glGetString with the given list and every other method with null.
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, arguments) -> method.getName().equals("glGetString") ? extensions : null);
        ((GLSurfaceView.Renderer) renderer.get(view)).onSurfaceCreated(gl, null);
        return detector;
    }

    @Test
    public void etc2ExtensionPicksTheEtc2ContentAndStartsTheDownload() throws Exception
    {
        install_state.checkInstallSituation();
        FMTextureDetector detector = detect("GL_OES_rgb8_rgba8 GL_OES_compressed_ETC2_RGB8_texture");

        // The download list holds one URL: the ETC2 archive under the marker name's folder on the
        // content URL.
        assertArrayEquals(new String[] { InstallState.file_url + InstallState.UPDATE_MARKER_FILE_NAME + "/etc2.zip" }, install_state.get_download_urls());
        assertEquals(FMDownload.class.getName(), shadowOf(detector).getNextStartedActivity().getComponent().getClassName());
        // The detector finishes once it has handed over to FMDownload.
        assertTrue(detector.isFinishing());
    }

    @Test
    public void textureFamiliesGoInOrderAndAnUnknownListShowsItsScreen() throws Exception
    {
        // Each list names two families, and the expected archive belongs to the one earlier in the
        // order pvrtc, atc, s3tc, etc2, astc, etc1. The rows check each neighbouring pair of that
        // order, and the dxt1 row shows that this extension counts as s3tc.
        String[][] lists_and_files = {
            { "GL_IMG_texture_compression_pvrtc GL_AMD_compressed_ATC_texture", "/pvrtc.zip" },
            { "GL_AMD_compressed_ATC_texture GL_EXT_texture_compression_s3tc", "/atc.zip" },
            { "GL_EXT_texture_compression_dxt1 GL_OES_compressed_ETC2_RGB8_texture", "/s3tc.zip" },
            { "GL_OES_compressed_ETC2_RGBA8_texture GL_KHR_texture_compression_astc_ldr", "/etc2.zip" },
            { "GL_KHR_texture_compression_astc_ldr GL_OES_compressed_ETC1_RGB8_texture", "/astc.zip" },
            { "GL_OES_rgb8_rgba8 GL_OES_compressed_ETC1_RGB8_texture", "/etc1.zip" },
        };
        // Run once; each detect call then replaces the download URLs it reads.
        install_state.checkInstallSituation();
        for (String[] list_and_file : lists_and_files)
        {
            detect(list_and_file[0]);
            assertEquals(InstallState.file_url + InstallState.UPDATE_MARKER_FILE_NAME + list_and_file[1], install_state.get_download_urls()[0]);
        }

        // No listed family matches, so the error screen opens instead of a download.
        FMTextureDetector detector = detect("GL_OES_rgb8_rgba8 GL_OES_depth24");
        assertTrue(criticalErrorText(detector).startsWith("Unsupported graphics: "));
    }

    private FMDownload confirmDownload()
    {
        install_state.checkInstallSituation();
        FMDownload download = Robolectric.buildActivity(FMDownload.class).setup().get();
        // The first idle shows the confirmation dialog and the second lets the accepted choice
        // run.
        FMActivityTest.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download game data", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FMActivityTest.idle();
        return download;
    }

    private void serveContent(byte[] etc2_zip) throws Exception
    {
        // A fresh temp directory laid out as the content URLs expect, with the ETC2 archive in the
        // marker name's folder.
        File content = Files.createTempDirectory("content").toFile();
        // Null leaves the directory empty, so any download fails.
        if (etc2_zip != null)
        {
            File zip = new File(content, InstallState.UPDATE_MARKER_FILE_NAME + "/etc2.zip");
            zip.getParentFile().mkdirs();
            Files.write(zip.toPath(), etc2_zip);
        }
        server = new GameServerStandIn(content);
        // Both static URLs now point at the local server. The ETC2 download strings are set
        // directly, since detect is not run in these tests.
        InstallState.file_url = server.contentUrl();
        FMDownload.signing_url = server.signingUrl();
        install_state.set_download_file_strings(GLTextureType.ETC2);
    }

    @Test
    public void amazonBuildDownloadsTheContentIntoTheInstallLocationAndStartsTheInstall() throws Exception
    {
        FMGlobals.is_amazon_device = true;
        byte[] content = zip("data/a.txt", "A");
        serveContent(content);

        FMDownload download = confirmDownload();
        // The progress dialog appears as soon as the download is accepted.
        assertEquals("Downloading", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // The download runs off the main thread, so the test polls until an activity is started.
        // It then idles once more so that the progress dialog's dismissal is processed.
        FMActivityTest.waitFor(() -> startedClass(download) != null);
        FMActivityTest.idle();
        assertFalse(progressShowing());

        assertEquals(FMInstall.class.getName(), startedClass(download));
        // The served bytes land unchanged as the archive in the install location.
        assertArrayEquals(content, Files.readAllBytes(new File(install_location, ZIP).toPath()));
    }

    @Test
    public void installUnpacksTheZipWritesItsMarkersAndStartsTheGame() throws Exception
    {
        // With the archive already in place, checkInstallSituation reports no download needed, so
        // FMInstall goes straight to unpacking.
        Files.write(new File(install_location, ZIP).toPath(), zip("data/a.txt", "A", "b.txt", "B"));
        install_state.checkInstallSituation();
        assertFalse(install_state.get_needs_download());

        FMInstall install = Robolectric.buildActivity(FMInstall.class).setup().get();
        FMActivityTest.waitFor(() -> startedClass(install) != null);

        assertEquals(FMActivity.class.getName(), startedClass(install));
        // An entry in a subfolder gets its folder created.
        assertEquals("A", new String(Files.readAllBytes(new File(install_location, "data/a.txt").toPath())));
        assertEquals("B", new String(Files.readAllBytes(new File(install_location, "b.txt").toPath())));
        assertTrue(new File(install_location, MARKER).exists());
        assertTrue(new File(install_location, ".nomedia").exists());
        // The archive is removed once it is unpacked, after .nomedia and the marker are written.
        assertFalse(new File(install_location, ZIP).exists());
    }

    @Test
    public void spaceCheckNeedsDownloadAndUnpackedSizeOnAFreshInstallOnly() throws Exception
    {
        // 3 GB free against the 4000000000 bytes a fresh install requires, so the screen stops
        // with the space error and shows the need as "4 GB".
        freeSpace(3000000000L);
        install_state.checkInstallSituation();
        assertEquals(4000000000L, install_state.get_required_space());
        FMDownload download = Robolectric.buildActivity(FMDownload.class).setup().get();
        assertEquals("Not enough space: The game needs 4 GB of free space. Please free some space and try again.", criticalErrorText(download));

        new File(install_location, ".nomedia").createNewFile();
        // An existing .nomedia drops the requirement to 1350000000 bytes, shown as "1.35 GB", and
        // 1000000000 bytes free is still too little.
        assertEquals(1350000000L, install_state.get_required_space());
        freeSpace(1000000000L);
        download = Robolectric.buildActivity(FMDownload.class).setup().get();
        assertTrue(criticalErrorText(download).contains("1.35 GB"));
    }

    @Test
    public void downloadNeedsStorageAndTheNetworkDecides() throws Exception
    {
        // With only mobile connected, the confirmed download first asks about the mobile network
        // and starts nothing.
        network(false, true);
        FMDownload download = confirmDownload();
        assertEquals("Mobile network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(startedClass(download));

        // With no network at all, confirming ends in the error screen.
        network(false, false);
        download = confirmDownload();
        assertTrue(criticalErrorText(download).startsWith("No connection: "));

        // Unmounted storage fails as soon as the screen is created, before any prompt, so
        // confirmDownload is not used here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download = Robolectric.buildActivity(FMDownload.class).setup().get();
        assertTrue(criticalErrorText(download).startsWith("No storage: "));
    }

    @Test
    public void refusedSigningShowsTheServerErrorWithItsCode() throws Exception
    {
        // A cached licence whose signature the signing server can't verify.
        Files.write(new File(application.getFilesDir(), "fmc2015j.lic").toPath(), "0|5|calrovex.fm15|1|user|0".getBytes());
        // Both files sit in the app's files directory. The .lic line follows LicenseResponse's
        // layout: code 0, nonce 5, the package name, then three more fields.
        Files.write(new File(application.getFilesDir(), "fmc2015j.cil").toPath(), "AAAA".getBytes());
        serveContent(zip("a.txt", "A"));

        FMDownload download = confirmDownload();
        FMActivityTest.waitFor(() -> startedClass(download) != null);
        FMActivityTest.idle();
        assertFalse(progressShowing());
        String error = criticalErrorText(download);
        // error is passed as the message so that a failed check shows the whole text.
        assertTrue(error, error.startsWith("Download server error: ") && error.endsWith("Error code: 1."));
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception
    {
        FMGlobals.is_amazon_device = true;
        serveContent(null);

        FMDownload download = confirmDownload();
        // Polls for the failure dialog while the download runs in the background.
        FMActivityTest.waitFor(() -> "Download failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // A failed download leaves no archive behind.
        assertFalse(new File(install_location, ZIP).exists());
        assertFalse(progressShowing());

        // Retry downloads again, which fails again: the file is still missing on the server.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new dialog is compared by identity, because the first dialog carries the same title
        // and would otherwise end the wait at once.
        FMActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed
                && "Download failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertFalse(progressShowing());
    }

    @Test
    public void markerFilesDecideWhatIsStillToDownloadAndInstall() throws Exception
    {
        install_state.checkInstallSituation();
        // With no archive and no marker, both steps remain.
        assertTrue(install_state.get_needs_download() && install_state.needsInstall());

        // The archive alone means the download is done and the install is not.
        new File(install_location, ZIP).createNewFile();
        install_state.checkInstallSituation();
        assertTrue(!install_state.get_needs_download() && install_state.needsInstall());

        // The marker ends both steps, even though the archive is still there.
        new File(install_location, MARKER).createNewFile();
        install_state.checkInstallSituation();
        assertTrue(!install_state.get_needs_download() && !install_state.needsInstall());
    }

    @Test
    public void zipEntryOutsideTheInstallLocationIsSkipped() throws Exception
    {
        // The entry whose name climbs out with ".." must not be written beside the install
        // location. The other entry still is, and attemptInstall reports success.
        Files.write(new File(install_location, ZIP).toPath(), zip("../outside.txt", "X", "inside.txt", "I"));
        install_state.checkInstallSituation();
        // Runs the install on the test thread; the progress callbacks are ignored.
        assertTrue(install_state.attemptInstall(new ProgressHandler()
        {
            public void set_progress(int progress) {}
            public void set_total(int total) {}
        }));

        assertFalse(new File(install_location.getParentFile(), "outside.txt").exists());
        assertTrue(new File(install_location, "inside.txt").exists());
    }

    @Test
    public void failedUnpackWritesNoNomediaAndShowsTheInstallError() throws Exception
    {
        // Content still to install whose zip is missing.
        install_state.checkInstallSituation();
        FMInstall install = Robolectric.buildActivity(FMInstall.class).setup().get();
        FMActivityTest.waitFor(() -> "Install failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        // Neither file appears when unpacking fails, so the marker check still reports the install
        // as outstanding.
        assertFalse(new File(install_location, ".nomedia").exists());
        assertFalse(new File(install_location, MARKER).exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FMActivityTest.idle();
        // Accepting the error dialog closes the install screen.
        assertTrue(install.isFinishing());
    }
}
