/*
 * Drives recording and the Records screen through Robolectric, and every test here launches the
 * app first. The recording tests share startRecording, which ends with one file of 8192 bytes in
 * the app's folder on external storage while the HTTP server of the test base keeps the stream
 * response open. That open exchange is held in the future live, so each recording test must close
 * it to end the stream. RecordService is created and bound by hand, so the tests unbind and
 * destroy it themselves where the flow needs it.
 */
package com.eltevio.radio.mobile.android;

import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.service.RecordService;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Environment.MEDIA_MOUNTED;
import static android.os.Looper.getMainLooper;
import static android.os.Environment.getExternalStorageDirectory;
import static java.util.Arrays.copyOf;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowEnvironment.setExternalStorageState;

/** Recording, and the Records screen. */
public class RecordTest extends AppTestBase {

    /**
     * The app's records folder, a directory named after the package on external storage; the tests
     * list its files to find the record.
     */
    private File folder;

    /**
     * Runs before each test, so folder is set and storage reads as mounted before anything is
     * launched.
     */
    @Before
    public void mountStorage() {
        folder = new File(getExternalStorageDirectory(), app.getPackageName());
        setExternalStorageState(MEDIA_MOUNTED);
    }

    /**
     * Taps a view of the current radio screen by id.
     */
    private void click(int id) {
        radio.get().findViewById(id).performClick();
    }

    /**
     * The bytes of the stream file; only the first 8192 are ever served.
     */
    private byte[] stream;
    /**
     * Completes with the exchange once the first 8192 bytes are sent; the response stays open
     * until a test closes it, and closing it ends the stream.
     */
    private CompletableFuture<HttpExchange> live;
    /**
     * The RecordService built in startRecording, whose binder is handed to the app's bind call.
     */
    private ServiceController<RecordService> recorder;

    /** Plays Coast FM, served as a live stream, and taps record with the permission granted. */
    private void startRecording() throws Exception {
        launch();
        click(R.id.recordBtn);
        // The first tap, made without the permission, only asks for it.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(radio.get()).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ((RecyclerView) radio.get().findViewById(R.id.radiosList)).getChildAt(0).performClick();
        click(R.id.recordBtn);
        // Playback of the tapped station starts asynchronously, so nothing plays yet and the
        // record tap is refused with a toast.
        assertEquals("No radio is playing", ShadowToast.getTextOfLatestToast());

        waitFor(radioService::isPlaying);
        stream = Files.readAllBytes(new File("stubs/radio-server/stream.mp3").toPath());
        // A live stream: 8 KB, then nothing until it is closed.
        live = new CompletableFuture<>();
        // A length of 0 in sendResponseHeaders means a chunked body of open length; the handler
        // writes 8192 bytes and returns without closing, so the client keeps waiting for more.
        server.createContext("/stream.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(stream, 0, 8192);
            exchange.getResponseBody().flush();
            live.complete(exchange);
        });
        // Android's part: it binds RecordService for the station.
        Intent intent = new Intent(app, RecordService.class).putExtra("radio", ((MainApplication) app).getRadioByNumber(1));
        recorder = buildService(RecordService.class, intent).create();
        // Registers the binder the service returns, so that the app's bind call for this intent
        // connects to this service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RecordService.class), recorder.get().onBind(intent));
        click(R.id.recordBtn);
        // Waits until all 8192 served bytes are in the single record file.
        waitFor(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() == 8192);
    }

    @Test
    public void recordSavesThePlayingStreamUntilTheSecondTap() throws Exception {
        startRecording();
        File file = folder.listFiles()[0];
        // The timer shows under ten seconds.
        assertTrue(text(R.id.record_state).matches("Recording… 00:0\\d"));

        click(R.id.recordBtn);
        // The second tap releases the app's service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The service is unbound and destroyed by hand, as the system would after its last client
        // unbinds.
        recorder.unbind().destroy();
        idle();
        // With the stream still open, the save cannot finish yet.
        assertEquals("Saving the record…", text(R.id.record_state));
        // Closing the exchange ends the stream, which lets the save complete.
        live.get().close();
        waitFor(() -> text(R.id.record_state).equals("Record finished"));
        // The name is the station name with underscores for spaces, then groups of eight and six
        // digits.
        assertTrue(file.getName().matches("Coast_FM-\\d{8}_\\d{6}\\.mp3"));
        // The file holds exactly the 8192 bytes served, nothing more.
        assertArrayEquals(copyOf(stream, 8192), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void closingTheRadioScreenWhileRecordingUnbindsAndStopsTheTimer() throws Exception {
        startRecording();
        // Runs the radio screen's whole teardown while the record is still running.
        radio.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        idle();
        // Duration.ZERO means nothing is left queued on the main looper, so the record timer no
        // longer reschedules itself.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        // Ends the open stream so the exchange is not left pending.
        live.get().close();
    }

    @Test
    public void recordsScreenListsAndPlaysTheRecords() throws Exception {
        folder.mkdirs();
        File file = new File(folder, "Coast_FM-20240101_120000.mp3");
        file.createNewFile();
        // The file is empty, so Robolectric's media player is told its duration: 63000 ms, shown
        // as 01:03, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(63000, 0));
        launch();
        ((NavigationView) radio.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawerRecords, 0);
        // The Records screen is a new activity, opened from the intent the drawer tap recorded.
        View screen = open(shadowOf(radio.get()).getNextStartedActivity()).getWindow().getDecorView();
        ListView list = (ListView) screen.findViewById(R.id.recordsList);
        View row = list.getChildAt(0);
        assertEquals(file.getName(), text(row, android.R.id.text1));
        assertEquals("01:03", text(row, android.R.id.text2));

        list.performItemClick(row, 0, 0);
        // Runs the queued main-looper work so the player is prepared and the controls update.
        idle();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.recordSeekBar);
        assertTrue(seekBar.isEnabled());
        assertEquals("00:00 / 01:03", text(screen, R.id.recordTime));
        // Advances the list's looper clock by 31.5 s; the time shows whole seconds, 00:31.
        shadowOf(list.getHandler().getLooper()).idleFor(31500, MILLISECONDS);
        assertEquals("00:31 / 01:03", text(screen, R.id.recordTime));
        assertEquals(49, seekBar.getProgress());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
