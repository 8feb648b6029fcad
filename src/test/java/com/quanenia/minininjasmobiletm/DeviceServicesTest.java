/*
 * Exercises the game activity's native bridge, the ker object on KandActivity, along with KandMP3
 * and KandSensors under Robolectric. Calls the engine would make from its own thread go through
 * engine(). It runs them on a new thread, waits until they finish, then idles the main looper so
 * work they posted to the UI thread runs. Other calls run directly on the test thread. Results are
 * read from Robolectric shadows, from engineCalls() for callbacks into the engine, and from the
 * LorrovanServer stub for SDK traffic. Each test resets the SDK singleton and starts a new server
 * and activity.
 */
package com.quanenia.minininjasmobiletm;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;
import static support.Host.await;
import static support.Host.engineCalls;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.lorrovan.sdk.CatalogActivity;
import com.lorrovan.sdk.Lorrovan;
import com.lorrovan.sdk.SdkProbe;

import stubs.LorrovanServer;

/** The engine's calls for text, sound, motion, dialogs, the app rater, links, analytics, device, notifications, rounds. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    private LorrovanServer server;
    private ActivityController<KandActivity> screen;
    private KandActivity act;

    @Before
    public void start() throws Exception {
        // Reset before the activity is built, so the later setApiKey starts a new SDK instead of
        // reusing one from an earlier test.
        SdkProbe.reset();
        server = new LorrovanServer(0);
        screen = Robolectric.buildActivity(KandActivity.class).setup();
        act = screen.get();
    }

    @After
    public void stop() {
        // Stops the server after each test so the next test's new server does not meet a running
        // one.
        server.stop();
    }

    /** Runs a call on an engine thread until it returns, while the UI thread runs. */
    private static <T> T engine(Callable<T> call) throws Exception {
        // A FutureTask lets the test poll isDone and later rethrow any exception from the engine
        // thread.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Polling rather than blocking on get, so the UI work the call waits for can run.
        await("the engine call", task::isDone);
        idle();
        // get rethrows a failure on the engine thread, wrapped in an ExecutionException.
        return task.get();
    }

    private static void engine(Runnable call) throws Exception {
        // Executors.callable wraps the Runnable so it returns null.
        engine(Executors.callable(call));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shown() throws Exception {
        // Both conditions are needed because a dismissed earlier dialog stays the latest one.
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling runs the handlers the click posted.
        dialog.getButton(button).performClick();
        idle();
    }

    private void connect() throws Exception {
        Lorrovan.setApiKey(act, "key", Map.of("server_url", server.url()));
        // Waits until the SDK reports its service available before the test goes on.
        await("the server", Lorrovan::isServiceAvailable);
    }

    @Test
    public void keyboardGivesTheTypedTextAndSaysOnceItIsDone() throws Exception {
        // With the field empty the call returns "". Later calls return whatever text the field
        // holds.
        assertEquals("", engine(act.ker::StartKeyboard));
        EditText edit = (EditText) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(1);
        edit.setText("Kuji");
        assertEquals("Kuji", engine(act.ker::StartKeyboard));
        // KeyboardIsDone answers true once after the IME's done action, then false again, so
        // reading it consumes the flag.
        assertFalse(act.ker.KeyboardIsDone());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(act.ker.KeyboardIsDone());
        assertFalse(act.ker.KeyboardIsDone());

        // Input is open as the player leaves; the game is opened again in the same process.
        engine(act.ker::StartKeyboard);
        // The player leaves while input is still open. A new activity in the same process must
        // start with an empty field, not the old text.
        act.ker.exitSafely();
        KandActivity again = Robolectric.buildActivity(KandActivity.class).setup().get();
        assertEquals("", engine(again.ker::StartKeyboard));
        EditText field = (EditText) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(1);
        field.setText("Rin");
        assertEquals("Rin", engine(again.ker::StartKeyboard));
    }

    @Test
    public void musicPlaysItsRepeatsPausesResumesSetsVolumeAndStops() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source reports a 100 ms length, so each idleFor(100) below ends one play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Built on an engine thread, as the engine would build it.
        KandMP3 mp3 = engine(KandMP3::new);
        mp3.PlayMP3("silence.mp3", 3, 0.8f);
        // Playback starts asynchronously, so the test waits for the player and its 0.8 volume.
        await("playing", () -> players.size() == 1 && players.get(0).getLeftVolume() == 0.8f);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(STARTED, player.getState());
        mp3.PauseMP3();
        await("paused", () -> player.getState() == PAUSED);
        mp3.ResumeMP3();
        await("resumed", () -> player.getState() == STARTED);
        mp3.SetVolumeMP3(0.3f);
        await("the volume", () -> player.getRightVolume() == 0.3f);
        // Three plays in all.
        for (int end = 1; end <= 3; end++) {
            assertEquals(STARTED, player.getState());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(PLAYBACK_COMPLETED, player.getState());
        mp3.StopMP3();
        // Stopping releases the player, which puts it in the END state.
        await("released", () -> player.getState() == END);
    }

    @Test
    public void accelerometerReachesTheEngine() throws Exception {
        SensorManager sensors = (SensorManager) act.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        KandSensors motion = engine(() -> new KandSensors(50));
        // Worked numbers: 9.80665 is standard gravity in m/s². The expected callback is (-0, -0,
        // -1), so each axis arrives divided by it and negated: 0 → -0, 9.80665 → -1.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.80665f}).build());
        await("the motion", () -> engineCalls().contains("GyroUpdateHandler(-0, -0, -1)"));
        // Destroying the activity is expected to unregister the sensor listener.
        screen.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(motion));
    }

    @Test
    public void dialogsHandBackTheChoiceAndTextsComeFromResources() throws Exception {
        engine(() -> act.ker.Alert(0, "Saved", "Progress saved", "OK"));
        AlertDialog alert = shown();
        assertEquals("Saved", shadowOf(alert).getTitle());
        assertEquals("Progress saved", shadowOf(alert).getMessage());
        press(alert, BUTTON_POSITIVE);
        // Pressing OK on a plain alert does not finish the activity, unlike the Flurry error
        // dialog below.
        assertFalse(act.isFinishing());

        engine(() -> act.ker.lorrovanBridgeNativeAlertWithOptions("Gift", "Open it?", new String[] {"Yes", "Later", "No"}));
        AlertDialog options = shown();
        assertEquals("Open it?", shadowOf(options).getMessage());
        // The options dialog holds one button per option in its custom view. Clicking index 1
        // reports option 1 to the engine and dismisses the dialog.
        ViewGroup buttons = (ViewGroup) shadowOf(options).getView();
        assertEquals(3, buttons.getChildCount());
        buttons.getChildAt(1).performClick();
        assertTrue(engineCalls().contains("NativeDialogClickedOption(1)"));
        assertFalse(options.isShowing());

        assertEquals(act.getString(R.string.apprater_later), act.ker.lorrovanBridgeGetLocalizedText("apprater_later"));
        // An unknown key comes back as the key itself.
        assertEquals("no_such_text", act.ker.lorrovanBridgeGetLocalizedText("no_such_text"));
    }

    @Test
    public void appRaterComesAtTheThresholdThenLaterRestartsNeverStopsAndRateOpensTheStore() throws Exception {
        // The prompt threshold is two significant events.
        server.experiments.put("app_rater", Map.of("significant_events_until_prompt", 2));
        connect();
        // One event is below the threshold, so ending the round shows no dialog and never asks the
        // engine whether it is at its end screen.
        act.ker.recordSignificantEventForAppRater();
        engine(act.ker::lorrovanBridgeMarkEndRound);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(engineCalls().contains("isAtEndOfGameScreen()"));

        act.ker.recordSignificantEventForAppRater();
        engine(act.ker::lorrovanBridgeMarkEndRound);
        assertTrue(engineCalls().contains("isAtEndOfGameScreen()"));
        // The neutral button ("later") resets the stored count to 0.
        press(shown(), BUTTON_NEUTRAL);
        assertEquals(0, act.getSharedPreferences("apprater", 0).getInt("sigEvents", -1));
        engine(act.ker::lorrovanBridgeMarkEndRound);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        act.ker.recordSignificantEventForAppRater();
        act.ker.recordSignificantEventForAppRater();
        engine(act.ker::lorrovanBridgeMarkEndRound);
        // The negative button ("never") stops later prompts even when the count reaches the
        // threshold again.
        press(shown(), BUTTON_NEGATIVE);
        act.ker.recordSignificantEventForAppRater();
        engine(act.ker::lorrovanBridgeMarkEndRound);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Showing the dialog directly still works after "never".
        engine(act.ker::showAppRaterDialog);
        press(shown(), BUTTON_POSITIVE);
        // The positive button opens the store page for this package.
        assertEquals(Uri.parse("market://details?id=" + act.getPackageName()), shadowOf(act).getNextStartedActivity().getData());
        // The next start takes up the count kept.
        assertEquals(3, Robolectric.buildActivity(KandActivity.class).setup().get().sigEvents);
    }

    @Test
    public void linksOpenAndTextIsShared() {
        act.ker.OpenExternalLink("http://localhost/news");
        assertEquals(Uri.parse("http://localhost/news"), shadowOf(act).getNextStartedActivity().getData());
        act.ker.tweet("Top score");
        // tweet starts a chooser; the wrapped send intent carries the text.
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Top score", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void analyticsReachLorrovanAndFlurryWhoseBadParameterEndsTheGame() throws Exception {
        connect();
        engine(() -> act.ker.logEvent("level_won", Map.of("level", 3)));
        await("the event", () -> server.received("event").stream().anyMatch(e -> "level_won".equals(e.get("name"))));
        // The Flurry agent already records events, so it was set up when the activity started.
        assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, FlurryAgent.logEvent("built at start"));
        // Parameters 0 to 2 are accepted with no dialog.
        for (int param = 0; param < 3; param++) act.ker.LogFlurryEvent("boss", param);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Parameter 3 brings up an "Error" dialog, and its OK button finishes the activity.
        engine(() -> act.ker.LogFlurryEvent("boss", 3));
        AlertDialog alert = shown();
        assertEquals("Error", shadowOf(alert).getTitle());
        press(alert, BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }

    @Test
    public void vibrationScreenLockAndExit() {
        ShadowVibrator vibrator = shadowOf((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE));
        act.ker.VibrGo(300);
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
        act.ker.VibrStop();
        assertFalse(vibrator.isVibrating());
        assertFalse(act.ker.IsScreenLocked());
        // Restricted input mode is what IsScreenLocked reports as locked.
        shadowOf((KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertTrue(act.ker.IsScreenLocked());
        act.ker.exitSafely();
        assertTrue(act.isFinishing());
    }

    @Test
    public void notificationShowsWhenItsAlarmFiresAndCancelStopsIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        // Posts a notification with id 7, which is shown under tag "Notif 7" with id 0 once its
        // alarm fires.
        act.ker.PostNotif(60, 7, "Your dojo awaits");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Notification shown = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("Notif 7", 0);
        assertEquals("Your dojo awaits", shadowOf(shown).getContentText());
        assertEquals(act.getString(R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & Notification.FLAG_AUTO_CANCEL);

        act.ker.PostNotif(60, 8, "Later");
        // Cancelling id 8 removes its alarm. The list is then empty, so the fired alarm for 7 is
        // gone too.
        act.ker.CancelNotif(8);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void roundsHoldToastsBackAndBridgesReachLorrovan() throws Exception {
        server.toasts.add(Map.of("display_type", 1, "reward_type", 2, "notification", "<p>Hi</p>"));
        server.experiments.put("speed", 3);
        server.experiments.put("boss", Map.of("rage", 1.5));
        server.stats.add(new HashMap<>(Map.of("name", "coins", "value", 1)));
        // The round starts before connecting, so the server's toast arrives mid-round and must be
        // held back.
        engine(act.ker::lorrovanBridgeMarkStartRound);
        connect();
        idle();
        assertFalse(SdkProbe.toastOnScreen());
        engine(act.ker::lorrovanBridgeMarkEndRound);
        // Ending the round lets the held toast come up.
        await("the toast", SdkProbe::toastOnScreen);

        assertTrue(act.ker.lorrovanBridgeExperimentExists("speed"));
        assertEquals(3, act.ker.lorrovanBridgeGetExperimentInteger("speed"));
        assertEquals(1.5f, act.ker.lorrovanBridgeGetExperimentFloatFromMap("boss", "rage"), 0);
        assertTrue(act.ker.lorrovanBridgeStatIncrementInt("coins", 2));
        // Worked numbers: coins 1 + 2 = 3 must reach the server.
        await("the stat", () -> server.received("stat").stream().anyMatch(s -> s.get("value").equals(3)));
        assertTrue(act.ker.lorrovanBridgeShouldShowCatalog());
        act.ker.lorrovanBridgeShowCatalog();
        assertEquals(CatalogActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
