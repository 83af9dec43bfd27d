/*
 * Routing screen with no layout of its own. A "rong" URI with push=true records the push event and
 * reconnects. Without the push parameter, an existing IM client sends the user straight to
 * MainActivity, and otherwise a reconnect is tried with the stored token. enterActivity and
 * reconnect end in MainActivity after a successful connect, or in LoginActivity when there is no
 * token or the connect fails, finishing this activity either way.
 */
package com.brarolix.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarolix.utils.IMHelper;
import com.brarolix.widget.WaitDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class ConversationListActivity extends Activity {
	private static final String TAG = ConversationListActivity.class.getSimpleName();
	private WaitDialog mDialog;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDialog = new WaitDialog(this);
		Intent intent = getIntent();
		
		// Only a rong-scheme URI that carries a push parameter takes this branch; the notification
		// id comes from its pushId parameter.
		if (intent.getData().getScheme().equals("rong")
				&& intent.getData().getQueryParameter("push") != null) {
			if (intent.getData().getQueryParameter("push").equals("true")) {
				String id = intent.getData().getQueryParameter("pushId");
				// The notification event is recorded when a client is already connected.
				if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null)
					RongIM.getInstance().getRongIMClient().recordNotificationEvent(id);
				enterActivity();
			}
			
		} else if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
			Intent mainIntent = new Intent();
			mainIntent.setClassName("com.brarolix", "com.brarolix.MainActivity");
			startActivity(mainIntent);
			finish();
		} else {
			enterActivity();
		}
	}
	
	/**
	 * A null or empty token sends the user to login; otherwise the wait dialog is shown, unless it
	 * is already showing, before the connect starts.
	 */
	private void enterActivity() {
		String token = IMHelper.getToken(this);
		if (TextUtils.isEmpty(token)) {
			Intent intent = new Intent();
			intent.setClassName("com.brarolix", "com.brarolix.LoginActivity");
			startActivity(intent);
			finish();
		} else {
			if (mDialog != null && !mDialog.isShowing()) {
				mDialog.show();
			}
			reconnect(token);
		}
	}
	
	private void reconnect(String token) {
		// onSuccess moves on to the main screen. After a token or connect error the dialog closes
		// and the login screen opens, as when no token is stored.
		RongIM.connect(token, new RongIMClient.ConnectCallback() {
			// A rejected token is handled exactly like a connect error, with a null error code
			// passed on.
			public void onTokenIncorrect() {
				Log.e(TAG, "---onTokenIncorrect--");
				onError(null);
			}

			public void onSuccess(String s) {
				Log.i(TAG, "---onSuccess--" + s);
				// Other listeners are set on REvent only once the connection succeeds, and only
				// when an instance exists.
				if (REvent.getInstance() != null)
					REvent.getInstance().setOtherListener();
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Intent intent = new Intent();
				intent.setClassName("com.brarolix", "com.brarolix.MainActivity");
				startActivity(intent);
				finish();
			}

			public void onError(RongIMClient.ErrorCode e) {
				Log.e(TAG, "---onError--" + e);
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Intent intent = new Intent();
				intent.setClassName("com.brarolix", "com.brarolix.LoginActivity");
				startActivity(intent);
				finish();
			}
		});
	}
}
