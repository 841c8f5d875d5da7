/*
 * Checks that SphereMesh.buildSphere writes a unit sphere as triangles, with three floats per
 * vertex and two texture coordinates each in [0,1]. It also checks that building again overwrites
 * the buffers from the start instead of appending.
 */
package com.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SphereMeshTest {

	@Test
	public void buildsAUnitSphereOfTrianglesWithTextureCoordinatesWithinRange() {
		SphereMesh mesh = new SphereMesh();
		int count = mesh.buildSphere();
		// 15552 vertices make 5184 triangles.
		assertEquals(15552, count);
		assertEquals(0, count % 3);
		for (int i = 0; i < count; i++) {
			// Absolute get(index) reads ignore the buffer position left by buildSphere.
			float x = mesh.vertexBuffer.get(3 * i), y = mesh.vertexBuffer.get(3 * i + 1), z = mesh.vertexBuffer.get(3 * i + 2);
			assertEquals("vertex " + i, 1f, (float) Math.sqrt(x * x + y * y + z * z), 1e-5f);
			for (int k = 0; k < 2; k++) {
				float st = mesh.textureBuffer.get(2 * i + k);
				assertTrue("texture coordinate " + i + ": " + st, st >= 0f && st <= 1f);
			}
		}
	}

	@Test
	public void buildingAgainWritesTheSameFromTheStart() {
		SphereMesh mesh = new SphereMesh();
		int count = mesh.buildSphere();
		float[] vertices = new float[count * 3];
		float[] textureCoords = new float[count * 2];
		// buildSphere leaves each buffer's position at its end, so the buffer is rewound before
		// the bulk read.
		mesh.vertexBuffer.position(0);
		mesh.vertexBuffer.get(vertices);
		mesh.textureBuffer.position(0);
		mesh.textureBuffer.get(textureCoords);

		assertEquals(count, mesh.buildSphere());
		// After a second build the position is count*3 again, not 2*count*3, so the second build
		// started writing at zero.
		assertEquals(count * 3, mesh.vertexBuffer.position());
		assertEquals(count * 2, mesh.textureBuffer.position());
		float[] again = new float[count * 3];
		mesh.vertexBuffer.position(0);
		mesh.vertexBuffer.get(again);
		assertArrayEquals(vertices, again, 0f);
		again = new float[count * 2];
		mesh.textureBuffer.position(0);
		mesh.textureBuffer.get(again);
		assertArrayEquals(textureCoords, again, 0f);
	}
}
