/*
 * Loads layout groups from a property-list file, keeps one group active and exposes its
 * "properties" and "resources" dictionaries plus filemap and metadatamap tables merged across all
 * resources. The static initializer reads build.plist first, attaches it to every group under
 * "build", then loads layout.plist into the shared default layout, falling back to a single empty
 * group if that fails. A group is chosen either by a LayoutSelector or by matching a specifier
 * against each group's "groupinfo". setActiveLayoutDictionary switches the group, refreshes the
 * cached dictionaries and maps, and only then notifies registered listeners with the previously
 * active group.
 */
package com.welronix.system.layout;

import com.welronix.system.ResourceLoader;
import com.welronix.util.PropertyList;
import com.welronix.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Layout extends LayoutDictionary
{
    /**
     * Parsed build.plist, or null when it was missing or unreadable; getBuildName then returns its
     * fallback.
     */
    private static LayoutDictionary buildInfo;
    private static Layout defaultLayout;
    private static boolean      alwaysAlertLayoutChanges       = false;

    /**
     * Cached from the active group by setActiveLayoutDictionary, fetched there with create true.
     */
    private LayoutDictionary properties;
    private LayoutDictionary resources;
    /**
     * Union of every resource's "filemap" and "metadatamap" entries, rebuilt on each group switch.
     */
    private LayoutDictionary universalFileMap;
    private LayoutDictionary universalMetadataMap;

    private Vector listeners = new Vector();

    /**
     * Every group parsed from the layout file; index 0 is activated by the constructors.
     */
    private LayoutDictionary[] groups;
    
    /**
     * The active group; get delegates to it, so this Layout reads like that group's dictionary.
     */
    private LayoutDictionary wrappedDictionary;
    
    public static interface LayoutListener
    {
        /**
         * Receives the group active before the switch, or the still-active group when
         * alwaysAlertLayoutChanges forces a repeat notification.
         */
        public void layoutChanged(LayoutDictionary previousResources);
    }

    /**
     * This is an interface used during layout selection to control how the
     * "best" layout is selected. A selector needs to do two things: 1) it needs
     * to be able to validate that a layout meets it's requirements, and 2) it
     * needs to be able to evalute which of two valid layouts is better than the
     * other.
     * 
     * Validation is passed the "groupinfo" dictionary of a layout group. The
     * object it returns will subsequently be passed as either layout1 or layout2
     * in calls to layoutBetterThanLayout. The object validateLayout returns is an
     * opaque object, so can be anything from a simple Boolean to a class layout 
     * storing attributes of the layout that were calculated by validateLayout.
     * If the layout is invalid for the selector, validateLayout should return null.
     * 
     * layoutBetterThanLayout will only be called with the objects that 
     * validateLayout return. If it returns true, it means that layout1 is 
     * better than layout2.
     */
    public static interface LayoutSelector
    {
        public Object validateLayout (LayoutDictionary layout);
        public boolean layoutBetterThanLayout (Object layout1, Object layout2);
    }
    
    /** 
     * Build information read from the build.plist file in the root resource
     * directory. It is also stored in each layout group under the "build" key.
     */
    public static LayoutDictionary getBuild()
    {
        return buildInfo;
    }
    
    /**
     * Returns the "buildname" value of the build information.
     * @param baseName The value returned when no build name is set.
     */
    public static String getBuildName(String baseName)
    {
        if (buildInfo == null) {
            return baseName;
        }
        return buildInfo.getString("buildname", baseName).intern();
    }
    
    public static Layout getDefaultLayout()
    {
        return defaultLayout;
    }

    public static LayoutDictionary getDefaultProperties()
    {
        return defaultLayout.properties;
    }

    public static LayoutDictionary getDefaultResources()
    {
        return defaultLayout.resources;
    }
    
    public static LayoutDictionary getUniversalFileMap()
    {
        return defaultLayout.universalFileMap;
    }
    
    public static LayoutDictionary getUniversalMetadataMap()
    {
        return defaultLayout.universalMetadataMap;
    }
    
    /**
     * Runs in two passes: the first sums every local map's size to size the universal maps up
     * front, the second copies entries. Example: resources with filemaps of 3 and 2 entries give
     * capacity 5. When two resources share a key, the one enumerated later wins, and Hashtable
     * enumeration order is not defined.
     */
    private void rebuildUniversalMaps()
    {
        LayoutDictionary resource;
        LayoutDictionary localFileMap;
        LayoutDictionary localMetadataMap;
        int fileMapCapacity = 0, metadataMapCapacity = 0;
            
        for (Enumeration e = resources.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            resource = resources.getDictionary(key, false);
    
            // A resource without a filemap or metadatamap adds nothing to the capacity.
            localFileMap = (LayoutDictionary) resource.get("filemap");
            localMetadataMap = (LayoutDictionary) resource.get("metadatamap");
        
            if (localFileMap != null) fileMapCapacity += localFileMap.size();
            if (localMetadataMap != null) metadataMapCapacity += localMetadataMap.size();
        }
        universalFileMap = new LayoutDictionary(fileMapCapacity);
        universalMetadataMap = new LayoutDictionary(metadataMapCapacity);

        for (Enumeration e = resources.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            resource = (LayoutDictionary) resources.get(key);

            localFileMap = (LayoutDictionary) resource.get("filemap");
            localMetadataMap = (LayoutDictionary) resource.get("metadatamap");
        
            if (localFileMap != null) {
                for (Enumeration i = localFileMap.keys(); i.hasMoreElements();)
                {
                    Object key2 = i.nextElement();
                    universalFileMap.put(key2, localFileMap.get(key2));
                }
            }
            if (localMetadataMap != null) {
                for (Enumeration i = localMetadataMap.keys(); i.hasMoreElements();)
                {
                    Object key2 = i.nextElement();
                    universalMetadataMap.put(key2, localMetadataMap.get(key2));
                }
            }
        }
    }

    /**
     * If this flag is set to true, the system will alert all listeners even if a
     * new layout is selected that matches the current layout.
     */
    public static void setAlwaysAlertLayoutChanges(boolean alwaysAlert)
    {
        alwaysAlertLayoutChanges = alwaysAlert;
    }

    private static class LayoutPropertyList extends PropertyList
    {
        public LayoutPropertyList(InputStream is) throws IOException
        {
            super(is, true);
        }

        /**
         * Makes every dictionary the parser builds a LayoutDictionary, so the casts on parsed
         * roots and groups succeed.
         */
        protected Hashtable makeHashtableOfCapacity(int count)
        {
            return new LayoutDictionary(count);
        }
    }

    static
    {
        // Read in the build file first, so we can add it to the layout
        InputStream buildInfoStream = ResourceLoader.getInstance().loadResource("/build.plist");
        
        try {
            // Any exception from parsing is caught here, leaving buildInfo null and the rest of
            // startup unaffected.
            buildInfo = (LayoutDictionary) new LayoutPropertyList(buildInfoStream).getRootObject();
        } catch (Exception e) {
            System.err.println("Illegal or missing build file: "+e);
            System.err.println("No build information will be available.");
        }

        if (buildInfoStream != null) {
            try {
                buildInfoStream.close();
            } catch (IOException ignore) {
            }
        }

        try
        {
            defaultLayout = new Layout();
        }
        catch (Exception e)
        {
            System.err.println("Illegal or missing layout file: " + e);
            System.err.println("No layout information will be available.");
            // The fallback holds one empty group so that getDefaultProperties and the other
            // accessors still find a dictionary.
            defaultLayout = new Layout(new LayoutDictionary[] { new LayoutDictionary() });
        }
    }

    protected Layout() throws IOException
    {
        this("/layout.plist");
    }
    
    public Layout(String filename) throws IOException {
        // Capacity 0 because reads go through get to the active group.
        super(0);
        InputStream is = ResourceLoader.getInstance().loadResource(filename);
        try
        {
            LayoutPropertyList pl = new LayoutPropertyList(is);
            Object root = pl.getRootObject();
            
            // A root dictionary holding "groups" is unwrapped; then a root array is a list of
            // groups and a plain root dictionary is the single group.
            if (root instanceof LayoutDictionary && ((LayoutDictionary) root).containsKey("groups")) {
                root = ((LayoutDictionary) root).get("groups");
            }

            if (root instanceof Vector)
            {
                Vector v = (Vector) root;
                int count = v.size();
                groups = new LayoutDictionary[count];
                for (int i = 0; i < count; i++)
                {
                    groups[i] = (LayoutDictionary) v.elementAt(i);
                }
            }
            else if (root instanceof LayoutDictionary)
            {
                groups = new LayoutDictionary[1];
                groups[0] = (LayoutDictionary) root;
                setActiveLayoutDictionary(groups[0]);
            }
            else
            {
                throw new IOException("Illegal layout file: root of file must be an array or dictionary!");
            }
        }
        finally
        {
            // Closes the stream whether parsing succeeded or threw.
            if (is != null) {
                is.close();
            }
        }

        if (buildInfo != null) {
            for (int i = 0; i < groups.length; i++) {
                // Every group shares the same build dictionary under "build".
                groups[i].put("build", buildInfo);
            }
        }
        
        if (groups.length > 0) {
            // When the single-dictionary branch already activated groups[0], this call finds the
            // same object and changes nothing unless alwaysAlertLayoutChanges is set.
            setActiveLayoutDictionary(groups[0]);
        }
    }
    
    protected Layout (LayoutDictionary[] groups) {
        // The array is used as given; an empty one leaves no group active.
        this.groups = groups;
        if (this.groups.length > 0) {
            setActiveLayoutDictionary(this.groups[0]);
        }
    }

    /**
     * Returns the layout group whose "groupinfo" the selector validates and
     * ranks best, or null if no group is valid.
     */
    private LayoutDictionary findBestLayout(LayoutSelector selector)
    {
        Object[] layoutInfos = new Object[groups.length];
        for (int i = 0; i < groups.length; i++) {
            // Passing true asks for an empty "groupinfo" in groups that lack one, so the selector
            // always gets a dictionary.
            layoutInfos[i] = selector.validateLayout(groups[i].getDictionary("groupinfo", true));
        }
        int bestIndex = -1;
        for (int i = 0; i < layoutInfos.length; i++) {
            if (layoutInfos[i] == null) continue;
            if (bestIndex == -1) {
                bestIndex = i;
                continue;
            }
            // A later group replaces the best only when strictly better, so on ties the earliest
            // group wins. Example: results null, A, B with B better than A select index 2; with
            // neither better, index 1.
            if (selector.layoutBetterThanLayout(layoutInfos[i], layoutInfos[bestIndex])) {
                bestIndex = i;
            }
        }
        // Null when the selector rejects every group or there are no groups.
        return bestIndex >= 0 ? groups[bestIndex] : null;
    }    
    /**
     * Scans the layout groups for the one whose "groupinfo" best matches the
     * values of the layoutSpecifier.
     */
    private LayoutDictionary findBestLayout(LayoutDictionary layoutSpecifier, final boolean exactMatchesOnly)
    {
        // Local holder types: non-numeric targets must match exactly, numeric targets are scored
        // by distance.
        class OtherInfo {String key; Object targetValue; public OtherInfo(String k, Object o) { key = k; targetValue = o;}}
        class NumberInfo {String key; double targetValue; boolean canExceedTarget; public NumberInfo(String k, double d, boolean b) { key = k; targetValue = d; canExceedTarget = b; }}
        
        Vector<NumberInfo> numberInfo = new Vector<NumberInfo>();
        Vector<OtherInfo> otherInfo = new Vector<OtherInfo>();
        
        for (Enumeration e = layoutSpecifier.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Object value = layoutSpecifier.get(key);
            // Only these boxed number types count as numeric; every other value, such as a String
            // or Boolean, must compare equal.
            if (value instanceof Integer || 
                value instanceof Short || 
                value instanceof Byte ||
                value instanceof Long ||
                value instanceof Float ||
                value instanceof Double) {
                // Every number target is built with canExceedTarget false, so a candidate above a
                // target is penalized below.
                numberInfo.addElement(new NumberInfo(key, layoutSpecifier.getDouble(key), false));
            } else {
                otherInfo.addElement(new OtherInfo(key, value));
            }
        }
        
        LayoutSelector selector = new LayoutSelector() {

            public Object validateLayout(LayoutDictionary layout) {
                int numMismatches = 0;
                
                // Check the other values for exact matches.
                int count = otherInfo.size();
                for (int i = 0; i < count; i++) {
                    OtherInfo oi = otherInfo.elementAt(i);
                    // A key absent from the candidate gives null and counts as a mismatch; with
                    // exactMatchesOnly any mismatch rejects the group.
                    if (!oi.targetValue.equals(layout.get(oi.key))) {
                        if (!exactMatchesOnly) {
                            numMismatches++;
                        } else {
                            return null;
                        }
                    }
                }
                
                // Check the number values. Numbers need be as close as possible,
                // unless the canExceedTarget flag is set.
                count = numberInfo.size();
                double squaredError = 0f;
                for (int i = 0; i < count; i++) {
                    NumberInfo ni = numberInfo.elementAt(i);
                    double candidateValue = layout.getDouble(ni.key);
                    // A candidate larger than the target is not rejected but scored
                    // Double.MAX_VALUE, so it loses to any group that fits. Example: target w=320,
                    // h=480 against 240x320 gives 80²+160² = 32000, against 320x460 gives 400,
                    // against 360x480 gives Double.MAX_VALUE.
                    if (!ni.canExceedTarget && candidateValue > ni.targetValue) {
                        squaredError = Double.MAX_VALUE;
                        break;
                    }
                    double error = candidateValue - ni.targetValue;
                    squaredError += error*error;
                }
                
                // A result is always returned here, so only exactMatchesOnly mismatches make a
                // group invalid; without it every group is valid.
                ValidMatchInfo mi = new ValidMatchInfo(Layout.this);
                mi.mismatchedPairs = numMismatches;
                // Set to the total entry count of the candidate's groupinfo, used as the last
                // tie-breaker.
                mi.extraPairs = layout.size();
                mi.squaredError = squaredError;
                return mi;
            }

            // Ranks by fewer mismatches, then smaller squared error, then fewer groupinfo entries;
            // a full tie returns false so the earlier group stays best.
            public boolean layoutBetterThanLayout(Object a, Object b) {
                boolean aIsBetter = true;
                ValidMatchInfo ai = (ValidMatchInfo) a;
                ValidMatchInfo bi = (ValidMatchInfo) b;
                if (ai.mismatchedPairs < bi.mismatchedPairs) {
                    aIsBetter = true;
                } else if (ai.mismatchedPairs > bi.mismatchedPairs) {
                    aIsBetter = false;
                } else {
                    if (ai.squaredError < bi.squaredError) {
                        aIsBetter = true;
                    } else if (ai.squaredError > bi.squaredError) {
                        aIsBetter = false;
                    } else {
                        if (ai.extraPairs < bi.extraPairs) {
                            aIsBetter = true;
                        } else {
                            aIsBetter = false;
                        }
                    }
                }
                return aIsBetter;
            }
            
        };
        return findBestLayout(selector);
    }

    public void addLayoutListener(LayoutListener listener)
    {
        listeners.addElement(listener);
    }

    protected void fireLayoutChanged(LayoutDictionary previousResources)
    {
        // Dispatches over a copy, so listeners added or removed during a callback only affect
        // later notifications.
        int count = listeners.size();
        Object[] snapshot = new Object[count];
        listeners.copyInto(snapshot);
        for (int i = 0; i < count; i++)
        {
            ((LayoutListener) snapshot[i]).layoutChanged(previousResources);
        }
    }

    public Object get(Object key)
    {
        return wrappedDictionary.get(key);
    }
    
    public LayoutDictionary[] getAvailableLayouts()
    {
        return groups;
    }
    
    public LayoutDictionary getMergedChildDictionary(String key, String relativeRoot)
    {
        return getMergedChildDictionary(key, "parent", relativeRoot, true);
    }

    public LayoutDictionary getMergedChildDictionary(String key, String sibling, String siblingRoot, boolean alwaysReturnNonNull)
    {
        // Walks the chain named by the sibling key, by default "parent": each ancestor's
        // dictionary is merged with the result so far, until an ancestor is missing, has no
        // sibling entry, or is siblingRoot itself. Example: "okButton" with parent "button",
        // "button" with parent "base", and siblingRoot "base" merge button, stop at base, then
        // merge base as the relative root.
        LayoutDictionary childDictionary = properties.getChildDictionary(key, false);
        String parent = null;
        
        if (childDictionary != null && sibling != null) { 
            parent = childDictionary.getString(sibling);
        }
        
        while (parent != null && !parent.equals(siblingRoot))
        {
            LayoutDictionary parentDictionary = properties.getChildDictionary(parent, false);
            if (parentDictionary != null) {
                childDictionary = parentDictionary.getMergedDictionary(childDictionary);
                parent = parentDictionary.getString(sibling);
            } else {
                parent = null;
            }
        }
        // The siblingRoot dictionary is merged in last, whether or not the chain reached it.
        LayoutDictionary relative = properties.getChildDictionary(siblingRoot, false);
        if (relative != null) {
            childDictionary = relative.getMergedDictionary(childDictionary);
        }
        // With alwaysReturnNonNull, a null result becomes the shared empty dictionary instead.
        if (childDictionary == null && alwaysReturnNonNull) {
            childDictionary = SHARED_EMPTY_DICTIONARY;
        }
        return childDictionary;
    }

    public Size nearestLayoutForScreenSize(Size.Int screenSize)
    {
        // Matches only on "w" and "h" non-exactly, so every group validates and the group with the
        // least squared error, preferring sizes not above the screen, is chosen.
        LayoutDictionary requestedLayout = new LayoutDictionary();
        requestedLayout.put("w", new Integer(screenSize.width));
        requestedLayout.put("h", new Integer(screenSize.height));
        
        LayoutDictionary selectedLayout = findBestLayout(requestedLayout, false);
        return selectedLayout.getSize("groupinfo", null);
    }

    public void removeListener(Object listener)
    {
        listeners.removeElement(listener);
    }

    public boolean selectLayout(LayoutSelector selector)
    {
        // No valid group leaves the active layout unchanged and returns false.
        LayoutDictionary bestLayout = findBestLayout(selector);
        boolean returnValue;

        if (bestLayout != null) {
            // The name from "groupinfo" is only logged.
            LayoutDictionary layoutInfo = bestLayout.getDictionary("groupinfo");
            String layoutName = layoutInfo.getString("name");
            System.out.println("Selected layout: " + layoutName);
            setActiveLayoutDictionary(bestLayout);
            returnValue = true;
        }
        else
        {
            returnValue = false;
        }
        return returnValue;
    }
    
    public boolean selectLayout(LayoutDictionary layoutSpecifier, boolean exactMatchesOnly) {
        LayoutDictionary bestLayout = findBestLayout(layoutSpecifier, exactMatchesOnly);
        boolean returnValue;

        if (bestLayout != null) {
            LayoutDictionary layoutInfo = bestLayout.getDictionary("groupinfo");
            String layoutName = layoutInfo.getString("name");
            System.out.println("Selected layout: " + layoutName);
            setActiveLayoutDictionary(bestLayout);
            returnValue = true;
        }
        else
        {
            returnValue = false;
        }
        return returnValue;
    }

    public boolean selectLayoutForScreenSize(Size.Int screenSize)
    {
        LayoutDictionary requestedLayout = new LayoutDictionary();
        requestedLayout.put("w", new Integer(screenSize.width));
        requestedLayout.put("h", new Integer(screenSize.height));
        
        // Non-exact, so with any groups present a group is always selected.
        return selectLayout(requestedLayout, false);
    }

    public void setActiveLayoutDictionary(LayoutDictionary newLayout)
    {
        // Identity comparison: reactivating the same group skips the rebuild and notifies only
        // when alwaysAlertLayoutChanges is set, passing the current group.
        if (newLayout != wrappedDictionary)
        {
            LayoutDictionary previousResources = wrappedDictionary;
            wrappedDictionary = newLayout;
            
            this.properties = wrappedDictionary.getDictionary("properties", true);
            this.resources = wrappedDictionary.getDictionary("resources", true);

            // Maps are rebuilt before listeners fire, so a listener reading the resources or
            // universal maps through this layout sees the new group.
            rebuildUniversalMaps();

            fireLayoutChanged(previousResources);
        }
        else if (alwaysAlertLayoutChanges)
        {
            fireLayoutChanged(wrappedDictionary);
        }
    }
}
