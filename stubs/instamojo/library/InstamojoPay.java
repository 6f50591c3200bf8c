// Stand-in for the online payment SDK, which can't be had here: no payment is ever taken,
// so every payment it is asked for is answered as not paid.
package instamojo.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class InstamojoPay extends BroadcastReceiver {

    public void start(Activity activity, JSONObject pay, InstapayListener listener) {
        listener.onFailure(0, "Online payment is not available");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
