/*
 * Defines a Binder interface through which a client asks a sticker provider for its version,
 * whether a client package and version code are supported, its packs, the stickers of one pack,
 * stickers matching a search text, and search keywords. Stub is the receiving side: it unpacks
 * each incoming Parcel, calls the abstract method an implementer supplies and writes the result
 * back. Proxy is the calling side: it writes the interface token and the arguments, blocks on
 * transact and reads the reply. Both sides must agree on the transaction codes and on the order of
 * written and read fields, or calls decode the wrong data.
 */
package com.quadeno.laban.sticker.provider;

import android.os.IBinder;
import android.os.RemoteException;

public interface IStickerProvider extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements IStickerProvider {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface in
         * onTransact; both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.quadeno.laban.sticker.provider.IStickerProvider";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; a peer that numbers them differently
         * would invoke the wrong method.
         */
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isSupport = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPacks = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getStickers = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_searchSticker = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getSearchKeywords = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can hand it back directly when caller and implementation share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IStickerProvider interface,
         * generating a proxy if needed.
         */
        public static IStickerProvider asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to the object without parceling; otherwise a Proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IStickerProvider))) {
                return ((IStickerProvider) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Each case checks the interface token, reads arguments in the order Proxy wrote them,
            // calls the implementation, then writes writeNoException before the result so the
            // caller's readException passes.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query; no token check is done for this
                    // code.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isSupport: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _result = this.isSupport(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; the Proxy treats any
                    // non-zero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getPacks: {
                    data.enforceInterface(DESCRIPTOR);
                    IPack[] _result = this.getPacks();
                    reply.writeNoException();
                    // A null result array is written as a marker that createTypedArray on the
                    // caller side reads back as null.
                    reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getStickers: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    ISticker[] _result = this.getStickers(_arg0);
                    reply.writeNoException();
                    reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_searchSticker: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ISticker[] _result = this.searchSticker(_arg0);
                    reply.writeNoException();
                    reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getSearchKeywords: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = this.getSearchKeywords();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller-side implementation that turns each interface method into a blocking transact on
         * the remote binder.
         */
        private static class Proxy implements IStickerProvider {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public int getVersion() throws android.os.RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 makes this a two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isSupport(java.lang.String packageName, int versionCode) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(versionCode);
                    mRemote.transact(Stub.TRANSACTION_isSupport, _data, _reply, 0);
                    _reply.readException();
                    // Matches the Stub's encoding: 0 is false, any other value is true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IPack[] getPacks() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                IPack[] _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPacks, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds the IPack objects with IPack.CREATOR; the result is null when the
                    // remote side returned a null array.
                    _result = _reply.createTypedArray(IPack.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ISticker[] getStickers(String packId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                ISticker[] _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packId);
                    mRemote.transact(Stub.TRANSACTION_getStickers, _data, _reply, 0);
                    _reply.readException();
                    // Fields are read back in the order the Stub wrote them, so the two sides must
                    // change together.
                    _result = _reply.createTypedArray(ISticker.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ISticker[] searchSticker(String query) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                ISticker[] _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(query);
                    mRemote.transact(Stub.TRANSACTION_searchSticker, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArray(ISticker.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String[] getSearchKeywords() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSearchKeywords, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    int getVersion() throws android.os.RemoteException;

    /**
     * The client sends its package name and its integer version code, and the provider answers
     * with a boolean.
     */
    boolean isSupport(String clientPkg, int clientVersionCode) throws android.os.RemoteException;

    IPack[] getPacks() throws android.os.RemoteException;

    ISticker[] getStickers(String packId) throws android.os.RemoteException;

    ISticker[] searchSticker(String query) throws android.os.RemoteException;

    String[] getSearchKeywords() throws RemoteException;
}
