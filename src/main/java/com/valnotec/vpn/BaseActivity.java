/*
 * Base for the app's activities. onCreate creates the Firebase Analytics handle, so subclasses can
 * log events once super.onCreate has run. It also offers a one-button blocking dialog and
 * show/hide calls for a loading panel.
 */
package com.valnotec.vpn;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseActivity extends AppCompatActivity {
    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Back presses and outside taps don't close the dialog, so only the button does; postAction
     * then runs if it isn't null.
     */
    public void showAlertDialog(String message, Runnable postAction) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (postAction != null) {
                            postAction.run();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Looked up on the first show or hide call and then cached, so the id passed first is used for
     * every later call whatever id they pass.
     */
    private RelativeLayout loadingPanel;

    protected void hideLoadingBar(int loadingPanelId) {
        if (loadingPanel == null) {
            loadingPanel = (RelativeLayout) findViewById(loadingPanelId);
        }
        loadingPanel.setVisibility(View.GONE);
    }

    protected void showLoadingBar(int loadingPanelId) {
        if (loadingPanel == null) {
            loadingPanel = (RelativeLayout) findViewById(loadingPanelId);
        }
        loadingPanel.setVisibility(View.VISIBLE);
    }
}
