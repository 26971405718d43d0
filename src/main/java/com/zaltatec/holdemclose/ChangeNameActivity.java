/*
 * Shows a text field prefilled with the name from the launching intent and hands the edited text
 * back to the caller. The result starts as RESULT_CANCELED, so leaving by Back or cancel reports
 * no change; only okClicked replaces it with RESULT_OK and EXTRA_NEW_NAME.
 */
package com.zaltatec.holdemclose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class ChangeNameActivity extends Activity {
    
    public static final String EXTRA_NAME = "com.zaltatec.holdemclose.NAME";
    public static final String EXTRA_NEW_NAME = "com.zaltatec.holdemclose.NEW_NAME";
    
    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        
        setResult(RESULT_CANCELED);
        
        String name = getIntent().getStringExtra(EXTRA_NAME);
        
        nameEdit = findViewById(R.id.name_edit);
        nameEdit.setText(name);
        // Moves the cursor to the end of the prefilled name. The launching intent must supply
        // EXTRA_NAME, because length() is called on it here.
        nameEdit.setSelection(name.length());
    }
    
    public void cancelClicked(View v) {
        finish();
    }
    
    public void okClicked(View v) {         
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_NEW_NAME, nameEdit.getText().toString());
        setResult(RESULT_OK, resultIntent);
        
        finish();
    }
}
