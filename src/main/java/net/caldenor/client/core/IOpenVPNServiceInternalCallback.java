/*
 * Carries seven one-way notifications between processes over Binder, each naming IP addresses,
 * users or a message. A caller gets an implementation from Stub.asInterface. In the same process
 * that is the local object itself; otherwise it is a Proxy that writes the interface token and the
 * arguments into a Parcel and sends them with a one-way transact. On the receiving side,
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * matching abstract method. A default implementation, registered once and shared by every Proxy,
 * takes over when transact returns false, and Default supplies a do-nothing one.
 */
package net.caldenor.client.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IOpenVPNServiceInternalCallback extends IInterface {
    void setIPList(List list) throws RemoteException;

    void manageClosed() throws RemoteException;

    void use_ip_success(String ip, long product_expire) throws RemoteException;

    void view_message(String message) throws RemoteException;

    void another_use(String ip, String user) throws RemoteException;

    void ip_disable(String ip, String user) throws RemoteException;

    void ip_enable(String ip) throws RemoteException;

    /**
     * The codes below must match on both sides: the Proxy sends them and onTransact dispatches on them.
     */
    public static abstract class Stub extends Binder implements IOpenVPNServiceInternalCallback {
        /**
         * The Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface, so both processes must use the identical value.
         */
        private static final String DESCRIPTOR = "net.caldenor.client.core.IOpenVPNServiceInternalCallback";
        static final int TRANSACTION_another_use = 5;
        static final int TRANSACTION_ip_disable = 6;
        static final int TRANSACTION_ip_enable = 7;
        static final int TRANSACTION_manageClosed = 2;
        static final int TRANSACTION_setIPList = 1;
        static final int TRANSACTION_use_ip_success = 3;
        static final int TRANSACTION_view_message = 4;

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * attachInterface lets queryLocalInterface(DESCRIPTOR) return this object, which lets
         * asInterface skip the Proxy inside the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder local to this process returns the object itself, so
         * calls run directly without parcelling. Any other binder gets a fresh Proxy on every
         * call.
         */
        public static IOpenVPNServiceInternalCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IOpenVPNServiceInternalCallback)) {
                return new Proxy(obj);
            }
            return (IOpenVPNServiceInternalCallback) iin;
        }

        private static class Proxy implements IOpenVPNServiceInternalCallback {
            /**
             * Static, so one value is seen by all Proxy instances; it is written only through
             * setDefaultImpl.
             */
            public static IOpenVPNServiceInternalCallback sDefaultImpl;
            private IBinder mRemote;

            @Override
            public void another_use(String ip, String user) throws RemoteException {
                // The parcel comes from a pool, and the finally block returns it even when
                // transact or the fallback throws.
                Parcel _data = Parcel.obtain();
                try {
                    // The token goes first because enforceInterface reads it before any argument,
                    // and the writes that follow must stay in the same order as the reads in
                    // onTransact.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ip);
                    _data.writeString(user);
                    // FLAG_ONEWAY makes this a one-way call: no reply parcel is passed and the caller
                    // does not wait for the receiver. The default implementation runs only when
                    // transact returns false and one has been registered. All Proxy methods follow
                    // this pattern.
                    if (this.mRemote.transact(Stub.TRANSACTION_another_use, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().another_use(ip, user);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void ip_disable(String ip, String user) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ip);
                    _data.writeString(user);
                    if (this.mRemote.transact(Stub.TRANSACTION_ip_disable, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().ip_disable(ip, user);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void ip_enable(String ip) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ip);
                    if (this.mRemote.transact(Stub.TRANSACTION_ip_enable, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().ip_enable(ip);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * The remote is stored unchecked; asInterface only builds a Proxy after ruling out a
             * null binder.
             */
            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void setIPList(List list) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // writeList writes each element as a tagged value, and the receiver rebuilds
                    // it with readArrayList using Stub's class loader, so elements must be types
                    // that Parcel can write and that this loader can resolve.
                    _data.writeList(list);
                    if (this.mRemote.transact(Stub.TRANSACTION_setIPList, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().setIPList(list);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void manageClosed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_manageClosed, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().manageClosed();
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void use_ip_success(String ip, long product_expire) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ip);
                    // The long follows the string; onTransact's arguments are evaluated left to
                    // right, so readString then readLong match this order.
                    _data.writeLong(product_expire);
                    if (this.mRemote.transact(Stub.TRANSACTION_use_ip_success, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().use_ip_success(ip, product_expire);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void view_message(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(message);
                    if (this.mRemote.transact(Stub.TRANSACTION_view_message, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().view_message(message);
                } finally {
                    _data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This standard code asks for the descriptor and comes with a reply parcel; the
            // one-way codes below get no reply, and none is written for them.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_setIPList:
                    // enforceInterface throws SecurityException when the token in the parcel
                    // differs from DESCRIPTOR, so the callback is not run.
                    data.enforceInterface(DESCRIPTOR);
                    setIPList(data.readArrayList(getClass().getClassLoader()));
                    return true;
                case TRANSACTION_manageClosed:
                    data.enforceInterface(DESCRIPTOR);
                    manageClosed();
                    return true;
                case TRANSACTION_use_ip_success:
                    data.enforceInterface(DESCRIPTOR);
                    use_ip_success(data.readString(), data.readLong());
                    return true;
                case TRANSACTION_view_message:
                    data.enforceInterface(DESCRIPTOR);
                    view_message(data.readString());
                    return true;
                case TRANSACTION_another_use:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates the two readString calls left to right, giving ip then user,
                    // matching the Proxy's write order.
                    another_use(data.readString(), data.readString());
                    return true;
                case TRANSACTION_ip_disable:
                    data.enforceInterface(DESCRIPTOR);
                    ip_disable(data.readString(), data.readString());
                    return true;
                case TRANSACTION_ip_enable:
                    data.enforceInterface(DESCRIPTOR);
                    ip_enable(data.readString());
                    return true;
                default:
                    // Codes outside the seven are passed to Binder.onTransact, which handles
                    // system codes and returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Only one registration is allowed. The non-null check comes first, so any call after a
         * successful one throws, even with a null argument. A null argument on the first call
         * returns false and leaves nothing set.
         */
        public static boolean setDefaultImpl(IOpenVPNServiceInternalCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * Returns null until setDefaultImpl succeeds, and in that case a Proxy whose transact
         * returns false does nothing.
         */
        public static IOpenVPNServiceInternalCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Every callback here is empty, so passing an instance to setDefaultImpl makes undelivered
     * transactions do nothing without error.
     */
    public static class Default implements IOpenVPNServiceInternalCallback {
        @Override
        public void another_use(String ip, String user) throws RemoteException {
        }

        @Override
        public void ip_disable(String ip, String user) throws RemoteException {
        }

        @Override
        public void ip_enable(String ip) throws RemoteException {
        }

        @Override
        public void manageClosed() throws RemoteException {
        }

        @Override
        public void setIPList(List list) throws RemoteException {
        }

        @Override
        public void use_ip_success(String ip, long product_expire) throws RemoteException {
        }

        @Override
        public void view_message(String message) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // No Binder stands behind this object, so it cannot be handed to another process as a
            // callback.
            return null;
        }
    }
}
