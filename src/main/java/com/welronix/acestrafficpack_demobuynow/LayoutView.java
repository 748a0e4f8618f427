/*
 * Builds a view tree from a layout dictionary. Each entry with a "type" becomes a child view, made
 * by a creator from a static type registry or else by the overridable createItem hook, which is
 * asked on this view and then on each enclosing LayoutView in turn. Colour, opacity and visibility
 * are set when an item is created, and items are added as children in ascending "order". Anchor,
 * position, scale and rotation are applied by setupNode at construction and again on every layout
 * pass. Style names are built from the child style and the item key, then resolved against the
 * default layout properties by following "parent" links.
 */
package com.welronix.acestrafficpack_demobuynow;

import android.util.Log;

import com.welronix.system.Image;
import com.welronix.system.StringFetcher;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class LayoutView extends View
{
	/**
	 * Shared by every LayoutView and keyed by the item "type" string. Adding a creator for a type
	 * already present replaces the earlier one.
	 */
	private static HashMap<String, LayoutItemCreator> creators = new HashMap<String, LayoutItemCreator>(64);
	
	/**
	 * Registers the built-in types. Each creator calls a private factory on the LayoutView that is
	 * building the item, so the factory uses that view's styles, size and strings.
	 */
	static
	{
		addItemCreator(new LayoutItemCreator()
		{
			public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView)
			{
				return layoutView.createView(itemData);
			}
		}, "view");
		
		addItemCreator(new LayoutItemCreator()
		{
			public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView)
			{
				return layoutView.createSprite(itemData);
			}
		}, "sprite");
		
		addItemCreator(new LayoutItemCreator()
		{
			public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView)
			{
				return layoutView.create9Point(itemData);
			}
		}, "9point");
		
		addItemCreator(new LayoutItemCreator()
		{
			public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView)
			{
				return layoutView.createLabel(itemData);
			}
		}, "label");
		
		addItemCreator(new LayoutItemCreator()
		{
			public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView)
			{
				return layoutView.createButton(itemData);
			}
		}, "button");
		
		addItemCreator(new LayoutItemCreator()
		{
			public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView)
			{
				return layoutView.createScrollView(itemData);
			}
		}, "scrollview");
		
		addItemCreator(new LayoutItemCreator()
		{
			public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView)
			{
				return layoutView.createLayoutView(itemData);
			}
			
		}, "content");
	}
	
	public static interface LayoutItemCreator
	{
		public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView);
	}
	
	/**
	 * Read once when the class loads. Every style lookup (getParentStyle, getExistingStyle,
	 * createLayoutView) goes through these properties.
	 */
	final private static LayoutDictionary rootProperties = Layout.getDefaultProperties();
	
	/**
	 * Null for a top-level view. It is set when this view was made from a "content" item, and
	 * unknown types are then passed up to it.
	 */
	private final LayoutView parentLayoutView;
	/**
	 * Non-null only while a parent is handling a type on behalf of a child inside
	 * createItemRecurse. It points at the child that asked.
	 */
	private LayoutView recursiveLayoutView;
	final private LayoutDictionary itemsDict;
	final private String rootStyle, childStyle;
	/**
	 * Key of the item being created. getStyle reads it to build names such as "menu.ok", so it is
	 * only meaningful during createObjectsFromLayout.
	 */
	private String currentItem;
	private HashMap<String, View> items;
	private Size defaultSize;
	private StringFetcher stringFetcher = null;
	
	public static void addItemCreator(LayoutItemCreator creator, String type)
	{
		creators.put(type, creator);
	}
	
	public static void removeItemCreator(String type)
	{
		creators.remove(type);
	}
	
	/**
	 * createObjectsFromLayout must run first: it may replace defaultSize from the "size" key and
	 * it fills items, both of which setupNode reads. Any override of createItem is called here,
	 * before a subclass constructor body has run.
	 */
	protected LayoutView(LayoutView parent, String rootStyle, String childStyle, Size defaultSize, LayoutDictionary itemsDict) {
		this.parentLayoutView = parent;
		this.rootStyle = rootStyle;
		this.childStyle = childStyle;
		this.defaultSize = defaultSize;
		this.itemsDict = itemsDict;
		
		createObjectsFromLayout();
		setupNode();
	}
	
	/**
	 * Uses the given style as the child style, with no root style.
	 */
	public LayoutView( String style ) {
		this(null, style);
	}
	
	public LayoutView(String rootStyle, String childStyle) {
		this(rootStyle, childStyle, Director.screenSize);
	}
	
	public LayoutView(String rootStyle, String childStyle, Size defaultSize )
	{
		this(null, rootStyle, childStyle, defaultSize, Layout.getDefaultLayout().getMergedChildDictionary(childStyle, rootStyle));
	}
	
	private void setupNode()
	{
		setSize(defaultSize);
		setTransformation(this, itemsDict);
		
		// Entries that are not dictionaries, or whose view was not created, are skipped.
		for (Object key: itemsDict.keySet())
		{
			String itemKey = (String)key;
			LayoutDictionary itemData = itemsDict.getDictionary(itemKey);
			if( itemData == null )
			{
				continue;
			}
			
			View view = getView(itemKey);
			if( view == null ) {
				continue;
			}
			setTransformation(view, itemData);
		}
	}
	
	/**
	 * Re-applies sizes and transforms on every layout pass, so relative positions are computed
	 * against the current size.
	 */
	@Override
	protected void layout() {
		super.layout();
		
		setupNode();
	}
	
	/**
	 * Position components that are fractional or lie within [-1, 1] are scaled by this
	 * LayoutView's own size, not by the item's size. For example, on a 480x320 view, position
	 * (0.5, 20) gives (240, 20) and (1, -1) gives (480, -320), while 2 stays an absolute 2.
	 */
	protected void setTransformation( View view, LayoutDictionary itemData )
	{
		Point anchor = itemData.getPoint("anchor", view.getAnchorX(), view.getAnchorY());
		view.setAnchorPoint(anchor);
			
		Point position = itemData.getPoint("position");
		if (position != null)
		{
			// fractional values and values within [-1, 1] are relative to this view's size
			Point.Float positionF = Point.toFloat(position);
			if ((int)positionF.x != positionF.x || (positionF.x <= 1 && positionF.x >= -1))
			{
				positionF.x *= getWidth();
			}
			if ((int)positionF.y != positionF.y || (positionF.y <= 1 && positionF.y >= -1))
			{
				positionF.y *= getHeight();
			}
			view.setPosition(positionF);
		}
		// Unless "alignToInteger" is false, the position is set again with the anchor at (0, 0),
		// using the current x and y, and then the anchor is restored.
		if (itemData.getBoolean("alignToInteger", true))
		{
			view.setAnchorPoint(0, 0);
			view.setPosition(view.getX(), view.getY());
			view.setAnchorPoint(anchor);
		}
			
		if( itemData.containsKey("scale") )
		{
			// -1 is the sign that "scale" is not a single number, so a value of exactly -1 is then
			// read as a point with separate x and y scales.
			float scale = itemData.getFloat("scale", -1);
			if (scale == -1)
			{
				Point scalePoint = itemData.getPoint("scale");
				if( scalePoint != null )
				{
					view.setScale(scalePoint.getXf(), scalePoint.getYf());
				}
			}
			else
			{
				view.setScale(scale); 
			}
		}
		else
		{
			// "scaleX" and "scaleY" are only read when "scale" is absent.
			if( itemData.containsKey("scaleX") )
			{
				view.setScaleX(itemData.getFloat("scaleX", 1));
			}
			if( itemData.containsKey("scaleY") )
			{
				view.setScaleY(itemData.getFloat("scaleY", 1));
			}
		}
		if( itemData.containsKey("rotation") )
		{
			// The layout gives rotation in degrees, and the view expects radians: 90 becomes about
			// 1.5708.
			view.setRotation((float)(itemData.getFloat("rotation") / 180 * Math.PI));
		}
	}

	/**
	 * A registered creator takes precedence over the createItem hook. Otherwise the search starts
	 * here with no originating child.
	 */
	private View createItemInternal(String type, LayoutDictionary itemData) {
		if (creators.containsKey(type))
		{
			return creators.get(type).createItem(type, itemData, this);
		}
		else
		{
			return createItemRecurse( type, itemData, null );
		}
	}

	/**
	 * Tries this view's createItem, then asks the parent with this view as the origin. The
	 * previous origin is saved and restored, so nested or repeated lookups leave
	 * recursiveLayoutView as it was.
	 */
	private View createItemRecurse(String type, LayoutDictionary itemData, LayoutView from) {
		final LayoutView old = recursiveLayoutView;
		recursiveLayoutView = from;
		View ret = createItem( type, itemData );
		if( ret == null && parentLayoutView != null ) {
			ret = parentLayoutView.createItemRecurse(type, itemData, this);
		}
		recursiveLayoutView = old;
		return ret;
	}
	
	/**
	 * Follows the origin links down to the view where the current lookup began. That view's own
	 * recursiveLayoutView is null, so if no lookup is running, this returns this view.
	 */
	public LayoutView getRecursiveRootLayoutView() {
		return recursiveLayoutView != null
				? recursiveLayoutView.getRecursiveRootLayoutView() : this;
	}
	
	protected LayoutView getParentLayoutView() {
		return parentLayoutView;
	}
	protected void createObjectsFromLayout()
	{
		HashMap<Integer, ArrayList<View>> itemOrder = new HashMap<Integer, ArrayList<View>>();

		// A "size" key in the dictionary overrides the size passed to the constructor.
		defaultSize = itemsDict.getSize("size", defaultSize);
		final Object stringsFileObj = itemsDict.get("StringsFile");
		// The strings file is only used when it is a string. getString asks this fetcher before
		// the shared Strings table.
		if( stringsFileObj instanceof String ) {
			stringFetcher = StringFetcher.getStringFetcher( itemsDict.getString("StringsFile"));
		}
		items = new HashMap<String, View>();
		for (Object key: itemsDict.keySet()) {
			View view = null;
			// currentItem must be set before the item is created, because getStyle and
			// getExistingStyle read it while the factories run.
			final String itemKey = currentItem = (String)key;
			final LayoutDictionary itemData = itemsDict.getDictionary(itemKey);
			if (itemData == null) {
				continue;
			}

			String type = itemData.getString("type");
			if( type == null ) {
				continue;
			}

			try {
				Log.v("Layout View", "(" + rootStyle + ", " + childStyle + ")  Creating " + type + " " + itemKey + "; Data:" + itemData );
				view = createItemInternal(type, itemData );
				if( view != null ) {
					items.put( itemKey, view );
				}
				else
				{
					Log.w("Layout View", "Unknown view type: \"" + type + "\" for " + itemKey + "in \"" + childStyle + "." + itemKey + "\"");
					// An item of unknown type gets no properties and no order, and is never added
					// as a child.
					continue; // don't try and set other properties
				}
				RGBAColor background = itemData.getColor("background");
				if (background != null)
				{
					view.setBackgroundColor(background);
				}
				{
					RGBAColor color = itemData.getColor("color", null);
					if( color != null ) {
						view.setColor(color);
					}
				}
				// When "opacity" is absent, the view's current opacity is kept.
				view.setOpacity(itemData.getFloat("opacity", view.getOpacity()));
				if (!itemData.getBoolean("visible", true)) {
					view.setVisible(false);
				}

				// order and add position
				int order = itemData.getInt("order");
				// Groups views by "order" so they can be added in ascending order after every item
				// is created. Views with the same order are added in the dictionary's key
				// iteration order.
				ArrayList<View> itemsAtOrder = itemOrder.get(order);
				if (itemsAtOrder == null)
				{
					itemsAtOrder = new ArrayList<View>();
					itemOrder.put(order, itemsAtOrder);
				}
				itemsAtOrder.add(view);
			}
			catch (Exception ex )
			{
				// A failing item is logged and skipped, and the remaining items are still created.
				Log.e("Layout View", "Error creating " + type + " " + itemKey + " in \"" + childStyle + "\"", ex);
			}
		}
		Set<Integer> definedOrders = itemOrder.keySet();
		ArrayList<Integer> sortedOrders = new ArrayList<Integer>(definedOrders);
		Collections.sort(sortedOrders);
		for (int order: sortedOrders) {
			ArrayList<View> items = itemOrder.get(order);
			for (View view: items) {
				addChild(view);
			}
		}
	}
	
	public LayoutDictionary getLayoutDictionary() {
		return itemsDict;
	}
	
	/**
	 * Returns null for an unknown name, and also before createObjectsFromLayout has filled the
	 * map.
	 */
	public View getView(String name)
	{
		return items == null ? null : items.get(name);
	}

	public Button getButton(String name) {
		View view = getView(name);
		return (view instanceof Button) ? ((Button) view) : null;
	}
	
	/**
	 * Returns false when the name is missing or is not a Button. Otherwise it adds the listener
	 * and overwrites the button's tag.
	 */
	public boolean addButtonListener(String buttonName, Button.Listener listener, int buttonTag) {
		Button button = getButton(buttonName);
		if (button != null) {
			button.addListener(listener);
			button.tag = buttonTag;
			return true;
		}
		else {
			return false;
		}
	}

	public LayoutView getLayoutView( String name )
	{
		View view = getView(name);
		return (view instanceof LayoutView) ? ((LayoutView) view) : null;
	}
	
	/**
	 * Prefers an explicit "parent" entry. Failing that, it takes the parent of the prefix and
	 * appends the last segment, including its dot. For example, "menu.title" with no entry, where
	 * "menu" has parent "base", gives "base.title". A path with no dot and no entry gives null.
	 */
	protected String getParentStyle( String path ) {
		String ret = rootProperties.getChildDictionary(path, true)
				.getString("parent");
		if( ret == null ) {
			// try and find parent style
			int ndx = path.lastIndexOf('.');
			if( ndx > 0 )
			{
				// inherit from general style
				final String childPath = path.substring(ndx);
				final String parentPath = getParentStyle(
						path.substring(0, ndx) );
				if( parentPath != null ) {
					ret = parentPath + childPath;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Walks from the child style up through its parent styles and returns the first item style
	 * name that exists in the root properties, or null if none does. During a delegated lookup,
	 * the originating view resolves the style, so its own style and current item are used.
	 */
	public String getExistingStyle(LayoutDictionary itemData) {
		if (recursiveLayoutView == null)
		{
			String style = childStyle, style2;
			while (style != null)
			{
				style2 = getStyle(itemData, style);
				if (rootProperties.getChildDictionary(style2, false) != null)
				{
					return style2;
				}
				style = getParentStyle( style );
			}

			return null;
		} else {
			LayoutView root = getRecursiveRootLayoutView();
			return root.getExistingStyle( itemData );
		}
	}
	
	public String getStyle(LayoutDictionary itemData) {
		return getStyle( itemData, childStyle );
	}

	/**
	 * An explicit "style" string wins. Otherwise the name is the root style plus the current item
	 * key, for example "menu" and "ok" give "menu.ok". When "style" exists but is not a string,
	 * ".style" is appended, giving "menu.ok.style".
	 */
	public String getStyle(LayoutDictionary itemData, String rootStyle) {
		String style = itemData.getString("style");
		if (style == null) {
			if (rootStyle == null) {
				return null;
			}
			style = rootStyle + '.' + currentItem;
			if( itemData.containsKey("style")) {
				style += ".style";
			}
		}
		return style;
	}
	
	/**
	 * Literal "text" is used first. Otherwise the "string" key is looked up in the strings file
	 * and then in Strings, falling back to "". With neither key, the result is "".
	 */
	public String getString( LayoutDictionary itemData ) {
		String contents = "";
		if( itemData.get("text") != null ) {
			contents = itemData.getString("text", "");
		} else {
			if( itemData.get("string") != null ) {
				contents = null;
				final String key =
					itemData.getString("string");
				if( stringFetcher != null ) {
					contents = stringFetcher.getString( key );
				}
				if( contents == null ) {
					contents = Strings.getString(key);
				}
				if( contents == null ) {
					contents = "";
				}
			}
		}
		return contents;
	}
	
	public Size getDefaultSize()
	{
		return defaultSize;
	}
	
	/**
	 * Hook for subclasses to build custom types. Returning null means "not handled", and the
	 * parent LayoutView is then asked.
	 */
	protected View createItem(String type, LayoutDictionary item) {
		return null;
	}
	
	private View createView(LayoutDictionary itemData)
	{
		View ret = new View();
		ret.setSize( itemData.getSize("size", defaultSize) );
		return ret;
	}
	
	private Label createLabel( LayoutDictionary itemData ) {
		final String contents = getString( itemData );
		final String style = getExistingStyle( itemData );

		final Label label = new Label(contents, style);
		label.setWraps(itemData.getBoolean("wraps"));
		// With no "size", or a zero size, the label is sized to fit its text.
		final Size size = itemData.getSize("size", Size.SIZE_ZERO);
		if( ! size.equals( Size.SIZE_ZERO ) ) {
			label.setSize( itemData.getSize("size"));
		} else {
			label.sizeToFit();
		}
		label.setAlignment(itemData.getAlignment("alignment"));
		return label;
	}

	/**
	 * The child keeps this view as its parent and starts from this view's current size. With an
	 * explicit "style", the item data is merged with that style from the root properties and from
	 * the default layout before the child is built.
	 */
	private LayoutView createLayoutView( LayoutDictionary itemData ) {
		String style = getStyle(itemData);
		String rootStyle = getStyle( itemData, this.rootStyle);
		final boolean explicitStyle = itemData.keySet().contains("style");
		
		if (explicitStyle) {
			LayoutDictionary mergeDict = rootProperties.getChildDictionary(style, true);
			mergeDict = mergeDict.getMergedDictionary(Layout.getDefaultLayout().getMergedChildDictionary(style, null));
			itemData = itemData.getMergedDictionary(mergeDict);
		} 
		return new LayoutView(this, rootStyle, style, getSize(), itemData);
	}
	
	private Sprite createSprite( LayoutDictionary itemData ) {
		return new Sprite(itemData.getString("image"));
	}
	
	private ExpandingImageView create9Point(LayoutDictionary itemData) {
		final ExpandingImageView view = new ExpandingImageView();
		final Image image = Image.getImage(itemData.getString("image"));
		view.setImage(image);
		String fillMode = itemData.getString("fill");
		if (fillMode != null) {
			// Each fill name maps to a numeric mode. An unrecognised name leaves the view's
			// default mode.
			if (fillMode.equals("repeat")) {
				view.setFillMode(1);
			}
			else if (fillMode.equals("repeat edges")) {
				view.setFillMode(3);
			}
			else if (fillMode.equals("stretch")) {
				view.setFillMode(0);
			}
			else if (fillMode.equals("stretch edges")) {
				view.setFillMode(2);
			}
		}
		Insets insets = itemData.getInsets("insets", Insets.INSETS_ZERO);
		// Float insets are fractions of the image size: a left inset of 0.25 on a 64-pixel-wide
		// image becomes 16. Integer insets are used as pixels.
		if (insets instanceof Insets.Float) {
			Insets.Float edgeInsets = (Insets.Float) insets;
			edgeInsets.left *= image.getWidth();
			edgeInsets.right *= image.getWidth();
			edgeInsets.top *= image.getHeight();
			edgeInsets.bottom *= image.getHeight();
		}
		view.setStaticEdgeInsets(insets);
		
		view.setSize(itemData.getSize("size", defaultSize));
		return view;
	}
	
	private Button createButton( LayoutDictionary itemData ) {
		final String style = getExistingStyle(itemData);

		boolean extendsDefault = itemData
				.getBoolean("extendsDefaultStyle");
		String contents = getString( itemData );
		// Non-empty text implies extending the default style unless "extendsDefaultStyle" is
		// given. Empty text is passed as null, and then only an explicit true extends the default
		// style.
		if( contents.length() > 0 ) {
			extendsDefault = extendsDefault
					|| itemData.get("extendsDefaultStyle") == null;
		} else {
			contents = null;
		}
		final Button button = new Button(
				contents,
				style,
				extendsDefault);

		final Size size = itemData.getSize("size");
		if (size != null) {
			button.setSize(size);
		}
		return button;
	}
	
	private ScrollView createScrollView(
			LayoutDictionary itemData) {

		final ScrollView ret = new ScrollView();
		ret.setSize(itemData.getSize("size", defaultSize));

		final boolean hasPageCount =
			itemData.keySet().contains("pageCount");
		final int pageCount = itemData.getInt("pageCount");
		// "pageCount" may be a point giving the counts on both axes, or a single int, which is
		// read separately above.
		final Point pageCountPt = itemData.getPoint("pageCount", Point.POINT_ZERO);
		int pageCountX = pageCountPt.getX();
		int pageCountY = pageCountPt.getY();
		final Size pageSize = itemData.getSize("pageSize", null);
		if( pageSize != null ) {
			ret.setPageWidth(pageSize.getWidth());
			ret.setPageHeight(pageSize.getHeight());
		} else {
			final int pageWidth = itemData.getInt("pageWidth", 0);
			final int pageHeight = itemData.getInt("pageHeight", 0);
			if( pageWidth != 0 ) {
				ret.setPageWidth(pageWidth);
			}
			if( pageHeight != 0 ) {
				ret.setPageHeight(pageHeight);
			}
			// A single-int page count goes to the one axis that has a page dimension. For example,
			// pageWidth 480 with no pageHeight and pageCount 3 gives 3 pages across. With both
			// dimensions, or neither, it is ignored. With "pageSize", only a point page count is
			// used.
			if( pageCountPt.equals(Point.POINT_ZERO)
					&& pageCount != 0 ) {
				if( pageWidth == 0 && pageHeight != 0 ) {
					pageCountY = pageCount;
				} else if( pageHeight == 0 && pageWidth != 0 ){
					pageCountX = pageCount;
				}
			}
		}

		final LayoutDictionary contentDict
				= itemData.getDictionary("content");
		View content = null;
		if( contentDict != null ) {
			// Only a nested dictionary whose type is "content" becomes scrolled content. If
			// building it fails, the error is logged and the scroll view is still returned without
			// content.
			if( contentDict.getString("type", "").equals("content") ) {
				try {
					content = createLayoutView(contentDict);
					ret.addChild( content );
				} catch( Exception ex ) {
					Log.w("Layout View", "Error while creating content view for "
							+ currentItem + "(" + rootStyle + ", " + childStyle + ")", ex );
				}
			}
		}

		final Size size
				= itemData.getSize("contentSize");

		// The scroll view is attached to this view while its content size or page counts are set,
		// then detached again. It is returned without a parent, so the order loop adds it exactly
		// once. The sources take priority in this order: "contentSize", then "pageCount", then the
		// content view's size.
		this.addChild(ret);
		if( size != null ) {
			ret.setContentSize(size);
		} else if( hasPageCount ) {
			ret.setPageCountX(pageCountX);
			ret.setPageCountY(pageCountY);
		} else if( content != null ) {
			ret.setContentSize( content.getSize() );
		}
		ret.removeFromParent();

		return ret;
	}
}
