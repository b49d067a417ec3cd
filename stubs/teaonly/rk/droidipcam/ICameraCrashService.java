/* Stand-in for teaonly.rk.droidipcam.ICameraCrashService (a vendor HDMI-in service's AIDL, no artifact): a device service; the AIDL-shaped interface, so a binder to that service could be used if one were bound. */
package teaonly.rk.droidipcam;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICameraCrashService extends IInterface {
	void stopRecording() throws RemoteException;

	abstract class Stub extends Binder implements ICameraCrashService {
		private static final String DESCRIPTOR = "teaonly.rk.droidipcam.ICameraCrashService";
		static final int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ICameraCrashService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof ICameraCrashService)
				return (ICameraCrashService) local;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_stopRecording)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			stopRecording();
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements ICameraCrashService {
			private final IBinder m_remote;

			Proxy(IBinder remote) {
				m_remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return m_remote;
			}

			@Override
			public void stopRecording() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					m_remote.transact(TRANSACTION_stopRecording, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
