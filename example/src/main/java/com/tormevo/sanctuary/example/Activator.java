/*
 * At bundle start, asks the feature-loader utility for a loader keyed by this bundle's symbolic
 * name and prints each value the loader reports to standard output; stop does nothing.
 */
package com.tormevo.sanctuary.example;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.tormevo.sanctuary.client.feature.loader.IFeatureLoader;

/**
 * Loads this plug-in's featureLoaders extension and prints what the loader offers.
 */
public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		// The symbolic name is the lookup key. The tests show that an id with no matching
		// extension gives an uninitialized loader with default values, not an exception.
		IFeatureLoader loader = IFeatureLoader.Utility.createFeatureLoader(context.getBundle().getSymbolicName());
		System.out.println("isInitialized: " + loader.isInitialized());
		System.out.println("licenseDirectory: " + loader.getLicenseDirectory());
		System.out.println("infoDir: " + loader.getInfoDir());
		System.out.println("rootDir: " + loader.getRootDir());
		System.out.println("productId: " + loader.getProductId());
		System.out.println("skuId: " + loader.getSkuId());
		System.out.println("lockType: " + loader.getLockType());
		System.out.println("altConfigFile: " + loader.getAltConfigFile());
	}

	public void stop(BundleContext context) throws Exception {
	}
}
