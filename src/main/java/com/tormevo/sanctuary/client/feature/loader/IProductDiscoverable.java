package com.tormevo.sanctuary.client.feature.loader;

/**
 * Implemented by features that can look up their SKU or attributes through a loader.
 */
public interface IProductDiscoverable {
	/* Attempts to discover the skuId for this feature
	 */
	public int discoverSku(IFeatureLoader info);
	
	/* Attempts to discover the specified attribute
	 */
	public String discoverAttribute(String attribute, IFeatureLoader loader);
}
