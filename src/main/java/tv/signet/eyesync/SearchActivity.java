/*
 * Lets the user search the application's network list by address, either by typing or picking an
 * address suggestion or by asking for the current location. The screen follows the application's
 * refresh state in two ways: through a broadcast receiver registered between onResume and onPause,
 * and through a direct read of the current state on resume. When a newer refresh is done, it
 * copies the full network list and fills the autocomplete with that list's addresses. Submitting
 * text or picking a suggestion runs SearchNetworkTask, which filters the copy in the background
 * and fills the list view. The location button sets a flag that the next done or location state
 * consumes to start GetLocationTask, which puts a state-and-city string into the search box.
 */
package tv.signet.eyesync;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.signet.eyesync.business.EyeSyncBO;
import tv.signet.eyesync.business.LocationBO;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.util.EyeSyncUtils;
import tv.signet.eyesync.view.NetworkListAdapter;

public class SearchActivity extends EyesyncActivity{

	private AutoCompleteTextView mEditText;
	private View mLoadingNetworksView;
	private EyeSyncBO mEyeSyncBO;
	private LocationBO mLocationBO;
	private View mClearImg;
	private View mLocationImg;
	private View mLoadingBar;
	private View mBackImg;
	private EyesyncApplication mApplication;
	private List<Network> mListNetworks = new ArrayList<Network>();
	private ListView mNetworkListView;
	/**
	 * Last update value from the application that has been loaded into mListNetworks. Each done
	 * state compares against it, so the list and suggestions are rebuilt only when it changes.
	 */
	private long mLastUpdate = -1;
	/**
	 * Set by the location button and consumed by the next done or location-refresh state, so a
	 * location lookup starts only after a user request.
	 */
	private boolean mIsRequestingLocation = false;
	private GetLocationTask mGetLocationTask;
	private SearchNetworkTask mSearchNetworkTask;
	/**
	 * Broadcasts without the state extra are ignored. The receiver is only registered while the
	 * screen is resumed.
	 */
	private BroadcastReceiver mApplicationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra(EyesyncApplication.EXTRA_STATE)){
				int state = intent.getIntExtra(EyesyncApplication.EXTRA_STATE, -1);
				onStateReceive(state);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mEyeSyncBO = new EyeSyncBO();
		mLocationBO = new LocationBO(this);
		mApplication = (EyesyncApplication) getApplication(); 
		initComponents();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocationBO.unregisterLocation();
		EyeSyncUtils.killAsyncTask(mGetLocationTask);
		EyeSyncUtils.killAsyncTask(mSearchNetworkTask);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(EyesyncApplication.ACTION_STATE_CHANGED);
		registerReceiver(mApplicationReceiver, filter);
		// Broadcasts sent while paused were missed, so the current state is read directly. A state
		// of not started here triggers the first refresh.
		onStateReceive(mApplication.getState());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mApplicationReceiver);
	}
	
	@SuppressLint("NewApi")
	private void onStateReceive(int state){
		// Network and channel refreshes show the loading overlay, done and the location wait end it,
		// and not started starts a new refresh. Any other value does nothing.
		switch (state) {
		// refresh in progress
		case EyesyncApplication.STATE_REFRESHING_NETWORK:
		case EyesyncApplication.STATE_REFRESHING_CHANNELS:
			mLoadingNetworksView.setVisibility(View.VISIBLE);
			EyeSyncUtils.hideVirtualKeyboard(this, mEditText);
			break;
		// refresh finished
		case EyesyncApplication.STATE_DONE:
		case EyesyncApplication.STATE_REFRESHING_LOCATION:
			// A repeated done state with the same update value, as on every resume, keeps the
			// existing suggestions and any text being typed.
			if(mLastUpdate != mApplication.getLastUpdate()){
				mLastUpdate = mApplication.getLastUpdate();
				// A new list, so a search still filtering the old one in the background is not
				// changed under it.
				mListNetworks = new ArrayList<Network>(mApplication.getFullNetworkList());
				// Suggestions are the addresses of the copied networks, so a picked suggestion is
				// an address string.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mEyeSyncBO.getAddressesByNetworkList(mListNetworks));
				mEditText.setAdapter(adapter);
				EyeSyncUtils.showVirtualKeyboard(this, mEditText);
			}
			if(mIsRequestingLocation){
				// Cleared before the lookup so a later state broadcast does not start a second
				// lookup for the same button press.
				mIsRequestingLocation = false;
				Location location = mApplication.getLocation();
				// A null location ends the wait without a lookup: the button is enabled again and
				// the progress bar hidden.
				if(location != null){
					EyeSyncUtils.killAsyncTask(mGetLocationTask);
					mGetLocationTask = new GetLocationTask(location);
					// From Honeycomb the task runs on the thread pool, so it does not queue behind
					// a search task on the serial executor.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						mGetLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						mGetLocationTask.execute();
					}
				}else{
					mLocationImg.setClickable(true);
					mLoadingBar.setVisibility(View.GONE);
				}
			}
			// The overlay is hidden in both finished states, whether or not the list or location
			// changed.
			mLoadingNetworksView.setVisibility(View.GONE);
			break;
		case EyesyncApplication.STATE_NOT_STARTED:
			mApplication.refreshNetworks();
			break;
		}
	}
	
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	private void initComponents(){
		mLoadingNetworksView = findViewById(R.id.loadingNetworks);
		mEditText = (AutoCompleteTextView)findViewById(R.id.searchEdit);
		mClearImg = findViewById(R.id.clearImg);
		mLocationImg = findViewById(R.id.locationImg);
		mLoadingBar = findViewById(R.id.loadingBar);
		mBackImg = findViewById(R.id.backImg);
		// swallow touches while the loading overlay is shown
		mLoadingNetworksView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		// The clear button is visible only while the box holds text.
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() > 0){
					mClearImg.setVisibility(View.VISIBLE);
				}else{
					mClearImg.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The suggestion drop-down is positioned relative to this view rather than the text box.
		mEditText.setDropDownAnchor(R.id.dropDownListView);
		
		mEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The adapter holds address strings, so the clicked item is used directly as the
				// search criteria.
				String criteria = (String)adapter.getItemAtPosition(position);
				EyeSyncUtils.killAsyncTask(mSearchNetworkTask);
				mSearchNetworkTask = new SearchNetworkTask();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mSearchNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, criteria);
				}else{
					mSearchNetworkTask.execute(criteria);
				}
				EyeSyncUtils.hideVirtualKeyboard(SearchActivity.this, mEditText);
			}
		});
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String criteria = v.getText().toString();
				boolean doSearch = false;
				if(!criteria.equals("")){
					EyeSyncUtils.killAsyncTask(mSearchNetworkTask);
					mSearchNetworkTask = new SearchNetworkTask();
					mSearchNetworkTask.execute(criteria);
					EyeSyncUtils.hideVirtualKeyboard(SearchActivity.this, v);
					mEditText.dismissDropDown();
					doSearch = true;
				}
				return doSearch;
			}
		});
		
		mBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mClearImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with length 0, which hides the clear
				// button.
				mEditText.getText().clear();
			}
		});
		
		mLocationImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the call so a state broadcast it causes finds the flag. If
				// refreshLocation throws, the flag is reset and the button stays enabled.
				mIsRequestingLocation = true;
				try{
					mApplication.refreshLocation();
					mLocationImg.setClickable(false);
					mLoadingBar.setVisibility(View.VISIBLE);
				}catch(Exception ex){
					ex.printStackTrace();
					mIsRequestingLocation = false;
				}
			}
		});
		
		mNetworkListView = (ListView)findViewById(R.id.networkListView);
	}
	
	/**
	 * Filters mListNetworks by an address off the UI thread. Because a new refresh replaces the
	 * list rather than changing it, the filter keeps working on the list it was passed.
	 */
	private class SearchNetworkTask extends AsyncTask<String, Void, List<Network>>{

		@Override
		protected List<Network> doInBackground(String... params) {
			return mEyeSyncBO.filterNetworkListByAddress(mListNetworks, params[0]);
		}
		
		@Override
		protected void onPostExecute(List<Network> result) {
			mNetworkListView.setAdapter(new NetworkListAdapter(SearchActivity.this, result));
			// The empty view shows when the filtered result has no networks.
			mNetworkListView.setEmptyView(findViewById(R.id.emptyNetwork));
		}
		
	}
	
	/**
	 * Turns a location into a state-and-city string in the background. Creating it disables the
	 * location button and shows the progress bar until onPostExecute.
	 */
	private class GetLocationTask extends AsyncTask<Void, Void, String>{

		private Location location;
		
		public GetLocationTask(Location location){
			this.location = location;
			mLocationImg.setClickable(false);
			mLoadingBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// A null result leaves the search box and list unchanged, and only restores the button
			// and progress bar.
			return mLocationBO.getStateAndCityByLocation(SearchActivity.this, location);
		}

		@Override
		protected void onPostExecute(String result) {
			mLocationImg.setClickable(true);
			mLoadingBar.setVisibility(View.GONE);
			if(result != null){
				mEditText.setText(result);
				mEditText.dismissDropDown();
				// Lists the application's network list as it stands, not mListNetworks filtered by
				// the result text.
				mNetworkListView.setAdapter(new NetworkListAdapter(SearchActivity.this, mApplication.getNetworkList()));
				mNetworkListView.setEmptyView(findViewById(R.id.emptyNetwork));
				EyeSyncUtils.hideVirtualKeyboard(SearchActivity.this, mEditText);
			}
		}
	}

}
