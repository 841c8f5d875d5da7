/*
 * Shows a video stream on a GL surface and hands the Surface it draws into to one registered
 * IBQLViewCallback. Each surface creation gets a SurfaceTexture from the drawer, wraps it in a
 * Surface and passes it to the callback, which is also told of size changes and, on pause, of the
 * Surface's end. The SurfaceTexture's frame signal only sets a flag on the drawer, and every frame
 * the drawer is drawn with the shared angle and rate fields. Touch input takes two paths:
 * onTouchEvent turns two-finger moves into rate steps, and onTouch feeds the gesture detector,
 * whose onScroll turns drags into angle changes.
 */
package com.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnTouchListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BQLVideoView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, Renderer, OnGestureListener, OnTouchListener {
	private static String TAG = "BQLVideoView";
	//手势滑动检测器
	private GestureDetector mGestureDetector=null;
	//触摸全景图后，坐标根据触屏拖动距离按比例旋转
	private final float TOUCH_SCALE_FACTOR = 1.0f;
	//本次位置坐标
	private float mPreviousX = 0.0f;
	private float mPreviousY = 0.0f;
	//双点触碰时，两次點之间的距离
	protected float mPreviousDistance = 0f;
	//X/Y方向的角度以及缩放比例，volatile能够线程安全读取
	protected volatile float mAngleX = - 90.0f;
	protected volatile float mAngleY = 0.0f;
	/**
	 * Smaller values zoom in; onSurfaceChanged overwrites this with a value derived from the
	 * aspect ratio on every resize.
	 */
	protected volatile float mRate = 3.2f;
	//与TextureRenderer纹理关联的SurfaceTexture
	private SurfaceTexture mSurfaceTexture = null;
	//视频纹理绘制器
	private TextureRenderer mDirectDrawer = null;
    /**
     * Wraps mSurfaceTexture and is what the callback receives; it is released and replaced on the
     * next onSurfaceCreated.
     */
    private Surface mSurface = null;        
    //双指缩放时mRate的边界值：MIN为上限，MAX为下限
	final public static float BQL_VIDEO_MIN_RATE = 4.5f;
	final public static float BQL_VIDEO_MAX_RATE = 0.1f;
    /**
     * Called on the GL thread, from onSurfaceCreated, onSurfaceChanged and the event queued in
     * onPause.
     */
    private IBQLViewCallback mCallback = null;
	    
    /**
     * addCallback must be called before the GL surface is created; onSurfaceCreated,
     * onSurfaceChanged and onPause call mCallback without a null check.
     */
    public BQLVideoView(Context context) {
		super(context);
		// Must come before setRenderer. No render mode is set, so GLSurfaceView redraws
		// continuously and new video frames show without requestRender.
		setEGLContextClientVersion(2);
		mDirectDrawer = new TextureRenderer();
		setRenderer(this);
		// onTouch returns false, so the view still calls onTouchEvent; both the gesture detector
		// and the pinch code see every event.
		this.setOnTouchListener(this);
		this.setLongClickable(true);
		mGestureDetector = new GestureDetector(this.getContext(), this);
		mGestureDetector.setIsLongpressEnabled(true);
	}
	
	/**
	 * Same setup as the one-argument constructor, used when the view is inflated from layout XML.
	 */
	public BQLVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		mDirectDrawer = new TextureRenderer();
		setRenderer(this);
		this.setOnTouchListener(this);
		this.setLongClickable(true);
		mGestureDetector = new GestureDetector(this.getContext(), this);
		mGestureDetector.setIsLongpressEnabled(true);
	}

    //设置Surface事件回调，只保留最后设置的一个
    public final void addCallback(IBQLViewCallback cb){
    	// A second call only logs a warning and replaces the first callback.
    	if(mCallback != null)
    	{
    		Log.w(TAG, "addCallback twice! last one is " + cb);
    	}
    	mCallback = cb;
    }
    
	//这个接口函数可以在onSurfaceCreated()之前调用用来设置
	public final void setInitRateAngleXY(float rate, float x,float y)
	{
		// The rate set here lasts only until onSurfaceChanged recomputes mRate from the surface
		// size; the angles are kept.
		mRate = rate;
		mAngleX = x;
		mAngleY = y;
	}
    
	public final void setRenderRate(float rate, boolean flush)
	{
		// Not clamped to the pinch range; any value is passed straight to the drawer.
		mRate = rate;
		if(flush)
			this.requestRender();
	}
	
	public final void setRenderAngleXY(float x, float y, boolean flush)
	{
		mAngleX = x;
		mAngleY = y;
		if(flush)
			this.requestRender();
	}
	
	public final float getAngleX()
	{
		return mAngleX;
	}
	
	public final float getAngleY()
	{
		return mAngleY;
	}
	
	public final float getRate()
	{
		return mRate;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		Log.d(TAG, "GLSurfaceView onPause Called, onSurfaceCreated will callback again");
		// The Surface handed out ends here; queued events run on the GL thread before it pauses.
		final Surface surface = mSurface;
		queueEvent(new Runnable() {
			public void run() {
				mCallback.surfaceDestroyed(surface);
			}
		});
		super.onPause();
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Number of pointers/fingers.
        int numberOfPointers = event.getPointerCount();
        // Action that was performed.
        int action = event.getAction();
 
        float currentDistance = 0f;
        // Pinch works as in BQLPicView: a fixed 0.05 step per move event, kept within 0.1 to 4.5.
        if (numberOfPointers == 2) {
            // Calculate absolute difference (of the x's and y's).
            int absDifferenceX = Math.abs((int) event.getX(0) - (int) event.getX(1));
            int absDifferenceY = Math.abs((int) event.getY(0) - (int) event.getY(1));
 
            // Use Pythagoras theorem.
            currentDistance = (float) Math.sqrt((absDifferenceX * absDifferenceX) + (absDifferenceY * absDifferenceY));
            // Each move changes the rate by a fixed 0.05 however far the fingers went; from 3.2,
            // ten spreading moves give 2.7.
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // Change of the distance since the last event
                    float difference = currentDistance - mPreviousDistance;
 
                    // Fingers moving apart: zoom in
                    if (difference > 0) {
                        mRate -= 0.05;
                        if(mRate <= BQL_VIDEO_MAX_RATE)
                        	mRate = BQL_VIDEO_MAX_RATE;
                    }
 
                    // Fingers moving together: zoom out
                    if (difference < 0) {
                        mRate += 0.05;
                        if(mRate >= BQL_VIDEO_MIN_RATE)
                        	mRate = BQL_VIDEO_MIN_RATE;
                    }
 
                    requestRender();
                    break;
                default:
                    break;
            }
            // Stored for every two-pointer event, including pointer-down, so the first move
            // compares with the landing distance; one-pointer events leave it unchanged.
            mPreviousDistance = currentDistance;
        }
        return super.onTouchEvent(event);
    }
    
    //把触摸事件交给手势检测器，由onScroll旋转视角
    public boolean onTouch(View v, MotionEvent event) {
    	mGestureDetector.onTouchEvent(event);
        return false;
    }
	
	//当按下屏幕的时候
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	//点击屏幕后还未来及产生onScroll事件
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
	//当快速接触并离开屏幕时
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	//当在屏幕上滑动(1、水平方向；2、垂直方向)
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is the previous minus the current position, so a 100 px drag to the right
		// gives dx = -10 and raises mAngleX by 10 degrees.
		float dx = distanceX * TOUCH_SCALE_FACTOR / 10;
		float dy = distanceY * TOUCH_SCALE_FACTOR / 10;
		mAngleX -= dx;
		// Vertical angle is clamped to the range -90 to +90
		if ((mAngleY - dy) >= 90) {
			mAngleY = 90;
		} else if ((mAngleY - dy) <= -90) {
			mAngleY = -90;
		} else {
			mAngleY -= dy;
		}		
		requestRender();
		return false;
	}
	
	//当在屏幕上长时间按下
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	//当快速在屏幕上滑动时
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(TAG, "onSurfaceCreated...");
		//暂停后GL表面重建时，先释放上一次的Surface和SurfaceTexture
		if(mSurface != null)
			mSurface.release();
		if(mSurfaceTexture != null)
			mSurfaceTexture.release();
		//创建与视频纹理关联的SurfaceTexture，并通过回调交给使用者
		mSurfaceTexture = mDirectDrawer.createSurfaceTexture();
		if(mSurfaceTexture != null)
		{
			//帧可用时通知绘制器更新纹理
			mSurfaceTexture.setOnFrameAvailableListener(this);
			// Resets the drawer's frame flag for the new texture; the listener set above raises it
			// again when a frame arrives.
			mDirectDrawer.setFrameAvailable(false);
			mSurface = new Surface(mSurfaceTexture);
			mCallback.surfaceCreated(mSurface);
		}
		else
		{
			// With no texture the callback still gets surfaceCreated, and later surfaceChanged and
			// surfaceDestroyed, all with a null Surface.
			mSurface = null;
			mCallback.surfaceCreated(null);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		//调用全景画廊绘制器进行绘制
		mDirectDrawer.drawFrame(mAngleX, mAngleY, mRate);		
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		//根据宽高比设置初始缩放比例
		if(width > height)
		{
			// Example: 1920 x 1080 gives 1.5 + 1.78 = 3.28; 1080 x 1920 gives 2.2 + 1.78 = 3.98.
			mRate = 1.5f+width*1.0f/height;
		}
		else
		{
			mRate = 2.2f+height*1.0f/width;
		}		
		Log.i(TAG, "onSurfaceChanged... " + "width " + width + " height " + height + " mRate " + mRate);
		mDirectDrawer.resize(width, height, mRate);
		// The format argument passed here is always 0.
		mCallback.surfaceChanged(mSurface, 0, width, height);
	}

	@Override
	/* Called when a new frame is available in the SurfaceTexture,
	 * possibly on an arbitrary thread.
	 * 只有在onSurfaceCreated中注册监听后才会被回调
	 */
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Only sets a flag and does no GL work, since this may run off the GL thread.
		mDirectDrawer.setFrameAvailable(true);
	}	
}
