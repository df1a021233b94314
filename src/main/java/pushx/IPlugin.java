/*
 * A Binder interface with a single call that looks up an IBinder by name across processes.
 * PluginStub is the serving side: an implementation supplies query, and onTransact unpacks each
 * incoming call into it. asInterface gives a caller either the local object, when the binder lives
 * in the same process, or a PluginProxy. The proxy writes the name into a Parcel and reads the
 * returned binder.
 */
package pushx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlugin extends IInterface {
    /**
     * Returns the binder found under the given name. A null result travels through the reply
     * parcel and comes back as null.
     */
    IBinder query(String name) throws RemoteException;

    abstract class PluginStub extends Binder
            implements IPlugin {
        static final class PluginProxy implements IPlugin {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            PluginProxy(IBinder binder) {
                mRemote = binder;
            }

            @Override
            public IBinder query(String name) throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo360.loader2.IPlugin");
                    _data.writeString(name);
                    // The transaction code must match the case handled in onTransact.
                    mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result is read.
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static IPlugin asInterface(IBinder binder) {
            if (binder == null)
                return null;

            // A binder from the same process returns its attached local object, so calls skip
            // marshalling.
            IInterface iin = binder.queryLocalInterface("com.qihoo360.loader2.IPlugin");
            if (iin != null && iin instanceof IPlugin)
                return (IPlugin) iin;

            return new PluginProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers with the descriptor string.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.qihoo360.loader2.IPlugin");
                    return true;

                case IBinder.FIRST_CALL_TRANSACTION:
                    // Throws a SecurityException when the caller's token differs from the
                    // descriptor that the proxy writes.
                    data.enforceInterface("com.qihoo360.loader2.IPlugin");
                    String key = data.readString();
                    IBinder result = query(key);
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public PluginStub() {
            // Registers this object under the descriptor so that queryLocalInterface can find it
            // within the same process.
            attachInterface(this, "com.qihoo360.loader2.IPlugin");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
