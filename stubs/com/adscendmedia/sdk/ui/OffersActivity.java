// Stand-in for the AdscendMedia offer-wall SDK, whose service can't be had here: the activity says the offer wall
// is not available and finishes. Must be declared in the manifest.
package com.adscendmedia.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Hashtable;

public class OffersActivity extends Activity {
    public static final String SUB_ID_2 = "sub2";
    public static final String SUB_ID_3 = "sub3";

    public static Intent getIntentForOfferWall(Activity activity, String publisherId, String adwallId, String subId, Hashtable<String, String> params) {
        Intent intent = new Intent(activity, OffersActivity.class);
        intent.putExtra("publisher_id", publisherId);
        intent.putExtra("adwall_id", adwallId);
        intent.putExtra("sub_id", subId);
        intent.putExtra("params", params);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Offer wall not available", Toast.LENGTH_SHORT).show();
        finish();
    }
}
