// Stand-in for a USB MIDI piano (a device, not rebuilt here): it plugs into Robolectric's
// UsbManager and, as the shadow of the link's UsbDeviceConnection, plays its key packets.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import com.obrimex.device.util.ISOUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbPiano extends ShadowUsbDeviceConnection {
	private static final ConcurrentLinkedQueue<byte[]> packets = new ConcurrentLinkedQueue<byte[]>();
	private static UsbDevice device;

	/**
	 * Plugs the piano in, with permission granted, as Android does: in UsbManager, then
	 * ACTION_USB_DEVICE_ATTACHED. It will play these USB-MIDI event packets (4 bytes each, hex;
	 * a comma ends a transfer, and packets written together come in one).
	 */
	public static void plugIn(String hexPackets) {
		plugIn(hexPackets, true);
	}

	/** As plugIn; without MIDI it shows only its audio interface, as a plain USB audio device does. */
	public static void plugIn(String hexPackets, boolean withMidi) {
		packets.clear();
		for (String packet : hexPackets.split(",")) {
			packets.add(ISOUtils.hex2Bytes(packet.trim()));
		}
		UsbInterface midi = new UsbInterface(1, 0, "MIDI", 1, 3, 0);
		midi.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbInterface audio = new UsbInterface(0, 0, "Audio", 1, 1, 0);
		audio.setEndpoints(new Parcelable[0]);
		UsbConfiguration configuration = new UsbConfiguration(1, "piano", 0, 50);
		configuration.setInterfaces(withMidi ? new Parcelable[] { audio, midi } : new Parcelable[] { audio });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1840, 56506, 0, 0, 0, "stand-in",
				"USB piano", "1.0", new UsbConfiguration[] { configuration }, "1", false, false, true,
				false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/**
	 * Unplugs the piano, as Android does: gone from UsbManager, then ACTION_USB_DEVICE_DETACHED.
	 */
	public static void unplug() {
		shadowOf(usbManager()).removeUsbDevice(device);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/**
	 * An IN transfer gets the next packet about 200 ms after it asks, like a key press; once all
	 * are played it waits until its thread is interrupted. An OUT transfer is taken whole.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
			// Nothing is sent here, unlike Android, which returns the count actually transferred.
			return length;
		}
		try {
			// Here timeout is ignored and a packet longer than length is still copied whole;
			// Android gives -1 once a nonzero timeout passes.
			Thread.sleep(200);
			byte[] packet = packets.poll();
			if (packet == null) {
				Thread.sleep(Long.MAX_VALUE);
			}
			System.arraycopy(packet, 0, buffer, 0, packet.length);
			return packet.length;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}
}
