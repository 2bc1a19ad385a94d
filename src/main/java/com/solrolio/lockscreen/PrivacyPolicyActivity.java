/*
 * Shows the privacy policy screen, with links in both its body and link text clickable.
 */
package com.solrolio.lockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class PrivacyPolicyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);

		TextView body = (TextView)findViewById(R.id.txtPrivacyPolicyBody);
		// LinkMovementMethod lets the user tap links in the text.
		body.setMovementMethod(LinkMovementMethod.getInstance());

		TextView link = (TextView)findViewById(R.id.txtPrivacyPolicyLink);
		link.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
