/*
 * Shows the signed-in user's account details, read once in onCreate from the user info XML held by
 * the application component. The screen shows the user name and the concurrent session count from
 * the VPNInfo child. When the name is empty, a tappable label opens SetUserNamePassword instead.
 * Logout goes through a yes/no dialog: confirming calls the component's logout and closes the
 * screen. The toolbar up arrow also just closes it.
 */
package com.valnotec.vpn;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;

public class Account extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_layout_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        XmlNode userInfo = BaseApplication.getInstance().getComponent().getUserInfo();

        String userName = userInfo.getStringAttribute("userName", "");

        TextView setUserName = (TextView)findViewById(R.id.setUserName);
        // An empty name means none has been set yet, so the label becomes a link to the screen
        // that sets one. This screen finishes as it opens that one, so going back does not return
        // to a screen showing the empty name.
        if(userName == null || userName.equals("")) {

            setUserName.setVisibility(View.VISIBLE);
            setUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Account.this, SetUserNamePassword.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            setUserName.setVisibility(View.GONE);
        }

        XmlNode vpnInfo = userInfo.getChild("VPNInfo");
        // Stays 0 when the user info has no VPNInfo child, so the count reads "0" rather than
        // failing on a null node.
        int concurrentSessions = 0;

        if(vpnInfo != null) {
            concurrentSessions = vpnInfo.getIntAttribute("concurrentSessions", 0);
        }

        TextView userNameTv = (TextView)findViewById(R.id.userName);
        TextView concurrentSessionsTv = (TextView)findViewById(R.id.concurrentSessions);

        // With an empty name this reads just "User Name: ".
        userNameTv.setText("User Name: "+ userName);
        concurrentSessionsTv.setText(String.valueOf(concurrentSessions));

        Button logout = (Button)findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Account.this);
                builder.setMessage("Do you want to logout of this account?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // finish() runs straight after logout() is called and does not
                                // wait on any result from it.
                                BaseApplication.getInstance().getComponent().logout();
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true);
                builder.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen. Any
        // other item goes to the base class.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
