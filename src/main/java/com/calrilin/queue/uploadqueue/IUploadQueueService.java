package com.calrilin.queue.uploadqueue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls that UploadQueueManager makes on the bound UploadQueueService. The service runs in the
 * app's own process, so the binder is always the local Stub.
 */
public interface IUploadQueueService extends IInterface {

	public boolean isActivelyUploading() throws RemoteException;

	public void enableQueue() throws RemoteException;

	public void disableQueue() throws RemoteException;

	public void queueItemDeleted(String uid) throws RemoteException;

	public static abstract class Stub extends Binder implements IUploadQueueService {

		private static final String DESCRIPTOR = "com.calrilin.queue.uploadqueue.IUploadQueueService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind the binder, or null for a null or foreign binder. */
		public static IUploadQueueService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			final IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IUploadQueueService ? (IUploadQueueService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
