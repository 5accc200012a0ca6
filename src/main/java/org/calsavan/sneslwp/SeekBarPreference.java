/*
 * Edits a floating-point preference through a dialog with a seek bar, mapping integer bar
 * positions to real values as min + position * step. The dialog view is built in code: it loads
 * the persisted float (or the default) into mValue, then sets the bar's range and position.
 * onProgressChanged shows the current real value with the suffix. The positive button, rewired in
 * showDialog, persists the chosen value and closes the dialog. Min, max and step must be set
 * before the dialog view is created, because the bar range is computed from them at that point.
 */
package org.calsavan.sneslwp;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference 
	extends DialogPreference
	implements SeekBar.OnSeekBarChangeListener,
	View.OnClickListener
	{

	private static final String androidns="http://schemas.android.com/apk/res/android";

    private SeekBar mSeekBar;
    private TextView mSplashText;
    private String mDialogMessage;
    private String mSuffix;
    private TextView mValueText;
    private Context mContext;
    
    
    /**
     * These are real values, not bar positions; mValue is refreshed only when the dialog view is
     * created and on a positive click.
     */
    private double mDefault = 0, mValue = 0;
    private double mMin = 0;
    private double mMax = 10;
    private double mStep = .1;

    public SeekBarPreference(Context context)
	{
		super(context, null);
		mContext = context;
		mDialogMessage = "lalala";
		mSuffix= "lalalala";
		mDefault = 0;
		mMax = 10;
		  
	}

    @Override
    public void setDefaultValue(Object object) {
		// The default must be a Float; any other type throws ClassCastException here.
		mDefault = (Float)object;
		super.setDefaultValue(object);
	}
	public void setDialogMessage(String s) {
		mDialogMessage = s;
	}
	
	public void setSuffix(String s) {
		mSuffix = s;
	}

	@Override 
	protected View onCreateDialogView() 
	{
	    LinearLayout.LayoutParams params;
	    LinearLayout layout = new LinearLayout(mContext);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setPadding(6,6,6,6);

	    mSplashText = new TextView(mContext);
	    mSplashText.setPadding(30, 10, 30, 10);
	    if (mDialogMessage != null)
	        mSplashText.setText(mDialogMessage);
	    layout.addView(mSplashText);
	    
	    mValueText = new TextView(mContext);
	    mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
	    mValueText.setTextSize(32);
	    params = new LinearLayout.LayoutParams(
	    		LayoutParams.FILL_PARENT, 
	    		LayoutParams.WRAP_CONTENT);
	    layout.addView(mValueText, params);
	    
	    mSeekBar = new SeekBar(mContext);
	    mSeekBar.setOnSeekBarChangeListener(this);
	    layout.addView(mSeekBar, 
	            new LinearLayout.LayoutParams(
	            		LayoutParams.FILL_PARENT, 
	            		LayoutParams.WRAP_CONTENT));
	    
	    if (shouldPersist()) {
	        mValue = getPersistedFloat((float)mDefault);
	    }
	    
	    // With min 0, max 10 and step 0.1, the bar gets max (10 + 0.0001) / 0.1 = 100.001,
	    // truncated to 100 positions.
	    mSeekBar.setMax(realValueToSeekBar(mMax));
	    mSeekBar.setProgress(realValueToSeekBar(mValue));
	    
	    return layout;
	}

	@Override
	protected void onBindDialogView(View v)
	{
	    super.onBindDialogView(v);
	    // Range and position are recomputed on each bind so they follow mValue and the current
	    // min, max and step.
	    mSeekBar.setMax(realValueToSeekBar(mMax));
	    mSeekBar.setProgress(realValueToSeekBar(mValue));
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
	
	
	}

	@Override
	public void onProgressChanged(final SeekBar seek, final int value, final boolean fromTouch) {
		Log.e("fff", "PRINTING VALUE " + seekBarToRealValue(value) + " raw = " + seekBarToRealValue(value));
		// Two decimals are shown, so position 37 with step 0.1 displays 3.70 plus the suffix.
		String t = String.format("%.2f",seekBarToRealValue(value));
		mValueText.setText(mSuffix == null ? t : t.concat(" " + mSuffix));
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seek) {}

	@Override
	public void onStopTrackingTouch(final SeekBar seek) {}


    public void setStep(double value)
    {
        mStep = value;
    }
    public double getStep()
    {
        return mStep;
    }
    
    public void setMin(double value)
    {
        mMin = value;
    }
    public double getMin()
    {
        return mMin;
    }
    public void setMax(double value)
    {
    	mMax = value;
    }
    public double getMax()
    {
        return mMax;
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);

        Button positiveButton = ((AlertDialog) getDialog())
            .getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's listener also replaces the dialog's own dismiss handling, which
        // is why onClick dismisses the dialog itself; getDialog is non-null only after
        // super.showDialog.
        positiveButton.setOnClickListener(this);
    }
	
	private double seekBarToRealValue(int seekBarValue)
	{
		double rawVal = seekBarValue * mStep;
		double rawVal2 = rawVal + mMin;
		// Adding step/1000 makes the truncating inverse land back on the same position: position
		// 29 with step 0.1 gives 2.9001, and realValueToSeekBar turns that into (2.9001 + 0.0001)
		// / 0.1 = 29.002, which truncates to 29.
		double finalVal = rawVal2 + (mStep / 1000);
		Log.e("fff", "CONVERTING TO REAL VALUE " + finalVal +
			" raw = " + rawVal2 +
			" FROM STEPPED VALUE " + seekBarValue);
		return finalVal;
	}

	private int realValueToSeekBar(double realValue) {
		// The nudge stops floating error from truncating just below a step; for example, 2.9 held
		// as 2.8999999 would otherwise give 28.
		double rawVal1 = realValue + (mStep / 1000);
		double rawVal2 = rawVal1 - mMin;
		int finalVal = (int)(rawVal2 / mStep);
		Log.e("fff", "CONVERTING REAL VALUE " + rawVal1 +
				" raw = " + realValue +
				" TO STEP VALUE " + finalVal);
		return finalVal;
	}
	
	@Override
	public void onClick(View v) {
		// When persistence is off nothing is stored or reported, but the dialog still closes;
		// callChangeListener receives the bar position, not the real value.
		if (shouldPersist()) {
			mValue = seekBarToRealValue(mSeekBar.getProgress());
			persistFloat((float)seekBarToRealValue(mSeekBar.getProgress()));
			callChangeListener(mSeekBar.getProgress());
		}
		
		((AlertDialog)getDialog()).dismiss();
	}




}
