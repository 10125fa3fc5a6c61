// Stand-in for Bluetooth (RFCOMM serial) pianos (devices, not rebuilt here): as the shadow of the
// BluetoothAdapter it reports them while discovering, and once the code has connected a piano's
// socket the piano plays its messages through it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.obrimex.device.util.ISOUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class BluetoothPiano extends ShadowBluetoothAdapter {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final List<BluetoothDevice> pianos = new ArrayList<BluetoothDevice>();

	/**
	 * Turns the adapter on with these pianos ("name@address;..."; an empty name stays unset);
	 * a connected piano plays the hex messages of play ("903C40,803C00"), about 200 ms apart.
	 */
	public static void turnOn(String spec, final String play) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		pianos.clear();
		for (String piano : spec.split(";")) {
			String[] nameAndAddress = piano.split("@");
			BluetoothDevice device = adapter.getRemoteDevice(nameAndAddress[1].trim());
			if (!nameAndAddress[0].isEmpty()) {
				shadowOf(device).setName(nameAndAddress[0]);
			}
			pianos.add(device);
		}
		final BluetoothSocket socket = pianos.get(0).createRfcommSocketToServiceRecord(SERIAL_PORT);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < 1200 && !socket.isConnected(); i++) {
						Thread.sleep(50);
					}
					OutputStream keys = shadowOf(socket).getInputStreamFeeder();
					for (String message : play.split(",")) {
						Thread.sleep(200);
						keys.write(ISOUtils.hex2Bytes(message.trim()));
						keys.flush();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Takes the pianos out of range: an ACTION_ACL_DISCONNECTED for each, delivered in turn.
	 */
	public static void outOfRange() {
		for (BluetoothDevice device : pianos) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Resetter
	public static void reset() {
		ShadowBluetoothAdapter.reset();
		pianos.clear();
	}

	@Implementation
	protected boolean startDiscovery() {
		super.startDiscovery();
		for (BluetoothDevice device : pianos) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		return true;
	}
}
