/*
 * Receives download commands over Binder IPC and passes them to the downloader reached through the
 * service binder. onTransact reads the parcel according to the transaction code: 1 starts a
 * download from a URL, a video name and a MIME type, 2 pauses the download for a URL, and 3
 * resumes one with a restart flag. Each command checks the interface token before reading any
 * arguments, and the arguments must be read in the same order the caller wrote them.
 */
package app.download.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.velvidex.downloader.service.DownloadServiceBinder;

public interface IDownloadAidl extends IInterface {

    abstract class Stub extends Binder implements IDownloadAidl {

        public Stub() {
            this.attachInterface(this, "com.velvidex.downloader.IDownloadAidlInterface");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface rejects a parcel whose leading token does not match this
                    // descriptor, so no argument is read from a parcel sent to the wrong
                    // interface.
                    data.enforceInterface("com.velvidex.downloader.IDownloadAidlInterface");
                    String url = data.readString();
                    String videoName = data.readString();
                    String mimeType = data.readString();
                    ((DownloadServiceBinder) this).service.downloader.start(url, videoName, mimeType);
                    // writeNoException marks success in the reply, so the caller's readException
                    // returns normally.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.velvidex.downloader.IDownloadAidlInterface");
                    String url2 = data.readString();
                    Log.e("DownloadService", "pause: ");
                    ((DownloadServiceBinder) this).service.downloader.pause(url2);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.velvidex.downloader.IDownloadAidlInterface");
                    String url3 = data.readString();
                    // Booleans travel as ints, and any nonzero value counts as true, so 1 means
                    // restart and 0 means plain resume.
                    boolean restart = data.readInt() != 0;
                    ((DownloadServiceBinder) this).service.downloader.resume(url3, restart);
                    reply.writeNoException();
                    return true;
                // Code 3 and the other command codes reach the downloader through this object's
                // service field, so the stub works only when it is a DownloadServiceBinder.
                case INTERFACE_TRANSACTION:
                    // Interface transaction: answer with the descriptor
                    reply.writeString("com.velvidex.downloader.IDownloadAidlInterface");
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
