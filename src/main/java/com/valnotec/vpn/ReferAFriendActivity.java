/*
 * Shows the user's referral code and referral bonus and offers ways to share the code. The
 * IsRedeemSuccessful extra picks which header fragment fills the title placeholder. Two session
 * requests are issued: getReferralCode fills the code view and hides the loading panel, and
 * fetchUserInfo reads the referral reward to fill the bonus view. Copying and sharing both use
 * whatever text the code view holds at tap time, so they depend on the first request having filled
 * it.
 */
package com.valnotec.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.engine.core.AccountSession;
import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;

public class ReferAFriendActivity extends BaseActivity{
    TextView referralCodeView, referrerBonusView, howItWorksLink;
    AppCompatButton shareButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.ai_layout_refer);

        // The caller must supply extras because getBoolean is called on this bundle directly; a
        // missing key reads as false.
        Bundle extras = getIntent().getExtras();

        FragmentTransaction fTransaction = this.getSupportFragmentManager().beginTransaction();

        boolean isRedeemSuccessful = extras.getBoolean("IsRedeemSuccessful");

        // True shows the redeem-success header; false shows the default one.
        if(isRedeemSuccessful)
		{
			ReferRedeemSuccessFragment referFragment = new ReferRedeemSuccessFragment();
	        fTransaction.replace(R.id.title_placeholder,referFragment);
	        fTransaction.commit();
		}
		else
		{
			ReferDefaultFragment referDefaultFragment = new ReferDefaultFragment();
	        fTransaction.replace(R.id.title_placeholder,referDefaultFragment);
	        fTransaction.commit();
		}
        

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

        // Hidden by either listener of getReferralCode; fetchUserInfo does not touch it.
        showLoadingBar(R.id.loadingPanel);

		/* Show the referral code */
		BaseApplication.getInstance().getComponent().getReferralCode(ReferAFriendActivity.this, new Response.Listener<XmlNode>() {
			public void onResponse(XmlNode node) {

				// The string "null" is the fallback for a missing attribute, and the view is
				// updated unless that fallback comes back.
				String referralCode = node.getStringAttribute("code", "null");

				if(referralCode!="null")
				{
					// referralCodeView is assigned only further down in onCreate, so this listener
					// depends on running after onCreate returns.
					referralCodeView.setText(referralCode);
				}
				
				hideLoadingBar(R.id.loadingPanel);
			}
		}, new Response.Listener<AccountSession.ApiException>() {
			public void onResponse(AccountSession.ApiException ex) {
				Toast.makeText(ReferAFriendActivity.this, "Connection timed out. Please try again.", Toast.LENGTH_SHORT).show();
				hideLoadingBar(R.id.loadingPanel);
			}
		});



			
         referrerBonusView = (TextView)findViewById(R.id.txtReferrerBonus);

        final AccountSession session = BaseApplication.getInstance().getComponent();
        session.fetchUserInfo(this, new Response.Listener<XmlNode>() {
                    public void onResponse(XmlNode node) {
                        // Expects a Rewards child; the Reward whose rewardType is "3" supplies the
                        // bonus through its data attribute.
                        XmlNode rewardParent = node.getChild("Rewards");
                        XmlNode referReward = rewardParent.findChild("Reward", "rewardType", "3");
                        // Stays 0 when no such reward exists, so the view shows "0".
                        int referBonus = 0;
                        if(referReward != null) {
                            // Divided as a long, then narrowed. Example: data 100000000 displays as 100.
                            referBonus = (int) (referReward.getLongAttribute("data", 0L) / 1000000);
                        }

                       referrerBonusView.setText(String.valueOf(referBonus));
                    }
                },
                new Response.Listener<AccountSession.ApiException>() {

                    // A failed fetch leaves the bonus text as the layout set it.
                    public void onResponse(AccountSession.ApiException ex) {

                    }


                });


        howItWorksLink = (TextView) findViewById(R.id.txtHowReferralsWork);
        howItWorksLink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent howReferralWorksIntent = new Intent(ReferAFriendActivity.this, WebViewActivity.class);

                howReferralWorksIntent.putExtra("url", "https://company.example/vpn/referral/how-it-works.html?webview=true");
                startActivityForResult(howReferralWorksIntent, 13);
            }
        });


        referralCodeView = (TextView) findViewById(R.id.txtReferralCode);
        referralCodeView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Copies whatever the code view shows at tap time.
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("ReferralCode", referralCodeView.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ReferAFriendActivity.this, "Your Referral Code has been Copied!", Toast.LENGTH_SHORT).show();
            }
        });
        shareButton = (AppCompatButton) findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // The code appears three times: twice quoted in the instructions and once as the
                // link's referralCode query parameter, the same name RedeemACodeActivity reads
                // from link data.
                String shareTextBody = "VPN AI is running a referral program. Get 100MB when you register with my referral code plus 5MB daily every time you check-in!" +
                        "\n\nUse my referral code \""+ referralCodeView.getText()+"\" once you have downloaded the app, tap on the link below once more to redeem my code! Alternatively, Tap Menu -> Refer A Friend, then enter the code \""+ referralCodeView.getText()+"\" and Tap on REDEEM."+
                        "\n\nClick Here to download now! https://company.example/vpn/referral/index.html?referralCode=" + referralCodeView.getText();

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextBody);
                shareIntent.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(shareIntent, "Share with"));

            }
        });

	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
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
