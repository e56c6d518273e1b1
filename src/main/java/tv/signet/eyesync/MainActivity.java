/*
 * Shows the networks held by the application and keeps the list in step with the application's
 * refresh state. onResume registers a receiver for state-change broadcasts and replays the current
 * state through onStateReceive. That method drives the pull-to-refresh spinner, copies the
 * application's network list into mListNetworks and redraws it through buildNetworkList. When the
 * player service runs in the foreground, the activity binds once to read the current channel, then
 * either opens that channel's network or stops the player. A toggled menu opens help, contact and
 * info screens built from string resources.
 */
package tv.signet.eyesync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import tv.signet.eyesync.model.beans.AppInfo;
import tv.signet.eyesync.model.beans.AppInfoItem;
import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.player.EyeSyncPlayerService;
import tv.signet.eyesync.player.IEyeSyncService;
import tv.signet.eyesync.util.EyeSyncUtils;
import tv.signet.eyesync.view.NetworkListAdapter;
import tv.signet.eyesync.view.RefreshableListView;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

    private ImageView mMenuImg;
    private View mEmailImg;
    private View mHelpImg;
    private View mInfoImg;
    private View mMenuBackground;

    private RefreshableListView mNetworkListContent;
    private View mSearchBtn;

    private EyesyncApplication mApplication;
    private NetworkListAdapter mNetworkAdapter;
    private IEyeSyncService mService;
    private View mNetworkNotFoundView;

    /**
     * Final and handed to NetworkListAdapter once, so updates clear and refill this same list and
     * then call notifyDataSetChanged.
     */
    private final List<Network> mListNetworks = new ArrayList<Network>();
    @SuppressWarnings("unused")
    private final long mLastUpdate = -1;

    /**
     * True while the help, email and info buttons and the backdrop are visible; the menu image
     * toggles it and a tap on the backdrop clears it.
     */
    private boolean isMenuOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mApplication = (EyesyncApplication) getApplication();
	setContentView(R.layout.activity_main);
	// Must run before buildNetworkList, which uses mNetworkListContent; the list is still empty
	// here, so the first build adds both the search footer and the not-found footer.
	setupComponents();
	buildNetworkList();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
	super.onResume();

	IntentFilter filter = new IntentFilter(
		EyesyncApplication.ACTION_STATE_CHANGED);

	// The receiver is registered before the current state is replayed, so changes made while
	// paused are caught by the replay and later ones by the receiver.
	registerReceiver(mApplicationReceiver, filter);
	onStateReceive(mApplication.getState());
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
	super.onPause();
	unregisterReceiver(mApplicationReceiver);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Leaving with back cancels any network refresh the application is running.
    	mApplication.cancelAllRefreshes();
    }

    /**
     * States from the application: not started starts a network refresh, the refreshing states show
     * the spinner with a stage message, done ends it, and any other value is ignored. Only the
     * location wait and done reload the list and check the player.
     */
    private void onStateReceive(int state) {
	// Set only by the location-wait and done states; only those reload the list and look for a
	// running player.
	boolean refreshView = false;
	switch (state) {
	case EyesyncApplication.STATE_NOT_STARTED:
	    // Only starts the refresh; the spinner appears when a refreshing state later reaches this
	    // method.
	    mApplication.refreshNetworks();
	    break;
	case EyesyncApplication.STATE_REFRESHING_NETWORK:
	    mNetworkListContent
		    .setRefreshingText(getString(R.string.detecting_networks));
	    mNetworkListContent.startRefreshing();
	    break;
	case EyesyncApplication.STATE_REFRESHING_CHANNELS:
	    mNetworkListContent
		    .setRefreshingText(getString(R.string.detecting_channels));
	    mNetworkListContent.startRefreshing();
	    break;
	case EyesyncApplication.STATE_REFRESHING_LOCATION:
	    mNetworkListContent
		    .setRefreshingText(getString(R.string.waiting_location));
	    mNetworkListContent.startRefreshing();
	    // The list is reloaded while waiting for location as well, so networks found so far are
	    // shown before the refresh ends.
	    refreshView = true;
	    break;
	case EyesyncApplication.STATE_DONE:
	    mNetworkListContent.completeRefreshing();
	    refreshView = true;
	    break;
	default:
	    break;
	}
	if (refreshView) {
	    // A last-update value of -1 skips the copy, leaving the current list and footers as they
	    // are.
	    if (-1L != mApplication
		    .getLastUpdate()) {
		List<Network> list = mApplication.getNetworkList();
		mListNetworks.clear();
		mListNetworks.addAll(list);
		buildNetworkList();
	    }

	    // If player is active, create binding
	    if (EyeSyncUtils.isServiceRunningInForeground(this,
		    EyeSyncPlayerService.class)) {

		Intent it = new Intent(this, EyeSyncPlayerService.class);
		// Flags of 0 omit BIND_AUTO_CREATE, so the bind reaches the running service without
		// creating a new one.
		bindService(it, mServiceConnection, 0);
	    }
	}
    }

    private void setupComponents() {
	mMenuImg = (ImageView) findViewById(R.id.menuImg);
	mEmailImg = findViewById(R.id.emailImg);
	mHelpImg = findViewById(R.id.helpImg);
	mInfoImg = findViewById(R.id.infoImg);

	mNetworkListContent = (RefreshableListView) findViewById(R.id.networkListContent);

	mMenuImg.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		// From closed, one tap makes the four views VISIBLE and shows the close icon; the next tap
		// sets them GONE and restores the menu icon.
		isMenuOpen = !isMenuOpen;

		int visibility = isMenuOpen ? View.VISIBLE : View.GONE;
		int imageResource = isMenuOpen ? R.drawable.eyesync_app_home_help_close_btn
			: R.drawable.eyesync_app_home_help_menu_btn;

		mMenuImg.setImageResource(imageResource);

		mMenuBackground.setVisibility(visibility);
		mHelpImg.setVisibility(visibility);
		mEmailImg.setVisibility(visibility);
		mInfoImg.setVisibility(visibility);

	    }
	});
	// Looked up after the menu listener is set; the listener reads this field only on click, after
	// setupComponents has returned.
	mMenuBackground = findViewById(R.id.menuBackground);
	mMenuBackground.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Taps on the backdrop do nothing unless the menu is open.
		if (isMenuOpen) {
		    int visibility = View.GONE;
		    mMenuImg.setImageResource(R.drawable.eyesync_app_home_help_menu_btn);

		    mMenuBackground.setVisibility(visibility);
		    mHelpImg.setVisibility(visibility);
		    mEmailImg.setVisibility(visibility);
		    mInfoImg.setVisibility(visibility);
		    isMenuOpen = false;
		}
	    }
	});

	mHelpImg.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		AppInfo info = new AppInfo();
		info.setImageRes(R.drawable.eyesync_app_shared_logo_glyph_top_bar);

		info.setLineColor(MainActivity.this.getResources().getColor(
			R.color.blue_line_about));

		info.setTitle(MainActivity.this.getResources().getString(
			R.string.help_title));

		List<AppInfoItem> listItems = info.getListItems();
		String[] text = MainActivity.this.getResources()
			.getStringArray(R.array.help_text_array);
		String[] title = MainActivity.this.getResources()
			.getStringArray(R.array.help_title_array);
		// The loop runs over the title array, so the text array must be at least as long, or
		// text[i] throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < title.length; ++i) {
		    AppInfoItem item = new AppInfoItem();
		    item.setText(text[i]);
		    item.setTitle(title[i]);
		    listItems.add(item);
		}

		Intent it = new Intent(MainActivity.this, InfoActivity.class);
		it.putExtra(InfoActivity.EXTRA_APP_INFO, info);
		MainActivity.this.startActivity(it);
	    }
	});

	mEmailImg.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		AppInfo info = new AppInfo();
		info.setImageRes(R.drawable.eyesync_app_shared_logo_glyph_top_bar);

		info.setLineColor(MainActivity.this.getResources().getColor(
			R.color.blue_line_about));

		info.setTitle(MainActivity.this.getResources().getString(
			R.string.contact_title));

		List<AppInfoItem> listItems = info.getListItems();
		String[] text = MainActivity.this.getResources()
			.getStringArray(R.array.contact_text_array);
		String[] title = MainActivity.this.getResources()
			.getStringArray(R.array.contact_title_array);

		// Same pairing as the help screen: each title takes the text at the same index.
		for (int i = 0; i < title.length; ++i) {
		    AppInfoItem item = new AppInfoItem();
		    item.setText(text[i]);
		    item.setTitle(title[i]);
		    listItems.add(item);
		}

		Intent it = new Intent(MainActivity.this, InfoActivity.class);
		it.putExtra(InfoActivity.EXTRA_APP_INFO, info);
		MainActivity.this.startActivity(it);
	    }
	});

	mInfoImg.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		AppInfo info = new AppInfo();
		info.setImageRes(R.drawable.eyesync_app_shared_logo_glyph_top_bar);

		info.setLineColor(MainActivity.this.getResources().getColor(
			R.color.blue_line_about));

		info.setTitle(MainActivity.this.getResources().getString(
			R.string.info_title));

		List<AppInfoItem> listItems = info.getListItems();
		// The version entry is added first, so it heads the info screen above the entries from the
		// string arrays.
		AppInfoItem versionItem = new AppInfoItem();
		versionItem.setText(getString(
			R.string.eyesync_version,
			EyeSyncUtils
				.getVersion(MainActivity.this)));
		versionItem.setTitle(getString(R.string.version_title));
		listItems.add(versionItem);
		String[] text = MainActivity.this.getResources()
			.getStringArray(R.array.info_text_array);
		String[] title = MainActivity.this.getResources()
			.getStringArray(R.array.info_title_array);

		for (int i = 0; i < title.length; ++i) {
		    AppInfoItem item = new AppInfoItem();
		    item.setText(text[i]);
		    item.setTitle(title[i]);
		    listItems.add(item);
		}

		Intent it = new Intent(MainActivity.this, InfoActivity.class);
		it.putExtra(InfoActivity.EXTRA_APP_INFO, info);
		MainActivity.this.startActivity(it);
	    }
	});
    }

    /**
     * The first call creates the adapter and the pull-to-refresh listener; later calls only notify
     * the adapter, because it already holds mListNetworks.
     */
    private void buildNetworkList() {

	if (mNetworkAdapter == null) {
	    mNetworkAdapter = new NetworkListAdapter(this, mListNetworks);
	    mNetworkListContent.setAdapter(mNetworkAdapter);
	    mNetworkListContent
		    .setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh(RefreshableListView listView) {
			    // A pull asks the application to refresh; this activity redraws only when a state
			    // arrives through onStateReceive.
			    mApplication.refreshNetworks();
			}
		    });
	} else {
	    mNetworkAdapter.notifyDataSetChanged();
	}
	// The search footer is inflated and added once, then kept for the life of the activity.
	if (mSearchBtn == null) {

	    mSearchBtn = getLayoutInflater().inflate(R.layout.search_network,
		    this.mNetworkListContent, false);

	    mSearchBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    Intent it = new Intent(MainActivity.this,
			    SearchActivity.class);
		    startActivity(it);
		}
	    });
	    mNetworkListContent.addFooterView(this.mSearchBtn, null, false);
	}

	// Footer order is kept by re-adding search: [search] becomes [search, notFound], then
	// [notFound, search].
	if (this.mListNetworks.size() == 0) {
	    if (this.mNetworkNotFoundView == null) {
		mNetworkNotFoundView = getLayoutInflater().inflate(
			R.layout.network_not_found_item, this.mNetworkListContent,
			false);
		mNetworkListContent.addFooterView(this.mNetworkNotFoundView,
			null, false);

		// this is a little hacky, but it is the only way it appears that
		// it keeps the Search button below
		mNetworkListContent.removeFooterView(this.mSearchBtn);
		mNetworkListContent.addFooterView(this.mSearchBtn, null, false);
	    }
	} else {
	    if (this.mNetworkNotFoundView != null) {
		mNetworkListContent.removeFooterView(this.mNetworkNotFoundView);
		// Clearing the field lets a later empty list inflate and add the not-found footer again.
		this.mNetworkNotFoundView = null;
	    }
	}
    }

    private BroadcastReceiver mApplicationReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Broadcasts without a state extra are ignored; the -1 default would fall to the default
	    // branch and do nothing.
	    if (intent.hasExtra(EyesyncApplication.EXTRA_STATE)) {
		int state = intent.getIntExtra(EyesyncApplication.EXTRA_STATE,
			-1);
		onStateReceive(state);
	    }
	}
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName className,
		IBinder service) {
	    mService = IEyeSyncService.Stub.asInterface(service);

	    Channel ch = null;
	    if (mService != null) {
		try {
		    ch = mService.getCurrentChannel();
		} catch (RemoteException e) {
		    // We shouldn't have an error
		}
		// The binding is one-shot: it is released right after the channel is read, and the
		// RemoteException path also reaches this unbind.
		MainActivity.this.unbindService(MainActivity.this.mServiceConnection);
		mService = null;
	    }

	    if (ch != null && !mListNetworks.isEmpty()) {

		// A probe that carries only the network id; indexOf compares with equals, so the match
		// depends on how Network defines equality.
		Network net = new Network();
		net.setId(ch.getNetworkId());
		int index = mListNetworks.indexOf(net);
		if (index != -1) {
		    Intent it = new Intent(MainActivity.this,
			    NetworkActivity.class);
		    it.putExtra(NetworkActivity.EXTRA_NETWORK, mListNetworks.get(index));
		    startActivity(it);
		} else {
		    // The channel's network is not in the list, so the player is stopped rather than
		    // opening a screen.
		    MainActivity.this.stopService(new Intent(MainActivity.this,
			    EyeSyncPlayerService.class));
		}
	    } else {
		// No channel, a null binder or an empty network list all stop the player.
		MainActivity.this.stopService(new Intent(MainActivity.this,
			EyeSyncPlayerService.class));
	    }

	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	    // Cleared only so no stale binder is kept after the service goes away.
	    mService = null;
	}
    };

}
