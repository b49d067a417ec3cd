package com.obnebex.novods;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;

/**
 * The host's surfaces. Robolectric's SurfaceView has none (its holder's lockCanvas gives null), so
 * what a section draws there would never show. Here a SurfaceView gets a surface of its laid-out
 * size once it is attached: the app draws into it by lockCanvas/unlockCanvasAndPost, paced at one
 * frame in 16 ms as a display paces it, and the view shows the last frame posted.
 * A VideoView has no surface either: the host has no decoders, so it plays a local file as
 * AppHost.MEDIA_MS of black and fails on any other source, as it fails on a stream it cannot reach.
 * Both shadows are registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowVideoView {
	/** Robolectric's VideoView shadow (what tests read through shadowOf stays as it was), plus playing. */
	@Implements(VideoView.class)
	public static class Video extends HostSurfaceView {
		private final Handler m_handler = new Handler(Looper.getMainLooper());
		private MediaPlayer m_player = null;	// the prepared clip
		private int m_opened = 0;
		private boolean m_wanted = false;	// start() asked for playing
		private long m_startedAt = -1;	// uptime playing began, -1 while it does not play
		private int m_position = 0;
		private final Runnable m_end = () -> {
			m_startedAt = -1;
			m_position = 0;
			if (m_player.isLooping()) {
				play();
			} else {
				m_wanted = false;
				if (getOnCompletionListener() != null)
					getOnCompletionListener().onCompletion(m_player);
			}
		};

		private void open(String source) {
			close();
			final int opened = ++m_opened;
			final String path = source.replaceFirst("^file://", "");
			m_handler.post(() -> {
				if (opened != m_opened)
					return;
				MediaPlayer player = new MediaPlayer();
				try {
					if (!new File(path).isFile())
						throw new java.io.IOException(path);
					player.setDataSource(path);
					player.prepare();
				} catch (Exception e) {
					if (getOnErrorListener() != null)
						getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					return;
				}
				m_player = player;
				if (getOnPreparedListener() != null)
					getOnPreparedListener().onPrepared(player);
				play();
			});
		}

		private void play() {
			if (m_player == null || !m_wanted || m_startedAt >= 0)
				return;
			m_startedAt = SystemClock.uptimeMillis();
			m_handler.postDelayed(m_end, Math.max(0, AppHost.MEDIA_MS - m_position));
		}

		private void hold() {
			if (m_startedAt < 0)
				return;
			m_position += (int) (SystemClock.uptimeMillis() - m_startedAt);
			m_startedAt = -1;
			m_handler.removeCallbacks(m_end);
		}

		private void close() {
			hold();
			m_opened++;
			m_player = null;
			m_position = 0;
		}

		@Implementation
		protected void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
			super.setOnPreparedListener(l);
		}

		@Implementation
		protected void setOnErrorListener(MediaPlayer.OnErrorListener l) {
			super.setOnErrorListener(l);
		}

		@Implementation
		protected void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
			super.setOnCompletionListener(l);
		}

		@Implementation
		protected void setVideoPath(String path) {
			super.setVideoPath(path);
			open(path);
		}

		@Implementation
		protected void setVideoURI(Uri uri) {
			super.setVideoURI(uri);
			open(uri.toString());
		}

		@Implementation
		protected void start() {
			super.start();
			m_wanted = true;
			play();
		}

		@Implementation
		protected void pause() {
			super.pause();
			m_wanted = false;
			hold();
		}

		@Implementation
		protected void stopPlayback() {
			super.stopPlayback();
			m_wanted = false;
			close();
		}

		@Implementation
		protected void suspend() {
			super.suspend();
			hold();
		}

		@Implementation
		protected void resume() {
			super.resume();
			play();
		}

		@Implementation
		protected boolean isPlaying() {
			return m_startedAt >= 0;
		}

		@Implementation
		protected boolean canPause() {
			return super.canPause();
		}

		@Implementation
		protected void seekTo(int ms) {
			super.seekTo(ms);
			boolean playing = m_startedAt >= 0;
			hold();
			m_position = ms;
			if (playing)
				play();
		}

		@Implementation
		protected int getCurrentPosition() {
			return m_position + (m_startedAt >= 0 ? (int) (SystemClock.uptimeMillis() - m_startedAt) : 0);
		}

		@Implementation
		protected int getDuration() {
			return m_player == null ? -1 : AppHost.MEDIA_MS;
		}
	}

	@ForType(SurfaceView.class)
	interface Real {
		@Direct
		void dispatchDraw(Canvas canvas);
	}

	@RealObject
	private SurfaceView m_view;
	private final Surface m_surface = new Surface();

	@Implementation
	protected SurfaceHolder getHolder() {
		if (m_view instanceof VideoView)
			return getFakeSurfaceHolder();
		return m_surface;
	}

	@Implementation
	protected void onAttachedToWindow() {
		if (m_view instanceof VideoView)
			return;
		m_view.removeOnLayoutChangeListener(m_surface);
		m_view.addOnLayoutChangeListener(m_surface);
		m_view.removeOnAttachStateChangeListener(m_surface);
		m_view.addOnAttachStateChangeListener(m_surface);
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		if (m_view instanceof VideoView) {
			Reflector.reflector(Real.class, m_view).dispatchDraw(canvas);
			return;
		}
		synchronized (m_surface) {
			if (m_surface.m_front != null)
				canvas.drawBitmap(m_surface.m_front, 0, 0, null);
		}
	}

	private class Surface extends FakeSurfaceHolder implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
		private Bitmap m_back, m_front;
		private long m_posted = 0;

		@Override
		public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
			if (r - l <= 0 || b - t <= 0 || (m_front != null && m_front.getWidth() == r - l && m_front.getHeight() == b - t))
				return;
			boolean created = m_front != null;
			synchronized (this) {
				m_back = Bitmap.createBitmap(r - l, b - t, Bitmap.Config.ARGB_8888);
				m_front = Bitmap.createBitmap(r - l, b - t, Bitmap.Config.ARGB_8888);
			}
			for (SurfaceHolder.Callback c : getCallbacks()) {
				if (!created)
					c.surfaceCreated(this);
				c.surfaceChanged(this, PixelFormat.RGBA_8888, r - l, b - t);
			}
		}

		@Override
		public void onViewAttachedToWindow(View v) {
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			if (m_front == null)
				return;
			for (SurfaceHolder.Callback c : getCallbacks())
				c.surfaceDestroyed(this);
			synchronized (this) {
				m_front = m_back = null;
			}
		}

		@Override
		public Canvas lockCanvas() {
			long wait = m_posted + 16 - System.currentTimeMillis();
			if (wait > 0 && wait <= 16) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return null;
				}
			}
			synchronized (this) {
				return m_back == null ? null : new Canvas(m_back);
			}
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				if (m_back == null)
					return;
				Bitmap frame = m_front;
				m_front = m_back;
				m_back = frame;
			}
			m_posted = System.currentTimeMillis();
			m_view.postInvalidate();
		}

		@Override
		public Rect getSurfaceFrame() {
			Bitmap frame = m_front;
			return frame == null ? new Rect() : new Rect(0, 0, frame.getWidth(), frame.getHeight());
		}
	}
}
