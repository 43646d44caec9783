/*
 * Records FM radio audio to an AAC ADTS file for bound clients, then indexes the finished file in
 * the media store and a named playlist and reports the stop result to registered callbacks. A
 * client's startRecording stores the frequency and duration and runs startRecord, which picks a
 * storage location with enough room, creates the file, and configures and starts a MediaRecorder.
 * Explicit stop, unbind, destroy, device shutdown, storage removal and recorder info or error
 * events all end in stopRecord. It releases the recorder, indexes the file only if a recorder
 * existed, and notifies callbacks. mRecordErr is shared state: getAvailableSpace resets it to OK,
 * later failures set a negative code, and saveFile skips indexing unless it is still OK.
 */
package com.motorola.fmrecording;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FMRecordingService extends Service {
    private static final String TAG = "FMRecordingService";
    private static final boolean DBG = false;
    /**
     * Negative failure codes kept in mRecordErr, kept apart from the OK value of 1.
     */
    private static final int FMRECORD_SPACE_UNAVAILABLE = -1;
    private static final int FMRECORD_SPACE_PREPARING = -2;
    private static final int FMRECORD_SPACE_UNKNOWN_SIZE = -3;
    private static final int FMRECORD_SPACE_LOW = -4;
    private static final int FMRECORD_EXCEPTION = -5;
    /**
     * Bytes kept free on the target volume: a location is used only with more than this available,
     * and the recorder's size limit is the free space minus this amount.
     */
    private static final long LOW_STORAGE_THRESHOLD = 50000000L;
    private static final int FMRADIO_STATUS_OK = 1;
    private static final int FMRADIO_STATUS_FAIL = 0;
    private static final int FMRECORD_STATUS_OK = 1;
    /**
     * Command code sent to callbacks when stopRecord runs with needUnbind false.
     */
    private static final int FM_RECORDING_STOPPED = 27;
    /**
     * Command code sent to callbacks when stopRecord runs with needUnbind true, as it does for
     * storage removal and recorder info or error events.
     */
    private static final int FM_RECORDING_STOPPED_AUTO = 1027;

    private BroadcastReceiver mFmShutdownReceiver = null;
    /**
     * Result of the latest space check or recording step; saveFile indexes the file only while
     * this is still FMRECORD_STATUS_OK.
     */
    private int mRecordErr = FMRECORD_STATUS_OK;
    private boolean mFmRecordingOn = false;
    private File mSampleFile = null;
    private MediaRecorder mRecorder = null;
    private static final String SECONDARY_STORAGE = "SECONDARY_STORAGE";
    private static final String INITIALIZED = "INITIALIZED";
    /**
     * Static sentinel meaning the alternate storage path has not been read yet;
     * getExternalAltStorageDirectory replaces it on first use.
     */
    private static String mExternalAltStorageDirectory = INITIALIZED;
    /**
     * Cleared by any unmount, removal or eject broadcast and set again only when the mounted path
     * equals the alternate storage path; isExternalMounted requires it.
     */
    private static boolean mExtAltStorageAvailable=true;
    private long mStorageSpace;
    private long mSampleStart = 0;
    private long mSampleStartDate = 0;
    private int mCurrentFreq = 0;
    /**
     * Milliseconds passed to setMaxDuration; only values above zero are applied, so -1 leaves the
     * length unlimited.
     */
    private int mRecordDuration = -1;
    private Thread mStatusCheckThread = null;
    /**
     * MIME type written to the media store; startRecord sets it to the ADTS type once the recorder
     * is configured.
     */
    private String mAudioType="audio/*";

    //audio record media db related
    //what the user sees
    private static final String INTERNAL = "internal";
    private static final String EXTERNAL = "external";
    private static final String PREFIX = "FM";
    private static final String EXTENSION = "aac";
    /**
     * Date pattern for file names; kk is the hour of day counted from 1 to 24.
     */
    private static final String FORMAT = "yyyyMMdd_kkmmss";
    private static final String FM_DIR="fmrecording";

    private BroadcastReceiver mSdcardUnmountReceiver = null;
    /**
     * Clients to notify of stop results; onDestroy kills and nulls it, so invokeCallback checks
     * for null.
     */
    private RemoteCallbackList<IFMRecordingCallback> mRecordingCallbacks = new RemoteCallbackList<IFMRecordingCallback>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Both receivers are registered once here and unregistered in onDestroy.
        registerShutdownListener();
        registerStorageMediaListener();
    }

    @Override
    public void onStart(Intent intent, int startid){
    }

    @Override
    public void onDestroy() {
        // Stopping before the callback list is killed lets clients still receive the stop
        // notification.
        if (mFmRecordingOn) {
            stopRecord(false);
        }
        if(mRecordingCallbacks != null) {
            mRecordingCallbacks.kill();
            mRecordingCallbacks = null;
        }
        unregisterBroadCastReceiver(mFmShutdownReceiver);
        unregisterBroadCastReceiver(mSdcardUnmountReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // check fm recorder status
        if(mRecorder != null) {
            // Any recorder still present is stopped when the last client unbinds; returning true
            // asks the system to call onRebind on a later bind.
            stopRecord(false);
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    private void unregisterBroadCastReceiver(BroadcastReceiver myreceiver) {
        // Skips receivers that were never created.
        if (myreceiver != null) {
            unregisterReceiver(myreceiver);
        }
    }

    private void registerShutdownListener() {
        if (mFmShutdownReceiver == null) {
            mFmShutdownReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DBG) Log.i(TAG, "ACTION_SHUTDOWN receiveed");
                    if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                        stopRecord(false);
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_SHUTDOWN);
            registerReceiver(mFmShutdownReceiver, iFilter);
        }
    }

    /**
     * Tries the alternate external volume first and falls back to primary storage. Example:
     * 30,000,000 bytes free on the alternate volume and 200,000,000 on primary picks primary,
     * leaving mStorageSpace at 200,000,000. If neither exceeds the threshold, SPACE_LOW overwrites
     * whatever code the space checks set.
     */
    private boolean updateAndGetSampleFilePath() {
        // Need to check: 1. media is ready 2. File can be created 3. SDCARD left space
        // should query SDcard left pace first
        if (DBG) Log.d(TAG, "updateAndGetSampleFilePath: recordingPath");
        mStorageSpace = getAvailableSpace(EXTERNAL);
        if (DBG) Log.d(TAG, "max space to store record(SD) =" + mStorageSpace);
        if (mStorageSpace > LOW_STORAGE_THRESHOLD) {
            mSampleFile = createSampleFile(EXTERNAL);
        } else if ((mStorageSpace = getAvailableSpace(INTERNAL)) > LOW_STORAGE_THRESHOLD) {
            mSampleFile = createSampleFile(INTERNAL);
            if (DBG) Log.d(TAG, "max space to store record(NAND) =" + mStorageSpace);
        } else {
            mRecordErr = FMRECORD_SPACE_LOW;
            return false;
        }
        return true;
    }

    /**
     * Watches file-scheme media broadcasts to track the alternate volume and to end a recording
     * when storage goes away.
     */
    private void registerStorageMediaListener() {
        if (mSdcardUnmountReceiver == null) {
            mSdcardUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Uri uri = intent.getData();
                    // A mount restores availability only for the volume whose path matches the
                    // alternate storage path.
                    if (uri != null) {
                        String path = uri.getPath();
                        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                            if (path != null && path.equals(getExternalAltStorageDirectory())) {
                                if (DBG) Log.v(TAG, "External alternate storage now available");
                                mExtAltStorageAvailable = true;
                            }
                        }
                    }
                    // Unlike the mount case, these actions clear availability whatever volume the
                    // broadcast names.
                    if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
                            action.equals(Intent.ACTION_MEDIA_REMOVED) ||
                            action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        mExtAltStorageAvailable = false;
                        // Storage went away: stop an ongoing recording.
                        if (mFmRecordingOn) {
                            try {
                                // The error is set before stopping so saveFile skips indexing a
                                // file on storage that is going away.
                                mRecordErr = FMRECORD_EXCEPTION;
                                stopRecord(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry file URIs, so without this scheme the filter would match none
            // of them.
            iFilter.addDataScheme("file");
            registerReceiver(mSdcardUnmountReceiver, iFilter);
        }
    }

    private boolean startRecord() {
        if (DBG) Log.d(TAG, "startRecord");

        /* Cleanup Recorder if already exists */
        if(mRecorder != null) {
            try {
                cleanupRecorder();
            }
            catch (Exception e) {
                e.printStackTrace();
                mRecordErr = FMRECORD_EXCEPTION;
                return false;
            }
        }

        if (updateAndGetSampleFilePath()) {
            try {
                // createNewFile makes the empty file at the chosen path; an existing file is kept,
                // and only an IOException aborts.
                if (mSampleFile != null) {
                    mSampleFile.createNewFile();
                }
            } catch (IOException e) {
                this.mRecordErr = FMRECORD_EXCEPTION;
                return false;
            }
        } else {
            return false;
        }

        // Example: 200,000,000 bytes available gives a limit of 150,000,000, so the threshold
        // stays free.
        long maxFileSize = mStorageSpace - LOW_STORAGE_THRESHOLD;
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setMaxFileSize(maxFileSize);
            // Without a positive duration the recording runs until a stop call, storage removal or
            // a recorder event.
            if (mRecordDuration > 0) {
                mRecorder.setMaxDuration(mRecordDuration);
            } else {
                if (DBG) Log.i(TAG, "Recording stops with radio is turned off");
            }
            // FM receiver audio source
            mRecorder.setAudioSource(9);
            // Output format and encoder must be set after the audio source; any RuntimeException
            // here releases the recorder.
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mAudioType="audio/adts";
        } catch (RuntimeException exception) {
            mRecordErr = FMRECORD_EXCEPTION;
            cleanupRecorder();
            return false;
        }

        mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
        // Handle IOException
        try {
            // prepare must follow every setter and precede start; either failure releases the
            // recorder and reports FMRECORD_EXCEPTION.
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException exception) {
            mRecordErr = FMRECORD_EXCEPTION;
            cleanupRecorder();
            return false;
        }
        // Handle RuntimeException
        catch (RuntimeException exception) {
            mRecordErr = FMRECORD_EXCEPTION;
            cleanupRecorder();
            return false;
        }

        // Set only after start succeeds; the listeners check it so an event arriving after a stop
        // does not stop twice.
        mFmRecordingOn = true;
        var listener = new MediaRecorder.OnInfoListener() {
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (DBG) Log.d(TAG, "228 What is = " + what + "Extra =" + extra);
                // Both info codes end the recording. Only the file-size limit marks it as a space
                // failure.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // When the size limit is hit the error is set to SPACE_LOW, so the file is not
                    // indexed; a duration stop leaves the code OK and the file is indexed.
                    if (mFmRecordingOn) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                            mRecordErr = FMRECORD_SPACE_LOW;
                        }
                        stopRecord(true);
                    }
                }
            }
            public void onError(MediaRecorder mr, int what, int extra) {
                log(Log.ERROR, TAG, "MediaRecorder error. what=" + what + ". extra=" + extra);
                // Only the unknown error code stops the recording; other error codes are just
                // logged.
                if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
                    // We may have an invalid recording. Need to stop the
                    // recording cleanly and release the media recorder.
                    mRecordErr = FMRECORD_EXCEPTION;
                    if (mFmRecordingOn== true) {
                        stopRecord(true);
                    }
                }
            }
        };
        mRecorder.setOnInfoListener(listener);
        mRecorder.setOnErrorListener(listener::onError);

        // Monotonic start time; saveFile subtracts it to get the recording length.
        mSampleStart = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Stops, resets and releases the recorder. Reset and release run even when stop throws, as it
     * does for a recorder that was not started or got no data. mRecorder becomes null only when
     * reset and release succeed.
     */
    void cleanupRecorder() {
        if (mRecorder != null) {
            try {
                try {
                    mRecorder.stop();
                } finally {
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }
            } catch (Exception e) {
                if (DBG) Log.i(TAG, "Exception in cleanupRecorder(). Unable to cleanup");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty string when no file was chosen, so callbacks always get a non-null path.
     */
    private String getSampleFileName() {
        return (mSampleFile != null) ? mSampleFile.getAbsolutePath() : "";
    }

    /**
     * Builds the path without creating the file: root of the location, then the FM_DIR folder,
     * then PREFIX, the formatted time and the frequency. Example: frequency 98100 gives a name
     * ending in _98100.aac.
     */
    private File createSampleFile(String location) {
        if (DBG) Log.d(TAG, "createSampleFile");
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        // Saved start time is reused by addToMediaDB for the media store title.
        mSampleStartDate = System.currentTimeMillis();
        String dateStr = formatter.format(mSampleStartDate);
        String directoryName = getDirectory(location);
        File fmDir = new File(directoryName + File.separator + FM_DIR);
        if (!fmDir.exists()) {
            fmDir.mkdirs();
        }
        String fileName = PREFIX + "_" + dateStr + "_" + mCurrentFreq + "." + EXTENSION;
        File sampleFile = new File(fmDir, fileName);
        if (DBG) Log.d(TAG, "createSampleFile：" + "fileName =" + fileName);
        return sampleFile;
    }

    /**
     * Clears the recording flag before anything else, so events and broadcasts arriving during the
     * stop see no active recording.
     */
    private boolean stopRecord(final boolean needUnbind) {
        if (DBG) Log.d(TAG, "stopRecord");
        boolean stopRet = false;
        mFmRecordingOn= false;
        /* Report success only if recorder is non null */
        if (mRecorder != null) {
            // True only if a recorder existed to stop; this decides both indexing and the reported
            // status.
            stopRet = true;
        }
        cleanupRecorder();
// Storing in DB from FM Recording
        // Only when a recorder was stopped here: a later stop must not index the same file again.
        if (stopRet) {
            saveFile();
        }
        if (DBG) Log.d(TAG, "stopRecord: invokeCallback");
        if (needUnbind) {
            // Status is OK only when a recorder was stopped here; the data is the sample path or
            // an empty string.
            invokeCallback(FM_RECORDING_STOPPED_AUTO, stopRet? FMRADIO_STATUS_OK : FMRADIO_STATUS_FAIL, getSampleFileName());
        }else {
            invokeCallback(FM_RECORDING_STOPPED, stopRet? FMRADIO_STATUS_OK : FMRADIO_STATUS_FAIL, getSampleFileName());
        }
        stopForeground(true);
        return stopRet;
    }

    private void saveFile() {
        if (DBG) Log.d(TAG, "saveFile");
        // Whole seconds since start. Example: 800 ms gives 0, which counts as a failure, and the
        // file is not indexed.
        int sampleLength = (int)((SystemClock.elapsedRealtime() - mSampleStart)/1000);
        if (sampleLength == 0) {
            mRecordErr = FMRECORD_EXCEPTION;
            return;
        }
        if(mRecordErr == FMRECORD_STATUS_OK){
            try {
                addToMediaDB(mSampleFile);
            }
            catch (Exception e) {
                mRecordErr=FMRECORD_EXCEPTION;
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts the file into the external audio table with title, dates, type, artist and album,
     * then adds it to the named playlist, creating that playlist if needed. Returns null and sets
     * FMRECORD_EXCEPTION if the insert fails.
     */
    private Uri addToMediaDB(File file) {
        if (DBG) Log.d(TAG, "addToMediaDB");
        Resources res=getResources();
        ContentValues cv=new ContentValues();
        long current=System.currentTimeMillis();
        long modDate=file.lastModified();
        Date date=new Date(mSampleStartDate);
        // Title is the start time in the resource's pattern followed by a space and the frequency.
        SimpleDateFormat formatter=new SimpleDateFormat(res.getString(R.string.audio_db_title_format));
        String title=formatter.format(date);
        title=(title+" "+mCurrentFreq);
        cv.put(MediaStore.Audio.Media.IS_MUSIC, "1");
        cv.put(MediaStore.Audio.Media.TITLE,title );
        cv.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        // Media store dates are in seconds, so milliseconds are divided by 1000.
        cv.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
        cv.put(MediaStore.Audio.Media.DATE_MODIFIED, (int) (modDate / 1000));
        cv.put(MediaStore.Audio.Media.MIME_TYPE, mAudioType);
        cv.put(MediaStore.Audio.Media.ARTIST, res.getString(R.string.audio_db_artist_name));
        cv.put(MediaStore.Audio.Media.ALBUM, res.getString(R.string.audio_db_album_name));
        ContentResolver resolver = getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri result=resolver.insert(base, cv);
        if (result == null) {
            mRecordErr = FMRECORD_EXCEPTION;
            if (DBG) Log.d(TAG, "Inserted audio record file is null");
        }else {
            // The playlist is looked up again after creation because createPlaylist's returned URI
            // is not used.
            int id = getPlaylistId(res);
            if (id == -1) {
                createPlaylist(res, resolver);
            }
            // The new row's id is the last URI segment; a non-numeric segment throws
            // NumberFormatException, which saveFile catches and records as FMRECORD_EXCEPTION.
            int audioId = Integer.parseInt(result.getLastPathSegment());
            addToPlaylist(resolver, audioId, getPlaylistId(res));
            // Notify those applications such as Music listening to the
            // scanner events that a recorded audio file just created.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
            if (DBG) Log.d(TAG, "sendBroadcast done!");
        }
        return result;
    }

    /**
     * Returns the _ID of the first playlist whose name matches the resource string, or -1 when no
     * row matches or the query gives null.
     */
    private int getPlaylistId(Resources res) {
        Uri uri = MediaStore.Audio.Playlists.getContentUri(EXTERNAL);
        final String[] ids = new String[] { MediaStore.Audio.Playlists._ID };
        final String where = MediaStore.Audio.Playlists.NAME + "=?";
        final String[] args = new String[] { res.getString(R.string.audio_db_playlist_name) };
        Cursor cursor = query(uri, ids, where, args, null);
        int id = -1;
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Returns null instead of throwing when there is no resolver or the provider raises
     * UnsupportedOperationException.
     */
    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        try {
            ContentResolver resolver = getContentResolver();
            c = (resolver == null) ? null : resolver.query(uri, projection, selection,
                    selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
        }
        return c;
    }

    private Uri createPlaylist(Resources res, ContentResolver resolver) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Playlists.NAME, res.getString(R.string.audio_db_playlist_name));
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.getContentUri(EXTERNAL), cv);
        if (uri == null) {
            if (DBG) Log.d(TAG, "createPlaylist:: inserted uri is null");
            mRecordErr = FMRECORD_EXCEPTION;
            if (DBG) Log.d(TAG, "Add to media db playlist failed!");
        }
        return uri;
    }
    /**
     * Counts the playlist's current members and inserts the audio id with play order count plus
     * id. Example: 3 members and audio id 120 give play order 123. A null count cursor counts as 0
     * members.
     */
    private void addToPlaylist(ContentResolver resolver, int audioId, long playlistId) {
        String[] cols = new String[] { "count(*)" };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(EXTERNAL, playlistId);
        Cursor cur = resolver.query(uri, cols, null, null, null);
        int base = 0;
        if (cur != null) {
            cur.moveToFirst();
            base = cur.getInt(0);
            cur.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + audioId);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        resolver.insert(uri, values);
    }

    private boolean isExternalMounted() {
        // check for availability of external storage
        boolean externalMounted = false;
        String ext_path = getExternalAltStorageDirectory();
        // True only if the alternate path is known, the mount flag is set and StatFs reports free
        // bytes.
        if ((ext_path != null) && (mExtAltStorageAvailable == true)) {
            try {
                StatFs fs = new StatFs(ext_path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    externalMounted = fs.getAvailableBytes() > 0;
                } else {
                    // Older APIs lack getAvailableBytes; the long cast keeps block count times
                    // block size from overflowing int, as 2,000,000 blocks of 4096 bytes would.
                    externalMounted = fs.getBlockCount() > 0 && (long) fs.getAvailableBlocks() * fs.getBlockSize() > 0;
                }
            } catch (IllegalArgumentException ex) {
                externalMounted = false;
            }
        }
        return externalMounted;
    }

    // Gets the external alternate storage path
    private String getExternalAltStorageDirectory() {
        //Initialize it if not initialized
        if (INITIALIZED.equals(mExternalAltStorageDirectory)) {
            mExternalAltStorageDirectory = System.getenv(SECONDARY_STORAGE);
        }
        return mExternalAltStorageDirectory;
    }

    private long getAvailableSpace(String dLocation) {
        if (DBG) Log.d(TAG, "getAvailableSpace");
        String state;
        long space = 0;
        // Resets the shared error code, so each space check starts from OK.
        mRecordErr = FMRECORD_STATUS_OK;
        if (dLocation.equals(EXTERNAL)) {
            state = isExternalMounted() ? Environment.MEDIA_MOUNTED :
                Environment.MEDIA_UNMOUNTED;
        } else {
            // The INTERNAL location is judged by primary external storage state, matching
            // getDirectory's primary directory.
            state = Environment.getExternalStorageState();
        }

        if (Environment.MEDIA_CHECKING.equals(state)) {
            if (DBG) Log.d(TAG, "Preparing SDCard");
            mRecordErr = FMRECORD_SPACE_PREPARING;
        } else if (!Environment.MEDIA_MOUNTED.equals(state)) {
            if (DBG) Log.d(TAG, "SDcard is given");
            mRecordErr = FMRECORD_SPACE_UNAVAILABLE;
        } else {
            String directoryName = getDirectory(dLocation);
            File directory = new File(directoryName);
            // Creates the root if missing so the writability check tests a real directory.
            directory.mkdirs();
            if (directory.isDirectory() && directory.canWrite()) {
                try {
                    StatFs stat = new StatFs(directoryName);
                    // Free bytes are available blocks times block size, with a long cast to avoid
                    // int overflow.
                    space = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                    if (DBG) Log.d(TAG, "Space left is : "+space);
                } catch (IllegalArgumentException ex) {
                    if (DBG) Log.d(TAG, "FMRecording: unable to calculate available memory");
                    // Exception unknown size.
                    mRecordErr = FMRECORD_SPACE_UNKNOWN_SIZE;
                }
            } else {
                mRecordErr = FMRECORD_SPACE_UNAVAILABLE;
            }
        }
        return space;
    }
    /**
     * EXTERNAL maps to the cached alternate path, which can be null; any other value maps to
     * primary external storage.
     */
    private String getDirectory(String location) {
        String directoryName = "";
        if(EXTERNAL.equals(location)) {
            directoryName = getExternalAltStorageDirectory();
        } else {
            directoryName = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return directoryName;
    }

    /**
     * beginBroadcast and finishBroadcast must pair; a RemoteException from a dead client is caught
     * per item, so the loop reaches finishBroadcast.
     */
    private void invokeCallback(int command, int status, Object data) {
        if (DBG) Log.d(TAG, "invokeCallback cmd:" + command + " s:" + status + " d:" + data);
        if(mRecordingCallbacks == null){
            return;
        }
        // Broadcast to all the clients of the events.
        final int N = mRecordingCallbacks.beginBroadcast();
        for (int i=0;i<N;i++) {
            try {
                IFMRecordingCallback cb = mRecordingCallbacks.getBroadcastItem(i);
                cb.onCommandComplete(command, status, data.toString());
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            }
        }
        mRecordingCallbacks.finishBroadcast();
    }

    // log helper function
    private void log(int level,String TAG,String msg) {
        // Nothing is logged unless the tag is loggable at this level; levels outside the switch
        // are dropped.
        if (Log.isLoggable(TAG, level)) {
            switch (level) {
                case Log.ERROR:
                    Log.e(TAG, msg);
                    break;
                case Log.WARN:
                    Log.w(TAG, msg);
                    break;
                case Log.INFO:
                    Log.i(TAG, msg);
                    break;
                case Log.DEBUG:
                    Log.d(TAG, msg);
                    break;
                case Log.VERBOSE:
                    Log.v(TAG, msg);
            }
        }
    }

    /**
     * Binder interface for clients; startRecording stores frequency and duration before
     * startRecord, because createSampleFile and setMaxDuration read them.
     */
    private final IFMRecordingService.Stub mBinder = new IFMRecordingService.Stub() {
        @Override
        public boolean startRecording(int freq, int duration) {
            mCurrentFreq = freq;
            mRecordDuration = duration;
            return startRecord();
        }

        @Override
        public boolean stopRecording() {
            return stopRecord(false);
        }

        @Override
        public void registerCallback(IFMRecordingCallback cb) {
            // Null callbacks are ignored.
            if (cb != null) {
                mRecordingCallbacks.register(cb);
            }

        }
    };
}
