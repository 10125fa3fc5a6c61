package com.obrimex.piano.core;

/**
 * The bounds of a drawn shape, such as a keyboard key.
 */
public class Rectangle
{
	/**
	 * Package-private, and no check keeps width or height from being negative.
	 */
	float x;
	float y;
	float width;
	float height;
	
	public Rectangle(float x,float y,float width,float height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
