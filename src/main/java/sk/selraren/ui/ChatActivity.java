/*
 * Chat screen that shows the splash layout until the first server reply. After that, each reply
 * rebuilds the message list. Refreshes run on every resume and on each NEW_CHAT_MESSAGE_ACTION
 * broadcast. Sending a message uses the same callback, so the list is redrawn from whatever the
 * server returns. An order description passed in the intent goes out once with the first refresh.
 */
package sk.selraren.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.selraren.app.ChatArrayAdapter;
import sk.selraren.app.GCMManager;
import sk.selraren.app.R;
import sk.selraren.async.AsyncTaskResult;
import sk.selraren.async.URLRequesterAsyncTask;

public class ChatActivity extends AbstractActivity implements AsyncTaskResult {
	/**
	 * Static flag, true between onResume and onPause, that other code can read to learn whether
	 * the chat is visible.
	 */
	public static boolean IS_ON_TOP = false;
	public static String NEW_CHAT_MESSAGE_ACTION = "new_chat_message";
	private ChatArrayAdapter adapter;
	private ListView newsWrapper;
	private String predefinedMessage;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts trigger refreshes even
	 * while paused.
	 */
	private final BroadcastReceiver mHandleNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	refreshChat();
        }
    };
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		
		registerReceiver(mHandleNewMessageReceiver,
	            new IntentFilter(NEW_CHAT_MESSAGE_ACTION));
	
		// Consumed by refreshChat.
		predefinedMessage = getIntent().getStringExtra("order_description");
	}
    
    @Override
	protected void onDestroy() {
		unregisterReceiver(mHandleNewMessageReceiver);
		super.onDestroy();
	}
    
    @Override
	public void onPause() {
		super.onPause(); 
		IS_ON_TOP = false;
	}
	
    @Override
	public void onResume() {
		super.onResume();
		IS_ON_TOP = true;
		
		refreshChat();
	}
    
    public void refreshChat(){
    	Map<String, String> params = new HashMap<String, String>();
		params.put(GCMManager.GCM_REGISTRATION_ID, GCMManager.regId);
		params.put("action", "news");		
		// Cleared after use so later refreshes, from a resume or a broadcast, do not send it
		// again.
		if (predefinedMessage != null) {
			params.put("msg", predefinedMessage);
			predefinedMessage = null;
		}
			
        URLRequesterAsyncTask requestManager = 
        	new URLRequesterAsyncTask("http://tours.example/_app/do.php", params, this);
        requestManager.execute();
    }
    
    public void sendMessage(View view){
    	TextView msgView = (TextView)findViewById(R.id.new_message);
		String message = String.valueOf(msgView.getText());
		// Empty text shows a toast and sends nothing; whitespace-only text counts as non-empty.
		if(message.length() > 0){
	    	Map<String, String> params = new HashMap<String, String>();
			params.put("action", "msg");
			params.put(GCMManager.GCM_REGISTRATION_ID, GCMManager.regId);
			params.put("msg", message);
			
			URLRequesterAsyncTask requestManager = 
	    		new URLRequesterAsyncTask("http://tours.example/_app/do.php", params, this);
			
	        requestManager.execute();
	        // The field is cleared before the server replies, so the typed text is gone even if
	        // the request fails.
	        msgView.setText("");
	        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        mgr.hideSoftInputFromWindow(msgView.getWindowToken(), 0);
	        
	        Toast.makeText(this, R.string.sending, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.empty_chat_message, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Stores the value under "last_chat_msg" in "UserPrefs"; commit writes synchronously.
     */
    private void storeLastChatAccessTime(String timestamp) {
    	SharedPreferences settings = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("last_chat_msg", timestamp);
    	editor.commit();
    }

    //callback
    @Override
	public void onTaskExecuted(String response) {
    	// a refresh keeps the chat in place, and with it a message being typed
    	if (findViewById(R.id.news_wrapper) == null) {
    		setContentView(R.layout.chat);
    	}
        newsWrapper = (ListView)findViewById(R.id.news_wrapper);
          
        TextView msgView = (TextView)findViewById(R.id.new_message);
        
        msgView.requestFocus();
        
        try {
            // A reply that is not a JSON array, including the empty string from a failed request,
            // throws and replaces the screen with the warning.
            JSONArray news = new JSONArray(response);
            List<JSONObject> data = new ArrayList<JSONObject>();
            
            for(int i = 0; i < news.length(); i++) {
            	JSONObject obj = news.optJSONObject(i);
            	data.add(obj);
            	// Only the last message's timestamp is stored; an empty array stores nothing.
            	if (i == news.length() - 1) {
            		storeLastChatAccessTime(obj.optString("timestamp"));
            	}
            }
            
            adapter = new ChatArrayAdapter(this, R.layout.chat_message, data);
            newsWrapper.setAdapter(adapter);

            // Selects the last row so the newest message is in view.
            newsWrapper.setSelection(adapter.getCount() - 1);
        } catch (Exception e){
        	openWarningMessage(R.string.server_connection_failure);
        }
    }
}
