/*
 * Forwards preference clicks to a weakly held listener; once it is collected, the click is
 * reported as not handled by returning false.
 */
package at.solderia.android.weaklisteners;

import android.preference.Preference;

public class WeakOnPreferenceClickListener extends WeakListener<Preference.OnPreferenceClickListener> implements
		Preference.OnPreferenceClickListener {

	public WeakOnPreferenceClickListener(Preference.OnPreferenceClickListener listener) {
		super(listener);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return (instance() != null) ? instance().onPreferenceClick(preference) : false;
	}

}
