/*
 * Shows a title and an editable value taken from the launching intent's title and current_value
 * extras. It then finishes with RESULT_OK and puts the answer into that same intent under retval.
 * The button and the Done or Enter action return the edited text; back and any other editor action
 * return the original value.
 */
package com.ixvibex.schumannwavegenerator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class input_activity extends Activity implements TextView.OnEditorActionListener, View.OnClickListener {

    public EditText valueEdit;
    public TextView titleView;
    public Button submitButton;
    public Intent intent;
    public String originalValue;
    public boolean resultSent;

    /**
     * Once any path has returned a value, resultSent stops a second result and a second finish.
     */
    public void returnResult(){
        if (!resultSent) {
            intent.putExtra("retval", originalValue);
            setResult(Activity.RESULT_OK, intent);
            resultSent = true;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            String value = valueEdit.getText().toString();
            intent.putExtra("retval", value);
            setResult(Activity.RESULT_OK, intent);
            resultSent = true;
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_dec);

        titleView = findViewById(R.id.input_dec_text);
        valueEdit = findViewById(R.id.input_dec_edit);
        valueEdit.setOnEditorActionListener(this);
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        intent = getIntent();
        titleView.setText(intent.getStringExtra("title"));
        originalValue = intent.getStringExtra("current_value");
        valueEdit.setText(originalValue);
        resultSent = false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL is reported for the Enter key, and IME_ACTION_DONE for the soft keyboard's Done
        // action.
        if (actionId==EditorInfo.IME_NULL || actionId==EditorInfo.IME_ACTION_DONE) {
            String value = v.getText().toString();
            intent.putExtra("retval", value);
            setResult(Activity.RESULT_OK, intent);
            resultSent = true;
            finish();
        }
        else{
            returnResult();
        }
        // Returning false leaves the event unconsumed, so the widget's default handling still
        // runs.
        return false;
    }
}
