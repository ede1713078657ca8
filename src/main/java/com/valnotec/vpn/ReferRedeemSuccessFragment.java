/*
 * Fragment that only shows the referral redeem success layout and has no behaviour of its own.
 */
package com.valnotec.vpn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ReferRedeemSuccessFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.general_fragment_refer_redeem_success, viewGroup, false);
    }

}
