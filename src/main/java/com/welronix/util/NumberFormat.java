package com.welronix.util;

public abstract class NumberFormat {
	static private NumberFormat instance = new NumberFormat() {};
	
	private String addCommas(long num) {
		String result;
		// So 9999 prints without a comma but 10000 prints as "10,000". Negative numbers always
		// take this branch.
		if (num < 10000) {
			// Commas don't make sense for numbers less than this
			result = Long.toString(num);
		} else {
			result = null;
			
			while (num > 0) {
				int mod = (int) (num % 1000);
				num = num / 1000;
				
				String group = Integer.toString(mod);
				// E.g. 1005000 gives groups 000, then 005, then 1 unpadded: "1,005,000".
				if (num > 0) // Don't pad if there's nothing to the left.
					while (group.length() < 3) group = "0" + group;
				
				// Add the comma, if appropriate
				if (result != null)
					group = group +  "," + result;
				
				result = group;
			}
		}
		return result;
	}
	
	static public NumberFormat getInstance() {
		return instance;
	}
	
	public String format(long l) {
		return addCommas(l);
	}
}
