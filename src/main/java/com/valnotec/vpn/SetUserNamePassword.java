/*
 * Lets the user set a user name and password on the account through the session's
 * updateUserSetting. A tap chains three requests in order: the password is saved first, then the
 * user name only if that succeeded, and then user info is refetched. If either update fails, the
 * exception message appears in the error view and the chain stops, so a failed user name update
 * leaves the new password already saved. Once both updates succeed, the confirmation dialog
 * appears whether or not the refetch works, and dismissing it finishes the activity.
 */
package com.valnotec.vpn;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.engine.core.AccountSession;
import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;

public class SetUserNamePassword extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ai_layout_set_user_pass);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Hidden at start and shown only with an update's error message.
        final TextView errorMessage = (TextView) findViewById(R.id.errorMessage);
        errorMessage.setVisibility(View.GONE);

        Button setCredentialsButton = (Button) findViewById(R.id.setCredentials);
        setCredentialsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fields are read at tap time and sent as typed; no empty or length check happens
                // here.
                final EditText userNameText = (EditText) findViewById(R.id.userNameTxt);
                final EditText passwordText = (EditText) findViewById(R.id.passwordTxt);
                final String username = userNameText.getText().toString();
                final String password =  passwordText.getText().toString();

                // The password request goes first, and the user name request is sent only from its
                // success listener.
                BaseApplication.getInstance().getComponent().updateUserSetting(SetUserNamePassword.this, "password", password,  new Response.Listener<XmlNode>() {
                            public void onResponse(XmlNode node) {

                                BaseApplication.getInstance().getComponent().updateUserSetting(SetUserNamePassword.this, "userName", username, new Response.Listener<XmlNode>() {
                                            public void onResponse(XmlNode node) {
                                                // Clears an error left from a previous attempt.
                                                errorMessage.setVisibility(View.GONE);
                                                // Refetches user info after both updates; its
                                                // outcome does not change what the user sees.
                                                BaseApplication.getInstance().getComponent().fetchUserInfo(SetUserNamePassword.this, new Response.Listener<XmlNode>() {
                                                            public void onResponse(XmlNode node) {
                                                                SetUserNamePassword.this.showAlertDialog("Your user name and password has been set!", new Runnable() {
                                                                    public void run() {
                                                                        SetUserNamePassword.this.finish();
                                                                    }
                                                                });


                                                            }
                                                        },
                                                        new Response.Listener<AccountSession.ApiException>() {
                                                            // A failed refetch shows the same confirmation,
                                                            // since both settings were already accepted.
                                                            public void onResponse(AccountSession.ApiException ex) {
                                                                SetUserNamePassword.this.showAlertDialog("Your user name and password has been set!", new Runnable() {
                                                                    public void run() {
                                                                        SetUserNamePassword.this.finish();
                                                                    }
                                                                });
                                                            }
                                                        });
                                            }
                                        },
                                        new Response.Listener<AccountSession.ApiException>() {
                                            public void onResponse(AccountSession.ApiException ex) {

                                                // The user name step failed after the password was
                                                // saved; the error view shows the server's message.
                                                errorMessage.setVisibility(View.VISIBLE);
                                                errorMessage.setText(ex.getMessage());
                                            }
                                        });
                            }
                        },
                        new Response.Listener<AccountSession.ApiException>() {
                            public void onResponse(AccountSession.ApiException ex) {

                                // The password step failed, so the user name was never sent.
                                errorMessage.setVisibility(View.VISIBLE);
                                errorMessage.setText(ex.getMessage());
                            }
                        });
            }
        });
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
