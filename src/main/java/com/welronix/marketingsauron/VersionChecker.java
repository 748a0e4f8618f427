package com.welronix.marketingsauron;

/**
 * The version check that MarketingService.initialize starts. Nothing in the library reads a
 * result of it or hands it any data, so it has nothing to do yet.
 */
class VersionChecker {
	static void doInitialize() {
	}
}
