package com.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows one panorama bitmap on a sphere and redraws only on requestRender, so any change to angle
 * or rate needs one to appear.
 */
public class BQLPicView extends GLSurfaceView implements Renderer, OnGestureListener, OnTouchListener
{
	private static final String TAG = "BQLPicView";
	//手势滑动检测器
	private GestureDetector mDetector=null;
	private Context mContext;
	//触摸全景图后，坐标根据触屏拖动距离按比例旋转
	private final float TOUCH_SCALE_FACTOR = 1.0f;
	//本次位置坐标
	private float mPreviousX;
	private float mPreviousY;
	//双点触碰时，两次點之间的距离
	protected float mPreviousDistance = 0f;
	//双点触碰时缩放的边界值：MIN为mRate上限，MAX为mRate下限
	final public static float BQL_PIC_MIN_RATE = 4.5f;
	final public static float BQL_PIC_MAX_RATE = 0.1f;
	//X/Y方向的角度以及缩放比例，volatile能够线程安全读取
	protected volatile float mAngleX = - 90.0f;
	protected volatile float mAngleY = 0.0f;
	protected volatile float mRate = 3.2f;
	//全景画廊绘制器
	private TextureDrawer mDirectDrawer;
	//bitmap，方便Activity传过来全景图
	private Bitmap mBitmap;
	
	/**
	 * Both standard constructors always throw, so this view cannot be inflated from a layout; only
	 * the bitmap constructor works.
	 */
	public BQLPicView(Context context) {
		super(context);
		Log.e(TAG, "can NOT create BQLPicView in this way");
		throw new IllegalArgumentException("can NOT create BQLPicView in this way");
	}

	public BQLPicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.e(TAG, "can NOT create BQLPicView in this way");
		throw new IllegalArgumentException("can NOT create BQLPicView in this way");
	}

	/**
	 * The view takes over the bitmap: it is uploaded again on every new GL surface and recycled
	 * when the view is detached, so the caller must not use it afterwards.
	 */
	public BQLPicView(Context context, Bitmap bitmap) {
		super(context);
		mContext = context;
		if(bitmap == null)
		{
			throw new IllegalArgumentException("BQLPicView bitmap is null");
		}
		//导入bitmap资源
		mBitmap = bitmap;
		setEGLContextClientVersion(2);
		//绘制器的GL资源在onSurfaceCreated中（GL线程）创建
		mDirectDrawer = new TextureDrawer();
		//Set the Renderer for drawing on the GLSurfaceView
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mDetector = new GestureDetector(this.getContext(), this);
		//给BQLPicView设置触摸监听，交给手势检测器处理
		setOnTouchListener(this);
		// Being long-clickable makes the view's own onTouchEvent consume the stream, so later move
		// events keep arriving.
		setLongClickable(true);
		mDetector.setIsLongpressEnabled(true);
	}
	
	//抽象接口函数，必须要实现
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(TAG, "onSurfaceCreated...");
		//在GL线程中上传纹理并创建着色器程序，每个新的GL上下文都要重新上传
		mDirectDrawer.loadTexture(mBitmap);
	}

	//抽象接口函数，必须要实现
	@Override
	public void onDrawFrame(GL10 gl) {
		//调用全景画廊绘制器进行绘制
		mDirectDrawer.drawFrame(mAngleX, mAngleY, mRate);		
	}

	//抽象接口函数，必须要实现
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i(TAG, "onSurfaceChanged...");
		//根据宽高比设置初始缩放比例
		if(width > height)
		{
			// Replaces any earlier rate on every size change. 1920x1080 gives 1.5+1.78=3.28;
			// 1080x1920 gives 2.2+1.78=3.98.
			mRate = 1.5f+width*1.0f/height;
		}
		else
		{
			mRate = 2.2f+height*1.0f/width;
		}
		mDirectDrawer.resize(width, height, mRate);
	}

	//新创建一个外部接口用来不同方式设置mRate、mAngleX、mAngleY
	public final void setRenderRate(float rate, boolean flush)
	{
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
	
	//这个接口函数可以在onSurfaceCreated()之前调用用来设置
	public final void setInitRateAngleXY(float rate, float x,float y)
	{
		mRate = rate;
		mAngleX = x;
		mAngleY = y;
	}
	
	//获取当前的角度的接口方便调用后记录角度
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
    public boolean onTouchEvent(MotionEvent event) {
        // Number of pointers/fingers.
        int numberOfPointers = event.getPointerCount();
        // Action that was performed.
        int action = event.getAction();
 
        float currentDistance = 0f;
        // Only unmasked ACTION_MOVE with exactly two pointers zooms. Every two-pointer event keeps
        // its distance, so the first move is compared with where the fingers landed.
        if (numberOfPointers == 2) {
            // Calculate absolute difference (of the x's and y's).
            int absDifferenceX = Math.abs((int) event.getX(0) - (int) event.getX(1));
            int absDifferenceY = Math.abs((int) event.getY(0) - (int) event.getY(1));
 
            // Use Pythagoras theorem.
            currentDistance = (float) Math.sqrt((absDifferenceX * absDifferenceX) + (absDifferenceY * absDifferenceY));
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // Change of the distance since the last event
                    float difference = currentDistance - mPreviousDistance;
 
                    // Fingers moving apart: zoom in
                    if (difference > 0) {
                        // The step is a fixed 0.05 per move event, so zoom speed follows the event
                        // rate, not finger travel.
                        mRate -= 0.05;
                        if(mRate <= BQL_PIC_MAX_RATE)
                        	mRate = BQL_PIC_MAX_RATE;
                    }
 
                    // Fingers moving together: zoom out
                    if (difference < 0) {
                        mRate += 0.05;
                        if(mRate >= BQL_PIC_MIN_RATE)
                        	mRate = BQL_PIC_MIN_RATE;
                    }
 
                    requestRender();
                    System.out.println("mRate is: " + mRate);
                    break;
                default:
                    break;
            }
            mPreviousDistance = currentDistance;
        }
        return super.onTouchEvent(event);
    }
    
    //把触摸事件交给手势检测器，由onScroll旋转视角
    public boolean onTouch(View v, MotionEvent event) {
    	// Returning false lets onTouchEvent run too, so scroll and pinch both see every event.
    	mDetector.onTouchEvent(event);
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
		// GestureDetector reports distance as previous minus current position; 100 px of drag
		// turns the view 10 degrees. mAngleX is never wrapped.
		float dx = distanceX * TOUCH_SCALE_FACTOR / 10;
		float dy = distanceY * TOUCH_SCALE_FACTOR / 10;
		mAngleX += dx;
		// Vertical angle is clamped to the range -90 to +90
		if ((mAngleY + dy) >= 90) {
			mAngleY = 90;
		} else if ((mAngleY + dy) <= -90) {
			mAngleY = -90;
		} else {
			mAngleY += dy;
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
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		//GL线程已退出，释放bitmap
		if(mBitmap != null){
			Log.d(TAG, "recycle mBitmap");
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		
	}
}
