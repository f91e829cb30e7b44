/*
 * Runs the same checks against every player screen subclass. Each row gives the screen's key, the
 * field its lookup errors are stored in, which line dialog 2 ends with and whether it shows the
 * year. Screens are built through a Robolectric controller with a chosen current playlist, their
 * track list is clicked through the RecyclerView, and the resulting alert dialog or toast is
 * awaited by pumping the main looper. Tests cover the list filled first from resources and then
 * from the saved playlist, lookups for file, stream and missing tracks, an abandoned slow lookup,
 * and which error codes keep the message.
 */
package com.syvivio.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Each of the nine player screens: its track list and the track lookup behind dialogs 3 and 2. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Rows are key, name of the screen field holding the lookup error message, showsLocation
        // and showsYear; the constructor turns the key into the Audioplayer_ class name.
        return Arrays.asList(new Object[][] {
            {"1617022879_055654f117", "lastLookupError", true, false}, {"1617023038_34dc18225c", "lastErrorMessage", true, false},
            {"1617024151_b779c46e7f", "displayLoadFailureMessage", false, true}, {"1617024247_191581cc04", "lookupMessage", false, false},
            {"1617029139_984042830a", "lastErrorMessage", true, false}, {"1617029180_129073d0bd", "lastErrorMessage", false, true},
            {"1617029260_5f2cd18fcc", "statusMessage", false, true}, {"1617029332_b1a85ca64d", "lookupMessage", true, true},
            {"1617029366_f6cb065ede", "lastErrorMessage", true, true}});
    }

    private final Class<? extends PlayerActivity> screen;
    /**
     * Name of the screen's field that message() reads reflectively.
     */
    private final String messageField;
    // Whether dialog 2's last line is the location (else the description)
    private final boolean showsLocation;
    // Whether dialog 2 shows the year tag
    private final boolean showsYear;
    private File dir;

    public PlayerScreenTest(String key, String messageField, boolean showsLocation, boolean showsYear) throws ClassNotFoundException {
        // Fails with ClassNotFoundException or ClassCastException if a key does not name a
        // PlayerActivity subclass.
        screen = Class.forName("com.syvivio.apps.Audioplayer_" + key).asSubclass(PlayerActivity.class);
        this.messageField = messageField;
        this.showsLocation = showsLocation;
        this.showsYear = showsYear;
    }

    @Before
    public void setUp() {
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Every test begins with one screen created with no current playlist, before any screen
        // the test builds itself.
        start(null);
    }

    /** Sets the manager's current playlist, then creates, starts and shows the screen. */
    private PlayerActivity start(Playlist playlist) {
        ActivityController<? extends PlayerActivity> controller = Robolectric.buildActivity(screen);
        // controller.get() returns the instance before setup() drives its lifecycle, so the
        // playlist is in place when onCreate runs.
        controller.get().setCurrentPlaylist(playlist);
        return controller.setup().get();
    }

    private static List<String> shownTitles(PlayerActivity activity) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's track list directly, so it reflects the adapter's data rather than
        // what has been drawn.
        for (AudioItem item : activity.adapter.tracks)
            titles.add(item.title);
        return titles;
    }

    private AudioItem file(String name, String trackType) throws Exception {
        File file = new File(dir, name);
        // createNewFile returns false when the file already exists in the shared cache directory,
        // so the check also accepts a file left by an earlier call.
        assertTrue(file.createNewFile() || file.exists());
        // The item's title is the file name and its description is "About " plus that name, e.g.
        // "About stream.mp3"; its location is the file's path.
        return new AudioItem(name, "About " + name, file.getPath(), trackType);
    }

    private String message(PlayerActivity activity) throws Exception {
        Field field = screen.getDeclaredField(messageField);
        // There is no setAccessible call, so the named field must be accessible from this package,
        // or get throws IllegalAccessException.
        return (String) field.get(activity);
    }

    private AlertDialog click(PlayerActivity activity, int position) throws Exception {
        // Clearing the recorded dialogs keeps a dialog from an earlier click from satisfying the
        // wait below.
        ShadowAlertDialog.reset();
        RecyclerView list = activity.findViewById(R.id.tracks);
        // Idling lets the list lay out, so a view holder exists at the position;
        // findViewHolderForAdapterPosition returns null otherwise.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Waits for either a toast or a showing alert with a message that is not a ProgressDialog.
        // ProgressDialog extends AlertDialog, so without that last test the wait dialog itself
        // would end the wait.
        assertTrue(Host.idleUntil(() -> ShadowToast.shownToastCount() > 0
                || (ShadowAlertDialog.getLatestAlertDialog() != null
                        && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog))));
        // Callers that expect a toast discard this value.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTracksFromTheExpandedThenFromTheLoadedPlaylist() throws Exception {
        // Deleting the screen's saved playlist file leaves the first start nothing to load.
        RuntimeEnvironment.getApplication().deleteFile(screen.getSimpleName() + ".playlist");
        PlayerActivity first = start(null);
        Host.runStartedServices();
        // Expected titles come from the string array named after the lowercased class name plus
        // "_titles", e.g. Audioplayer_X gives audioplayer_x_titles.
        List<String> titles = Arrays.asList(first.getResources().getStringArray(
                first.getResources().getIdentifier(screen.getSimpleName().toLowerCase() + "_titles", "array", first.getPackageName())));
        assertEquals(titles, shownTitles(first));
        // The playlist's title must equal the screen's own title.
        assertEquals(first.getTitle(), first.currentPlaylist().title);

        PlayerActivity second = start(null);
        // peek leaves the intent queued, so runStartedServices below still handles it; the action
        // check shows this second start loads a saved playlist.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertTrue(load.getAction().endsWith("action.LOAD"));
        Host.runStartedServices();
        assertEquals(titles, shownTitles(second));
    }

    @Test
    public void lookupShowsTagsOrTheItemAloneOrTheToast() throws Exception {
        Playlist playlist = new Playlist();
        AudioItem tagged = file("tagged.mp3", "file");
        AudioItem stream = file("stream.mp3", "stream");
        // No file is created for this track, so its location does not exist.
        AudioItem missing = new AudioItem("Missing", "Gone", new File(dir, "missing.mp3").getPath(), "file");
        playlist.tracks.addAll(Arrays.asList(tagged, stream, missing));
        // Shadow metadata is keyed by path. The stream track also gets an artist, and the
        // exact-match check on its dialog shows that the lookup does not read it.
        ShadowMediaMetadataRetriever.addMetadata(tagged.location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged.location, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(stream.location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Not Read");
        PlayerActivity activity = start(playlist);

        AlertDialog dialog = click(activity, 0);
        assertEquals("tagged.mp3", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("The Band"));
        // The year appears only on screens whose row sets showsYear.
        assertEquals(showsYear, shadowOf(dialog).getMessage().toString().contains("1999"));

        dialog = click(activity, 1);
        assertEquals("stream.mp3", shadowOf(dialog).getTitle().toString());
        String text = shadowOf(dialog).getMessage().toString();
        // The whole message must equal one field, so no tag text may be added for a stream.
        assertEquals(showsLocation ? stream.location : stream.description, text);

        ShadowToast.reset();
        click(activity, 2);
        // The missing track gives a toast, and its location is stored in the screen's message
        // field.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(missing.location, message(activity));
    }

    @Test
    public void aLookupGivenUpReportsNothing() throws Exception {
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The handler signals that the request arrived,
        // then holds the reply until release or ten seconds.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", x -> {
            asked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // A response length of -1 sends headers with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        try {
            Playlist playlist = new Playlist();
            AudioItem tagged = file("tagged.mp3", "file");
            playlist.tracks.addAll(Arrays.asList(new AudioItem("Slow", "Answers late",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3", "file"), tagged));
            ShadowMediaMetadataRetriever.addMetadata(tagged.location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            PlayerActivity activity = start(playlist);
            RecyclerView list = activity.findViewById(R.id.tracks);
            shadowOf(Looper.getMainLooper()).idle();
            // Clicked directly rather than through click(), since only the wait dialog appears
            // while the server holds the reply.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // Blocks until the lookup's request reaches the server, so the cancel below hits a
            // lookup that is still in flight.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            // Back on the wait dialog, then the next tap
            ShadowDialog.getLatestDialog().cancel();
            ShadowToast.reset();
            click(activity, 1);

            // Releasing the server lets the abandoned lookup finish. Joining threads named
            // TrackLookup, up to 5 s each, makes sure its outcome is posted before the looper is
            // idled.
            release.countDown();
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if ("TrackLookup".equals(thread.getName()))
                    thread.join(5000);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog is still the one for the second track and no toast appeared, so
            // the cancelled lookup's late outcome was not shown.
            assertTrue(dialog.isShowing());
            assertEquals("tagged.mp3", shadowOf(dialog).getTitle().toString());
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            // Released again so a failure before the earlier countDown cannot leave the handler
            // blocked while the server stops.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void onlyCodesMinusOneAndMinusThreeKeepTheMessage() throws Exception {
        PlayerActivity activity = start(null);
        // Takes the callback of a lookup the screen builds, so it can be called directly without
        // running the lookup.
        TrackLookup.LoadCallback callback = activity.createLookup(file("any.mp3", "file")).callback;
        callback.onError("not found", TrackLookup.NOT_FOUND);
        assertEquals("not found", message(activity));
        callback.onError("cancelled", TrackLookup.CANCELLED);
        callback.onError("other", 0);
        // CANCELLED and code 0 leave the earlier message in place.
        assertEquals("not found", message(activity));
        callback.onError("unreadable", TrackLookup.UNREADABLE);
        assertEquals("unreadable", message(activity));

        // A location that is there but cannot be opened as a file gives -3, then no result
        final List<Object> reported = new ArrayList<>();
        // run() executes on this thread, so both callbacks are recorded in order before the
        // assertion.
        new TrackLookup(new AudioItem("Folder", "", dir.getPath(), "file"), new TrackLookup.LoadCallback() {
            @Override public void onResult(LoadResult result) { reported.add(result); }
            @Override public void onError(String message, int code) { reported.add(code); }
        }).run();
        // Codes are recorded as Integers and results as they are, so the expected list is
        // UNREADABLE followed by a null result.
        assertEquals(Arrays.asList(TrackLookup.UNREADABLE, null), reported);
    }
}
