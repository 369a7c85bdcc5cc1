/*
 * Draws video frames onto a SurfaceView from a background thread. A producer hands in raw pixel
 * buffers through setBitmap, and BufferData keeps them. Each pass of the draw loop copies the
 * latest buffer into a bitmap and draws it scaled into dstRect, which adjustScreenSize works out
 * from the player's view type. Surface callbacks start and stop the loop. No frame is drawn until
 * updateVideoDimension has created videoFrame.
 */
package com.bridalio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.bridalio.core.Constants;
import com.bridalio.utils.CLog;

import java.nio.ByteBuffer;

public class SWScreenView extends SurfaceView implements Runnable, SurfaceHolder.Callback, Screen, Constants{
	String tag = SWScreenView.class.getSimpleName();
	// size of video frame
	public int widthVideo = 0;
	public int heightVideo = 0;
	// size of screen
	public int widthScreen = 0;
	public int heightScreen = 0;
	// size of scale after calculation
	public int widthScale = 0;
	public int heightScale = 0;

	private Thread drawThread = null;
	/**
	 * Written by the caller's thread and read by the draw loop, so volatile makes a stop request
	 * visible to the loop.
	 */
	private volatile boolean stopDraw = false;
	private boolean bDrawFrame = true;
	private int frameRate = 0;
	// destination rectangle of the scaled bitmap
	Rect dstRect = null;
	// timer interval of thread to draw video
	private int timerIntervale = 0;
	// paint used to draw frames (bitmap filtering option)
	private Paint paint = null;

	private final SurfaceHolder holder;

	/**
	 * Replaced whenever the video size changes, and is null until then.
	 */
	BufferData videoFrame;

	LiveStreamPlayer liveStreamPlayer;
	
	public SWScreenView(Context context, int width, int height,
			boolean postProcessing, LiveStreamPlayer livePlayer) {
		super(context);
		holder = getHolder();
		holder.addCallback(this);
		this.heightScreen = height;
		this.widthScreen = width;
		this.liveStreamPlayer = livePlayer;
		paint = new Paint();
		// Filtering smooths the bitmap when it is scaled into dstRect.
		paint.setFilterBitmap(postProcessing);
	}

	public Bitmap getVideoFrame() {
		return videoFrame != null ? videoFrame.getBitmap() : null;
	}
	
	public ByteBuffer getVideoBuffer() {
		return videoFrame != null ? videoFrame.getBuffer() : null;
	}
	
	public void setTimerInterval(int time) {
		CLog.i(tag, "time interval = " + time);
		this.timerIntervale = time;
	}

	public void setBitmap(ByteBuffer buff) {
		if (videoFrame != null) {
			videoFrame.setBitmap(buff);
		}
	}

	public void setDrawFrame(boolean bDraw) {
		this.bDrawFrame = bDraw;
	}

	public boolean getDrawFrame() {
		return bDrawFrame;
	}
	
	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
	}

	public void setFilterBitmap(boolean bFilter) {
		if (paint == null)
			paint = new Paint();
		this.paint.setFilterBitmap(bFilter);
	}

	public void ready() {
		stopDraw = false;
		bDrawFrame = true;
		// Starts a thread only when none is running, so repeated surface creation never runs two
		// draw loops on one holder.
		if (drawThread == null || !drawThread.isAlive()) {
			drawThread = new Thread(this, "thread draw");
			drawThread.start();
		}
	}

	public void stopDraw() {
		stopDraw = true;
	}

	public void stop() {
		// A zero interval makes the loop draw without sleeping between frames.
		timerIntervale = 0;
		if (videoFrame != null)
			videoFrame.clearBitmap();
	}

	public void stopDrawThread() {
		stopDraw = true;

		boolean retry = true;
		// The join is retried after each interrupt, so this returns only once the loop has exited
		// and the surface is no longer locked by it.
		while (retry) {
			try {
				if (drawThread != null)
					drawThread.join();
				retry = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		CLog.i(tag, "finish draw");
	}
	
	public void updateVideoDimension(int width, int height) {
		// Zero sizes are ignored, so the previous frame and rectangle stay in use.
		if (width != 0 && height != 0) {
			CLog.i(tag, "updateVideoDimension width=" + width + " height = "
					+ height);
			this.widthVideo = width;
			this.heightVideo = height;
			// The old bitmap is recycled before it is replaced; a draw pass still holding the old
			// frame skips it through the isRecycled check.
			if (videoFrame != null)
				videoFrame.clearBitmap();
			videoFrame = new BufferData(width, height);
			adjustScreenSize(liveStreamPlayer.getViewType());
		}
	}
	
	// 0: stretch to screen, 1: center crop, 2: fit inside and center
	public void adjustScreenSize(int type){
		CLog.i(tag, "AdjustScreenSize="+type);
		if (type == ADJUST_FULL_SCREEN){
			dstRect = new Rect(0, 0, widthScreen, heightScreen);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			setLayoutParams(lp);
		} else if (type == ADJUST_CROP){
			float ratioWidth = (float) widthScreen / (float) widthVideo;
			float ratioHeight = (float) heightScreen / (float) heightVideo;
			if (ratioWidth >= ratioHeight) {
				widthScale = widthScreen;
				heightScale = (int) (ratioWidth * heightVideo);
				dstRect = new Rect(0, (heightScreen - heightScale) / 2,
						widthScale, heightScale
								+ ((heightScreen - heightScale) / 2));
			} else {
				heightScale = heightScreen;
				widthScale = (int) (ratioHeight * widthVideo);
				dstRect = new Rect((widthScreen - widthScale) / 2, 0,
						widthScale + ((widthScreen - widthScale) / 2),
						heightScale);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			setLayoutParams(lp);
		} else if (type == ADJUST_FIT_TO_SCREEN){
			// With the same 1080x1920 screen and 1280x720 video, 0.84375 <= 2.667, so the width is
			// 1080 and the height is (int)(0.84375*720) = 607. The rectangle starts at 0,0 because
			// the view itself is sized 1080x607 and centred by the layout rule.
			float ratioWidth = (float) widthScreen / (float) widthVideo;
			float ratioHeight = (float) heightScreen / (float) heightVideo;
			if (ratioWidth <= ratioHeight) {
				widthScale = widthScreen;
				heightScale = (int) (ratioWidth * heightVideo);
				dstRect = new Rect(0, 0, widthScale,
						heightScale);
			} else {
				heightScale = heightScreen;
				widthScale = (int) (ratioHeight * widthVideo);
				dstRect = new Rect(0, 0, widthScale, heightScale);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					widthScale, heightScale);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(lp);
		}
		
		CLog.i(tag, "widthScreen = " + widthScreen);
		CLog.i(tag, "heightScreen = " + heightScreen);
		CLog.i(tag, "widthVideo = " + widthVideo);
		CLog.i(tag, "heightVideo = " + heightVideo);
		CLog.i(tag, "dstRect=" + dstRect.toString());
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		CLog.i(tag, "change size width = " + width + "height = " + height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		CLog.i(tag, "create surface");
		// The rectangle is recomputed here because the view type may have changed while the
		// surface was gone.
		adjustScreenSize(liveStreamPlayer.getViewType());
		ready();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		CLog.i(tag, "destroy surface");
		// Blocks until the loop exits, so the loop cannot lock a canvas on a surface that is being
		// destroyed.
		stopDrawThread();
	}

	@Override
	public void run() {

		while (!stopDraw) {
			if (bDrawFrame) {
				if (holder.getSurface().isValid()) {
					long starttick = System.currentTimeMillis();
					// Copied to a local so the whole pass uses one frame, even if
					// updateVideoDimension swaps videoFrame meanwhile.
					BufferData frame = videoFrame;
					Bitmap tempRGBSrc = frame != null ? frame.getBitmap() : null;
					if (tempRGBSrc == null) {
						try {
							// No buffer yet, or the copy failed, so the loop waits briefly before
							// polling again.
							Thread.sleep(40);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						Canvas c = holder.lockCanvas();
						
						if (c != null && dstRect!=null) {
							// Under the frame's lock, so stop or a size change cannot recycle the
							// bitmap while it is drawn; one recycled already is not drawn.
							synchronized (frame.lock) {
								if (!tempRGBSrc.isRecycled())
									c.drawBitmap(tempRGBSrc, null, dstRect, paint);
							}
							holder.unlockCanvasAndPost(c);
							// calculate remain time
							long endtick = System.currentTimeMillis();
							long dis = endtick - starttick;
							// For example, with a 40 ms interval and a 15 ms draw, the loop sleeps
							// 25 ms, which gives at most about 25 frames per second.
							if (dis < timerIntervale) {
								try {
									// frame rate control
									Thread.sleep(timerIntervale - dis);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
						}
					}
				} else {
					try {
						// The surface is not ready yet, so the loop polls again after 1 ms.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		CLog.i(tag, "exit thread draw");
	}

	class BufferData {
		/**
		 * Guards buff and bitmap between the producer, the draw loop and the clearing calls.
		 */
		Object lock = new Object();
		boolean valueSet = false;
		Bitmap bitmap = null;
		ByteBuffer buff = null;
		byte[] data = null;
		int test = 0;

		public BufferData(int widthSrc, int heightSrc) {
			// ARGB_8888: 4 bytes per pixel
			bitmap = Bitmap.createBitmap(widthSrc, heightSrc,
					Bitmap.Config.ARGB_8888);
		}

		Bitmap getBitmap() {
			synchronized (lock) {
				if (buff != null) {
					try {
						// Rewinds so that each copy reads the pixels from the start, whatever the
						// buffer's position was left at. The buffer must hold at least
						// width*height*4 bytes. A failed copy is logged and null is returned.
						buff.rewind();
						bitmap.copyPixelsFromBuffer(buff);
						return bitmap;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		ByteBuffer getBuffer() {
			synchronized (lock) {
				if (buff != null) {
					try {
						return buff;
					} catch (Exception e) {
					}
				}
			}
			return null;
		}

		// set bitmap data
		void setBitmap(ByteBuffer values) {
			synchronized (lock) {
				// Only the reference is stored, so the producer's later writes into that buffer
				// appear on the next draw.
				this.buff = values;
			}
		}

		// clear
		void clearBitmap() {
			synchronized (lock) {
				if (bitmap != null)
					bitmap.recycle();
			}
		}
	}
}
