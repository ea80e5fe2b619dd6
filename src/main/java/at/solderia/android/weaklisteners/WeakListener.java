/*
 * Keeps a listener only through a weak reference; a null listener is rejected with an
 * AssertionError, and instance() returns null once the listener has been collected.
 */
package at.solderia.android.weaklisteners;

import java.lang.ref.WeakReference;

public abstract class WeakListener<ListenerType> {
	private WeakReference<ListenerType> listener_reference;

	public WeakListener(ListenerType listener) {
		if (listener == null) {
			throw new AssertionError("Listener may not be null");
		}
		listener_reference = new WeakReference<ListenerType>(listener);
	}

	protected ListenerType instance() {
		return listener_reference.get();
	}
}
