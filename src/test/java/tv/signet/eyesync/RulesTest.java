/*
 * Calls the rules under the screens and player directly: SSDP message and image-header parsing,
 * address lists and filters, location requests, distances, the sort, filter and label rules for
 * networks, saved state, the Parcelable round trip, and how the application treats overlapping
 * refresh requests. network() builds each test network from a small Gson string at one fixed
 * position, with its distance set by hand and one empty Channel making it alive. Only the
 * location-request and refresh tests advance the looper or use stub servers.
 */
package tv.signet.eyesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.signet.eyesync.business.EyeSyncBO;
import tv.signet.eyesync.business.LocationBO;
import tv.signet.eyesync.business.StateManager;
import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.model.beans.ImageChannel;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.ssdp.SSDPParseMsg;

/**
 * The rules that the screens and the player rest on: parsing, distances, filters, saved state.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@After
	public void tearDown() throws Exception {
		Host.stopAll();
	}

	private static Network network(String id, String city, String state, float distance, boolean alive) {
		// Capitalised JSON keys fill the fields through Gson, and LocationName is set equal to the
		// id.
		final Network network = new Gson().fromJson("{\"Id\":\"" + id + "\",\"LocationName\":\"" + id + "\",\"City\":\"" + city
				+ "\",\"State\":\"" + state + "\",\"Latitude\":39.80,\"Longitude\":-89.65}", Network.class);
		network.setDistance(distance);
		if (alive) {
			// An empty Channel is enough to make a network alive for the sort, filter and label
			// rules.
			network.getListChannel().add(new Channel());
		}
		return network;
	}

	private static List<String> ids(List<Network> networks) {
		return StartTest.names(networks);
	}

	@Test
	public void ssdpMessageIsParsedUpToItsFirstNul() {
		// A NUL follows the headers, with another CHANNELINFO after it; parsing stops at the NUL,
		// so that N9 entry is ignored.
		final String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.1.1:5004\r\nNT: Streaming:EyeSync\r\nNTS: ssdp:alive\r\n"
				+ "LOCATION: 127.0.0.1:9001\r\nCHANNELINFO:http://127.0.0.1:8080/CH1:N1\r\n"
				+ "LISTEN: listen.eyesync.signet.tv \"127.0.0.1:6001\"\r\n\r\n\0CHANNELINFO:Older:N9\r\n";
		assertTrue(SSDPParseMsg.validMessage(msg));
		// A search response carrying the same ST is valid too, while a NOTIFY with another NT is
		// not.
		assertTrue(SSDPParseMsg.validMessage("HTTP/1.1 200 OK\r\nST: Streaming:EyeSync\r\n"));
		assertFalse(SSDPParseMsg.validMessage("NOTIFY * HTTP/1.1\r\nNT: upnp:rootdevice\r\n"));

		final Channel channel = SSDPParseMsg.parseMessage(msg);
		// Only the text after the last colon, N1, becomes the network id, so the URL keeps its own
		// colons in the name.
		assertEquals("http://127.0.0.1:8080/CH1", channel.getName());
		assertEquals("N1", channel.getNetworkId());
		// HOST gives the multicast address and LOCATION gives the location address, each split
		// into IP and port.
		assertEquals("239.255.1.1", channel.getMulticastIp());
		assertEquals(5004, channel.getMulticastPort());
		assertEquals("127.0.0.1", channel.getLocationIp());
		assertEquals(9001, channel.getLocationPort());
		assertEquals("127.0.0.1", channel.getUnicastIp());
		assertEquals(6001, channel.getUnicastPort());
		assertEquals(channel, SSDPParseMsg.parseMessage(msg));
		assertEquals(channel.hashCode(), SSDPParseMsg.parseMessage(msg).hashCode());
		assertFalse(channel.equals(null));
		assertFalse(channel.equals(msg));
	}

	@Test
	public void imageHeaderGivesNamesLengthsAndAddress() throws Exception {
		final ByteBuffer header = ByteBuffer.allocate(1024);
		// The three leading bytes are written as given, followed by the two NUL-terminated names.
		header.put(new byte[] {38, 6, 7}).put("a.png\0b2.png\0".getBytes("US-ASCII"));
		// Index and both lengths are big-endian ints, ByteBuffer's default order, followed by four
		// raw address bytes.
		header.putInt(2).putInt(300).putInt(70000).put(new byte[] {10, 0, 0, 7});
		// The order switches just before the port, so only 9001 is stored low byte first; the rest
		// of the 1024 bytes stay zero.
		header.order(ByteOrder.LITTLE_ENDIAN).putShort((short) 9001);
		final ImageChannel image = SSDPParseMsg.parseImageData(header.array());
		assertEquals("a.png", image.getFileName());
		assertEquals("b2.png", image.getbFileName());
		assertEquals(2, image.getIndex());
		assertEquals(300, image.getFileLength());
		assertEquals(70000, image.getbFileLength());
		assertEquals("10.0.0.7", image.getIp());
		assertEquals(9001, image.getPort());
	}

	@Test
	public void aSingleUpdateEndsItsRequestAndLeavesTheNextOneRunning() throws Exception {
		Host.phone();
		final LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		final Location old = new Location(LocationManager.GPS_PROVIDER);
		old.setLatitude(Host.LATITUDE);
		old.setLongitude(Host.LONGITUDE);
		// The last known fix is 600000 ms, ten minutes, old.
		old.setTime(System.currentTimeMillis() - 600000);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, old);
		final List<Location> received = new ArrayList<Location>();
		final LocationBO bo = new LocationBO(Host.app());
		final LocationBO.LocationReceiver receiver = new LocationBO.LocationReceiver() {
			@Override
			public void onLocationReceived(Location location) {
				received.add(location);
			}
		};
		bo.registerLocation(receiver);
		assertTrue(bo.isLocationServiceRunning());
		// A delivered fix ends the request: within 30 s of looper time the service has stopped,
		// after exactly one location.
		shadowOf(manager).simulateLocation(old);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(bo.isLocationServiceRunning());
		assertEquals(1, received.size());

		// With no fix this time, the request is still running at 40 s and has ended by 70 s,
		// handing null to the receiver rather than the ten-minute-old last known fix.
		bo.registerLocation(receiver);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertTrue(bo.isLocationServiceRunning());
		assertEquals(1, received.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(bo.isLocationServiceRunning());
		assertEquals(2, received.size());
		assertNull(received.get(1));
	}

	@Test
	public void addressesAreDistinctAndSortedAndFilterMatchesCityAndState() {
		final List<Network> networks = Arrays.asList(network("A", "Springfield", "IL", -1, false),
				network("B", "Chicago", "IL", -1, false), network("C", "Springfield", "IL", -1, false),
				network("D", "Springfield", "MO", -1, false));
		final EyeSyncBO bo = new EyeSyncBO();
		// The two Springfield, IL networks give one address, and the three results are sorted.
		assertArrayEquals(new String[] {"Chicago, IL", "Springfield, IL", "Springfield, MO"},
				bo.getAddressesByNetworkList(networks));
		// Matching ignores case and surrounding spaces and accepts part of the City, State text:
		// mo matches only D, and ' Chic ' matches B.
		assertEquals(Arrays.asList("A", "C"), ids(bo.filterNetworkListByAddress(networks, "springfield, Il")));
		assertEquals(Arrays.asList("D"), ids(bo.filterNetworkListByAddress(networks, "mo")));
		assertEquals(Arrays.asList("B"), ids(bo.filterNetworkListByAddress(networks, " Chic ")));
	}

	@Test
	public void distancesAreSetInMilesAndNothingChangesWithoutALocation() {
		final LocationBO bo = new LocationBO(Host.app());
		final List<Network> networks = Arrays.asList(network("A", "Springfield", "IL", -1, false));
		bo.setDistanceOnListNetwork(null, networks);
		assertEquals(-1f, networks.get(0).getDistance(), 0);
		final Location phone = new Location("");
		phone.setLatitude(39.81);
		phone.setLongitude(-89.65);
		bo.setDistanceOnListNetwork(phone, networks);
		// 0.01 degrees of latitude is about 1.11 km, or 0.69 miles; the exact float match shows
		// the stored value is rounded.
		assertEquals(0.69f, networks.get(0).getDistance(), 0);
	}

	@Test
	public void aliveNetworksComeFirstThenNearestAndFarOnesAreFilteredOut() {
		final LocationBO bo = new LocationBO(Host.app());
		final List<Network> networks = new ArrayList<Network>(Arrays.asList(network("far", "X", "Y", 7f, false),
				network("near", "X", "Y", 0.5f, false), network("aliveFar", "X", "Y", 9f, true),
				network("edge", "X", "Y", 6.2137f, false), network("alive", "X", "Y", 2f, true)));
		// Alive networks come first whatever their distance, and each group is sorted by ascending
		// distance: alive at 2 before aliveFar at 9, then near at 0.5, edge at 6.2137 and far at
		// 7.
		bo.sortListBasedOnLocation(networks);
		assertEquals(Arrays.asList("alive", "aliveFar", "near", "edge", "far"), ids(networks));

		final List<Network> located = new ArrayList<Network>(networks);
		// The Location has no coordinates set, yet edge survives, so the filter uses the stored
		// distances: far at 7 miles goes, while aliveFar at 9 stays because it is alive.
		bo.filterList(new Location(""), located);
		assertEquals(Arrays.asList("alive", "aliveFar", "near", "edge"), ids(located));
		bo.filterList(null, networks);
		assertEquals(Arrays.asList("alive", "aliveFar"), ids(networks));
	}

	@Test
	public void labelAndOneMileRuleFollowAliveAndDistance() {
		final LocationBO bo = new LocationBO(Host.app());
		// An alive network gets no label; a dead one shows miles up to 6.21, and shows City, State
		// from 6.22 on or when the distance is -1.
		assertNull(bo.displayNameForNetworkLocation(network("A", "Springfield", "IL", 0.5f, true)));
		assertEquals("6.21 miles", bo.displayNameForNetworkLocation(network("B", "Springfield", "IL", 6.21f, false)));
		assertEquals("Springfield, IL", bo.displayNameForNetworkLocation(network("C", "Springfield", "IL", 6.22f, false)));
		assertEquals("Springfield, IL", bo.displayNameForNetworkLocation(network("D", "Springfield", "IL", -1, false)));
		// The one-mile rule allows exactly 1.0, refuses 1.01 and allows an unknown distance of -1.
		assertTrue(bo.isConnectable(network("E", "X", "Y", 1.0f, false)));
		assertFalse(bo.isConnectable(network("F", "X", "Y", 1.01f, false)));
		assertTrue(bo.isConnectable(network("G", "X", "Y", -1, false)));
	}

	@Test
	public void stateRestoresWholeNetworksAndTheLocationUntilCleaned() {
		final StateManager state = new StateManager(Host.app());
		assertNull(state.getLocation());
		assertEquals(-1, state.getLastUpdate());
		final Network network = network("A", "Springfield", "IL", 0.25f, true);
		network.setImagePath("http://guide/assets");
		network.setPullingInterval(5000);
		network.getListChannel().get(0).setName("Sports One");
		state.saveFullNetworkList(Arrays.asList(network));
		final Location location = new Location("");
		location.setLatitude(39.7995);
		location.setLongitude(-89.6445);
		state.saveLocation(location);
		state.saveLastUpdate(42);

		// A new StateManager over the same app reads everything back, so the state outlives the
		// instance that saved it.
		final Network restored = new StateManager(Host.app()).getFullNetworksList().get(0);
		assertEquals(network, restored);
		// Fields are checked one by one after equals, since equality alone does not prove they
		// were saved.
		assertEquals("http://guide/assets", restored.getImagePath());
		assertEquals(0.25f, restored.getDistance(), 0);
		assertEquals(5000, restored.getPullingInterval());
		assertEquals("Sports One", restored.getListChannel().get(0).getName());
		assertEquals(-89.6445, state.getLocation().getLongitude(), 1e-4);
		assertEquals(42, state.getLastUpdate());
		assertTrue(state.getFilteredNetworksList().isEmpty());

		state.clean();
		assertNull(state.getLocation());
		assertTrue(state.getFullNetworksList().isEmpty());
	}

	@Test
	public void networkTravelsWholeThroughAParcel() throws Exception {
		// The first network of the stub guide data, plus an image path, distance, interval and a
		// channel, fills the fields being carried.
		final String json = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/guide.json")), "UTF-8");
		final Network network = new Gson().fromJson(json, Network[].class)[0];
		network.setImagePath("http://guide/assets");
		network.setDistance(0.04f);
		network.setPullingInterval(5000);
		final Channel channel = new Channel();
		channel.setName("Sports One");
		channel.setMulticastIp("239.255.1.1");
		network.getListChannel().add(channel);
		final Parcel parcel = Parcel.obtain();
		network.writeToParcel(parcel, 0);
		// Rewound to 0 after writing, or createFromParcel would read from the end.
		parcel.setDataPosition(0);
		final Network copy = Network.CREATOR.createFromParcel(parcel);

		// Comparing the Gson JSON of both checks every serialised field, not only what equals
		// looks at.
		assertEquals(new Gson().toJson(network), new Gson().toJson(copy));
	}

	@Test
	public void refreshRequestsWhileARefreshRunsAreDropped() throws Exception {
		Host.phone();
		Host.start("guide.py");
		final EyesyncApplication app = (EyesyncApplication) Host.app();
		app.refreshNetworks();
		// Waiting for the channel stage makes the calls below arrive while the refresh still runs.
		Host.waitForState(app, EyesyncApplication.STATE_REFRESHING_CHANNELS);
		app.refreshNetworks();
		app.refreshChannels();
		app.refreshLocation();
		Host.waitForUpdateAfter(app, -1);
		final long lastUpdate = app.getLastUpdate();
		// Two seconds of real time around a looper idle give any queued refresh room to run; the
		// unchanged update time, the DONE state and the single guide POST show that none did.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);

		assertEquals(lastUpdate, app.getLastUpdate());
		assertEquals(EyesyncApplication.STATE_DONE, app.getState());
		int posts = 0;
		for (String line : new ArrayList<String>(Host.OUTPUT)) {
			posts += line.contains("\"POST / ") ? 1 : 0;
		}
		assertEquals(1, posts);
	}
}
