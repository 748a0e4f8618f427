/*
 * Score record for one candidate group, ranked by Layout's specifier-based selector.
 */
package com.welronix.system.layout;

class ValidMatchInfo
{
    int extraPairs;
    int mismatchedPairs;
    double squaredError;
    final Layout layout;
    
    ValidMatchInfo(Layout layout) {
        this.layout = layout;
    }
}
