/*
 * Lets the user type a code, or receive one through a link's referralCode query parameter, and
 * redeem it through the account session. The submit button is enabled only while the field holds
 * non-blank text. On success the field is cleared and ReferAFriendActivity opens in its success
 * state before this activity finishes; on failure a toast is shown. The refer-a-friend link opens
 * the same activity in its default state.
 */
package com.valnotec.vpn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.engine.core.AccountSession;
import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;

public class RedeemACodeActivity extends BaseActivity {
    TextView redeemCodeField;
    AppCompatButton submitButton;
    String referralCode;
    TextView referAFriendLink;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.ai_layout_redeem_code);

        redeemCodeField = findViewById(R.id.txtRedeemACode);
        submitButton = findViewById(R.id.btnSubmit);
        Intent intent = getIntent();
		Uri data = intent.getData();

		if(data != null) {
			referralCode = data.getQueryParameter("referralCode");
		} else {
			referralCode = "";
		}
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

        referAFriendLink = findViewById(R.id.txtReferAFriend);

        referAFriendLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(RedeemACodeActivity.this,ReferAFriendActivity.class);
                // False makes ReferAFriendActivity show its default header fragment.
                i.putExtra("IsRedeemSuccessful",false);

                startActivityForResult(i,12);

            }
        });
		
		// Opened without link data, referralCode is "" and the button stays disabled, as the
		// watcher below would leave it. If the link lacks the parameter, the value is null and
		// this block is skipped. The watcher below only takes over on the first edit.
		if(referralCode != null)
		{
			redeemCodeField.setText(referralCode);
			submitButton.setEnabled(referralCode.trim().length()>0);
		}

        // Enables the button only for non-blank text, so "  " leaves it disabled and " A1 "
        // enables it.
        redeemCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(s.toString().trim().length()>0){
                    submitButton.setEnabled(true);

                }
                else{
                    submitButton.setEnabled(false);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Sets the button's z to 5 pixels so it draws above sibling views.
        submitButton.setZ(5.0f);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Submits the field text as typed and untrimmed; only the enable check trims it.
                BaseApplication.getInstance().getComponent().submitCode(redeemCodeField.getText().toString(), RedeemACodeActivity.this, new Response.Listener<XmlNode>() {
					public void onResponse(XmlNode node) {
						redeemCodeField.setText("");
                        Intent i = new Intent(RedeemACodeActivity.this,ReferAFriendActivity.class);
                        i.putExtra("IsRedeemSuccessful",true);

                        startActivityForResult(i,12);
                        // Finishing here removes this screen, so going back from the success
                        // screen skips it.
                        RedeemACodeActivity.this.finish();
					}
				}, new Response.Listener<AccountSession.ApiException>() {
					public void onResponse(AccountSession.ApiException ex) {
                        // The exception's details are not shown; every failure gets the same
                        // toast.
                        Toast.makeText(getBaseContext(), "Redemption Failed. Please try again." , Toast.LENGTH_LONG).show();
					}
				});
            }
        });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The toolbar's up arrow just closes this screen.
        if (menuItem.getItemId() == android.R.id.home) {

            finish();

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
