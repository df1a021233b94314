/*
 * Defines a one-method Binder IPC interface that sends a Request and gets back a Response, in the
 * usual stub and proxy shape. A caller turns an IBinder into an IChannel with Stub.asInterface. In
 * the same process this returns the local object; otherwise it wraps the binder in a Proxy. The
 * Proxy writes the request into a Parcel and calls transact. The remote Stub's onTransact reads it
 * back, calls the concrete request method and writes the result. Both sides write the same
 * descriptor token and put an int flag (1 or 0) before each parcelable to mark non-null or null,
 * so the two sides must stay in step.
 */
package pushx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IChannel extends IInterface {
    Response request(Request body) throws RemoteException;

    abstract class Stub extends Binder implements IChannel {
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // hand it straight back to same-process callers, with no parceling.
            this.attachInterface(this, "com.qihoo.messenger.Channel");
        }

        public static IChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iIn = binder.queryLocalInterface("com.qihoo.messenger.Channel");
                if (iIn != null && iIn instanceof IChannel) {
                    return (IChannel) iIn;
                }
                // A binder with no matching local interface gets a Proxy, so every call on the
                // result goes through transact.
                return new IChannel.Stub.Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.FIRST_CALL_TRANSACTION:
                    // Rejects the call when the token written by Proxy.request differs from this
                    // descriptor.
                    data.enforceInterface("com.qihoo.messenger.Channel");
                    Request _arg0;
                    // The leading int is the proxy's null marker: 0 means the caller passed a null
                    // Request.
                    if (0 != data.readInt()) {
                        _arg0 = Request.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    Response _result = this.request(_arg0);
                    // Writing the no-exception header first lets the proxy's readException return
                    // normally before it reads the same 1 or 0 result marker.
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the same string used for the
                    // token.
                    reply.writeString("com.qihoo.messenger.Channel");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static IChannel getDefaultImpl() {
            return IChannel.Stub.Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static final class Proxy implements IChannel {
            private IBinder remote;
            /**
             * Fallback used only when transact reports the code as unhandled; while it is null,
             * request skips the fallback.
             */
            public static IChannel defaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final Response request(Request body) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                Response _result;
                try {
                    _data.writeInterfaceToken("com.qihoo.messenger.Channel");
                    if (body != null) {
                        _data.writeInt(1);
                        body.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // transact returns false when the remote side does not handle the code. Only
                    // then, and only if a default implementation is set, is the call sent to that
                    // implementation instead.
                    if (!this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0) && IChannel.Stub.getDefaultImpl() != null) {
                        return IChannel.Stub.getDefaultImpl().request(body);
                    }

                    // Rethrows an exception the remote onTransact wrote into the reply; otherwise
                    // reading continues with the null marker.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = Response.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // unmarshalling throws, and also on the fallback return path.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
