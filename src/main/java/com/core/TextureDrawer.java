package com.core;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

//把全景图片贴到球面上进行绘制
public final class TextureDrawer{
	private final float[] mvpMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] spareMatrix = new float[16];
	private int textureIds[] = new int[1];
	private SphereMesh mesh;
	private int vertexCount = 0;
	private static int COORDS_PER_VERTEX = 3;
	private static int TEXCOORDS_PER_VERTEX = 2;	
	/**
	 * Strides in bytes: 3 floats of 4 bytes is 12, 2 floats is 8.
	 */
	private int vertexStride = COORDS_PER_VERTEX * 4;
	private int texCoordStride = TEXCOORDS_PER_VERTEX * 4;
	private int program;
	private int positionLocation;
	private int texCoordLocation;	
	private int colorLocation;
	private int samplerLocation;
	private int mvpLocation;
    /**
     * White leaves the sampled texture color unchanged in the fragment shader.
     */
    private float color[] = { 1.0f, 1.0f, 1.0f, 1.0f };
    
    private float aspectRatio = 0.0f;
    private float fieldOfView = 0.0f;
    
	private final String vertexShaderSource = 
			"uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 vTexcoord;" +
            "varying vec2 v_Texcoord;" +
            "void main() {" +
            // the matrix must be included as a modifier of gl_Position
            "  gl_Position = uMVPMatrix*vPosition;" +            
            "  v_Texcoord = vTexcoord;" +
            "}";

    private final String fragmentShaderSource =
    		"precision lowp float;" +
            "varying vec2 v_Texcoord;" +
            "uniform sampler2D u_samplerTexture;" +
            "uniform vec4 vColor;" +
            "void main()" +
            "{" +
               "gl_FragColor=texture2D(u_samplerTexture,v_Texcoord)*vColor;" +
            "}";	
	
	TextureDrawer(){}
	
	/* 在GL线程（onSurfaceCreated）中上传纹理、创建着色器程序并准备顶点数据
	 */
	public final void loadTexture(Bitmap bitmap){
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		//Set the background clear color
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		//Enable depth testing
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// 启用2D纹理
		GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        // Create a new texture
        GLES20.glGenTextures(1, textureIds, 0);
        if (textureIds[0] == 0)
        {
            throw new RuntimeException("Error loading texture.");
        }
        
        // Bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        
        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        
        //Set wrapping mode
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        
        // Load the bitmap into the bound texture
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
      //自动生成多级细节纹理，但是可能占用内存比较多，对于手机应该谨慎使用，看场景
	    GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);	    
	    
	    // Prepare shaders and OpenGL program
	    int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);		
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);        
        program = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(program, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(program, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(program);                  // creates OpenGL program executables
  
        // Set program as current
        GLES20.glUseProgram(program);
        
        // Get handle to vertex shader's vPosition member
        positionLocation = GLES20.glGetAttribLocation(program, "vPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "vTexcoord");
        
        // Get handle to fragment shader's vColor member
        colorLocation = GLES20.glGetUniformLocation(program, "vColor");
        
        // Get handle to shape's uMVPMatrix matrix
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        
        samplerLocation = GLES20.glGetUniformLocation(program, "u_samplerTexture");
        
      // Enable generic vertex attribute array
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        
        // Pass in the color information
        GLES20.glUniform4fv(colorLocation, 1, color, 0);
        
        // Pass in the texture information
        GLES20.glUniform1i(mvpLocation, 0);
        GLES20.glUniform1i(samplerLocation, 0);
        
        mesh = new SphereMesh();
        // The returned count is what drawFrame hands to glDrawArrays as GL_TRIANGLES.
        vertexCount = mesh.buildSphere();
 		
		//从缓冲区起始位置读取顶点坐标和纹理坐标，false表示不做归一化
        mesh.vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, mesh.vertexBuffer);
        mesh.textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, TEXCOORDS_PER_VERTEX, GLES20.GL_FLOAT, false, texCoordStride, mesh.textureBuffer);
	}
	
	private static int compileShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public final void drawFrame(float angleX, float angleY, float rate) {
    	//绑定纹理
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);		
		// 关闭抗抖动
    	GLES20.glDisable(GLES20.GL_DITHER); 
        // Redraw background color
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);	    
	    //禁用2d纹理
	    GLES20.glDisable(GLES20.GL_TEXTURE_2D);
        // set the face rotation
        GLES20.glFrontFace(GLES20.GL_CW);
        // 启用背面剪裁
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        
	    //rate时变焦，旋转是视觉观察点
        fieldOfView = 45.0f+15.0f*rate;
        // The near plane of 0.001 keeps nearby geometry from being clipped while the eye sits
        // close to the origin.
        Matrix.perspectiveM(projectionMatrix, 0, Math.min(80.0f, fieldOfView), aspectRatio, 0.001f, 1000.0f);        
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, Math.max(0.0150f, fieldOfView-80.0f)/10.0f, 0, 0, 0, 0, 1, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0); //mvpMatrix = projectionMatrix * viewMatrix
        // rotateM post-multiplies, so the mesh turns about Y by angleX first and is then tilted
        // about X by angleY, keeping the tilt relative to the screen.
        Matrix.rotateM(mvpMatrix, 0, angleY, 1, 0, 0);
        Matrix.rotateM(mvpMatrix, 0, angleX, 0, 1, 0);
	    
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);//调用真正的驱动显卡绘制程序
	}
    
    public final void resize(int width, int height, float rate) {
        // Adjust the viewport based on geometry changes,
        // such as screen rotation
    	GLES20.glViewport(0, 0, width, height);
    	// Only aspectRatio outlives this call; drawFrame rebuilds the projection every frame.
    	// 1920x1080 gives 1.78.
    	aspectRatio = (float) width / height; 
        Matrix.perspectiveM(projectionMatrix, 0, 45.0f+rate, aspectRatio, 0.001f, 1000.0f);      
    }
}
