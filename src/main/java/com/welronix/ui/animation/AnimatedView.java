/*
 * Holds one named view of an Animation and its Type; the constructor registers the instance with
 * its Animation and throws IllegalArgumentException when the identifier is already taken. Renames
 * and type changes go through the owning Animation, which checks them and only then calls the
 * package-private setPrimitive methods, so the Animation's map and sequences change in step with
 * the view.
 */
package com.welronix.ui.animation;

/**
 * Represents a view in an animation.  An animation is a collection of views,
 * transformations, and timelines.
 */


public class AnimatedView
{
	public enum Type { SPRITE, ANIMATION_VIEW };

	private Animation animation;
	private String identifier;	
	/**
	 * Null until a type is set through the Animation.
	 */
	private Type type;

	public AnimatedView(Animation animation, String identifier)
	{
		this.animation = animation;
		this.identifier = identifier;
		if (!this.animation.addView(this))
		{
			throw new IllegalArgumentException("Duplicate identifier: " + identifier);
		}
	}

	public Animation getAnimation() {
		return animation;
	}

	public String getIdentifier() {
		return this.identifier;
	}
	public Type getType() {
		return type;
	}

	public void setIdentifier(String newIdentifier)
	{
		animation.changeViewIdentifier(this, newIdentifier);
	}
	void setPrimitiveIdentifier(String newIdentifier)
	{
		identifier = newIdentifier;
	}

	void setPrimitiveType(Type newType)
	{
		type = newType;
	}
	public void setType(Type newType)
	{
		animation.changeTypeOfView(this, newType);
	}
		
	public String toString() {
		return super.toString() + "\nCSAnimatedView: {" + "identifier: " + this.identifier + ", type: " + this.type + ", animation: " + this.animation.hashCode() + "}";
	}
}
