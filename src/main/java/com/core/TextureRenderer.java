package com.core;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

/**
 * Draws SurfaceTexture frames on the inside of a SphereMesh. Apart from the constructor and
 * setFrameAvailable, every method issues GL calls and needs a current GL context.
 */
public final class TextureRenderer 
{	
	////////////////////////////////////////////////// Class Variables ///////////////////////////////////////////////
	
	private static String TAG = "DirectDrawer";
	
	private int positionHandle;
	private int texCoordHandle;	
	private int mvpHandle;
	private int texMatrixHandle;
	private int vertexCount;
	private int program;
	private int textureId;
	
	private float fieldOfView = 0.0f;
	/**
	 * Set only by resize. drawFrame builds its projection from it every frame, so resize must run
	 * before the first draw.
	 */
	private float aspectRatio;
	
	/**
	 * Identity until the first frame is latched, so early draws use the mesh coordinates
	 * unchanged.
	 */
	private float[] texMatrix = new float[16];
	private float[] mvpMatrix = new float[16];
	private float[] modelMatrix = new float[16];
	private float[] viewMatrix = new float[16];
	private float[] modelViewMatrix = new float[16];
	private float[] projectionMatrix = new float[16];
	
	/**
	 * Guarded by the lock on this in both setFrameAvailable and drawFrame.
	 */
	private boolean frameAvailable = false;
	
	private SphereMesh mesh;
	
	private SurfaceTexture surfaceTexture;
    
    private static int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;		//external texture target
                                                                                        // required to ID
                                                                                        //the samplerExternalOES
                                                                                        // used
    									// in the fragment shader...
    	
	private final String vertexShaderSource =
	    	"uniform mat4 uMVPMatrix;\n" +
	    	"uniform mat4 uSTMatrix;\n" +
	    	"attribute vec4 aPosition;\n" +
	    	"attribute vec4 aTextureCoord;\n" +
	    	"varying vec2 vTextureCoord;\n" +
	    	"void main() {\n" +
	    	"  gl_Position = uMVPMatrix * aPosition;\n" +
	    	"  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
	    	"}\n";

	/**
	 * The #extension line must come before any other code. Fragment shaders in GLES 2.0 have no
	 * default float precision, hence the precision line.
	 */
	private final String fragmentShaderSource =
	    	"#extension GL_OES_EGL_image_external : require\n" +
	    	"precision mediump float;\n" +
	    	"varying vec2 vTextureCoord;\n" +
	    	"uniform samplerExternalOES sTexture;\n" +
	    	"void main() {\n" +
	    	"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
	    	"}\n";

			
	//////////////////////////////////// Class Constructor ///////////////////////////////////////////
	public TextureRenderer()
	{
	 	this.mesh = new SphereMesh();
		// Only fills Java buffers, so no GL context is needed here; gives 15552 at the 5° step.
		this.vertexCount = this.mesh.buildSphere();        
	
	    Matrix.setIdentityM(this.texMatrix, 0);
					
	}

	////////////////////////////////////// Class Logic ////////////////////////////////////////////////
	
	/* 
	 * Creates the surface texture as well as the appropriate shader program and shader handles, and camera matrices
	 * for eventual rendering of frames.
	 */
	public final SurfaceTexture createSurfaceTexture()
	{		
		// Depth testing stays enabled in the context, and drawFrame clears the depth buffer every
		// frame to match.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
        	//Position the eye at the origin.

		final float eyeX = 0.0f;
		final float eyeY = 0.0f;
		final float eyeZ = 0.0f;

		
		//We are looking toward the distance
		final float lookX = 0.0f;
		final float lookY = 0.0f;
		final float lookZ = -5.0f;

		
		//Set our up vector. This is where our head would be pointing were we holding the camera.		
        final float upX = 0.0f;
        final float upY = -1.0f;
        final float upZ = 0.0f;

        
        // drawFrame recomputes viewMatrix each frame, so this setting only holds until the first
        // draw.
        Matrix.setLookAtM(this.viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

        // Stays 0 if any compile, create or link step fails.
        int program = 0;
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, this.vertexShaderSource);
        if (vertexShader != 0)
        {
        	int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,this.fragmentShaderSource);
        	if (fragmentShader != 0)
        	{
        		program = GLES20.glCreateProgram();

        		//Print link error info if necessary
        		if (program != 0)
	    		{
	    			GLES20.glAttachShader(program, vertexShader);
	    			checkGlError("glAttachShader");
	    			GLES20.glAttachShader(program, fragmentShader); 
	    			checkGlError("glAttachShader");
	    			GLES20.glLinkProgram(program);
	            
	    			int[] linkStatus = new int[1];
	    			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
	    			if (linkStatus[0] != GLES20.GL_TRUE) 
	    			{
	    				Log.e(TAG, "Could not link program: ");
	    				Log.e(TAG, GLES20.glGetProgramInfoLog(program));
	    				GLES20.glDeleteProgram(program);
	    				program = 0;
	    			}
	    		}
        	}
        }
	    
	    	this.program = program;
	    	// Returns null, without creating a texture, when the program could not be built.
	    	if (this.program == 0)
	    	{
	    		return null;
	    	}
	        
	    	//Get handles for the shader variables
	    	this.positionHandle = GLES20.glGetAttribLocation(this.program, "aPosition");
	    	checkGlError("glGetAttribLocation aPosition");
	    	// −1 means the name is not an active attribute in the linked program.
	    	if (this.positionHandle == -1) 
	    	{
	    		throw new RuntimeException("Could not get attrib location for aPosition");
	    	}
	        
	    	this.texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
	    	checkGlError("glGetAttribLocation aTextureCoord");
	    	if (this.texCoordHandle == -1) 
	    	{
	    		throw new RuntimeException("Could not get attrib location for aTextureCoord");
	        	}
	        
	    	//Get handles for the shader matrices
	    	this.mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
	    	checkGlError("glGetUniformLocation uMVPMatrix");
	    	if (this.mvpHandle == -1) 
	    	{
	    		throw new RuntimeException("Could not get attrib location for uMVPMatrix");
	    	}
	
	    	this.texMatrixHandle = GLES20.glGetUniformLocation(this.program, "uSTMatrix");
	    	checkGlError("glGetUniformLocation uSTMatrix");
	    	if (this.texMatrixHandle == -1) 
	    	{
	    		throw new RuntimeException("Could not get attrib location for uSTMatrix");
	    	}
	
	    	//create the external texture to pass to the required texture target 
		//(and samplerExternalOES declaration in fragment shader)
	    	int[] textures = new int[1];
	    	GLES20.glGenTextures(1, textures, 0);
	    
	    	this.textureId = textures[0];
	    	GLES20.glBindTexture(textureTarget, this.textureId);
	    	// External textures have no mipmaps, so only NEAREST or LINEAR are valid minification
	    	// filters.
	    	GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    	
            //create the surface texture to return.
	    	this.surfaceTexture = new SurfaceTexture(this.textureId);
	        
	    	return this.surfaceTexture;
	}
	
	/**
	 * Renders a frame.
	 * @param yaw The rotation around the y axis.
	 * @param pitch The rotation around the x axis.
	 * @param zoom The zoom amount.
	 */
	public final void drawFrame(float yaw, float pitch, float zoom) 
	{
		//get the latest frame from the surface texture
		synchronized(this)
		{
			if (frameAvailable) 
			{
				// Latches only the most recent frame. The transform can change from frame to
				// frame, so it is read again after each update.
				surfaceTexture.updateTexImage();
				surfaceTexture.getTransformMatrix(texMatrix);
				frameAvailable = false;
			} 
		}
		
	    	//Clear the rendering surface
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	
		//Cull the front faces so the inside of the sphere is rendered
		GLES20.glEnable(GLES20.GL_CULL_FACE);
	    	GLES20.glCullFace(GLES20.GL_FRONT);
	    		    
	    	//Set the shader program
	    	GLES20.glUseProgram(this.program);
	    	checkGlError("glUseProgram");
	        	
	    	//set the active texture unit to texture.GL_TEXTURE0 and bind the preview frame texture
	    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    	// sTexture is never set, so it keeps its default of 0 and samples this unit.
	    	GLES20.glBindTexture(textureTarget, this.textureId);
		
	    	// Prepare the geometry data
	    	this.mesh.vertexBuffer.position(0);
	
		// Reads from the buffer's current position, hence the rewind to 0 above. Stride 12 = 3
		// floats · 4 bytes, matching the tightly packed mesh.
		GLES20.glVertexAttribPointer(this.positionHandle, 
				SphereMesh.coordsPerVertex, 
				GLES20.GL_FLOAT, 
				false, 
				this.mesh.vertexStride, 
				this.mesh.vertexBuffer);        
	    	checkGlError("glVertexAttribPointer maPosition");
	    	GLES20.glEnableVertexAttribArray(this.positionHandle);
	    	checkGlError("glEnableVertexAttribArray maPositionHandle");
	    	
	    	this.mesh.textureBuffer.position(0);
	    	// Rewound for the same reason; stride 8 = 2 floats · 4 bytes.
	    	GLES20.glVertexAttribPointer(this.texCoordHandle, SphereMesh.texCoordsPerVertex,
	    		GLES20.GL_FLOAT, false, this.mesh.textureStride, this.mesh.textureBuffer);        
	    	checkGlError("glVertexAttribPointer maTextureHandle");
	    	GLES20.glEnableVertexAttribArray(this.texCoordHandle);
	    	checkGlError("glEnableVertexAttribArray maTextureHandle");
			
		//Apply a ModelView Projection transformation
	    	Matrix.setIdentityM(this.modelMatrix, 0);
	    
	    	// Field of view grows 15° per zoom unit: zoom 0 gives 45°, zoom 2 gives 75°.
	    	this.fieldOfView = 45.0f + zoom * 15.0f;		// handle zoom
		// Capped at 80°. The near plane of 0.001 keeps the surrounding unit-sphere wall from being
		// clipped.
		Matrix.perspectiveM(this.projectionMatrix, 0, (float)Math.min(80.0, this.fieldOfView), this.aspectRatio, 0.001f, 1000.0f);
		// Past 80° the eye backs out along +z instead: a 100° field of view gives 2.0, outside
		// the unit sphere. Below that the eye stays at 0.0015, never exactly at the origin, where
		// eye and target would coincide.
		final float eyeZ = (float)Math.max(0.015, this.fieldOfView - 80.0) / 10.0f;
	    	Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, eyeZ, 0f, 0f, 0f, 0.0f, -1f, 0.0f);
	    
	 
		//handle the 3d space perspective.
	    	Matrix.multiplyMM(this.modelViewMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
	    	Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.modelViewMatrix, 0);
	    
	    	// apply the 3d perspective to the texture
	    	Matrix.rotateM(this.mvpMatrix, 0, pitch, 1.0f, 0.0f, 0.0f);
	    	Matrix.rotateM(this.mvpMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
	    		    
 
		//Upload the MVP and texture matrices to the shader
	    	GLES20.glUniformMatrix4fv(this.mvpHandle, 1, false, this.mvpMatrix, 0);
	    	// Maps the mesh's (s, t) into the frame's texture space. The vec4 aTextureCoord
	    	// supplies z = 0 and w = 1, so the translation part applies.
	    	GLES20.glUniformMatrix4fv(this.texMatrixHandle, 1, false, this.texMatrix, 0);	
	
		//draw the sphere
	    	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertexCount);
	    	checkGlError("glDrawArrays");	    
	}
	
	/**
	 * Signal method to notify the rendering process to render a frame.
	 * @param frameAvailable frame available true, frame not available - false.
	 */
	public final void setFrameAvailable(boolean frameAvailable)
	{
		// The lock also publishes the flag to whichever thread runs drawFrame next.
		synchronized(this)
		{
			this.frameAvailable = frameAvailable;
		}
	}
	
	public final void resize(int width, int height, float rate)
	{
		// Set the OpenGL viewport to fill the entire surface.
		GLES20.glViewport(0, 0, width, height);
		// Height must be non-zero. drawFrame rebuilds projectionMatrix from aspectRatio alone, so
		// the matrix set on the next line is replaced at the next draw.
		this.aspectRatio = (float)width/height;
		Matrix.perspectiveM(this.projectionMatrix, 0, 45.0f, this.aspectRatio+rate, 0.001f, 1000.0f);														
	}
	
	private static int compileShader(int type, String source) 
	{      
	     	// Returns 0 on any failure; a shader that fails to compile is deleted first.
	     	int shader = GLES20.glCreateShader(type);
	         if (shader != 0)	
	         {
	             GLES20.glShaderSource(shader, source);
	             GLES20.glCompileShader(shader);
	             
	             int[] compileStatus = new int[1];
	             GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
	             if (compileStatus[0] == 0) 
	             {
	             	Log.e(TAG, "Could not compile shader " + type + ":");
	             	Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
	             	GLES20.glDeleteShader(shader); 
	             	shader = 0;
	             }
	         }
	         
	    	return shader;
	}
	    
	/**
	* Logs and throws if the last OpenGL call raised an error.
	* @param msg name of the checked operation
	*/
	private static void checkGlError(String msg)
	{
	    int error;
	    // Throws on the first error found, so the loop body runs at most once.
	    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
	        Log.e(TAG, msg + ": glError " + error);
	        throw new RuntimeException(msg + ": glError " + error);
	    }
	}
}
