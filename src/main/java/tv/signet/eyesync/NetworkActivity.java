/*
 * Shows one Wi-Fi network's channels as a grid inside a pull-to-refresh list, rotates the
 * network's ads and lets the user start or stop a channel through the bound player service.
 * onResume registers the broadcast receiver, starts the ad and polling loops on mHandler, and
 * starts and binds the service; onPause removes the loops, unregisters the receiver and unbinds.
 * Application state broadcasts drive the refresh header, the Wi-Fi prompt and no-channels
 * overlays, and the swap of mNetwork for its fresher copy. mCurrentPlayPosition is shared state:
 * taps, service connection and refresh-UI broadcasts set it, and the grid adapter reads it to mark
 * the playing item.
 */
package tv.signet.eyesync;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.signet.eyesync.model.beans.Advertisement;
import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.player.EyeSyncPlayerService;
import tv.signet.eyesync.player.IEyeSyncService;
import tv.signet.eyesync.util.EyeSyncUtils;
import tv.signet.eyesync.util.imagecache.ImageLoader;
import tv.signet.eyesync.view.CustomDrawable;
import tv.signet.eyesync.view.NonScrollableGridView;
import tv.signet.eyesync.view.RefreshableListView;

public class NetworkActivity extends EyesyncActivity {
	/**
	 * Each ad shows its first image and then its second, 3000 ms each, so one ad takes 6 s before
	 * the next begins.
	 */
	private static final long CHANGE_ADS_DELAY = 3000;
	private RefreshableListView mChannelsListView;
	private GridView mChannelsGrid;
	private Network mNetwork;
	private EyesyncApplication mApplication;
	public static final String ACTION_REFRESH_UI ="networkActivityRefreshUi";
	public static final String EXTRA_NETWORK ="extraNetwork";
	private View mChannelNotFound;
	private View mChannelNotFoundProgress;
	private View mNetworkConnectLayout;
	private View mNetworkConnectProgress;
	private ViewGroup mNetworkContent;
	private IEyeSyncService mService;
	/**
	 * Index into mNetwork's channel list of the channel being played, or -1 when none is marked.
	 */
	private int mCurrentPlayPosition = -1;
	public static final String EXTRA_CHANNEL ="extraChannel";
	/**
	 * mAdsIndex picks the ad; mAdsImageIndex, only ever 0 or 1, picks which of that ad's two
	 * images shows next.
	 */
	private int mAdsIndex = 0;
	private int mAdsImageIndex = 0;
	/**
	 * Compared with the application's last update time in onStateReceive to decide whether
	 * mNetwork must be reloaded.
	 */
	private long mLastUpdate = -1;
	private ImageLoader mImageLoader;
	private Handler mHandler;

	private ImageView mAdsImg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_network);
		mImageLoader = new ImageLoader(this);
		mHandler = new Handler();
		mApplication = (EyesyncApplication) getApplication();
		// setupComponents dereferences mNetwork at once, so the activity must be started with this
		// extra.
		mNetwork = getIntent().getParcelableExtra(EXTRA_NETWORK);
		setupComponents();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back also stops the player service; onPause alone only unbinds, and a started
		// service keeps running after an unbind.
		stopService(new Intent(this, EyeSyncPlayerService.class));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mUpdateAds);
		mHandler.removeCallbacks(mPullingRunnable);
		unlistenBroadcast();
		// The bind made in onResume is undone even before the service has connected.
		unbindService(mServiceConnection);
	}
	@Override
	protected void onResume() {
		super.onResume();
		listenBroadcast();
		// The ad loop runs at once, while the first controller poll waits DEFAULT_INTERVAL.
		mHandler.post(mUpdateAds);
		mHandler.postDelayed(mPullingRunnable, DEFAULT_INTERVAL);
		// Binding with flags 0 does not create the service, so it is started first; the bind then
		// connects to the running instance.
		startService(new Intent(this, EyeSyncPlayerService.class));
		bindService(new Intent(this, EyeSyncPlayerService.class), mServiceConnection, 0);
	}
	
	private void setupComponents() {
		
		TextView titleTxt = (TextView) findViewById(R.id.titleTxt);
		ImageView logo = (ImageView) findViewById(R.id.logoImg);
		// The header path is joined to the image path with a slash, unlike the ad images in
		// mUpdateAds, which are appended directly.
		mImageLoader.displayImage(mNetwork.getImagePath()+"/"+mNetwork.getRes().getHeader(), logo);
		
		View line = findViewById(R.id.lineView);
		String color = mNetwork.getRes().getColor();
		// Color.parseColor throws IllegalArgumentException if the network's colour string cannot
		// be parsed.
		line.setBackgroundColor(Color.parseColor(color));
		
		titleTxt.setText(mNetwork.getLocationName());
		findViewById(R.id.backImg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.infoBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NetworkActivity.this, InfoActivity.class);
				intent.putExtra(InfoActivity.EXTRA_NETWORK, mNetwork);
				startActivity(intent);
			}
		});
		
		mAdsImg = (ImageView) findViewById(R.id.adsImg);
		
		mChannelsListView = (RefreshableListView) findViewById(R.id.channelListView);
		mChannelsListView.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			
			@Override
			public void onRefresh(RefreshableListView lv) {
				refreshChannelList();
			}
		});
		
		mNetworkContent = (ViewGroup) findViewById(R.id.networkContent);
		mChannelsGrid = new NonScrollableGridView(this);
		mChannelsGrid.setNumColumns(GridView.AUTO_FIT);
		mChannelsGrid.setGravity(Gravity.CENTER);
		
		// The outer list has exactly one row, and that row is always the same grid instance, so
		// pull-to-refresh wraps the whole grid and convertView is ignored.
		mChannelsListView.setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(final int position, final View convertView, 
					final ViewGroup parent) {
				
				return mChannelsGrid;
			}
			
			@Override
			public long getItemId(final int position) {
				return 0;
			}
			
			@Override
			public Object getItem(final int position) {
				return null;
			}
			
			@Override
			public int getCount() {				
				return 1;				
			}
		});
		
		// ChannelsAdapter reads mNetwork on every call, so after mNetwork is replaced a
		// notifyDataSetChanged shows the new channel list.
		mChannelsGrid.setAdapter(new ChannelsAdapter());
	}
	
	/**
	 * Binds one cell per channel of mNetwork; items and ids are placeholders, and only the
	 * position is used, to look up the channel and to compare with mCurrentPlayPosition.
	 */
	@SuppressLint("NewApi")
	private class ChannelsAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mNetwork.getListChannel().size();
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			
			final Channel channel = mNetwork.getListChannel().get(position);
			
			final boolean isPlaying = (mCurrentPlayPosition == position);
			
			View retView = convertView;
			ViewHolder holder;
			
			// Views are inflated once and recycled; the holder keeps the child lookups so a
			// recycled cell is only rebound.
			if (retView == null) {
				retView = getLayoutInflater().inflate(R.layout.channel_item, parent, false);
				holder = new ViewHolder();
				holder.channelTxt = (TextView) retView.findViewById(R.id.channelTxt);
				holder.lineView = retView.findViewById(R.id.lineView);
				holder.logo = (ImageView) retView.findViewById(R.id.logoImg);
				
				holder.playLayout = retView.findViewById(R.id.playLayout);
				
				holder.playCenterImg = (ImageView) retView.findViewById(R.id.playCenterImg);
				
				retView.setTag(holder);
			} else {
				holder = (ViewHolder) retView.getTag();
			}
			// The channel image is preferred, then the first of its image list; with neither, the
			// logo view is left as it was.
			if (channel.getChannelImage() != null) {
				mImageLoader.displayImage(channel.getChannelImage(), holder.logo);
			} else if (channel.getListImages().size() > 0) {
				mImageLoader.displayImage(channel.getListImages().get(0), holder.logo);
			}
			
			holder.channelTxt.setText(channel.getName());
			// A marquee only scrolls while the view is selected, so the playing cell scrolls its
			// long name and the others cut it with an ellipsis.
			if (isPlaying) {
				holder.channelTxt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				holder.channelTxt.setSelected(true);
			} else {
				holder.channelTxt.setEllipsize(TextUtils.TruncateAt.END);
			}
			
			String colorStr =  mNetwork.getRes().getColor();
			int color = Color.parseColor(colorStr);
			
			// The play overlay is visible only on the cell whose position equals
			// mCurrentPlayPosition.
			if (isPlaying) {
				holder.playLayout.setVisibility(View.VISIBLE);
			} else {
				holder.playLayout.setVisibility(View.GONE);
			}
			
			// Eight values are x/y radius pairs for the four corners, so every corner is rounded
			// by 5 px; no inner rectangle is given, so the shape is filled.
			float[] outerRadii = new float[]{5, 5, 5, 5, 5, 5, 5, 5};
			RoundRectShape rs = new RoundRectShape(outerRadii, null, null);
			ShapeDrawable sd = new CustomDrawable(rs, color);
			// View.setBackground exists only from API 16; older devices use the deprecated
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				holder.playCenterImg.setBackground(sd);
			} else {
				//noinspection deprecation
				holder.playCenterImg.setBackgroundDrawable(sd);
			}
			
			// A new listener is set on each bind so a recycled cell reports its current position,
			// not the one it first had.
			retView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					performClick(position);
				}
			});
			
			return retView;
		}
		
		/**
		 * Does nothing until the service is bound. Tapping the playing cell clears the mark and
		 * stops the server; tapping any other cell marks it and asks the service to play that
		 * channel. The grid is then redrawn so the overlays follow the new position.
		 */
		private void performClick(final int position) {
			if (mService != null) {
				if (mCurrentPlayPosition == position) {
					mCurrentPlayPosition = -1;
					try {
						mService.stopServer();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					final Channel c = mNetwork.getListChannel().get(position);
					mCurrentPlayPosition = position;
					try {
						mService.playServer(c);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				final BaseAdapter adapter = (BaseAdapter) mChannelsGrid.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Caches a cell's child views; lineView is looked up but not used in getView.
	 */
	static class ViewHolder {
		ImageView logo;
		TextView channelTxt;
		View lineView;
		
		View playLayout;
		ImageView playCenterImg;
		
	}
	
	/**
	 * The prompt is needed when the network is not alive or Wi-Fi is off, and also the current
	 * SSID does not match the network's, ignoring case and surrounding spaces. Example: a live
	 * network on connected Wi-Fi never prompts, whatever the SSID. Returns true while the prompt
	 * is shown.
	 */
	private boolean verifySSIDConnected() {
		final String ssid = EyeSyncUtils.getWifiSSID(this);
		final boolean showConnectWifi = 
				 (!mNetwork.isAlive() || !EyeSyncUtils.isWifiConnected(this)) 
				&& (ssid == null || !ssid.trim().equalsIgnoreCase(mNetwork.getSsid().trim()));
		if (showConnectWifi) {
			// The prompt is inflated and added only once; later calls that still need it leave it
			// in place.
			if (mNetworkConnectLayout == null) {
				mNetworkConnectLayout = getLayoutInflater().inflate(R.layout.network_connect, mNetworkContent, false);
				mNetworkConnectProgress = mNetworkConnectLayout.findViewById(R.id.progressRetry);
				mNetworkConnectLayout.findViewById(R.id.retryImg).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						refreshChannelList();
					}
				});
				final TextView ssidTxt  = (TextView) mNetworkConnectLayout.findViewById(R.id.ssidTxt);
				ssidTxt.setText(getString(R.string.wifi_name) + " " + mNetwork.getSsid());
				mNetworkContent.addView(mNetworkConnectLayout);
				mChannelsListView.setVisibility(View.GONE);
			}
			// Only one overlay shows at a time, so the prompt removes any no-channels view.
			if (mChannelNotFound != null) {
				mNetworkContent.removeView(mChannelNotFound);
				mChannelNotFound = null;
			}
		} else {
			// Removing the prompt also drops its spinner reference so later animation calls skip
			// it.
			if (mNetworkConnectLayout != null) {
				mNetworkContent.removeView(mNetworkConnectLayout);
				mNetworkConnectLayout = null;
				mNetworkConnectProgress = null;
				mChannelsListView.setVisibility(View.VISIBLE);
			}
		}
		return showConnectWifi;
	}
	
	private void verifyChannelNotFound() {
		// An empty channel list replaces the grid with a no-channels view whose retry also calls
		// refreshChannelList.
		if (mNetwork.getListChannel().size() == 0) {
			if (mChannelNotFound == null) {
				mChannelNotFound = getLayoutInflater().inflate(R.layout.channels_not_found, mNetworkContent, false);
				mChannelNotFoundProgress = mChannelNotFound.findViewById(R.id.progressRetry);
				mChannelNotFound.findViewById(R.id.retryImg).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						refreshChannelList();
					}
				});
				mNetworkContent.addView(mChannelNotFound);
				mChannelsListView.setVisibility(View.GONE);
			}
		} else 	if (mChannelNotFound != null) {
			mNetworkContent.removeView(mChannelNotFound);
			mChannelNotFound = null;
			mChannelNotFoundProgress = null;
			mChannelsListView.setVisibility(View.VISIBLE);
		}
	}
	
	private void refreshChannelList() {
		// Refresh only when the application is done, the state onStateReceive treats as complete.
		// Taps in other states do nothing.
		if (mApplication.getState() == EyesyncApplication.STATE_DONE) {
			mApplication.refreshChannels();
			if (mChannelNotFoundProgress != null) {
				mChannelNotFoundProgress.startAnimation(
						AnimationUtils.loadAnimation(NetworkActivity.this, R.anim.rotate_anim));
			}
			if (mNetworkConnectProgress != null) {
				mNetworkConnectProgress.startAnimation(
						AnimationUtils.loadAnimation(NetworkActivity.this, R.anim.rotate_anim));
			}
		}
		
	}
	
	private BroadcastReceiver mServiceBroadcast = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			// Refresh-UI broadcasts carry the channel now playing, or none; state broadcasts carry
			// EXTRA_STATE.
			if (intent.getAction().equals(ACTION_REFRESH_UI)) {
				if (mChannelsGrid != null && mNetwork != null) {
					final Channel currentPlayCh = intent.getParcelableExtra(EXTRA_CHANNEL);
					if (currentPlayCh == null) {
						mCurrentPlayPosition = -1;
					} else if (mNetwork.getListChannel() != null) {
						// indexOf matches by Channel.equals, so the broadcast's copy finds the
						// channel in this network's list.
						int index = mNetwork.getListChannel().indexOf(currentPlayCh);
						if (index >= 0) {
							mCurrentPlayPosition = index;
						} else {
							mCurrentPlayPosition = -1;
						}
					}
					((BaseAdapter) mChannelsGrid.getAdapter()).notifyDataSetChanged();
				}
			} else if (intent.hasExtra(EyesyncApplication.EXTRA_STATE)) {
				// A missing extra cannot reach here, as hasExtra was checked; the -1 default falls
				// to no case in onStateReceive.
				int state = intent.getIntExtra(EyesyncApplication.EXTRA_STATE, -1);
				onStateReceive(state);
			}
		}
	};

	/**
	 * Not started starts a network refresh and done ends the refresh. The refreshing states show
	 * progress text, and any other value only updates the overlays. Only done and the location
	 * wait check for new network data.
	 */
	private void onStateReceive(int state) {
		boolean willCheckUpdate = false;
		boolean isComplete = false;
		switch (state) {
			case EyesyncApplication.STATE_NOT_STARTED:
				// With no refresh yet, the application is asked to detect networks and the header
				// shows progress.
				mApplication.refreshNetworks();
				mChannelsListView.setRefreshingText(getString(R.string.detecting_networks));
				mChannelsListView.startRefreshing();
				break;
			case EyesyncApplication.STATE_DONE:
				mChannelsListView.completeRefreshing();
				willCheckUpdate = true;
				isComplete = true;
				break;
			case EyesyncApplication.STATE_REFRESHING_NETWORK:
				mChannelsListView.setRefreshingText(getString(R.string.detecting_networks));
				mChannelsListView.startRefreshing();
				break;
			case EyesyncApplication.STATE_REFRESHING_CHANNELS:
				mChannelsListView.setRefreshingText(getString(R.string.detecting_channels));
				mChannelsListView.startRefreshing();
				break;
			case EyesyncApplication.STATE_REFRESHING_LOCATION:
				mChannelsListView.setRefreshingText(getString(R.string.waiting_location));
				mChannelsListView.startRefreshing();
				willCheckUpdate = true;
				break;
		}
		// The Wi-Fi prompt takes precedence: the no-channels view is checked only when no prompt
		// is shown.
		boolean isConnectPromptShown = verifySSIDConnected();
		if (!isConnectPromptShown) {
			verifyChannelNotFound();
		}
		// Retry spinners keep rotating until the done state arrives, and it stops them.
		if (!isComplete) {
			if (mChannelNotFoundProgress != null)
				mChannelNotFoundProgress.startAnimation(
						AnimationUtils.loadAnimation(NetworkActivity.this, R.anim.rotate_anim));
			if (mNetworkConnectProgress != null) {
				mNetworkConnectProgress.startAnimation(
						AnimationUtils.loadAnimation(NetworkActivity.this, R.anim.rotate_anim));
			}
		} else {
			if (mChannelNotFoundProgress != null)
				mChannelNotFoundProgress.clearAnimation();
			if (mNetworkConnectProgress != null) {
				mNetworkConnectProgress.clearAnimation();
			}
		}
		if (willCheckUpdate) {
			// Only a changed update time triggers a reload. indexOf relies on Network.equals to
			// find this network in the fresh list; if it is absent, the old mNetwork is kept. The
			// playing position is then derived again, since list indexes may have moved.
			if (mLastUpdate != mApplication.getLastUpdate()) {
				List<Network> networkList = mApplication.getNetworkList();
				int idx = networkList.indexOf(mNetwork);
				if (idx != -1) {
					mNetwork = networkList.get(idx);
				}
				updateSelectedChannel();
			}
		}
	}
	
	/**
	 * mService stays null until connected and after a disconnect, and performClick ignores taps
	 * while it is null.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mService = null;
		}
		
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			mService = IEyeSyncService.Stub.asInterface(service);
			// On connect the service reports what is playing, so the mark is restored when the
			// activity returns.
			updateSelectedChannel();
		}
	};
	
	private void updateSelectedChannel() {
		// Reset first, so an unbound service, a RemoteException or a channel not in this list all
		// leave no cell marked.
		mCurrentPlayPosition = -1;
		
		if (mNetwork.getListChannel() != null) {
			if (mService != null) {
				try {
					final Channel currentPlayCh = mService.getCurrentChannel();
					if (currentPlayCh != null) {
						int index = mNetwork.getListChannel().indexOf(currentPlayCh);
						if (index >= 0) {
							mCurrentPlayPosition = index;
						}
					}
				} catch (RemoteException e) {
				}
			}
		}
		if (mChannelsGrid != null) {
			((BaseAdapter) mChannelsGrid.getAdapter()).notifyDataSetChanged();
		}
	}
	
	private void listenBroadcast() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH_UI);
		filter.addAction(EyesyncApplication.ACTION_STATE_CHANGED);
		registerReceiver(mServiceBroadcast, filter);
		// The current state is applied at once, because state broadcasts sent while paused were
		// not received.
		onStateReceive(mApplication.getState());
	}
	
	private void unlistenBroadcast() {
		unregisterReceiver(mServiceBroadcast);
	}
	
	/**
	 * Polling period in ms when the network gives none; also used by the activity's superclass
	 * scope as a protected constant.
	 */
	protected static final long DEFAULT_INTERVAL = 5000;
	
	private Runnable mPullingRunnable =  new Runnable() {
		
		@Override
		public void run() {
			// An interval of -1 means no controller polling, but the loop still wakes every
			// DEFAULT_INTERVAL because a refreshed mNetwork may bring an interval. Example: 10000
			// refreshes the controller and runs again in 10 s.
			long pullingInterval = mNetwork.getPullingInterval();
			if (pullingInterval != -1) { 
				mApplication.refreshController();
				mHandler.postDelayed(this, pullingInterval);
			} else {
				mHandler.postDelayed(this, DEFAULT_INTERVAL);
			}
		}
	};
	
	private Runnable mUpdateAds = new Runnable() {
		
		
		@Override
		public void run() {
			
			// Wraps the index, also when a refresh leaves fewer ads than before.
			if (mAdsIndex >= mNetwork.getListAds().size()) {
				mAdsIndex = 0;
			}
			// A network without ads shows none; the check repeats, as a refresh may bring some.
			if (mNetwork.getListAds().isEmpty()) {
				mHandler.postDelayed(this, CHANGE_ADS_DELAY);
				return;
			}
			final Advertisement ads = mNetwork.getListAds().get(mAdsIndex);
			// Example with ads A and B: A image 1, A image 2, B image 1, B image 2, then mAdsIndex
			// reaches 2 and wraps to A.
			if (mAdsImageIndex == 0) {
				mImageLoader.displayImage(mNetwork.getImagePath() + ads.getImage1(), mAdsImg);
				// The listener is set with the first image and stays through the second, opening
				// the ad's URL with a view intent.
				mAdsImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						 final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ads.getUrl()));
						 startActivity(i);
					}
				});
				mAdsImageIndex ++;
			} else {
				mImageLoader.displayImage(mNetwork.getImagePath() + ads.getImage2(), mAdsImg);
				mAdsIndex ++;
				mAdsImageIndex = 0;
			}
			mHandler.postDelayed(this, CHANGE_ADS_DELAY);
		}
		
	};
}
