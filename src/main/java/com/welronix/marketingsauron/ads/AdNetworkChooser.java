package com.welronix.marketingsauron.ads;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.util.PropertyList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chooses the ad configuration an ad point tries next. Within one round each configuration of
 * the point is offered at most once; when all have been offered the answer is null, which ends
 * the round, and the next call starts a new one. A filled ad also starts a new round.
 * 
 * The order is the "order" array of the ad point's published ad set (configuration IDs), or,
 * without one, the IDs of the point's configurations in ascending order.
 */
public class AdNetworkChooser {
	/** The configuration IDs offered in the current round, per ad point database ID. */
	private static final Map<Integer, Set<String>> offered = new HashMap<Integer, Set<String>>();

	/**
	 * @param adPointID the database ID of the ad point
	 * @param adSet the ad set published for the ad point, or null
	 * @return the ID of the next configuration to try, or null when the round is over
	 */
	public static synchronized String nextAd(int adPointID, PropertyList adSet) {
		Set<String> offeredIDs = offered.get(adPointID);
		if (offeredIDs == null) {
			offeredIDs = new HashSet<String>();
			offered.put(adPointID, offeredIDs);
		}
		for (String configID : getOrder(adPointID, adSet)) {
			if (offeredIDs.add(configID)) {
				return configID;
			}
		}
		offeredIDs.clear();
		return null;
	}

	/** An ad of the ad point was filled: its next request starts a new round. */
	public static synchronized void adFilled(int adPointID, int configID) {
		offered.remove(adPointID);
	}

	/** Start a new round for every ad point. */
	public static synchronized void clearState() {
		offered.clear();
	}

	private static List<String> getOrder(int adPointID, PropertyList adSet) {
		List<String> order = new ArrayList<String>();
		Object root = adSet != null ? adSet.getRootObject() : null;
		Object setOrder = root instanceof Map ? ((Map) root).get("order") : null;
		if (setOrder instanceof List) {
			for (Object configID : (List) setOrder) {
				order.add(configID.toString());
			}
			return order;
		}
		Map config = MarketingService.getCachedConfig();
		Object adPoints = config != null ? config.get("adPoints") : null;
		if (adPoints instanceof Map) {
			for (Object adPoint : ((Map) adPoints).values()) {
				if (adPoint instanceof Map && Integer.valueOf(adPointID).equals(((Map) adPoint).get("id"))
						&& ((Map) adPoint).get("configs") instanceof Map) {
					for (Object configID : ((Map) ((Map) adPoint).get("configs")).keySet()) {
						order.add(configID.toString());
					}
				}
			}
		}
		// The IDs are numbers: shorter ones come first.
		Collections.sort(order, new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				return lhs.length() != rhs.length() ? lhs.length() - rhs.length() : lhs.compareTo(rhs);
			}
		});
		return order;
	}
}
