/*
 * Defines a Binder call contract for recording: start at a frequency for a duration, stop, and
 * register a callback. On the service side, Stub.onTransact picks a handler by transaction code,
 * checks the interface token, reads the arguments and calls the abstract methods, then writes a
 * no-exception header and any boolean result. On the client side, Proxy writes the token and
 * arguments in the same order, makes a blocking transact call, and reads the header before the
 * result. asInterface returns the local object inside one process and a Proxy otherwise. Both
 * sides must agree on the codes and on argument order.
 */
package com.motorola.fmrecording;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that clients use to start and stop recordings and to register callbacks.
 */
public interface IFMRecordingService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IFMRecordingService {
        /**
         * Used three ways: attachInterface registers it for queryLocalInterface, Proxy writes it
         * as the interface token, and enforceInterface compares each incoming token against it.
         */
        private static final String DESCRIPTOR = "com.motorola.fmrecording.IFMRecordingService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and onTransact both read these
         * constants. Renumbering or reordering them breaks any client built against the old
         * numbers.
         */
        static final int TRANSACTION_startRecording = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopRecording = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // After this, queryLocalInterface(DESCRIPTOR) on this binder returns this object, so
            // asInterface in the same process skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IFMRecordingService interface,
         * generating a proxy if needed.
         */
        public static IFMRecordingService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IFMRecordingService) {
                return (IFMRecordingService) iin;
            }
            // There is no local object behind obj, so calls must be marshalled through Parcels.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers a caller that asks which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_startRecording: {
                    // Parcel.enforceInterface throws SecurityException when the caller's token is
                    // not DESCRIPTOR, so a mismatched client never reaches startRecording.
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments must be read in the order Proxy writes them: freq first, then
                    // duration.
                    final int freq = data.readInt();
                    final int duration = data.readInt();
                    boolean _result = startRecording(freq, duration);
                    // The header must come before the result, because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    // The boolean travels as 1 or 0. The proxy treats any nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = stopRecording();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder becomes a null callback, so registerCallback can receive null
                    // from a remote caller.
                    registerCallback(IFMRecordingCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall to Binder's default handling, which returns false for
            // codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy implementation of IFMRecordingService. Its calls wait for the reply.
         */
        private static class Proxy implements IFMRecordingService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean startRecording(int freq, int duration) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(freq);
                    _data.writeInt(duration);
                    // Flags of 0 make this a synchronous call: it waits until the service has
                    // written the reply.
                    mRemote.transact(Stub.TRANSACTION_startRecording, _data, _reply, 0);
                    // Rethrows an exception the service side wrote instead of the no-exception
                    // header, before any result is read.
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean stopRecording() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopRecording, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(IFMRecordingCallback cb) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which onTransact turns back into
                    // null.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public boolean startRecording(int freq, int duration) throws RemoteException;

    public boolean stopRecording() throws RemoteException;

    public void registerCallback(IFMRecordingCallback cb) throws RemoteException;
}
