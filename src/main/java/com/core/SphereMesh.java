package com.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Builds a unit sphere as a plain GL_TRIANGLES list in 5° latitude bands, from the south pole up,
 * each band swept from 0° to 360° longitude. Every band emits 432 vertices, a multiple of 3, so no
 * triangle spans two bands.
 */
public final class SphereMesh 
{		
	////////////////////////////////////// Class Attributes ///////////////////////
	
    
    public FloatBuffer vertexBuffer;
    public FloatBuffer textureBuffer;
    
    
    /**
     * The renderer passes this as the attribute size, and the shader's vec4 aPosition gets w = 1
     * filled in.
     */
    static int coordsPerVertex = 3;				// number of coordinates per vertex in this array
    static int texCoordsPerVertex = 2;			// texture coords -> (s,t)
    
    /**
     * Room for 144000 vertices. The mesh needs 6 · (360/angleStep) · (180/angleStep) of them:
     * 15552 at 5° and 97200 at 2°, but 388800 at 1°, which would not fit.
     */
    private float[][] vertices = new float[1000*72*2][3];
    private float[][] textureCoords = new float[1000*72*2][texCoordsPerVertex];
    
    
    int vertexStride = coordsPerVertex * 4; // 4 bytes per float
    int textureStride = texCoordsPerVertex * 4; // 4 bytes per float
        
    private float latCosLow,latCosHigh,latSinLow,latSinHigh;		// sin and cos of low and high lateral angles
    private float longCos,longSin;									// sin and cos of longitudinal angles
    private float longAngle,latAngle;
    /**
     * Must be a whole number that divides 180. The segment counts truncate it to int, and the
     * loops compare longAngle with 0 and 360 exactly, which holds only while the float sums stay
     * exact.
     */
    private float angleStep = 5.0f;
    /**
     * Sized for the full arrays: 144000 · 3 · 4 = 1728000 bytes for positions and 1152000 for
     * texture coords.
     */
    private ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertices.length * vertices[0].length * 4);
    private ByteBuffer textureBytes = ByteBuffer.allocateDirect(textureCoords.length * textureCoords[0].length * 4);
    
    ///////////////////////////////////// Class Logic /////////////////////////////
    
    /*
     * Fills the vertex and texture buffers with the triangles of a unit sphere and
     * returns the number of vertices written.
     */
    public final int buildSphere() 
    {
		// GL reads direct buffers in the platform's byte order, so both buffers get native order
		// before the float views are made.
		this.vertexBytes.order(ByteOrder.nativeOrder());
		this.textureBytes.order(ByteOrder.nativeOrder());
		// Fresh views start at position 0, so each call rewrites from the start. The puts leave
		// the position at the end, and the renderer rewinds before drawing.
		this.vertexBuffer = vertexBytes.asFloatBuffer();
		this.textureBuffer = textureBytes.asFloatBuffer();

    	// Counts the vertices written and is also the row index into vertices and textureCoords.
    	int idx = 0;

    	//Generate polygon vertices, one latitude band at a time
         	for (latAngle = -90.0f ; latAngle < 90.0f ; latAngle += angleStep) 
         	{
            	// Integer division: 360/5 = 72 and 180/5 = 36. These scale step indices into 0..1
            	// texture coordinates.
            	float longStep = 360 / (int)angleStep;		// number of longitude segments
            	float latStep = 180 / (int)angleStep;		// number of latitude segments

            	// sin and cos of latitude angle
            	latCosLow = (float)Math.cos(((latAngle) * Math.PI / 180.0));
            	// Each band spans latAngle (low, bottom edge) to latAngle + angleStep (high, top
            	// edge).
            	latCosHigh = (float)Math.cos(((latAngle+angleStep) * Math.PI / 180.0));
            	latSinLow = (float)Math.sin(((latAngle) * Math.PI / 180.0));
            	latSinHigh = (float)Math.sin(((latAngle+angleStep) * Math.PI / 180.0));

            	// index of the current latitude band
            	float latSegment = (float)(latAngle + 90.0) / angleStep;

				// Runs 73 times, with both 0 and 360 included. The 0° step emits 2 vertices, each
				// of the 71 inner steps emits 6, and the 360° step emits 4, for 432 per band.
				for ( longAngle = 0.0f; longAngle <= 360.0f; longAngle += angleStep) 
         		{			
                	// verify if this longitude is the first in the row
                	if (longAngle == 0.0f) 
              		{ 
                    	// sin and cos of longitudinal angle
                    	longCos = (float)Math.cos(((longAngle) * Math.PI / 180.0));
                    	// Position is (cos lat · cos long, sin lat, −cos lat · sin long), a point
                    	// on the unit sphere.
                    	longSin = -(float)Math.sin(((longAngle) * Math.PI / 180.0));
                    	// Whole step index, e.g. 90° gives 18.
                    	float longSegment = (int)longAngle / (int)angleStep;

                    	// set vector and texture coordinates for the top vertex
                    	vertices[idx][0] = latCosHigh * longCos;
						vertices[idx][1] = latSinHigh;
						vertices[idx][2] = latCosHigh * longSin;
                    	// assign texture coordinate values
                    	textureCoords[idx][0] = 1.0f - longSegment / longStep;
                    	// s = 1 − longSegment/72 runs from 1 at 0° to 0 at 360°. t = 1 −
                    	// segment/36, so the lowest band (segment 0) has bottom t = 1 and top t ≈
                    	// 0.972.
                    	textureCoords[idx][1] = 1.0f - (latSegment + 1.0f) / latStep;
                    	// set vector and texture coordinates for the bottom vertex
						vertices[idx+1][0] = latCosLow * longCos;
						vertices[idx+1][1] = latSinLow;
						vertices[idx+1][2] = latCosLow * longSin;
                    	textureCoords[idx+1][0] = 1.0f - longSegment / longStep;
                    	textureCoords[idx+1][1] = 1.0f - latSegment / latStep;
			
                    	// add both coordinates sets to their respective FloatBuffer
                    	vertexBuffer.put(vertices[idx]);        
                    	// The top and bottom just written open a triangle that the next step's top
                    	// vertex closes.
                    	vertexBuffer.put(vertices[idx+1]);
                    	textureBuffer.put(textureCoords[idx]);
			   			textureBuffer.put(textureCoords[idx+1]);
                    	// increment index in order to draw next two vectors
                    	idx+=2;
                	}  

               		else if ((longAngle != 0.0f) && (longAngle != 360.0f))	
                	{ 
                    	// sin and cos of longitudinal angle
                    	longCos = (float)Math.cos(((longAngle) * Math.PI / 180.0));
                    	longSin = -(float)Math.sin(((longAngle) * Math.PI / 180.0));
                    	float longSegment = (int)longAngle / (int)angleStep;

                    	// Assign vector values - top
                    	vertices[idx][0] = latCosHigh * longCos;
                    	vertices[idx][1] = latSinHigh;
                    	vertices[idx][2] = latCosHigh * longSin;
                    	// assign texture coordinate values
                    	textureCoords[idx][0] = 1.0f - longSegment / longStep;
                    	textureCoords[idx][1] = 1.0f - (latSegment + 1.0f) / latStep;
                    	// add both coordinates sets to their respective FloatBuffer		      
                    	vertexBuffer.put(vertices[idx]);        
                    	// This top vertex closes the triangle left open by the previous step.
                    	textureBuffer.put(textureCoords[idx]);
            
                    	// repeat the top vertex
                    	vertices[idx+1][0] = vertices[idx][0];
                    	// The duplicate top starts the quad's second triangle: top, previous
                    	// bottom, bottom.
                    	vertices[idx+1][1] = vertices[idx][1];
                    	vertices[idx+1][2] = vertices[idx][2];
                    	textureCoords[idx+1][0] = textureCoords[idx][0];
                    	textureCoords[idx+1][1] = textureCoords[idx][1];
                    	vertexBuffer.put(vertices[idx+1]);
                    	textureBuffer.put(textureCoords[idx+1]);
                    	// increment index in order to draw next two vertices
                    	idx+=2;

                    	// reuse the previous bottom vertex
                    	vertices[idx][0] = vertices[idx-3][0];
                    	// After idx += 2 the last four rows are previous top, previous bottom,
                    	// top, top, so idx−3 is the previous bottom.
                    	vertices[idx][1] = vertices[idx-3][1];
                    	vertices[idx][2] = vertices[idx-3][2];
                    	textureCoords[idx][0] = textureCoords[idx-3][0];
                    	textureCoords[idx][1] = textureCoords[idx-3][1];
                    	// Assign vector values - bottom
	                    	vertices[idx+1][0] = latCosLow * longCos;
	                    	vertices[idx+1][1] = latSinLow;
                    		vertices[idx+1][2] = latCosLow * longSin;
                    		// assign texture coordinates for the bottom vector
                    		textureCoords[idx+1][0] = 1.0f - longSegment / longStep;
                    		textureCoords[idx+1][1] = 1.0f - latSegment / latStep;
				
                    	// add both coordinates sets to their respective FloatBuffer
                    	vertexBuffer.put(vertices[idx]);        
                    	vertexBuffer.put(vertices[idx+1]);
                    	textureBuffer.put(textureCoords[idx]); 
                    	textureBuffer.put(textureCoords[idx+1]);
                    	// increment index in order to draw next two vectors
                    	idx+=2;

                    	// assign values for the next two vertices - top
                    	vertices[idx][0] = latCosHigh * longCos;
                    	// Top and bottom again open a triangle for the next step. With the four
                    	// vertices above, each inner step emits 6.
                    	vertices[idx][1] = latSinHigh;
                    	vertices[idx][2] = latCosHigh * longSin;
                    	textureCoords[idx][0] = 1.0f - longSegment / longStep;
                    	textureCoords[idx][1] = 1.0f - (latSegment + 1.0f) / latStep;
                    	// bottom
                    	vertices[idx+1][0] = latCosLow * longCos;
                    	vertices[idx+1][1] = latSinLow;
                    	vertices[idx+1][2] = latCosLow * longSin;
                    	// assign texture coordinates for the bottom vector
                    	textureCoords[idx+1][0] = 1.0f - longSegment / longStep;
                    	textureCoords[idx+1][1] = 1.0f - latSegment / latStep;

	                    // add both coordinates sets to their respective FloatBuffer
                    	vertexBuffer.put(vertices[idx]);        
                    	vertexBuffer.put(vertices[idx+1]);
                    	textureBuffer.put(textureCoords[idx]); 
                    	textureBuffer.put(textureCoords[idx+1]);
                    	// increment index in order to draw next two vertices
		                      idx+=2;
            		}

               		else if (longAngle == 360.0f)	
                	{ 
                    	// sin and cos of longitudinal angle
                    	longCos = (float)Math.cos(((longAngle) * Math.PI / 180.0));
                    	// Same position as the 0° column but with s = 0 instead of 1, so the
                    	// texture seam gets its own vertices. This step closes the last quad and
                    	// opens nothing, keeping the band at 432.
                    	longSin = -(float)Math.sin(((longAngle) * Math.PI / 180.0));
                    	float longSegment = (int)longAngle / (int)angleStep;

                    	// Assign vector values - top
                    	vertices[idx][0] = latCosHigh * longCos;
                    	vertices[idx][1] = latSinHigh;
                    	vertices[idx][2] = latCosHigh * longSin;
                    	// assign texture coordinate values
                    	textureCoords[idx][0] = 1.0f - longSegment / longStep;
                    	textureCoords[idx][1] = 1.0f - (latSegment + 1.0f) / latStep;
                    	vertexBuffer.put(vertices[idx]);        
                    	textureBuffer.put(textureCoords[idx]);
            
                    	// repeat the top vertex
                    	vertices[idx+1][0] = vertices[idx][0];
                    	vertices[idx+1][1] = vertices[idx][1];
                    	vertices[idx+1][2] = vertices[idx][2];
                    	textureCoords[idx+1][0] = textureCoords[idx][0];
                    	textureCoords[idx+1][1] = textureCoords[idx][1];
                    	vertexBuffer.put(vertices[idx+1]);
                    	textureBuffer.put(textureCoords[idx+1]);
                    	// increment index in order to draw next two vertices
                    	idx+=2;

                    	// reuse the previous bottom vertex
                    	vertices[idx][0] = vertices[idx-3][0];
                    	vertices[idx][1] = vertices[idx-3][1];
                    	vertices[idx][2] = vertices[idx-3][2];
                    	textureCoords[idx][0] = textureCoords[idx-3][0];
                    	textureCoords[idx][1] = textureCoords[idx-3][1];
                    	// Assign vector values - bottom
                    	vertices[idx+1][0] = latCosLow * longCos;
                    	vertices[idx+1][1] = latSinLow;
                    	vertices[idx+1][2] = latCosLow * longSin;
                    	textureCoords[idx+1][0] = 1.0f - longSegment / longStep;
                    	textureCoords[idx+1][1] = 1.0f - latSegment / latStep;

                    	// add both coordinates sets to their respective FloatBuffer
                    	vertexBuffer.put(vertices[idx]);        
                    	vertexBuffer.put(vertices[idx+1]);
                    	textureBuffer.put(textureCoords[idx]); 
                    	textureBuffer.put(textureCoords[idx+1]);
                    	// increment index in order to draw next two vertices
                    	idx+=2;
            		}
        		} 
		} 
    
    // 36 bands · 432 = 15552 vertices, i.e. 5184 triangles.
    return idx;
    }
}
