/*
 * List adapter that turns a list of Network objects into rows inflated from network_item_list.
 * Views are recycled through a ViewHolder stored as the row's tag. Each bind loads the logo
 * through ImageLoader, styles the row by whether the network is alive, asks LocationBO for a
 * distance label, and sets a click handler. The click opens NetworkActivity or InfoActivity with
 * the network as an extra.
 */
package tv.signet.eyesync.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.signet.eyesync.InfoActivity;
import tv.signet.eyesync.NetworkActivity;
import tv.signet.eyesync.R;
import tv.signet.eyesync.business.LocationBO;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.util.imagecache.ImageLoader;

public class NetworkListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Network> mListNetworks;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private LocationBO mLocationBO;
	
	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView activeImg;
		ImageView divider;
		ImageView logo;
		TextView titleTxt;
		TextView channelsTxt;
		TextView distanceTxt;
	}
	
	/**
	 * Default class constructor.
	 */
	public NetworkListAdapter(Context context, List<Network> networkList) {
		// The caller's list is stored by reference, so getCount and getView read whatever it holds
		// at bind time.
		mListNetworks= networkList;
		mLocationBO = new LocationBO(context);
		mContext = context;
		mImageLoader = new ImageLoader(context);
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mListNetworks.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows cannot be identified through getItem or getItemId; clicks are handled inside
		// getView instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Network network = mListNetworks.get(position);
		
		if (convertView == null) {

			// Passing the parent with false applies its layout params without attaching the row
			// twice.
			convertView = mInflater.inflate(R.layout.network_item_list, parent, false);
			holder = new ViewHolder();
			holder.activeImg = (ImageView) convertView.findViewById(R.id.activeImg);
			holder.divider = (ImageView) convertView.findViewById(R.id.networkDiv);
			holder.titleTxt = (TextView) convertView.findViewById(R.id.titleTxt);
			holder.channelsTxt = (TextView) convertView.findViewById(R.id.channelsTxt);
			holder.distanceTxt = (TextView) convertView.findViewById(R.id.distanceTxt);
			holder.logo = (ImageView) convertView.findViewById(R.id.logoImg);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The logo location is the network's image path, a slash, then the network name from its
		// resource object.
		mImageLoader.displayImage(network.getImagePath() + "/"
				+ network.getRes().getNetwork(), holder.logo);
		
		holder.activeImg.setImageResource(network.isAlive() ?
				R.drawable.eyesync_app_shared_network_active :
					R.drawable.eyesync_app_shared_network_inactive);
		
		// Alive networks use the signal font colour and offline ones the title font colour.
		int textColor = network.isAlive() ?
				mContext.getResources().getColor(R.color.network_signal_font) : 
				mContext.getResources().getColor(R.color.network_title_font);
		
		holder.channelsTxt.setTextColor(textColor);
		
		holder.titleTxt.setText(network.getLocationName());
		
		// Channel count is variable for active or offline
		holder.channelsTxt.setText(network.isAlive() ?
				String.valueOf(network.getListChannel().size()) :
					String.valueOf(network.getServerCount()));
		
		// Display relative distance from location between phone and network
		String distanceText = mLocationBO.displayNameForNetworkLocation(network);
		
		holder.distanceTxt.setText(distanceText);
		// INVISIBLE keeps the divider's space, so the layout does not shift when there is no
		// distance text.
		holder.divider.setVisibility(distanceText != null ? View.VISIBLE : View.INVISIBLE);
		// Copies the channel text's colours, so the distance follows the same alive or offline
		// colour.
		holder.distanceTxt.setTextColor(holder.channelsTxt.getTextColors());

		// A new listener is set on every bind and captures this position's network, so a recycled
		// row opens the network it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        Intent i = null;
		        
		        // Open the network only if connectable or alive, otherwise show its info
				if(mLocationBO.isConnectable(network) || network.isAlive()) {
					i = new Intent(mContext, NetworkActivity.class);
			        i.putExtra(NetworkActivity.EXTRA_NETWORK, network);
			        mContext.startActivity(i);
				} else {
					i = new Intent(mContext, InfoActivity.class);
			        i.putExtra(InfoActivity.EXTRA_NETWORK, network);
					mContext.startActivity(i);
				}
			}
		});
		
		return convertView;
	}
}
