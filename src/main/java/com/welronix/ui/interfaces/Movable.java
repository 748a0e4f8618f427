package com.welronix.ui.interfaces;

import com.welronix.util.Point;

/**
 * Something with a position in its parent's coordinate system, as MoveAction animates it.
 */
public interface Movable {
	public Point getPosition();

	public int getX();

	public int getY();

	public void setPosition(int x, int y);

	public void setPosition(float x, float y);

	public void setPosition(Point position);

	public void setX(int x);

	public void setY(int y);

	public void setX(float x);

	public void setY(float y);
}
