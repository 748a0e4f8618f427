/*
 * Presents two layout dictionaries as one, answering lookups from the child first and falling back
 * to the parent, with nested dictionaries combined through getMergedDictionary and key sets
 * united.
 */
package com.welronix.system.layout;

import java.util.Set;
import java.util.TreeSet;

class InheritanceLayoutDictionary extends LayoutDictionary {
    LayoutDictionary parentDictionary;
    LayoutDictionary childDictionary;
    
    InheritanceLayoutDictionary(LayoutDictionary parentDictionary, LayoutDictionary childDictionary) {
        this.parentDictionary = parentDictionary;
        this.childDictionary = childDictionary;
    }
    public boolean contains (Object value) {
        return parentDictionary.contains(value) || childDictionary.contains(value);
    }
    
    public boolean containsKey (Object key) {
        return parentDictionary.containsKey(key) || childDictionary.containsKey(key);
    }
    
    public boolean containsValue (Object value) {
        return parentDictionary.containsValue(value) || childDictionary.contains(value);
    }
    
    public Object get (Object key) {
        // Example: child {w=320} and parent {w=240, h=480} give 320 for "w" and 480 for "h"; a
        // null from the child is treated as absent.
        Object value = childDictionary.get(key);
        return value != null ? value : parentDictionary.get(key);
    }
    
    public LayoutDictionary getDictionary(String key, boolean create) {
        // Merging happens only when the parent has the nested dictionary; otherwise the child's is
        // returned, with create passed through.
        LayoutDictionary parentsChild = parentDictionary.getDictionary(key, false);
        if (parentsChild == null) {
            return childDictionary.getDictionary(key, create);
        } else {
            return parentsChild.getMergedDictionary(childDictionary.getDictionary(key, false));
        }
    }
    
    public Set keySet() {
        Set parentEntries = parentDictionary.keySet();
        Set childEntries = childDictionary.keySet();
        // TreeSet sorts the union and drops duplicates, so keys must be mutually comparable, in
        // practice strings.
        Set mergedEntriesSet = new TreeSet(childEntries);
        mergedEntriesSet.addAll(parentEntries);
        return mergedEntriesSet;
    }
 
    public synchronized String toString() {
        String base = null;
        for (String key : (Set<String>) keySet()) {
            Object value = get(key);
            if (value instanceof LayoutDictionary) {
                // Nested dictionaries are reread through getDictionary so the text shows the
                // merged view.
                value = getDictionary(key, false);
            }
            base = (base == null ? "{" : base + ", ") + key + "=" + value;
        }
        return base == null ? "{}" : base + "}";
    }
}
