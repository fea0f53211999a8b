// Stand-in for the Facebook SDK's login and invite screens: one plain screen, started for result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Login: the user types an account id (none typed: EXTRA_ERROR). Invite: sends. Back cancels. */
public class FacebookActivity extends Activity {

    public static final String EXTRA_LOGIN = "login";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_APPLINK_URL = "applink_url";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean login = getIntent().getBooleanExtra(EXTRA_LOGIN, false);
        final EditText account = new EditText(this);
        Button ok = new Button(this);
        ok.setText(login ? "Log in" : "Invite to " + getIntent().getStringExtra(EXTRA_APPLINK_URL));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = account.getText().toString().trim();
                // Unlike the Facebook SDK, which signs users in through Facebook, this stub
                // accepts any typed id as the account, and an invite succeeds without sending
                // anything.
                setResult(RESULT_OK, !login ? new Intent() : id.isEmpty()
                        ? new Intent().putExtra(EXTRA_ERROR, "Enter an account id")
                        : new Intent().putExtra(EXTRA_ACCOUNT_ID, id));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (login) {
            layout.addView(account);
        }
        layout.addView(ok);
        setContentView(layout);
    }
}
