/*
 * Lets the player choose a raise amount between a minimum and a maximum taken from the launching
 * intent, then returns it. Seek bar progress is an offset from min, so progress 0..max-min covers
 * min..max. The labels show the total the player would reach, the pot contribution plus the
 * amount, and every progress change refreshes them. The result stays cancelled unless OK is
 * pressed.
 */
package com.zaltatec.holdemclose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class RaiseActivity extends Activity {
    
    @SuppressWarnings("unused")
    private static final String LOG_TAG = RaiseActivity.class.getSimpleName();
    
    public static final String EXTRA_RAISE_MIN = "com.zaltatec.holdemclose.RAISE_MIN";
    public static final String EXTRA_RAISE_MAX = "com.zaltatec.holdemclose.RAISE_MAX";
    public static final String EXTRA_POT_CONTRIBUTION = "com.zaltatec.holdemclose.POT_CONTRIBUTION";
    public static final String EXTRA_RAISE_AMOUNT = "com.zaltatec.holdemclose.RAISE_AMOUNT";
    
    private int min;
    private int max;
    /**
     * Used only for the displayed total; it is never added to the returned amount.
     */
    private int potContribution;
    
    private TextView amountView;
    private SeekBar seekBar;
    private Button raiseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raise);
        
        this.setResult(RESULT_CANCELED);
        
        Intent intent = getIntent();
        // A missing extra reads as 0 for each of the three values.
        min = intent.getIntExtra(EXTRA_RAISE_MIN, 0);
        max = intent.getIntExtra(EXTRA_RAISE_MAX, 0);
        potContribution = intent.getIntExtra(EXTRA_POT_CONTRIBUTION, 0);
        
        raiseButton = findViewById(R.id.raise_ok_button);
        amountView = findViewById(R.id.raise_amount_view);
        
        seekBar = findViewById(R.id.raise_seek_view);
        // For example, min 20 and max 100 give progress 0..80, and progress 30 means an amount of
        // 50.
        seekBar.setMax(max - min);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
            
            @Override
            public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
                updateUi();
            }
        });
        
        // The listener only fires on changes, so this call fills in the labels before the user
        // touches the bar.
        updateUi();
    }
    
    public void cancelClicked(View v) {
        finish();
    }
    
    public void okClicked(View v) {
        
        Intent resultIntent = new Intent();
        // Returns the raise amount alone, without potContribution, unlike the totals shown on
        // screen.
        resultIntent.putExtra(EXTRA_RAISE_AMOUNT, getSeekbarValue());
        
        this.setResult(RESULT_OK, resultIntent);
    
        finish();
    }
    
    private void updateUi() {
        
        // For example, potContribution 40 and an amount of 50 show "raise to 90".
        int raiseTo = potContribution + getSeekbarValue();
        
        amountView.setText(getString(R.string.raise_to_x, raiseTo));
        raiseButton.setText(getString(R.string.raise_x, raiseTo));
    }
    
    private int getSeekbarValue() {
        return min + seekBar.getProgress();
    }
}
