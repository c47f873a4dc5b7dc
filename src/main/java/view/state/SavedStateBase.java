package view.state;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelCreator;

/**
 * Base class for saved view state that wraps the state of the superclass.
 */
public abstract class SavedStateBase implements Parcelable {

	/**
	 * Used only for EMPTY_STATE, whose superState is null.
	 */
	public SavedStateBase() {
		superState = null;
	}

	/**
	 * Empty state used in place of a null super state.
	 */
	public static final EmptyState EMPTY_STATE = new EmptyState();

	public static final Parcelable.Creator<SavedStateBase> CREATOR = new ParcelCreator(3);

	public final Parcelable superState;

	/**
	 * @param superState must not be null
	 */
	public SavedStateBase(Parcelable superState) {
		// Callers pass EMPTY_STATE instead of null. It is stored as null, so a null super state is
		// written to the parcel.
		if (superState == null) {
			throw new IllegalArgumentException("superState must not be null");
		}
		this.superState = superState != EMPTY_STATE ? superState : null;
	}

	/**
	 * Reads the super state from a parcel.
	 */
	public SavedStateBase(Parcel in, ClassLoader loader) {
		final Parcelable superState = in.readParcelable(loader);
		// Reading reverses the constructor: a null super state becomes EMPTY_STATE.
		this.superState = superState != null ? superState : EMPTY_STATE;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(superState, flags);
	}
}
