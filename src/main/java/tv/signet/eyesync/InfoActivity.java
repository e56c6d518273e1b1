/*
 * Shows a detail screen for the network in EXTRA_NETWORK or, when that extra is absent, for the
 * AppInfo in EXTRA_APP_INFO. Both paths fill the same layout with a title, a logo, a colored line,
 * a back button that finishes the screen, and a stack of title and text rows added to the
 * infoContent container.
 */
package tv.signet.eyesync;

import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.signet.eyesync.model.beans.AppInfo;
import tv.signet.eyesync.model.beans.AppInfoItem;
import tv.signet.eyesync.model.beans.Information;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.util.imagecache.ImageLoader;

public class InfoActivity extends EyesyncActivity
{
	/**
	 * Keys for the parcelable extras; the network extra is checked first.
	 */
	public static final String EXTRA_NETWORK = "extraNetwork";
	public static final String EXTRA_APP_INFO = "extraAppInfo";
	private ImageLoader mImageLoader;
	private Network mNetwork;
	private AppInfo mAppInfo;
	private ViewGroup mInfoContent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info);

		mImageLoader = new ImageLoader(this);

		mNetwork = getIntent().getParcelableExtra(EXTRA_NETWORK);
		if (mNetwork != null)
		{
			setupComponentsForNetwork();
		}
		else
		{
			// Read only when EXTRA_NETWORK is absent.
			mAppInfo = getIntent().getParcelableExtra(EXTRA_APP_INFO);
			setupComponentsForAppInfo();
		}

	}

	private void setupComponentsForAppInfo()
	{
		final TextView titleTxt = (TextView) findViewById(R.id.titleTxt);
		final ImageView logo = (ImageView) findViewById(R.id.logoImg);

		final View line = findViewById(R.id.lineView);
		line.setBackgroundColor(mAppInfo.getLineColor());

		titleTxt.setText(mAppInfo.getTitle());
		logo.setImageResource(mAppInfo.getImageRes());

		findViewById(R.id.backImg).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		mInfoContent = (ViewGroup) findViewById(R.id.infoContent);

		// The last row hides its separator: with three items, only the first two show one.
		final int n = mAppInfo.getListItems().size();
		for (int i = 0; i < n; i++)
		{
			final AppInfoItem item = mAppInfo.getListItems().get(i);
			mInfoContent.addView(buildInfoItem(item.getTitle(), item.getText(), mInfoContent, i != n - 1));
		}
	}

	private void setupComponentsForNetwork()
	{

		final TextView titleTxt = (TextView) findViewById(R.id.titleTxt);
		final ImageView logo = (ImageView) findViewById(R.id.logoImg);

		// Network images are addressed relative to the network's image path, with the file name
		// after a slash.
		mImageLoader.displayImage(mNetwork.getImagePath() + "/" + mNetwork.getRes().getHeader(), logo);

		final View line = findViewById(R.id.lineView);
		final String color = mNetwork.getRes().getColor();
		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
		// a string it cannot parse.
		line.setBackgroundColor(Color.parseColor(color));

		titleTxt.setText(mNetwork.getLocationName());

		findViewById(R.id.backImg).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		mInfoContent = (ViewGroup) findViewById(R.id.infoContent);

		final Information info = mNetwork.getInfo();

		// A network always gets three rows, each with a separator, followed by the optional image
		// row.
		mInfoContent.addView(buildInfoItem(info.getHeadingLabel1(), info.getInfoField1(), mInfoContent, true));
		mInfoContent.addView(buildInfoItem(info.getHeadingLabel2(), info.getInfoField2(), mInfoContent, true));
		mInfoContent.addView(buildInfoItem(info.getHeadingLabel3(), info.getInfoField3(), mInfoContent, true));

		final String url = info.getInfoImage();
		// The image row is added only for a non-null, non-empty image name.
		if (url != null && !url.equals(""))
		{
			mInfoContent.addView(buildInfoImageItem(mNetwork.getImagePath() + "/" + info.getInfoImage(), mInfoContent));
		}

	}

	private View buildInfoImageItem(String url, ViewGroup parent)
	{
		// attachToRoot is false so the parent's layout params apply while the caller adds the view
		// itself.
		final View view = getLayoutInflater().inflate(R.layout.info_image_item, parent, false);
		final ImageView image = (ImageView) view.findViewById(R.id.imageView);
		mImageLoader.displayImage(url,  image);
		return view;
	}

	private View buildInfoItem(String title, String text, ViewGroup parent, boolean showSeparator)
	{
		final View view = getLayoutInflater().inflate(R.layout.info_item, parent, false);
		final TextView titleTxt = (TextView) view.findViewById(R.id.titleTxt);
		final TextView textTxt = (TextView) view.findViewById(R.id.text);
		titleTxt.setText(title);
		textTxt.setText(text);

		// Email addresses and phone numbers become tappable; web addresses are not linked.
		Linkify.addLinks(textTxt, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

		final View separator = view.findViewById(R.id.separatorImg);
		separator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);

		return view;
	}
}
