/*
 * Shows the about screen: it appends the installed version name to the title text and turns two
 * text views into tappable links, one to the app's store page and one to a feedback mail address.
 */
package com.jalmeto.kaistshuttle.menu;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.jalmeto.kaistshuttle.R;

public class InfoActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		// add version info
		TextView tv = (TextView) findViewById(R.id.info_title);
		try {
			// Looks up this app's own package; if the lookup fails, the stack trace is printed and
			// the title keeps its text without a version.
			tv.setText(tv.getText() + " V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		tv = (TextView) findViewById(R.id.info_rate);
		String goToMarket = "<a href=\"https://play.google.com/store/apps/details?id=com.jalmeto.kaistshuttle\">" + getString(R.string.rate) + "</a>";
		tv.setText(Html.fromHtml(goToMarket));
		// Without LinkMovementMethod, the anchor produced by Html.fromHtml would not respond to
		// taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		tv = (TextView) findViewById(R.id.info_dev);
		String emailLink = "<a href=\"mailto:feedback@shuttle-app.example\">" + getString(R.string.feedback) + "</a>";
		tv.setText(Html.fromHtml(emailLink));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
