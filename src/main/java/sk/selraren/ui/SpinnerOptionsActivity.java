/*
 * Multiple-choice list picker. The caller passes a string-array resource id and the values already
 * chosen, and the list shows that array with those values ticked. Confirming or pressing back
 * returns the ticked strings to the caller under the same extra key.
 */
package sk.selraren.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.selraren.app.R;

public class SpinnerOptionsActivity extends Activity {

	private ListView lv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spinner_options);
		Intent intent = getIntent();
		int res = intent.getIntExtra("params", 0);
		List<String> vals = Arrays.asList(intent.getStringArrayExtra("val"));

		// A resource id of 0, which is the default when the extra is absent, leaves the list
		// unset.
		if (res > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_multiple_choice, this
							.getResources().getStringArray(res));

			lv = (ListView) findViewById(R.id.spinner_options_wrapper);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			lv.setAdapter(adapter);

			for (int i = 0; i < adapter.getCount(); i++) {
				// Items are ticked by string equality with the passed values, so passed values
				// that are not in the array are dropped on return.
				lv.setItemChecked(i, vals.contains(adapter.getItem(i)));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not cancel: it returns the current ticks just as the confirm button does.
		confirm(findViewById(R.id.btn_spinner_options_confirm));
	}

	public void confirm(View view) {
		SparseBooleanArray checked = lv.getCheckedItemPositions();

		List<String> list = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (checked.get(i)) {
				list.add((String) lv.getAdapter().getItem(i));
			}
		}

		String[] result = list.toArray(new String[list.size()]);

		Intent intent = getIntent();
		// The starting intent is reused as the result, so its other extras go back too. val is
		// overwritten with the ticked strings in list order.
		intent.putExtra("val", result);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

}
