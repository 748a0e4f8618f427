/*
 * Builds an animation from a property-list file and then keeps it editable: views, sequences and
 * image sizes live in maps keyed by name. The private constructor finds the file through the
 * layout's universal file map, parses it, and hands the root table to doInitWithConfigurationData,
 * which reads image sizes, then views, then sequences with their keyframes. load turns any failure
 * into a null result. The edit methods check identity and name clashes before changing a map key,
 * and they pass view and sequence changes on to every sequence that could hold a reference.
 */
package com.welronix.ui.animation;

import com.welronix.system.PropertyListFetcher;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.util.PropertyList;
import com.welronix.util.Size;
import com.welronix.util.WeakHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Animation
{
	/* Temporal map types as stored in the "temporalMapType" entry of a keyframe. */
	private static final int MAP_TYPE_HOLD = 0;
	private static final int MAP_TYPE_LINEAR = 1;
	private static final int MAP_TYPE_EASE_IN = 2;
	private static final int MAP_TYPE_EASE_OUT = 3;
	private static final int MAP_TYPE_EASE_IN_EASE_OUT = 4;
	private static final int MAP_TYPE_CUSTOM = 5;

	public interface Delegate
	{
		
	}
	
	/**
	 * Sequences keyed by name; addSequence, removeSequence and renameSequence keep each key equal
	 * to that sequence's getName().
	 */
	private HashMap<String, AnimationSequence> sequences = new HashMap<String, AnimationSequence>();
	/**
	 * Views keyed by identifier; the AnimatedView constructor adds itself here, and
	 * changeViewIdentifier moves the entry when a view is renamed.
	 */
	private HashMap<String, AnimatedView> views = new HashMap<String, AnimatedView>();
	/**
	 * Image sizes keyed by image name, filled from the file's images table or by setImageSize.
	 */
	private HashMap<String, Size.Int> imageSizes = new HashMap<String, Size.Int>();
	
	private static final WeakHashtable<String, Hashtable> cache = new WeakHashtable<String, Hashtable>();

	private Delegate delegate;
	
    /**
     * Translates the property keys used in the file into AnimationSequence properties; a key not
     * listed here yields null, which the keyframe loop then treats as a float property.
     */
    private final static HashMap<String, AnimationSequence.Property> PROPERTY_NAME_TO_PROPERTY_DICTIONARY = new HashMap<String, AnimationSequence.Property>();
    static
    {
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("x", AnimationSequence.Property.POSITION_X);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("y", AnimationSequence.Property.POSITION_Y);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("scaleX", AnimationSequence.Property.SCALE_X);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("scaleY", AnimationSequence.Property.SCALE_Y);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("rotation", AnimationSequence.Property.ROTATION);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("red", AnimationSequence.Property.COLOR_RED);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("green", AnimationSequence.Property.COLOR_GREEN);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("blue", AnimationSequence.Property.COLOR_BLUE);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("alpha", AnimationSequence.Property.COLOR_ALPHA);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("anchorX", AnimationSequence.Property.ANCHOR_X);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("anchorY", AnimationSequence.Property.ANCHOR_Y);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("imageName", AnimationSequence.Property.IMAGE_NAME);
    	PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("sequenceName", AnimationSequence.Property.SEQUENCE_NAME);
    }	
    
    /**
     * Fallback that getImageSize returns, always this one shared instance, for any image with no
     * recorded size.
     */
    private static final Size.Int UNKNOWN_IMAGE_SIZE = new Size.Int(10, 100);
	
	/**
	 * Reads the file through doInitWithConfigurationData and throws IOException on any failure,
	 * after printing the cause to standard error; load relies on that exception to return null.
	 */
	private Animation(String file, Delegate delegate) throws IOException
	{
		this.delegate = delegate;
		// Loading runs only when the shared cache has no table under this file name.
		Hashtable config = cache.get(file);
		if (config == null)
		{
			boolean fail = false;
			
			try
			{
				// The name is first looked up in the universal file map; with no mapping no stream
				// is opened, plist stays null and the load fails with the not-found message.
				String newFileLocation = (String) Layout.getUniversalFileMap().get(file);
				InputStream is = null;
				if (newFileLocation != null)
					is = ResourceLoader.getInstance().loadResource(newFileLocation);
				PropertyList plist = null;
				if (is != null)
					plist = new PropertyList(is, false);
				if (plist == null)
				{
					System.err.println("Could not find/load file: " + file + " (" + newFileLocation + ")");
					fail = true;
				}
				else if (!doInitWithConfigurationData((Hashtable) plist.getRootObject()))
				{
					fail = true;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				fail = true;
			}
			if (fail)
			{
				System.err.println("Unable to load animation named \"" + file + "\"");
				// This exception carries no detail; the messages printed above are the only record
				// of the cause.
				throw new IOException();
			}
		}
	}
	
	public static Animation load(String file)
	{
		return load(file, null);
	}
	/**
	 * Returns null, not an exception, when the file is missing, unreadable or rejected, so callers
	 * must check the result. Runtime exceptions from parsing, such as a bad cast or an
	 * out-of-range view type, are not caught here and reach the caller.
	 */
	public static Animation load(String file, Delegate delegate)
	{
		Animation result = null;
		try
		{
			result = new Animation(file, delegate);
		}
		catch (IOException e)
		{
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private boolean doInitWithConfigurationData(Hashtable config)
	{		
		int version = PropertyListFetcher.convertToInt(config.get("CSAnimationVersion"));
		// Only version 1 is accepted; 0 and anything above 1 are rejected.
		if ( version == 0 || version > 1 )
		{
			System.err.println("Unsupported animation file version or invalid file.");
			return false;
		}
		
		Hashtable sizes = (Hashtable)config.get("images");
		for (Iterator iter = sizes.keySet().iterator(); iter.hasNext(); )
		{
			String key = (String)iter.next();
			Hashtable sizeTable = (Hashtable)sizes.get(key);
			// Each image entry is a table whose size entry is converted to a Size.Int and stored
			// under the image name.
			Size.Int size = (Size.Int) PropertyListFetcher.convertToSize(sizeTable.get("size"));
			setImageSize(size, key);
		}
		
		
		/* 
		 * For loading views from plist 
		 * "views" -> aView(a keyEntry) -> each subKeyEntry(like "type") -> getValueFromPList
		 */
		Hashtable views = (Hashtable)config.get("views");
		for (Iterator iter = views.keySet().iterator(); iter.hasNext(); )
		{
			// This represents the view identifier
			String keyEntry = (String)iter.next();
			
			// The type value indexes Type.values(): 0 gives SPRITE, 1 gives ANIMATION_VIEW, and
			// any other value throws ArrayIndexOutOfBoundsException out of load. A repeated
			// identifier makes the AnimatedView constructor throw, and setType goes through
			// changeTypeOfView, which also tells every sequence already held.
			Hashtable viewTable = (Hashtable)views.get(keyEntry);
						
			/* Creates the view with this identifier, converting its
			 * "type" entry to an int and using it as an index into
			 * the AnimatedView.Type values.
			 */
			new AnimatedView(this, keyEntry)
				.setType(AnimatedView.Type.values()[PropertyListFetcher.convertToInt(viewTable.get("type"))]);
		}		
				
		
		/*
		 * Loop through the sequences, creating an AnimationSequence for each one and
		 * setting its duration, loops and size from the plist. Then each of its views,
		 * their properties and their keyframes are read. A single keyframe object is
		 * reused for every float keyframe that is added.
		 */		
		Hashtable sequencesTable = (Hashtable)config.get("sequences");
		// Because this one object is refilled for each keyframe, a field not set in an iteration
		// keeps the previous keyframe's value; a LINEAR keyframe, for example, keeps the pre and
		// post handles of the last BEZIER one.
		AnimationSequence.KeyFrame globalKeyFrame = new AnimationSequence.KeyFrame(0);
		for(Iterator iter = sequencesTable.keySet().iterator(); iter.hasNext();)
		{
			String sequenceKey = (String)iter.next();
					
			Hashtable sequenceTable = (Hashtable)sequencesTable.get(sequenceKey);			
			AnimationSequence sequenceFromFile = new AnimationSequence(sequenceKey, this);
			// Notifications stay off while the sequence is filled and are turned back on once all
			// its views and keyframes are added.
			sequenceFromFile.setSuppressNotifications(true);
			sequenceFromFile.setDuration(PropertyListFetcher.convertToFloat(sequenceTable.get("duration")));
			sequenceFromFile.setLoops(PropertyListFetcher.convertToBoolean(sequenceTable.get("loops")));
			sequenceFromFile.setSize(PropertyListFetcher.convertToSize(sequenceTable.get("size")));
			
			// Each entry is a table whose id names a view from the top-level views table, plus a
			// properties table that holds keyframe lists.
			Vector sequenceViews = PropertyListFetcher.convertToVector(sequenceTable.get("views"));
			
			
			//View Loop
			for(Iterator sequenceEntryIter = sequenceViews.iterator(); sequenceEntryIter.hasNext();)
			{
				Hashtable aView = (Hashtable)sequenceEntryIter.next();
				
				String viewIdentifer = PropertyListFetcher.convertToString(aView.get("id"));
				// An id not declared in the views pass fails the whole load.
				AnimatedView internalViewReferece = getView(viewIdentifer);
				if( internalViewReferece == null )
				{
					System.err.println("invalid file: view information not specified for view \"" + viewIdentifer + "\"");
					return false;
				}
				
				sequenceFromFile.addView(internalViewReferece);
				
				Hashtable viewsPropertiesTable = (Hashtable) aView.get("properties");
				
				//Property Loop
				for(Iterator propertyTableIter = viewsPropertiesTable.keySet().iterator(); propertyTableIter.hasNext();)
				{
					String propertyTableKey = (String)propertyTableIter.next();
					AnimationSequence.Property currentProperty = PROPERTY_NAME_TO_PROPERTY_DICTIONARY.get(propertyTableKey);
					Hashtable propertyTable = (Hashtable) viewsPropertiesTable.get(propertyTableKey);

					Vector keyframesVector = PropertyListFetcher.convertToVector(propertyTable.get("keyframes"));
					
					//Keyframe Loop
					for (Iterator keyFramesIter = keyframesVector.iterator(); keyFramesIter.hasNext();)
					{
						Hashtable allKeyFrameData = (Hashtable)keyFramesIter.next();

						float time = PropertyListFetcher.convertToFloat(allKeyFrameData.get("time"));	
						// Image and sequence names are string-valued and are added without handles
						// or temporal map; every other property is read as a float.
						if (currentProperty == AnimationSequence.Property.IMAGE_NAME || currentProperty == AnimationSequence.Property.SEQUENCE_NAME)
						{
							sequenceFromFile.addKeyFrame(internalViewReferece, currentProperty, time, PropertyListFetcher.convertToString(allKeyFrameData.get("value")));
						}
						else
						{
							globalKeyFrame.value = PropertyListFetcher.convertToFloat(allKeyFrameData.get("value"));
							
							// A prehandle entry selects a BEZIER keyframe and posthandle is then
							// read with it; without prehandle the keyframe is LINEAR.
							if(allKeyFrameData.get("prehandle") != null)
							{																
								globalKeyFrame.type = AnimationSequence.KeyFrame.Type.BEZIER;
								globalKeyFrame.preHandle = PropertyListFetcher.convertToFloat(allKeyFrameData.get("prehandle"));
								globalKeyFrame.postHandle = PropertyListFetcher.convertToFloat(allKeyFrameData.get("posthandle"));
							}
							else
							{
								globalKeyFrame.type = AnimationSequence.KeyFrame.Type.LINEAR;
							}
							int map = PropertyListFetcher.convertToInt(allKeyFrameData.get("temporalMapType"));
							// A temporalMapType outside 0 to 5 matches no case, so map keeps
							// whatever the reused keyframe last held.
							switch (map) {
							case MAP_TYPE_HOLD:
								globalKeyFrame.map = AnimationSequence.INSTANTANEOUS_MAP;
								break;
							case MAP_TYPE_LINEAR:
								globalKeyFrame.map = AnimationSequence.LINEAR_MAP;
								break;
							case MAP_TYPE_EASE_IN:
								globalKeyFrame.map = AnimationSequence.EASE_IN;
								break;
							case MAP_TYPE_EASE_OUT:
								globalKeyFrame.map = AnimationSequence.EASE_OUT;
								break;
							case MAP_TYPE_EASE_IN_EASE_OUT:
								globalKeyFrame.map = AnimationSequence.EASE_IN_EASE_OUT;
								break;
							case MAP_TYPE_CUSTOM:
								// A custom map reads its two control values b and c and gets a new
								// BezierTemporalMap for each keyframe, whereas the other cases
								// assign the same AnimationSequence field each time.
								float b = PropertyListFetcher.convertToFloat(allKeyFrameData.get("b"));
								float c = PropertyListFetcher.convertToFloat(allKeyFrameData.get("c"));
								globalKeyFrame.map = new AnimationSequence.BezierTemporalMap(b, c);
								break;
							}

							sequenceFromFile.addKeyFrame(internalViewReferece, currentProperty, time, globalKeyFrame);
						}
					}
				}
			}
			
			sequenceFromFile.setSuppressNotifications(false);
		}
				
		return true;
	}
   
	/**
	 * Adds only when no sequence holds this name yet; on a duplicate it returns false and leaves
	 * the map unchanged.
	 */
	public boolean addSequence(AnimationSequence sequence)
	{
		boolean result = !sequences.containsKey(sequence.getName());
		if (result)
		{
			sequences.put(sequence.getName(), sequence);
		}
		return result;
	}
	
	public boolean addView(AnimatedView view)
	{
		// Called from the AnimatedView constructor; a false result makes that constructor throw,
		// so each identifier maps to at most one view.
		boolean result = views.get(view.getIdentifier()) == null;
		if (result)
		{
			views.put(view.getIdentifier(), view);
		}
		return result;
	}
	
	public boolean changeTypeOfView(AnimatedView view, AnimatedView.Type newType)
	{
		// Acts only for the very instance registered under its identifier: it sets the type, then
		// calls viewChangedType on every sequence.
		boolean doable = views.get(view.getIdentifier()) == view;
		if (doable)
		{
			//make the change
			view.setPrimitiveType(newType);
			//then make any corresponding changes to the sequences
			for (String key : sequences.keySet())
			{
				AnimationSequence sequence = sequences.get(key);
				sequence.viewChangedType(view);
			}
		}
		return doable;
	}
	public boolean changeViewIdentifier(AnimatedView view, String newIdentifier)
	{
		// Needs the view registered under its current identifier and the new identifier free, so
		// renaming a view to its own identifier returns false because the second lookup finds the
		// view itself. The old key is removed before setPrimitiveIdentifier because the removal
		// finds it through getIdentifier.
		boolean result = views.get(view.getIdentifier()) == view && views.get(newIdentifier) == null;
		if (result)
		{
			views.remove(view.getIdentifier());
			view.setPrimitiveIdentifier(newIdentifier);
			views.put(newIdentifier, view);
		}
		return result;
	}
	
	/**
	 * Counts sequences, not keyframes: a view used in two of three sequences gives 2.
	 */
	public int countUsesOfView(AnimatedView view)
	{
		int result = 0;
		for (String key : sequences.keySet())
		{
			AnimationSequence seq = sequences.get(key);
			if (seq.getViews().contains(view))
			{
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Never returns null; an unknown name gets UNKNOWN_IMAGE_SIZE.
	 */
	Size.Int getImageSize(String imageName) {
		Size.Int size = imageSizes.get(imageName);
		if (size == null)
			return UNKNOWN_IMAGE_SIZE;
		return size;
	}
	
	public AnimationSequence getSequence(String name)
	{
		return sequences.get(name);
	}

	/**
	 * Returns the map's live values view, so later additions and removals show through it, and
	 * changing the map while iterating it fails.
	 */
	public Collection<AnimationSequence> getSequences()
	{
		return sequences.values();
	}

	public AnimatedView getView(String identifier)
	{
		return views.get(identifier);
	}

	public void removeImageNamed(String imageName)
	{
		imageSizes.remove(imageName);
	}

	public boolean removeSequence(AnimationSequence theSequence)
	{
		// Removes only when this exact instance is the one registered under its name.
		boolean result = sequences.get(theSequence.getName()) == theSequence;
		if (result)
		{
			sequences.remove(theSequence.getName());
		}
		return result;
	}
	
	public boolean removeView(AnimatedView view)
	{
		// The view leaves the map first, then every sequence is asked to drop it.
		boolean result = views.get(view.getIdentifier()) == view;
		if (result)
		{
			//first remove all references to the view
			views.remove(view.getIdentifier());
			for (String key : sequences.keySet())
			{
				AnimationSequence sequence = sequences.get(key);
				sequence.removeView(view);
			}
		}
		return result;
	}
	
	public boolean renameSequence(AnimationSequence sequence, String newName)
	{
		// Besides moving the map entry, every SEQUENCE_NAME keyframe holding the old name is
		// rewritten in all sequences, the renamed one included. Example: renaming walk to run
		// changes each ANIMATION_VIEW keyframe whose value is walk into run; views of other types
		// are skipped.
		String oldName = sequence.getName();
		//check to see if the rename is doable
		boolean result = sequences.get(oldName) == sequence && sequences.get(newName) == null;
		if (result)
		{
			sequences.remove(oldName);
			sequence.setPrimitiveName(newName);
			sequences.put(newName, sequence);
			
			//now any animation views referncing the old name need to change their name to the new name
			for (String key : sequences.keySet())
			{
				AnimationSequence aSequence = sequences.get(key);
				for (AnimatedView aView : aSequence.getViews())
				{
					if (aView.getType() == AnimatedView.Type.ANIMATION_VIEW)
					{
						// Starting at -1 lets getNextKeyFrame find a keyframe at time 0; the loop
						// treats POSITIVE_INFINITY as meaning no further keyframe.
						float keyFrameTime = -1;
						//get the key frames that refer to other sequences
						while (keyFrameTime < Float.POSITIVE_INFINITY)
						{
							keyFrameTime = aSequence.getNextKeyFrame(aView, AnimationSequence.Property.SEQUENCE_NAME, keyFrameTime);
							if (keyFrameTime < Float.POSITIVE_INFINITY)
							{
								//this frame pertains to another sequence.  if it refers to the sequence we are renaming,
								//now it needs to refer to the new name
								String refToName = aSequence.getStringProperty(aView, AnimationSequence.Property.SEQUENCE_NAME, keyFrameTime);
								if (refToName.equals(oldName))
								{
									aSequence.setProperty(aView, AnimationSequence.Property.SEQUENCE_NAME, keyFrameTime, newName);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	public void setImageSize(Size.Int size, String imageName)
	{
		// Overwrites any earlier size for the same image name.
		imageSizes.put(imageName, size);
	}

}
