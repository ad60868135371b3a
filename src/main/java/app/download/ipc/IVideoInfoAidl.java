/*
 * Gives clients a typed handle on a remote video-info interface over Binder. asInterface returns
 * the local implementation when the binder lives in this process. Otherwise it wraps the binder in
 * a Proxy, whose requestInfo sends a URL as transaction 1 and waits for the reply.
 */
package app.download.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVideoInfoAidl extends IInterface {


    abstract class Stub extends Binder implements IVideoInfoAidl {

        public static IVideoInfoAidl asInterface(IBinder binder) {
            // A null binder yields null. queryLocalInterface finds an object only in the same
            // process, and that case skips parceling entirely.
            if (binder != null) {
                IInterface iInterface = binder.queryLocalInterface("com.velvidex.downloader.IVideoInfoAidlInterface");
                return (iInterface != null && iInterface instanceof IVideoInfoAidl)
                        ? ((IVideoInfoAidl) iInterface) : new Proxy(binder);
            }
            return null;
        }

        public static class Proxy implements IVideoInfoAidl {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public void requestInfo(String twitterURL) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velvidex.downloader.IVideoInfoAidlInterface");
                    data.writeString(twitterURL);
                    // Flags of 0 make this a blocking two-way call, and readException rethrows any
                    // exception the remote side recorded in the reply.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool, and they are recycled in finally even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }


    }

}
