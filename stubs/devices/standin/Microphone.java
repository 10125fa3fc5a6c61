// Stand-in for the microphone (a device, not rebuilt here): through Robolectric's AudioRecord
// shadow it supplies a sine tone, as 16-bit PCM at the rate the recording asks for, in real time.
package standin;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone {

	public static void plugIn(final double hz) {
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			@Override
			public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
				return new ShadowAudioRecord.AudioRecordSource() {
					private long sample = 0;

					@Override
					public int readInByteArray(byte[] buffer, int offset, int length, boolean isBlocking) {
						int rate = record.getSampleRate();
						for (int i = offset; i + 1 < offset + length; i += 2) {
							short value = (short) (10000 * Math.sin(2 * Math.PI * hz * sample++ / rate));
							buffer[i] = (byte) value;
							buffer[i + 1] = (byte) (value >> 8);
						}
						try {
							// This always waits as a blocking read would, even when isBlocking is
							// false.
							Thread.sleep(length / 2 * 1000L / rate);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						return length;
					}
				};
			}
		});
	}
}
