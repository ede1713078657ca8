/*
 * Sends a password recovery request for the typed email address through the application component.
 * The field and button stay disabled while the request is in flight and are re-enabled on both
 * outcomes. Success shows a non-cancelable notice whose Okay button closes the screen. Failure
 * shows the error message inline and passes the error to the component's handleError.
 */
package com.valnotec.vpn;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;
import com.engine.core.AccountSession.ApiException;

public class ForgotPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_layout_forgot_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Used without a null check, so the toolbar set just above must have become the action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The navigation icon closes the screen directly instead of going through
        // onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgotPasswordActivity.this.finish();
            }
        });

        final EditText emailAddress = (EditText)findViewById(R.id.emailAddress);
        final Button resetPassword = (Button)findViewById(R.id.resetPassword);
        final TextView error = (TextView) findViewById(R.id.errorMessage);

        error.setText("");

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second request cannot be started while one is pending.
                emailAddress.setEnabled(false);
                resetPassword.setEnabled(false);

                // The text is sent as typed; nothing here checks it for format or emptiness first.
                BaseApplication.getInstance().getComponent().recoverPassword(ForgotPasswordActivity.this, emailAddress.getText().toString(), new Response.Listener<XmlNode>() {
                    @Override
                    public void onResponse(XmlNode node) {
                        emailAddress.setEnabled(true);
                        resetPassword.setEnabled(true);

                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                        builder.setTitle("Check Email")
                                .setMessage("If you have entered a valid email, you will get an email. Click on the link in the email to reset your password.")
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ForgotPasswordActivity.this.finish();
                                    }
                                }).setCancelable(false);

                        builder.show();
                    }
                }, new Response.Listener<ApiException>() {
                    @Override
                    public void onResponse(ApiException err) {
                        emailAddress.setEnabled(true);
                        resetPassword.setEnabled(true);

                        error.setText(err.getMessage());

                        // The message is shown inline first. handleError then gets a null second
                        // argument, whatever that parameter means to the component.
                        BaseApplication.getInstance().getComponent().handleError(ForgotPasswordActivity.this, null, err);
                    }
                });
            }
        });
    }
}
