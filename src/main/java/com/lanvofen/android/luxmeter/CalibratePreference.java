/*
 * A dialog preference that lets the user pick a calibration multiplier as a whole-number
 * percentage on a seek bar, persists that percentage and shows it as a decimal multiplier. The
 * hosting screen feeds live light readings into setCalibrationValues to show lux before and after
 * calibration. The text views only exist after onCreateDialogView has run, so the display methods
 * rely on the dialog having been built.
 */
package com.lanvofen.android.luxmeter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class CalibratePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	// Namespace used to read the postfix, defaultValue and max attributes
	private static final String androidns = "http://schemas.android.com/apk/res/android";

	private SeekBar mBar;
	private TextView mPreValueText;
	private TextView mAfterValueText;
	private TextView mMultiplierText;
	
	private String mPostfix;
	/**
	 * mValue is the seek bar progress in percent, so 100 means a multiplier of 1.0; max comes from
	 * the XML attribute, defaulting to 200.
	 */
	private int mDefault = 100, mMax = 200, mValue = 0;

	public CalibratePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPostfix   = attrs.getAttributeValue(androidns,"postfix");
		mDefault = attrs.getAttributeIntValue(androidns, "defaultValue", 100);
		mMax = attrs.getAttributeIntValue(androidns, "max", 200);
	}

	public int getCurrentValue() { return mValue; }

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		
		// Don't let the user drag the seekbar to 0
		if(value == 0 && fromTouch){
			seek.setProgress(1);
		} else if (value != 0 || fromTouch){
			mValue = value;
			// For example, progress 150 gives 1.5.
			float multiplier = value / 100f;
			String t = String.valueOf(multiplier);
			mMultiplierText.setText(mPostfix == null ? t : t + mPostfix);
			if (shouldPersist())
				persistInt(value);
			callChangeListener(value);
		}
	}

    public void onStartTrackingTouch(SeekBar seek) {}
    public void onStopTrackingTouch(SeekBar seek) {}
    
	@Override 
	protected View onCreateDialogView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.calibration, null);
		
		mPreValueText = view.findViewById(R.id.preLuxValue);
		mAfterValueText = view.findViewById(R.id.afterLuxValue);
		mMultiplierText = view.findViewById(R.id.multiplierValue);
		
		mBar = view.findViewById(R.id.multiplierBar);
		mBar.setOnSeekBarChangeListener(this);
		// The stored value replaces mValue each time the dialog view is built, before the bar is
		// positioned.
		if (shouldPersist())
			mValue = getPersistedInt(mDefault);
		
		mBar.setMax(mMax);
		mBar.setProgress(mValue);
		return view;
	}
        
	@Override 
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		mBar.setMax(mMax);
		mBar.setProgress(mValue);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	    super.onPrepareDialogBuilder(builder);
	    
	    builder.setNegativeButton("Reset", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (shouldPersist())
					persistInt(mDefault);
				dialog.dismiss();
			}
        });

	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// When not restoring, defaultValue must be an Integer or the cast fails.
		if (restore) 
			mValue = shouldPersist() ? getPersistedInt(mDefault) : 0;
		else 
			mValue = (Integer)defaultValue;
	}
	
	// Update the summary text with the given value
	public void setMultiplierSummary(float m) {
		setSummary(Float.toString(m));
	}
	
	// Update the views inside the dialog
	public void setCalibrationValues(int mode, float rawLux) {
		// For example, in foot-candle mode rawLux 1000 gives 93, and mValue 150 turns that into
		// round(139.5) = 140.
		float uncalibratedLux = rawLux;
		if (mode == SettingsActivity.MODE_FC) {
			uncalibratedLux *= SettingsActivity.LUXTOFC;
		}
		float multiplier = mValue / 100f;
		int calibratedLux = Math.round(uncalibratedLux * multiplier);
		mPreValueText.setText(Integer.toString(Math.round(uncalibratedLux)));
		mAfterValueText.setText(Integer.toString(calibratedLux));
	}
}
