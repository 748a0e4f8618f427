/*
 * Loads localized string tables from property-list files and serves strings or string arrays by
 * name, caching one fetcher per base file name. Files are found through a filemap taken from the
 * default layout's "strings" resources, with the "en" file as the fallback. initStatics must run
 * first: it creates the fetcher registry, reads the filemap, picks the language and registers a
 * layout listener that rereads the filemap and reloads every registered fetcher.
 */
package com.welronix.system;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.WeakHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class StringFetcher
{
    /**
     * Base name combined with the language to form the filemap key, so "menu" with language "fr"
     * gives "menu_fr.plist".
     */
    private String  stringFile;
    private Hashtable strings;
    private static LayoutDictionary filemap;
    private static String language;
    private static WeakHashtable allStringFetchers;
    /**
     * True once the strings come from the "en" file, either by fallback or because the language is
     * "en"; reload uses it to skip rereading that fallback.
     */
    private boolean usingDefaultLanguage;
    private static final String defaultLanguage = "en";
    
    private StringFetcher(String stringFile)
    {
        this.stringFile = stringFile;
        reload();
    }
    
    public static String getLanguage()
    {
        return language;
    }
    
    public static StringFetcher getStringFetcher(String stringFile)
    {
        StringFetcher sf = (StringFetcher) allStringFetchers.get(stringFile);
        if (sf == null) {
            sf = new StringFetcher(stringFile);
            allStringFetchers.put(stringFile, sf);
        }
        return sf;
    }
    
    static void initStatics()
    {
        filemap = null;
        relayout();
        Layout.getDefaultLayout().addLayoutListener(new Layout.LayoutListener() {
            public void layoutChanged(LayoutDictionary previousResources)
            {
                relayout();
                // Every fetcher reloads from the new filemap, including those on the default language.
                for (Enumeration e = allStringFetchers.elements(); e.hasMoreElements(); ) {
                    ((StringFetcher) e.nextElement()).usingDefaultLanguage = false;
                }
                language = null;
                resetLanguage();
            }
        });
        language = null;
        allStringFetchers = new WeakHashtable();
        resetLanguage();
    }
    
    private static void relayout()
    {
        // With create false, a missing "strings" dictionary yields null; filemap then keeps its
        // earlier value instead of being replaced.
        LayoutDictionary localStrings = Layout.getDefaultResources().getDictionary("strings", false);
        if (localStrings == null) {
            System.err.println("*** No strings information for this screen size. Strings should be normally be defined globally.");
        } else {
            filemap = localStrings.getDictionary("filemap");
        }
    }
    
    private void reload()
    {
        // The filemap value for a key such as "menu_fr.plist" is the resource path that is
        // actually loaded.
        String filename = (String) filemap.get(stringFile+"_"+language+".plist");
        InputStream is;
        if (filename == null) {
            is = null;
        } else {
            is = ResourceLoader.getInstance().loadResource(filename);
        }
        if (is == null) {
            // Already on the "en" file, so there is nothing new to load and the current strings
            // are kept.
            if (usingDefaultLanguage) return;
            // Fall back to the default language's string file
            String defaultFilename = (String) filemap.get(stringFile+"_"+defaultLanguage+".plist");
            is = ResourceLoader.getInstance().loadResource(defaultFilename);
            usingDefaultLanguage = true;
        } else {
            usingDefaultLanguage = language.equals(defaultLanguage);
        }
        try {
            PropertyList pl = new PropertyList(is);
            strings = (Hashtable) pl.getRootObject();
            replaceVectorsWithArrays();
        } catch (IOException e) {
            strings = new Hashtable();
        }
    }
    
    private void replaceVectorsWithArrays() {
        // Each put replaces the value of a key that already exists, so the keys being enumerated
        // do not change; getStringArray relies on this conversion to cast to String[].
        for (Enumeration e = strings.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            Object value = strings.get(key);
            if (value instanceof Vector) {
                Vector valueV = (Vector) value;
                String[] valueA = new String[valueV.size()];
                valueV.copyInto(valueA);
                strings.put(key, valueA);
            }
        }
    }
    
    public static void resetLanguage()
    {
        // Example: a French default locale gives "fr"; a locale with no language gives "" and
        // falls back to "en".
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        if (lang.length() == 0) lang = defaultLanguage;
         setLanguage(lang);
    }

    public static void setLanguage(String lang)
    {
        if (lang == null) return;
        // Setting the current language again is a no-op; only a real change reloads every
        // registered fetcher.
        if (!lang.equals(language)) {
            language = lang;
            for (Enumeration e = allStringFetchers.elements(); e.hasMoreElements(); ) {
                StringFetcher sf = (StringFetcher) e.nextElement();
                sf.reload();
            }
        }
    }
    
    public String getString(String name)
    {
        // Returns null for an unknown name; a name holding an array makes the cast throw
        // ClassCastException.
        return (String) strings.get(name);
    }

    public String[] getStringArray(String name)
    {
        return (String[]) strings.get(name);
    }

}
