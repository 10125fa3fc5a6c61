/*
 * Recording and conversion happen in turn. startRecording() opens the microphone and starts a
 * thread that copies PCM bytes into the raw file while isRecording holds.
 * stopRecordingAndConvertFile() clears the flag, joins that thread, and then encodes the finished
 * raw file. The AudioRecord is kept across recordings until close() releases it. Reset() stops
 * without converting and deletes both files.
 */
package com.obrimex.audio;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obrimex.foundation.log.Logger;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into a raw PCM file (8000 Hz, mono, 16-bit little-endian) and encodes
 * it into an MP3 file (32 kbit/s).
 */
public class AudioRecorder2Mp3Util {

	/**
	 * Used both for recording and as the encoder's input and output rate. At 2 bytes a sample, one
	 * second of audio is 16000 raw bytes.
	 */
	private static final int SAMPLE_RATE = 8000;
	private static final int BIT_RATE = 32;

	private String rawFilePath;
	private String mp3FilePath;
	private AudioRecord audioRecord;
	private Thread recordThread;
	/**
	 * volatile because the recording thread polls it while another thread clears it.
	 */
	private volatile boolean isRecording = false;

	public AudioRecorder2Mp3Util(Activity activity, String rawFilePath, String mp3FilePath) {
		this.rawFilePath = rawFilePath;
		this.mp3FilePath = mp3FilePath;
	}

	public void startRecording() {
		if (isRecording) {
			return;
		}
		if (audioRecord == null) {
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		}
		// Creates the raw file's directory, since FileOutputStream does not create missing
		// parents.
		new File(rawFilePath).getAbsoluteFile().getParentFile().mkdirs();
		audioRecord.startRecording();
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeRawFile();
			}
		});
		recordThread.start();
	}

	private void writeRawFile() {
		byte[] buffer = new byte[1024];
		try {
			FileOutputStream out = new FileOutputStream(rawFilePath);
			while (isRecording) {
				int read = audioRecord.read(buffer, 0, buffer.length);
				// Only the bytes actually read are written. A zero or negative read writes
				// nothing, and the loop goes on until the flag clears.
				if (read > 0) {
					out.write(buffer, 0, read);
				}
			}
			out.close();
		} catch (IOException e) {
			Logger.warn("failed to write " + rawFilePath, e);
		}
	}

	/**
	 * Ends the recording thread and waits for it, so the raw file is whole.
	 */
	private void stopRecording() {
		if (!isRecording) {
			return;
		}
		isRecording = false;
		try {
			recordThread.join();
		} catch (InterruptedException e) {
		}
		// The recorder is stopped only after the writer thread has stopped reading from it.
		audioRecord.stop();
	}

	public void stopRecordingAndConvertFile() {
		stopRecording();
		try {
			convertRawToMp3();
		} catch (IOException e) {
			Logger.warn("failed to convert " + rawFilePath, e);
		}
	}

	private void convertRawToMp3() throws IOException {
		Lame lame = new Lame();
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets p = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		// Wires the encoder's modules to one another before lame_init, since each module calls
		// into the others.
		lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		p.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);

		LameGlobalFlags gfp = lame.lame_init();
		gfp.num_channels = 1;
		gfp.in_samplerate = SAMPLE_RATE;
		gfp.out_samplerate = SAMPLE_RATE;
		gfp.mode = MPEGMode.MONO;
		gfp.brate = BIT_RATE;
		id3.id3tag_init(gfp);
		// The settings must be in gfp before lame_init_params, which sets up the encoder from
		// them.
		lame.lame_init_params(gfp);

		FileInputStream in = new FileInputStream(rawFilePath);
		FileOutputStream out = new FileOutputStream(mp3FilePath);
		byte[] pcm = new byte[2 * 1152];
		int[] samples = new int[1152];
		byte[] mp3 = new byte[8192];
		int read;
		while ((read = in.read(pcm)) > 0) {
			// A full read of 2304 bytes gives a count of 1152, which fills samples.
			int count = read / 2;
			for (int i = 0; i < count; i++) {
				// little-endian 16-bit samples, shifted into the top of an int
				samples[i] = (pcm[2 * i] & 0xff) << 16 | pcm[2 * i + 1] << 24;
			}
			// The same array goes in as both channels because the encoder is set to mono. The
			// return value is the number of mp3 bytes to write.
			out.write(mp3, 0, lame.lame_encode_buffer_int(gfp, samples, samples, count, mp3, 0, mp3.length));
		}
		// Flushing writes out the frames the encoder still holds after the last input.
		out.write(mp3, 0, lame.lame_encode_flush(gfp, mp3, 0, mp3.length));
		lame.lame_close(gfp);
		in.close();
		out.close();
	}

	/**
	 * 1 for the raw file's path, 2 for the mp3 file's.
	 */
	public String getFilePath(int type) {
		return type == 1 ? rawFilePath : type == 2 ? mp3FilePath : null;
	}

	/**
	 * Flag 1 deletes the raw file, 2 the mp3 file, 3 both.
	 */
	public void cleanFile(int flags) {
		if ((flags & 1) != 0) {
			new File(rawFilePath).delete();
		}
		if ((flags & 2) != 0) {
			new File(mp3FilePath).delete();
		}
	}

	/**
	 * Stops a recording in progress without converting it, and deletes both files.
	 */
	public void Reset() {
		stopRecording();
		cleanFile(3);
	}

	public void close() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
}
