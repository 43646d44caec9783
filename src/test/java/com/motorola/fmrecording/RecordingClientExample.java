/*
 * Acts as a client app with Robolectric as the host. It reads a frequency, duration and seconds
 * from system properties, installs MediaProviderStub and mounted storage with room, and binds to
 * FMRecordingService. It registers a callback that prints each report, records for the given
 * number of simulated seconds and stops. It then prints the indexed audio rows, the playlist and
 * that playlist's members.
 */
package com.motorola.fmrecording;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: Robolectric plays the host, this class a client app. It records one station for a few
 * seconds and prints what the service reported and indexed.
 * mvn -q test -Dtest=RecordingClientExample -Dfreq=101700 -Dduration=0 -Dseconds=3
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingClientExample {

    @Test
    public void run() throws Exception {
        // Integer.getInteger reads -Dfreq and falls back to the default when the property is
        // absent or not a number.
        int freq = Integer.getInteger("freq", 98100);
        int duration = Integer.getInteger("duration", 0);
        int seconds = Integer.getInteger("seconds", 2);

        // The host's part: the media provider, mounted storage with room on it.
        MediaProviderStub media =
                Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // When the environment names a secondary volume, it gets room too, so that volume can also
        // pass the free-space check.
        if (System.getenv("SECONDARY_STORAGE") != null) {
            ShadowStatFs.registerStats(System.getenv("SECONDARY_STORAGE"), 100000, 100000, 100000);
        }
        ServiceController<FMRecordingService> controller =
                Robolectric.buildService(FMRecordingService.class).create();

        // The client's part.
        IFMRecordingService service =
                IFMRecordingService.Stub.asInterface(controller.get().onBind(new Intent()));
        service.registerCallback(new IFMRecordingCallback.Stub() {
            @Override
            public void onCommandComplete(int command, int status, String data) {
                System.out.println("onCommandComplete: command=" + command + " status=" + status
                        + " path=" + data);
            }
        });
        System.out.println("startRecording(" + freq + ", " + duration + "): "
                + service.startRecording(freq, duration));
        // Advances Robolectric's simulated clock. Multiplying by 1000L keeps the product a long
        // for large values.
        SystemClock.sleep(seconds * 1000L);
        System.out.println("stopRecording(): " + service.stopRecording());

        print("audio", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "_id", "title", "_data", "mime_type", "artist", "album");
        // If no playlist exists, this is -1, and the member query then prints nothing.
        long playlist = print("playlist", MediaStore.Audio.Playlists.getContentUri("external"),
                "_id", "name");
        print("member", MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                "audio_id", "play_order");
        media.shutdown();
    }

    /** Prints each row of uri and returns the first column of the last one (-1 for none). */
    private static long print(String what, Uri uri, String... columns) {
        long last = -1;
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, columns, null, null, null);
        while (c.moveToNext()) {
            StringBuilder line = new StringBuilder(what + ":");
            for (int i = 0; i < columns.length; i++) {
                // Every column is printed with getString, including numeric ones.
                line.append(' ').append(columns[i]).append('=').append(c.getString(i));
            }
            System.out.println(line);
            // Keeps the id from the last row, so with several playlists the members printed are
            // those of the last one.
            last = c.getLong(0);
        }
        c.close();
        return last;
    }
}
