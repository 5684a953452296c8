package sk.selraren.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import sk.selraren.app.R;
import sk.selraren.utils.CommonUtilities;

/**
 * The agency's phone number with a call button. When opened on a tour, its "tripcode" extra is
 * shown so the caller can quote it.
 */
public class ContactActivity extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);

		TextView phone = (TextView) findViewById(R.id.contact_phone);
		phone.setText(CommonUtilities.PHONE_NUMBER);

		String tripcode = getIntent().getStringExtra("tripcode");
		if (tripcode != null) {
			TextView code = (TextView) findViewById(R.id.contact_tripcode);
			code.setText(tripcode);
			code.setVisibility(View.VISIBLE);
		}
	}

	public void call(View view) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + CommonUtilities.PHONE_NUMBER));
		startActivity(intent);
	}

}
