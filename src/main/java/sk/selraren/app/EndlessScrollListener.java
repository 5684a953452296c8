/*
 * Loads further pages of tours into a list that has a footer as the user scrolls to the bottom. It
 * compares the number of rows already loaded, counting no footers, with the known total. When the
 * last row is fully on screen and more tours remain, it raises the page number in the caller's
 * parameter map and starts a request; the loading flag allows only one request at a time. The
 * response callback appends each tour's "data" object to the wrapped adapter, and once the total
 * is reached a single broadcast is sent.
 */
package sk.selraren.app;

import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.selraren.async.AsyncTaskResult;
import sk.selraren.async.URLRequesterAsyncTask;

public class EndlessScrollListener implements AbsListView.OnScrollListener, AsyncTaskResult {

	private int toursCount;
	private int loadedToursCount;
	private int currentPage = 0;
	private Context context;
	private ListView toursWrapper;
	private HashMap<String, String> params;

	private boolean loading = false;
	private boolean broadcastSend = false;

	public static String LOADING_MESSAGE_ACTION = "sk.selraren.utils.LOADING_MESSAGE";

	public EndlessScrollListener(Context context, ListView wrapper, int toursCount, HashMap<String, String> params) {
		this.context = context;
		this.toursWrapper = wrapper;
		this.toursCount = toursCount;
		this.params = params;

		loadedToursCount = toursWrapper.getCount() - toursWrapper.getFooterViewsCount();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The end counts as reached only when the last visible child's bottom edge lies within the
		// list's height, that is, when the row is fully shown.
		boolean lastItem = (firstVisibleItem + visibleItemCount == totalItemCount
				&& toursWrapper.getChildAt(visibleItemCount - 1) != null
				&& toursWrapper.getChildAt(visibleItemCount - 1).getBottom() <= toursWrapper
						.getHeight());
		boolean haveMoreTours = toursCount > loadedToursCount;

		// broadcastSend limits this to one broadcast per listener, even though onScroll fires many
		// times.
		if (!haveMoreTours && !broadcastSend) {
			Intent intent = new Intent(LOADING_MESSAGE_ACTION);
			context.sendBroadcast(intent);
			broadcastSend = true;
		}

		if (haveMoreTours && lastItem && !loading) {
			loading = true;
			currentPage++;
			// The map is the one passed to the constructor, so the caller's params also carry the
			// new page number.
			params.put("page", String.valueOf(currentPage));

			new URLRequesterAsyncTask("http://travel-app.example/_app/do.php", params, this).execute();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onTaskExecuted(String response) {
		// The cast needs the list adapter to be a HeaderViewListAdapter wrapping an ArrayAdapter
		// of JSONObject, and it sits outside the try.
		ArrayAdapter<JSONObject> adapter = (ArrayAdapter<JSONObject>) ((HeaderViewListAdapter) toursWrapper
				.getAdapter()).getWrappedAdapter();
		try {
			JSONArray tours = new JSONObject(response).getJSONArray("tours");
			for (int i = 0; i < tours.length(); i++) {
				JSONObject obj = tours.getJSONObject(i).getJSONObject("data");
				adapter.add(obj);
				// Example: with 20 loaded, a total of 30 and a page of 10 tours, the count reaches
				// 30, so the next scroll sends the broadcast instead of a request.
				loadedToursCount++;
			}

			adapter.notifyDataSetChanged();
			loading = false;

		} catch (Exception e) {
			e.printStackTrace();
			// the page failed: ask for it again on the next scroll
			currentPage--;
			loading = false;
		}
	}
}
