package com.motorola.fmrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FMRecordingServiceTest {

    @Test
    public void clientInAnotherProcessRecordsAndIsCalledBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        final IBinder binder = Robolectric.buildService(FMRecordingService.class).create().get()
                .onBind(new Intent());
        assertSame(binder, IFMRecordingService.Stub.asInterface(binder));
        // Another process holds no local object: queryLocalInterface gives null, so it gets the Proxy.
        IFMRecordingService service = IFMRecordingService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });
        assertFalse(service instanceof IFMRecordingService.Stub);
        final List<String> reports = new ArrayList<>();
        service.registerCallback(null);
        service.registerCallback(new IFMRecordingCallback.Stub() {
            @Override
            public void onCommandComplete(int command, int status, String data) {
                reports.add(command + " " + status + " " + data);
            }
        });

        assertTrue(service.startRecording(98100, 0));
        SystemClock.sleep(2000);
        assertTrue(service.stopRecording());

        assertEquals(1, reports.size());
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fmrecording/";
        assertTrue(reports.get(0), reports.get(0).matches(
                "27 1 " + dir + "FM_\\d{8}_\\d{6}_98100\\.aac"));
    }
}
