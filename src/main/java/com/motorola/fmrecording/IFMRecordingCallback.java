package com.motorola.fmrecording;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that the service uses to report completed commands to clients.
 */
public interface IFMRecordingCallback extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IFMRecordingCallback {
        /**
         * Must be the same in both processes. It is written as the interface token and checked by
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "com.motorola.fmrecording.IFMRecordingCallback";

        static final int TRANSACTION_onCommandComplete = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IFMRecordingCallback interface,
         * generating a proxy if needed.
         */
        public static IFMRecordingCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A caller in the same process gets the local object directly, so no parcel is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IFMRecordingCallback) {
                return (IFMRecordingCallback) iin;
            }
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCommandComplete: {
                    // Rejects parcels whose token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Read the command parameter.
                    // Fields must be read in the order the proxy wrote them: int, int, then
                    // string.
                    final int command = data.readInt();
                    // Read the status parameter.
                    final int status = data.readInt();
                    // Read the data parameter.
                    final String _data = data.readString();
                    onCommandComplete(command, status, _data);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy implementation of IFMRecordingCallback.
         */
        private static class Proxy implements IFMRecordingCallback {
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
            public void onCommandComplete(int command, int status, String data)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Set the command being completed.
                    _data.writeInt(command);
                    // Set the status of the completed operation.
                    _data.writeInt(status);
                    // Set the data being exchanged.
                    _data.writeString(data);
                    // One-way call with no reply parcel. The caller does not wait, and exceptions
                    // thrown by the receiver are not returned.
                    mRemote.transact(Stub.TRANSACTION_onCommandComplete,
                                    _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the parcel goes back to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }

    public void onCommandComplete(int command, int status, String data) throws RemoteException;
}
