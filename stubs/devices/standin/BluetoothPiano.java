// Stand-in for Bluetooth (RFCOMM serial) pianos (devices, not rebuilt here): as the shadow of the
// BluetoothAdapter it reports them while discovering and, like Android, broadcasts the adapter
// turning on; as the shadow of each BluetoothDevice (Link) it gives every connection a socket of
// its own, on which a listed piano plays its messages once connected.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obrimex.device.util.ISOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothAdapter.class)
public class BluetoothPiano extends ShadowBluetoothAdapter {
	private final List<BluetoothDevice> pianos = new ArrayList<BluetoothDevice>();
	private final Map<BluetoothSocket, BluetoothDevice> links = new ConcurrentHashMap<BluetoothSocket, BluetoothDevice>();
	private String play = "";
	private boolean refuses;

	/** This shadow of the default adapter: a new one with each test, so no piano stays over. */
	private static BluetoothPiano adapter() {
		return Shadow.extract(BluetoothAdapter.getDefaultAdapter());
	}

	/**
	 * Turns the adapter on with these pianos ("name@address;..."; an empty name stays unset);
	 * a connected piano plays the hex messages of play ("903C40,803C00"), about 200 ms apart.
	 */
	public static void turnOn(String spec, String play) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothPiano shadow = adapter();
		shadow.setState(BluetoothAdapter.STATE_ON);
		shadow.pianos.clear();
		shadow.play = play;
		for (String piano : spec.split(";")) {
			String[] nameAndAddress = piano.split("@");
			BluetoothDevice device = adapter.getRemoteDevice(nameAndAddress[1].trim());
			if (!nameAndAddress[0].isEmpty()) {
				shadowOf(device).setName(nameAndAddress[0]);
			}
			shadow.pianos.add(device);
		}
	}

	/** The socket now connected to the piano at this address, or null. */
	public static BluetoothSocket link(String address) {
		for (Map.Entry<BluetoothSocket, BluetoothDevice> link : adapter().links.entrySet()) {
			if (link.getKey().isConnected() && link.getValue().getAddress().equals(address)) {
				return link.getKey();
			}
		}
		return null;
	}

	/**
	 * Takes the pianos out of range: each connected link ends, and an ACTION_ACL_DISCONNECTED for
	 * its piano is delivered in turn. The pianos can be connected again afterwards.
	 */
	public static void outOfRange() throws IOException {
		for (Map.Entry<BluetoothSocket, BluetoothDevice> link : adapter().links.entrySet()) {
			if (link.getKey().isConnected()) {
				link.getKey().close();
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, link.getValue()));
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		adapter().links.clear();
	}

	/** From now on the adapter refuses to turn on, as Android 13 and later do for apps that target them. */
	public static void refuseToTurnOn() {
		adapter().refuses = true;
	}

	/**
	 * As Android does: the adapter is turning on at once and on 100 ms later (main looper time),
	 * each change broadcast as ACTION_STATE_CHANGED.
	 */
	@Implementation
	protected boolean enable() {
		if (refuses) {
			return false;
		}
		if (!isEnabled()) {
			stateChanged(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_OFF);
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				setState(BluetoothAdapter.STATE_ON);
				stateChanged(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON);
			}, 100);
		}
		return true;
	}

	private static void stateChanged(int state, int previousState) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, state)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previousState));
	}

	@Implementation
	protected boolean startDiscovery() {
		// Unlike Android, which returns false while the adapter is off and broadcasts
		// ACTION_DISCOVERY_STARTED first, this always succeeds and sends each ACTION_FOUND at
		// once.
		super.startDiscovery();
		for (BluetoothDevice device : pianos) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		return true;
	}

	@Implements(BluetoothDevice.class)
	public static class Link extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		/** A new socket each time; connecting it fails unless a listed piano has this address. */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// The uuid is ignored here; on Android it selects the piano's service, and connect
			// fails where none matches.
			final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			final BluetoothPiano adapter = adapter();
			if (!adapter.pianos.contains(device)) {
				shadowOf(socket).setConnectException(new IOException("no piano at " + device.getAddress()));
				socket.close();
				return socket;
			}
			adapter.links.put(socket, device);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (int i = 0; i < 1200 && !socket.isConnected(); i++) {
							Thread.sleep(50);
						}
						OutputStream keys = shadowOf(socket).getInputStreamFeeder();
						for (String message : adapter.play.split(",")) {
							Thread.sleep(200);
							keys.write(ISOUtils.hex2Bytes(message.trim()));
							keys.flush();
						}
					} catch (Exception e) {
					}
				}
			}).start();
			return socket;
		}
	}
}
