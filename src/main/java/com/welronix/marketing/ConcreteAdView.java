package com.welronix.marketing;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.FlurryInterface;
import com.welronix.system.Image;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Sprite;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An internal view used to display downloaded ads. It is not created directly by clients,
 * but instead created by the AdView class when it has received an update. ConcreteAdViews are created
 * from downloaded images, with specified areas where the image will be clickable.
 * If those areas are clicked and the parent AdView allows it, the linked places are opened.
 */
class ConcreteAdView extends View implements Button.Listener {
    
    /**
     * This constant contains the base URL that will be opened when the links that
     * are embedded in the ads are clicked. For now, it just takes in all of the
     * information for the marketingLink.php script and then read that and figure
     * out which URL is actually supposed to be opened
     * 
     */
    private static final String REDIRECT_URL = "https://www.adserver.example/marketing/marketingLink.php?";

    // Pointer back to the parent ad view that created us
    AdView parent;
    
    // Pieces that make up the view
    Sprite background;
    Button[] buttons;
    String[] URLs;
    
    /**
     * Private constructor. ConcreteAdViews cannot be created unless they are downloaded from the
     * marketing server in particular ways; see the static @createAdView function.
     * 
     * @param parent
     * @param image
     * @param buttons
     * @param urls
     */
    private ConcreteAdView(AdView parent, Image image, Button[] buttons, String[] urls) {
        // The view is exactly the size of the ad image, so click rectangles are in image pixel
        // coordinates.
        super(Rect.makeRect(0,0,image.getWidth(),image.getHeight()));
        
        this.parent = parent;
        background = new Sprite(image);
        this.buttons = buttons;
        this.URLs = urls;
        
        addChild(background);
        // Both arrays have one slot per click entry, and createAdView only calls this when every
        // slot was filled. An empty click list gives an image with no clickable areas.
        for(int i = 0; i < urls.length; i++) {
            addChild(buttons[i]);
            buttons[i].addListener(this);
        }
    }
    
    /**
     * Creates a ConcreteAdView from an image and the definitions of the clickable areas. If the data is not
     * in the right format, this will return null and the ad will not be
     * loaded.
     * 
     * @param parent
     * @param image
     * @param clickData
     * @return the new view, or null if the click data is invalid
     */
    public static ConcreteAdView createAdView(AdView parent, Image image, Vector clickData) {
        // Loop over the list of ClickData's, grabbing out the different pieces
        Enumeration enumer = clickData.elements();
        int i;
        Button[] buttons = new Button[clickData.size()];
        String[] urls = new String[clickData.size()];
        // The index i is both the array slot and the button tag, so buttons and URLs stay paired
        // by position.
        for(i = 0; enumer.hasMoreElements(); i++) {
            Object clickDatum = enumer.nextElement();
            if(clickDatum instanceof Hashtable) {
                Hashtable clickHash = (Hashtable)clickDatum;
                Object x = clickHash.get("x");
                Object y = clickHash.get("y");
                Object w = clickHash.get("w");
                Object h = clickHash.get("h");
                Object url = clickHash.get("url");
                // All four geometry values must be Integers and url must be present. One bad entry
                // rejects the whole ad rather than skipping that area.
                if( (x instanceof Integer) && (y instanceof Integer)
                        && (w instanceof Integer) && (h instanceof Integer) && (url != null)) {
                    int xInt = ((Integer)x).intValue();
                    int yInt = ((Integer)y).intValue();
                    int wInt = ((Integer)w).intValue();
                    int hInt = ((Integer)h).intValue();
                    buttons[i] = new Button(null, false);
                    buttons[i].setRect(xInt, yInt, wInt, hInt);
                    // buttonClicked looks up URLs by this tag, so it must match the slot in urls.
                    buttons[i].tag = i; // set tag to index of array
                    if(clickHash.get("show") != null) {
                        // The show flag makes the clickable area visible as a translucent red box.
                        buttons[i].setBackgroundColor(RGBAColor.getRedColor());
                        buttons[i].setOpacity(0.5f);
                    }
                    // Any non-null object is accepted and stored as its string form.
                    urls[i] = url.toString();
                } else {
                    // Invalid entry, return null to indicate failure
                    return null;
                }
            } else {
                // If the objects in the ad aren't Hashtables, we can't parse it properly, so
                // return null to indicate failure
                return null;
            }
        }
        
        // If we've successfully looped over the whole array, then create the AdView
        return new ConcreteAdView(parent, image, buttons, urls);
    }

    /*
     * (non-Javadoc)
     * @see com.welronix.ui.control.Button.Listener#buttonClicked(com.welronix.ui.control.Button)
     * 
     * When a button is clicked, check with our parent ad view to see if it's okay to open ads; if so,
     * get the link out that was associated with this button, log a Flurry event that
     * this has been clicked, and go to it.
     */
    @Override
    public void buttonClicked(Button button) {
        // Only go to the link if our parent says it's okay
        if (parent.askDelegateShouldOpenAd()) {
            String escapedUrl;
            String queryURL;
            String rawUrl;

            // Get the URL out and construct the query URL
            rawUrl = URLs[button.tag];
            // The target URL is escaped so it travels as the single value of the link parameter of
            // the redirect.
            escapedUrl = StringUtil.escapeString(rawUrl);
            // The parent's query string goes between the base, which already ends in "?", and the
            // link parameter, which is always last.
            queryURL = REDIRECT_URL + parent.urlQuery + "link=" + escapedUrl;
                
            // Send a Flurry event that we've clicked on a link
            Hashtable flurryEvent = new Hashtable();
            flurryEvent.put("Ad Name", parent.getAdName());
            flurryEvent.put("Ad Point", parent.getAdPoint());
            // Flurry records the unescaped target, not the redirect URL that is actually opened.
            flurryEvent.put("URL", rawUrl);// note that the Flurry event is the raw URL
            FlurryInterface.logFlurryEvent("Marketing: Open URL", flurryEvent);
            
            // Open the redirected URL
            ConcreteApplication.getConcreteApplication().gotoURL(queryURL);
        }
    }
}
