/*
 * Keeps the app-wide network list and runs its refresh cycle. The public refresh calls only post
 * messages to a Handler, and handleMessage starts work only when the state is done or not started.
 * That work is either a location request or GetNetworksAndChannelsTask, which restores a cached
 * list through StateManager or downloads networks and groups channels under them. A location fix
 * or a finished fetch posts POST_PROCESS_NETWORK, whose task sorts and filters by distance, saves
 * everything and sets the final state. Every state change goes out as an ACTION_STATE_CHANGED
 * broadcast with the new value in EXTRA_STATE.
 */
package tv.signet.eyesync;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tv.signet.eyesync.business.EyeSyncBO;
import tv.signet.eyesync.business.LocationBO;
import tv.signet.eyesync.business.StateManager;
import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.ssdp.SSDPReceiver;
import tv.signet.eyesync.util.EyeSyncUtils;

public class EyesyncApplication extends Application implements LocationBO.LocationReceiver, Handler.Callback
{
	public static final String ACTION_STATE_CHANGED = "EyesyncApplication.ACTION_STATE_CHANGED";
	public static final String EXTRA_STATE = "EyesyncApplication.EXTRA_STATE";

	/**
	 * STATE_* values are what listeners receive in EXTRA_STATE; handleMessage lets a new refresh
	 * start only at STATE_DONE or STATE_NOT_STARTED.
	 */
	public static final int STATE_DONE = 0;
	public static final int STATE_NOT_STARTED = -1;
	public static final int STATE_REFRESHING_NETWORK = 1;

	public static final int STATE_REFRESHING_CHANNELS = 2;
	public static final int STATE_REFRESHING_CONTROLLER = 3;
	public static final int STATE_REFRESHING_LOCATION = 4;
	/**
	 * Private message codes for mHandler; the first and second are also passed to the fetch task
	 * as its refresh target, and any other code there counts as a channels refresh.
	 */
	private static final int REFRESH_NETWORK = 1;
	private static final int REFRESH_CHANNELS = 2;
	private static final int REFRESH_LOCATION = 3;
	private static final int REFRESH_CONTROLLER = 4;
	private static final int POST_PROCESS_NETWORK = 5;
	public Location getLocation() {
		return mLocation;
	}

	public long getLastUpdate() {
		return mLastUpdate;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Returns the live list itself, which background tasks clear and refill in place.
	 */
	public List<Network> getFullNetworkList()
	{
		return mFullNetworkList;
	}

	/**
	 * The subset of the full list that LocationBO.filterList keeps, in the same distance order.
	 */
	public List<Network> getNetworkList()
	{
		return mFilteredNetworkList;
	}

	private Location mLocation;
	private LocationBO mLocationBO;
	/**
	 * -1 means nothing has been loaded since start or since cancelAllRefreshes, which makes the
	 * next fetch try the StateManager cache first.
	 */
	private long mLastUpdate = -1;
	private GetNetworksAndChannelsTask mNetworkTask;
	private PostProcessNetworksList mPostProcessTask;
	private EyeSyncBO mEyeSyncBO;
	private SSDPReceiver mSSDPReceiver;
	/**
	 * Both lists are final, so references handed out by the getters stay valid while their
	 * contents are replaced.
	 */
	private final ArrayList<Network> mFilteredNetworkList = new ArrayList<Network>();
	private final ArrayList<Network> mFullNetworkList = new ArrayList<Network>();
	private StateManager mStateManager;
	private int mState = STATE_NOT_STARTED;
	private Handler mHandler;

	@Override
	public void onCreate()
	{
		super.onCreate();

		mStateManager = new StateManager(this);

		mLocationBO = new LocationBO(this);

		mEyeSyncBO = new EyeSyncBO();

		mSSDPReceiver = new SSDPReceiver(this);

		// Built in Application.onCreate, which runs on the main thread, so this Handler delivers
		// handleMessage on the same thread as the tasks' onPostExecute.
		mHandler = new Handler(this);
	}

	/**
	 * Posting instead of acting directly sends every refresh through the state gate in
	 * handleMessage.
	 */
	public void refreshController()
	{
		mHandler.sendEmptyMessage(REFRESH_CONTROLLER);
	}

	public void refreshChannels()
	{
		mHandler.sendEmptyMessage(REFRESH_CHANNELS);
	}

	public void refreshNetworks()
	{
		mHandler.sendEmptyMessage(REFRESH_NETWORK);
	}

	public void refreshLocation()
	{
		mHandler.sendEmptyMessage(REFRESH_LOCATION);
	}

	public void cleanState()
	{
		mStateManager.clean();
	}

	/**
	 * Drops every pending message, stops location updates and resets to STATE_NOT_STARTED without
	 * a broadcast; mLastUpdate -1 makes the next fetch reread the cache.
	 */
	public void cancelAllRefreshes()
	{
		EyeSyncUtils.killAsyncTask(mNetworkTask);
		EyeSyncUtils.killAsyncTask(mPostProcessTask);
		mHandler.removeCallbacksAndMessages(null);
		mLocationBO.unregisterLocation();
		mLastUpdate = -1;
		mState = STATE_NOT_STARTED;
	}

	/**
	 * Broadcasts only on a real change: a second call with STATE_DONE while already done sends
	 * nothing.
	 */
	private void sendBroadcastState(final int state)
	{
		if (state != mState)
		{
			mState = state;

			final Intent intent = new Intent(ACTION_STATE_CHANGED);
			intent.putExtra(EXTRA_STATE, state);
			sendBroadcast(intent);
		}
	}

	@SuppressLint("NewApi")
	private void triggerPostProcessTask()
	{
		// Cancels any earlier post-process run so only the latest location and list are processed.
		EyeSyncUtils.killAsyncTask(mPostProcessTask);
		mPostProcessTask = new PostProcessNetworksList();
		// From API 11, execute() runs tasks one at a time on a shared thread; the thread pool lets
		// this run beside other tasks.
		if (Build.VERSION.SDK_INT >= 11)
		{
			mPostProcessTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			mPostProcessTask.execute();
		}
	}

	@SuppressLint("NewApi")
	private void triggerNetworkAndChannelsTask(final int refreshTarget)
	{
		// A request that arrives while a fetch is still running is dropped, not queued.
		if (!EyeSyncUtils.isAsyncTaskRunning(mNetworkTask))
		{
			mNetworkTask = new GetNetworksAndChannelsTask(refreshTarget);
			if (Build.VERSION.SDK_INT >= 11)
			{
				mNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				mNetworkTask.execute();
			}
		}
	}

	private class PostProcessNetworksList extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Order matters: distances are set before sorting, and sorting happens before the copy so
		 * the filtered list keeps the distance order; filtering the copy leaves the full list
		 * complete.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			// Compute the distance of each station
			mLocationBO.setDistanceOnListNetwork(mLocation, mFullNetworkList);
			// Sort the list based on the distance
			mLocationBO.sortListBasedOnLocation(mFullNetworkList);
			// Filter the list based on a given distance
			mFilteredNetworkList.clear();
			mFilteredNetworkList.addAll(mFullNetworkList);
			mLocationBO.filterList(mLocation, mFilteredNetworkList);

			// The timestamp is saved with the lists so a later start can restore them from the
			// cache.
			mLastUpdate = System.currentTimeMillis();

			mStateManager.saveFilteredNetworkList(mFilteredNetworkList);
			mStateManager.saveFullNetworkList(mFullNetworkList);
			mStateManager.saveLastUpdate(mLastUpdate);
			mStateManager.saveLocation(mLocation);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// If a location fix is still awaited, the state stays at refreshing-location; the fix
			// later posts another post-process run.
			if (mLocationBO.isLocationServiceRunning())
			{
				sendBroadcastState(STATE_REFRESHING_LOCATION);

			}
			else
			{
				sendBroadcastState(STATE_DONE);
			}
		}
	}

	@Override
	public void onLocationReceived(Location location)
	{
		mLocation = location;
		// Posting lets handleMessage skip post-processing while a fetch is running; that fetch
		// posts the same message when it finishes.
		mHandler.sendEmptyMessage(POST_PROCESS_NETWORK);
	}

	private class GetNetworksAndChannelsTask extends AsyncTask<Void, Void, Boolean>
	{
		private int mRefreshTarget;

		public GetNetworksAndChannelsTask(final int refreshTarget)
		{
			mRefreshTarget = refreshTarget;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// On the first run after start or cancel, a saved timestamp restores the location
				// and both lists from the cache and returns FALSE, so onPostExecute goes straight
				// to STATE_DONE without post-processing.
				if (mLastUpdate == -1)
				{

					mLastUpdate = mStateManager.getLastUpdate();
					if (mLastUpdate != -1)
					{
						// Unregister location

						mLocationBO.unregisterLocation();

						// cache is ok
						mLocation = mStateManager.getLocation();

						// The lists may still hold the entries loaded before cancelAllRefreshes
						mFilteredNetworkList.clear();
						mFilteredNetworkList.addAll(mStateManager.getFilteredNetworksList());

						mFullNetworkList.clear();
						mFullNetworkList.addAll(mStateManager.getFullNetworksList());
						return Boolean.FALSE;
					}
				}

				String controllerUrl = null;
				List<Channel> channels;
				boolean saveLocalChannelList = false;
				// Only a network refresh downloads networks again; a null result leaves the full
				// list empty.
				if (mRefreshTarget == REFRESH_NETWORK)
				{
					sendBroadcastState(STATE_REFRESHING_NETWORK);
					final List<Network> networkList = mEyeSyncBO.getNetworksList(getApplicationContext());
					mFullNetworkList.clear();
					if (networkList != null)
					{
						mFullNetworkList.addAll(networkList);
					}
				}

				// Uses the first alive network in the filtered list. A network with no channels,
				// or a bad URL, leaves controllerUrl null.
				if (mRefreshTarget == REFRESH_CONTROLLER)
				{
					sendBroadcastState(STATE_REFRESHING_CONTROLLER);
					// Only the first alive network is asked for its controller
					for (Network n : mFilteredNetworkList)
					{
						if (n.isAlive())
						{
							try
							{
								final Channel c = n.getListChannel().get(0);
								final URL url = new URL(c.getServerUrl());
								controllerUrl = url.toString();
							}
							catch (Exception e)
							{
								// No usable controller address; controllerUrl stays null
							}
							break;
						}
					}
				}
				else
				{
					// Reached for both network and channels refreshes. If the first discovered
					// channel's name parses as a URL it becomes the controller address; any
					// non-empty result also allows the local list as a fallback.
					sendBroadcastState(STATE_REFRESHING_CHANNELS);
					channels = mSSDPReceiver.getChannels(true);
					if (!channels.isEmpty())
					{
						saveLocalChannelList = true;
						try
						{
							final URL url = new URL(channels.get(0).getName());
							controllerUrl = url.toString();
						}
						catch (Exception e)
						{
							// Not a controller URL; the local channel list is used instead
						}
					}
				}

				// Channel sources in order: the controller, else the local discovered list, else
				// none, which leaves every network without channels.
				channels = new ArrayList<Channel>();
				if (controllerUrl != null)
				{
					channels.addAll(mEyeSyncBO.getChannelsFromController(EyesyncApplication.this, controllerUrl));
				}
				else if (saveLocalChannelList)
				{
					channels.addAll(mSSDPReceiver.getChannels(false));
				}
				// Every network first loses its old channels and gets polling interval -1, which
				// stays for networks that receive no channel.
				for (Network n : mFullNetworkList)
				{
					n.getListChannel().clear();
					n.setPullingInterval(-1);
				}
				// Group channels by network
				Network searchedNetwork = new Network();
				for (Channel c : channels)
				{
					searchedNetwork.setId(c.getNetworkId());
					int indexOfNetworkInList = mFullNetworkList.indexOf(searchedNetwork);
					if (indexOfNetworkInList != -1)
					{
						final Network foundNetwork = mFullNetworkList.get(indexOfNetworkInList);
						foundNetwork.setPullingInterval(c.getPolling()); //save pulling interval
						foundNetwork.getListChannel().add(c);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// TRUE means fresh data needs post-processing; FALSE means the cache was restored and
			// is already processed.
			if (result.equals(Boolean.TRUE))
			{
				mHandler.sendEmptyMessage(POST_PROCESS_NETWORK);
			}
			else
			{
				sendBroadcastState(STATE_DONE);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case REFRESH_NETWORK:
				// A network refresh also asks for a location; if registering throws, the location
				// is cleared and later processing uses null.
				if (mState == STATE_DONE || mState == STATE_NOT_STARTED)
				{
					triggerNetworkAndChannelsTask(REFRESH_NETWORK);
					try
					{
						mLocationBO.registerLocation(EyesyncApplication.this);
					}
					catch (Exception e)
					{
						mLocation = null;
					}
				}
				break;
			case REFRESH_CHANNELS:
				if (mState == STATE_DONE || mState == STATE_NOT_STARTED)
				{
					triggerNetworkAndChannelsTask(REFRESH_CHANNELS);
				}
				break;
			case REFRESH_LOCATION:
				if (mState == STATE_DONE || mState == STATE_NOT_STARTED)
				{
					// Avoids registering a second time while the location service is already
					// running.
					if (!mLocationBO.isLocationServiceRunning())
					{
						try
						{
							sendBroadcastState(STATE_REFRESHING_LOCATION);
							mLocationBO.registerLocation(EyesyncApplication.this);
						}
						catch (Exception e)
						{
							mLocation = null;
							sendBroadcastState(STATE_DONE);
						}
					}

				}
				break;
			case REFRESH_CONTROLLER:
				if (mState == STATE_DONE || mState == STATE_NOT_STARTED)
				{
					triggerNetworkAndChannelsTask(REFRESH_CONTROLLER);
				}
				break;
			case POST_PROCESS_NETWORK:
				// Skipped while a fetch runs, since that fetch posts this message again on
				// completion.
				if (!EyeSyncUtils.isAsyncTaskRunning(mNetworkTask))
				{
					triggerPostProcessTask();
				}
				break;
		}
		return false;
	}
}
