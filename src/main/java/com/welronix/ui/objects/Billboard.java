package com.welronix.ui.objects;

import javax.microedition.khronos.opengles.GL10;

/**
 * Creates a plane (based on Rectangle) that is automatically turned towards the camera
 * about the vertical axis when rendering. If tilt is set, it is also tilted towards the camera.
 * Scaling only affects the x and y axes of the billboard.
 */
public class Billboard extends Rectangle {

	private boolean tilt;
	private float scaleX;
	private float scaleY;
	
	public Billboard(float width, float height, boolean tilt) {
		super( width, height, false );
		
		scaleX = scaleY = 1;
		this.tilt = tilt;
	}

	/**
	 * k and l are the sine and cosine of the camera's direction in the xz-plane. They rotate the
	 * plane about y to face the camera.
	 */
	public void render( GL10 gl ) {
		if (visible) {
			if (!transformationValid)
				recomputeTransformation();

			float xc = getView().getCameraLocationX() - getX();
			float zc = getView().getCameraLocationZ() - getZ();
			
			float planarDistanceInverse = 1/(float)Math.sqrt(xc*xc + zc*zc);

			float k = xc*planarDistanceInverse;
			float l = zc*planarDistanceInverse;

			// write this transformation directly into the matrix
			t[0] = scaleX*l; t[1] = 0; t[2]= -scaleX*k;

			t[4] = 0;  t[5] = scaleY; t[6] = 0;

			t[8] = k; t[9] = 0; t[10] = l;
			
			// find the angle between the camera and the fixed up direction. use this to "tilt" the billboard. 
			if (tilt) {
				float xc2 = getView().getCameraLocationX() - getX(); 
				float yc = getView().getCameraLocationY() - getY();
				float zc2 = getView().getCameraLocationZ() - getZ();
				
				float distanceInverse = 1/(float)Math.sqrt(xc2*xc2 + yc*yc + zc2*zc2);				
				
				// dot is the cosine of the camera's elevation and gk its sine. The sign of gk
				// flips when the camera is above the object.
				float dot = k * (xc2 * distanceInverse) + zc2 * distanceInverse * l;
				float gk = (float)Math.sqrt(1.0 - (dot*dot));
				if ((yc * distanceInverse) > 0)
					gk = -gk;

				t[4] = scaleY*t[8]*gk; t[6] = scaleY*t[10]*gk;
				t[8] *= dot; t[9] = t[9]*dot - gk; t[10] *= dot;
				t[5] = dot*t[5];
			}
					
			super.render( gl );
		}
	}
	
	public void scaleBy(float s) {
		scale(s, s, s);
	}
	
	/**
	 * z is ignored. The values are stored and applied at the next render.
	 */
	public void scale(float x, float y, float z) {
		scaleX *= x;
		scaleY *= y;
	}
	
	/**
	 * The rotation part needs no reset because render rewrites it every frame.
	 */
	public void resetTransformations() {
		for (int i = 12; i < 15; i++)
			t[i] = 0;
		t[15] = 1;
		scaleX = 1; scaleY = 1;
	}
	
	public void resetRotationAndScaling() {
		scaleX = 1; scaleY = 1;
	}
}
