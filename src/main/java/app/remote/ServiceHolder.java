/*
 * Wraps a binder interface and links a death recipient to its binder at construction. On death it
 * clears the held service first and then calls the optional DeathListener. isConnected needs both
 * a non-null service and a live binder, so it reports false after clear or after the binder dies.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 包装 {@link IInterface}，增加死亡监控等功能
 *
 */
public class ServiceHolder<T extends IInterface> {
	/** 实例 */
	private T service;

	/** binder 死亡接收者 */
	private class BinderDeathRecipient implements IBinder.DeathRecipient {
		@Override
		public void binderDied() {
			clear();
			DeathListener listener = deathListener;
			if (listener != null) {
				listener.binderDied();
			}
		}
	}

	/** binder 死亡监听实例 */
	DeathListener deathListener = null;

	/**
	 * binder 死亡监听实例
	 */
	public interface DeathListener {
		void binderDied();
	}

	public ServiceHolder(T service) {
		this.service = service;
		final IBinder binder = service.asBinder();
		try {
			// A RemoteException here, as when the binder is already dead, is ignored; isConnected
			// will then report false through isBinderAlive.
			binder.linkToDeath(new BinderDeathRecipient(), 0);
		} catch (RemoteException e) {
		}
	}

	public ServiceHolder(T service, DeathListener deathListener) {
		this(service);
		this.deathListener = deathListener;
	}

	public synchronized T getService() {
		return service;
	}

	/**
	 * 是否连接
	 */
	public boolean isConnected() {
		// Reads the field once so a concurrent clear cannot null it between the check and
		// asBinder.
		T current = service;
		return current != null && current.asBinder().isBinderAlive();
	}

	public synchronized void clear() {
		service = null;
	}
}
