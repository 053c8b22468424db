/*
 * Reads the labels and value strings from the styled attributes and lists them in the dialog
 * through ColorSingleChoiceAdapter, which also gets the current value. Tapping a row saves that
 * row's value when the change listener accepts it. The positive button is set with null text and
 * no listener.
 */
package com.renvirix.comicviewer.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.renvirix.comicviewer.R;

/**
 * Preference that offers the colours of its entryValues as swatches named by its entries, and
 * stores the chosen value string.
 */
public class ColorDialogPreference extends DialogPreference {
	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;
	private String mValue;

	public ColorDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorDialogPreference);
		mEntries = a.getTextArray(R.styleable.ColorDialogPreference_entries);
		mEntryValues = a.getTextArray(R.styleable.ColorDialogPreference_entryValues);
		a.recycle();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, mValue is still unset at this point, so the fallback is null when
		// nothing is stored.
		mValue = restorePersistedValue ? getPersistedString(mValue) : (String) defaultValue;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setAdapter(new ColorSingleChoiceAdapter(getContext(), mEntries, mEntryValues, mValue),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's position, used as an index into mEntryValues,
						// so entries and entryValues are expected to line up one for one.
						String value = mEntryValues[which].toString();
						// If the change listener returns false, both the field and the stored
						// value stay as they were.
						if (callChangeListener(value)) {
							mValue = value;
							persistString(value);
						}
					}
				});
		builder.setPositiveButton(null, null);
	}
}
