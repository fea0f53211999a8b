// Stand-in for the Terms SDK's terms dialog: the user's answer becomes the age verdict.
package com.chillingo.libterms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TermsDialogActivity extends Activity implements View.OnClickListener {

    private LinearLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("To accept the terms, please confirm your age.");
        mLayout.addView(text);
        addButton(android.R.id.button1, "I am 13 or older");
        addButton(android.R.id.button2, "I am under 13");
        setContentView(mLayout);
    }

    private void addButton(int id, String label) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(this);
        mLayout.addView(button);
    }

    /** Stores the answer; the Terms object watching the store reports it. */
    @Override
    public void onClick(View view) {
        getSharedPreferences(Terms.PREFS, MODE_PRIVATE).edit()
                .putBoolean(Terms.KEY_AGE_OK, view.getId() == android.R.id.button1).apply();
        finish();
    }
}
