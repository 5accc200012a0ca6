package org.calsavan.sneslwp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.Map;

import org.calsavan.sneslwp.SeekBarPreference;
import org.calsavan.sneslwp.WpSettings;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Stand-in for the launcher and the user's fingers on the settings screen, which Robolectric does
 * not play: it opens WpSettings and taps its preferences, answering their own dialogs.
 */
public class SettingsHost {
	public final ActivityController<WpSettings> controller;
	public final WpSettings activity;

	private SettingsHost() {
		controller = Robolectric.buildActivity(WpSettings.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static SettingsHost open() {
		return new SettingsHost();
	}

	public PreferenceScreen screen() {
		return activity.getPreferenceScreen();
	}

	/** One line a preference: key, summary and the value stored under the key. */
	public String describe() {
		Map<String, ?> stored = activity.getPreferenceManager().getSharedPreferences().getAll();
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < screen().getPreferenceCount(); i++) {
			Preference preference = screen().getPreference(i);
			lines.append("  ").append(preference.getKey()).append(" | ").append(preference.getSummary())
					.append(" | ").append(stored.get(preference.getKey())).append('\n');
		}
		return lines.toString();
	}

	/** Taps the preference with the given key in the list, as a finger would. */
	public void tap(String key) {
		for (int i = 0; i < screen().getPreferenceCount(); i++) {
			if (key.equals(screen().getPreference(i).getKey())) {
				activity.getListView().performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new IllegalArgumentException("no preference " + key + " on the screen");
	}

	/**
	 * Makes one choice through the preference's own dialog: "key" taps a checkbox, "key=value"
	 * picks a list entry (its value or its label) or moves a slider to the value and presses OK,
	 * "key=value cancel" moves the slider and dismisses the dialog.
	 */
	public void choose(String spec) {
		String key = spec.contains("=") ? spec.substring(0, spec.indexOf('=')) : spec;
		String value = spec.contains("=") ? spec.substring(spec.indexOf('=') + 1) : null;
		Preference preference = screen().findPreference(key);
		if (preference instanceof CheckBoxPreference) {
			tap(key);
		} else if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			int index = Arrays.asList(list.getEntryValues()).indexOf(value);
			if (index < 0) {
				index = Arrays.asList(list.getEntries()).indexOf(value);
			}
			tap(key);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		} else if (preference instanceof SeekBarPreference) {
			SeekBarPreference slider = (SeekBarPreference) preference;
			boolean cancel = value.endsWith(" cancel");
			double real = Double.parseDouble(value.replace(" cancel", ""));
			tap(key);
			AlertDialog dialog = (AlertDialog) ((DialogPreference) slider).getDialog();
			findSeekBar(dialog.getWindow().getDecorView())
					.setProgress((int) Math.round((real - slider.getMin()) / slider.getStep()));
			if (cancel) {
				dialog.dismiss();
			} else {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		} else {
			throw new IllegalArgumentException("no preference " + key + " on the screen");
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static SeekBar findSeekBar(View view) {
		if (view instanceof SeekBar) {
			return (SeekBar) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void close() {
		controller.pause().stop().destroy();
	}
}
