/*
 * Stand-in (test class path only) for the device's spinner behaviour: on a device, AbsSpinner.setSelection
 * only records the selection and the listener hears of it once the spinner is laid out. Robolectric's own
 * shadow calls the listener at once, inside setSelection, which on the device never happens.
 */
package standin;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Registered in robolectric.properties: setSelection as the device does it.
 */
@Implements(AbsSpinner.class)
public class DeviceAbsSpinner extends ShadowAbsSpinner {

	@org.robolectric.annotation.RealObject
	private AbsSpinner realSpinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(SpinnerReflector.class, realSpinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface SpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
