/*
 * Stand-in for the phone's camera app: answers MediaStore.ACTION_VIDEO_CAPTURE. Its one button
 * starts and stops a recording (stopped at the latest by EXTRA_DURATION_LIMIT, in seconds); the
 * clip, as long as the recording ran, is made with this machine's ffmpeg (a test picture and a
 * tone), saved under DCIM/Camera, added to the MediaStore and returned. Held upright (portrait),
 * the camera tags its clips with a rotation of 90 degrees, as phone cameras do.
 */
package phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class CameraActivity extends Activity implements View.OnClickListener {
	private final Handler mHandler = new Handler();
	private Button mButton;
	private long mStartedAt = -1;

	private final Runnable mStop = new Runnable() {
		@Override
		public void run() {
			stopRecording();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mButton = new Button(this);
		mButton.setText("Record");
		mButton.setOnClickListener(this);
		setContentView(mButton);
	}

	@Override
	public void onClick(View v) {
		if (mStartedAt < 0) {
			mStartedAt = SystemClock.elapsedRealtime();
			mButton.setText("Stop");
			int limit = getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
			if (limit > 0) {
				mHandler.postDelayed(mStop, limit * 1000L);
			}
		} else {
			stopRecording();
		}
	}

	private void stopRecording() {
		mHandler.removeCallbacks(mStop);
		int limit = getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
		long length = SystemClock.elapsedRealtime() - mStartedAt;
		if (limit > 0) {
			length = Math.min(length, limit * 1000L);
		}
		boolean upright = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		try {
			setResult(RESULT_OK, new Intent().setData(record(this, length, upright ? 90 : 0)));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Records a clip of the given length, to be shown turned clockwise by the given degrees, into
	 * DCIM/Camera and adds it to the MediaStore.
	 */
	public static Uri record(Context context, long lengthMs, int rotation) throws IOException {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		String name = "VID_" + System.currentTimeMillis();
		File raw = new File(context.getCacheDir(), name + ".raw.mp4");
		File clip = new File(dir, name + ".mp4");
		String seconds = String.format(Locale.US, "%.3f", lengthMs / 1000.0);
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=24:duration=" + seconds, "-f", "lavfi", "-i",
				"sine=duration=" + seconds, "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
				raw.getPath());
		// Debian's ffmpeg 5.1 keeps a rotate tag only on a copied stream, and reads it counter-clockwise.
		ffmpeg("-i", raw.getPath(), "-c", "copy", "-metadata:s:v", "rotate=" + (360 - rotation) % 360, clip.getPath());
		raw.delete();
		return MediaStoreProvider.scan(context.getContentResolver(), clip);
	}

	private static void ffmpeg(String... args) throws IOException {
		String[] command = new String[args.length + 4];
		command[0] = "ffmpeg";
		command[1] = "-y";
		command[2] = "-loglevel";
		command[3] = "error";
		System.arraycopy(args, 0, command, 4, args.length);
		try {
			Process process = new ProcessBuilder(command).inheritIO().start();
			if (process.waitFor() != 0) {
				throw new IOException("ffmpeg failed");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
