/*
 * Drives FMRecordingService through its binder under Robolectric. setUp installs MediaProviderStub
 * as the media provider, marks external storage mounted with room, creates the service and binds
 * to it. The callback turns each onCommandComplete into a "command status data" string so tests
 * can compare reports. Tests check the results of start and stop calls, the reports, the rows
 * indexed in the provider and the service's MediaRecorder, which is read by reflection. Broadcasts
 * are delivered by idling the main looper. tearDown resets static service state, which would
 * otherwise carry from one test into the next.
 */
package com.motorola.fmrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FMRecordingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    /**
     * An in-process Stub, so the service calls it directly. For example, a stop after recording
     * 98100 adds "27 1 <path>".
     */
    private final IFMRecordingCallback callback = new IFMRecordingCallback.Stub() {
        @Override
        public void onCommandComplete(int command, int status, String data) {
            reports.add(command + " " + status + " " + data);
        }
    };
    private MediaProviderStub media;
    private ServiceController<FMRecordingService> controller;
    private IBinder binder;
    private IFMRecordingService service;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks of 4096 bytes are 409,600,000 bytes, well above the 50,000,000-byte floor
        // tested in startTakesAVolumeWithRoomOrRefuses.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        controller = Robolectric.buildService(FMRecordingService.class).create();
        // The service is created but not started; binding with an empty Intent is enough to get
        // its Stub.
        binder = controller.get().onBind(new Intent());
        service = IFMRecordingService.Stub.asInterface(binder);
    }

    @After
    public void tearDown() {
        media.shutdown();
        // The service keeps these in static fields.
        ReflectionHelpers.setStaticField(FMRecordingService.class, "mExternalAltStorageDirectory",
                "INITIALIZED");
        // Without this reset, a secondary path or availability state set by one test would leak
        // into the next.
        ReflectionHelpers.setStaticField(FMRecordingService.class, "mExtAltStorageAvailable", true);
    }

    @Test
    public void clientInAnotherProcessRecordsAndIsCalledBack() throws Exception {
        // In one process, asInterface returns the bound Stub itself, with no Proxy.
        assertSame(binder, service);
        // Another process holds no local object: queryLocalInterface gives null, so it gets the Proxy.
        IFMRecordingService remote = IFMRecordingService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // This binder has no attached interface, so queryLocalInterface returns null.
                // Forwarding each transaction to the real binder makes every call go through Proxy
                // marshalling and Stub.onTransact.
                return binder.transact(code, data, reply, flags);
            }
        });
        assertFalse(remote instanceof IFMRecordingService.Stub);
        // A null callback must get through the Parcel round trip without failing the call; the
        // single report checked below shows it adds none.
        remote.registerCallback(null);
        remote.registerCallback(callback);

        // Duration 0 here; the expected report is command 27, status 1 and a path like
        // fmrecording/FM_<8 digits>_<6 digits>_98100.aac.
        assertTrue(remote.startRecording(98100, 0));
        // Robolectric's SystemClock.sleep advances the simulated clock. 2000 ms is past the
        // one-second length below which recordings are not indexed.
        SystemClock.sleep(2000);
        assertTrue(remote.stopRecording());

        assertEquals(1, reports.size());
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fmrecording/";
        assertTrue(reports.get(0), reports.get(0).matches(
                "27 1 " + dir + "FM_\\d{8}_\\d{6}_98100\\.aac"));
    }

    @Test
    public void stopIndexesRecordingsInOnePlaylist() throws Exception {
        service.registerCallback(callback);
        // Stopping with nothing recording returns false but still reports 27 with status 0 and
        // empty data.
        assertFalse(service.stopRecording());
        assertEquals("27 0 ", reports.get(0));

        int[] freqs = { 98100, 101700 };
        for (int freq : freqs) {
            assertTrue(service.startRecording(freq, 0));
            SystemClock.sleep(1500);
            assertTrue(service.stopRecording());
            // A second stop finds no recorder and indexes nothing again.
            assertFalse(service.stopRecording());
        }
        // Under one second: not indexed.
        assertTrue(service.startRecording(99000, 0));
        SystemClock.sleep(500);
        assertTrue(service.stopRecording());

        // The file name holds the start time as yyyyMMdd_kkmmss. substring(3, 18) skips "FM_" and
        // takes those 15 characters.
        SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMdd_kkmmss");
        SimpleDateFormat titleDate =
                new SimpleDateFormat(app.getString(R.string.audio_db_title_format));
        List<Long> ids = new ArrayList<>();
        Cursor audio = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "title", "_data", "mime_type", "artist", "album" },
                null, null, "_id");
        // Only the two recordings of 1.5 s are indexed; the 500 ms one is not.
        assertEquals(2, audio.getCount());
        for (int freq : freqs) {
            audio.moveToNext();
            ids.add(audio.getLong(0));
            String name = new File(audio.getString(2)).getName();
            // The title is the start time, reformatted with audio_db_title_format, then a space
            // and the frequency.
            assertEquals(titleDate.format(fileDate.parse(name.substring(3, 18))) + " " + freq,
                    audio.getString(1));
            assertEquals("audio/adts", audio.getString(3));
            assertEquals(app.getString(R.string.audio_db_artist_name), audio.getString(4));
            assertEquals(app.getString(R.string.audio_db_album_name), audio.getString(5));
        }
        audio.close();

        Cursor playlists = app.getContentResolver().query(
                MediaStore.Audio.Playlists.getContentUri("external"),
                new String[] { "_id", "name" }, null, null, null);
        // Both recordings share one playlist, so it is created only once.
        assertEquals(1, playlists.getCount());
        playlists.moveToFirst();
        assertEquals(app.getString(R.string.audio_db_playlist_name), playlists.getString(1));
        Cursor members = app.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlists.getLong(0)),
                new String[] { "audio_id" }, null, null, "_id");
        playlists.close();
        List<Long> memberIds = new ArrayList<>();
        while (members.moveToNext()) {
            memberIds.add(members.getLong(0));
        }
        members.close();
        // The members list holds each indexed recording exactly once.
        assertEquals(ids, memberIds);

        // Each indexed recording gets one media-scanner broadcast, so the unindexed short
        // recording adds none.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()))
                .count());
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutData.class)
    public void stopWithNoDataStillReleasesTheRecorder() throws Exception {
        assertTrue(service.startRecording(98100, 0));
        // Taken before stopping, because stopping clears mRecorder.
        MediaRecorder recorder = recorder();
        assertTrue(service.stopRecording());
        // stop throws from the shadow below, yet stopRecording still returns true and releases the
        // recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertNull(recorder());
    }

    /** A device's recorder throws from stop when it has received no audio. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutData extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Throws on every stop, whatever the recorder has captured.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    public void recorderErrorOrLimitStopsWith1027() throws Exception {
        service.registerCallback(callback);
        assertTrue(service.startRecording(98100, 0));
        // Calls the listener the service installed, as the platform would on an error. The
        // recording must then end with report 1027, status 1.
        shadowOf(recorder()).getErrorListener()
                .onError(recorder(), MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertTrue(service.startRecording(98100, 0));
        // Reaching the max duration ends the recording the same way as an error.
        shadowOf(recorder()).getInfoListener().onInfo(recorder(),
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);

        assertEquals(2, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("1027 1 "));
        assertTrue(reports.get(1), reports.get(1).startsWith("1027 1 "));
        assertNull(recorder());
    }

    @Test
    public void startTakesAVolumeWithRoomOrRefuses() throws Exception {
        File primary = Environment.getExternalStorageDirectory();
        // 12207 blocks of 4096 bytes are 49,999,872 bytes: not more than 50,000,000.
        ShadowStatFs.registerStats(primary, 12207, 12207, 12207);
        // Free space not above 50,000,000 bytes refuses the start.
        assertFalse(service.startRecording(98100, 0));
        ShadowStatFs.registerStats(primary, 100000, 100000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Storage that is not mounted also refuses, even with room on it.
        assertFalse(service.startRecording(98100, 0));
        assertNull(recorder());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 12208 blocks of 4096 bytes are 50,003,968 bytes, just over the floor.
        ShadowStatFs.registerStats(primary, 12208, 12208, 12208);
        assertTrue(service.startRecording(98100, 5000));
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(9, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        // The file limit is the free space less the 50,000,000-byte floor: 50,003,968 − 50,000,000
        // = 3,968 bytes.
        assertEquals(12208L * 4096 - 50000000, recorder.getMaxFileSize());
        // duration is passed unchanged to setMaxDuration, which takes milliseconds.
        assertEquals(5000, recorder.getMaxDuration());
        File file = new File(recorder.getOutputPath());
        // The output file already exists when start returns.
        assertTrue(file.exists());
        assertEquals(new File(primary, "fmrecording"), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("FM_\\d{8}_\\d{6}_98100\\.aac"));
        service.stopRecording();

        // SECONDARY_STORAGE comes first when it has room.
        File secondary = useSecondaryStorage();
        assertTrue(service.startRecording(98100, 0));
        assertEquals(new File(secondary, "fmrecording"),
                new File(shadowOf(recorder()).getOutputPath()).getParentFile());
        // Duration 0 gives max duration 0, which MediaRecorder treats as no limit.
        assertEquals(0, shadowOf(recorder()).getMaxDuration());
    }

    @Test
    public void storageRemovedStopsWith1027UntilSecondaryIsMounted() throws Exception {
        service.registerCallback(callback);
        File secondary = useSecondaryStorage();
        assertTrue(service.startRecording(98100, 0));
        // An eject for the volume being recorded to ends that recording.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(secondary)));
        // Runs the main looper so the service's receiver gets the broadcast before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reports.size());
        // The report's data is the path of the file on the ejected volume.
        assertTrue(reports.get(0), reports.get(0).startsWith("1027 1 " + secondary));

        // The primary storage is taken until SECONDARY_STORAGE itself is mounted again.
        assertTrue(service.startRecording(98100, 0));
        assertTrue(shadowOf(recorder()).getOutputPath().startsWith(
                Environment.getExternalStorageDirectory().getPath()));
        service.stopRecording();
        // A mount broadcast for the same volume makes it eligible again.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(secondary)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.startRecording(98100, 0));
        assertTrue(shadowOf(recorder()).getOutputPath().startsWith(secondary.getPath()));
    }

    @Test
    public void shutdownUnbindAndDestroyStopWith27() throws Exception {
        service.registerCallback(callback);
        assertTrue(service.startRecording(98100, 0));
        // A shutdown broadcast ends the recording with 27, status 1.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.startRecording(98100, 0));
        // Unbinding also ends the running recording.
        controller.unbind();
        assertTrue(service.startRecording(98100, 0));
        // Destroying the service ends the third recording, giving three reports in all.
        controller.destroy();

        assertEquals(3, reports.size());
        for (String report : reports) {
            assertTrue(report, report.startsWith("27 1 "));
        }
        assertNull(recorder());
        // The callbacks are dropped with the service.
        service.stopRecording();
        assertEquals(3, reports.size());
    }

    private MediaRecorder recorder() {
        // Reads the service's private recorder; null when nothing is recording.
        return ReflectionHelpers.getField(controller.get(), "mRecorder");
    }

    /** Points the service at a SECONDARY_STORAGE volume with room, as the variable would. */
    private File useSecondaryStorage() {
        // A directory under the app's files; registered with room, so the service prefers it.
        File secondary = new File(app.getFilesDir(), "sdcard");
        ReflectionHelpers.setStaticField(FMRecordingService.class, "mExternalAltStorageDirectory",
                secondary.getPath());
        ShadowStatFs.registerStats(secondary, 100000, 100000, 100000);
        return secondary;
    }
}
