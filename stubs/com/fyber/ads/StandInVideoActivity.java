// Stand-in for the Fyber SDK, whose ad service can't be had here: a rewarded video is always available and ends completed.
// The "video" activity: finishes at once with RESULT_OK and ENGAGEMENT_STATUS=CLOSE_FINISHED, which the caller's
// onActivityResult reads. Must be declared in the manifest.
package com.fyber.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
        finish();
    }
}
