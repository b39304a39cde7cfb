package com.tormevo.sanctuary.client.feature.loader;

import java.io.File;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Read-only view of a feature's licensing parameters.
 */
public interface IFeatureLoader {
	/* Returns the directory in which .info files lives */
	File getInfoDir();
	
	/* Returns the directory which will be the root of the managed directory set. 
	 */
	File getRootDir();
	
	/* Returns the directory location which points to this features current active
	 * license file.
	 */
	File getLicenseDirectory();
	
	/* Returns the ID for this particular product */
	int getProductId();
	
	/* Returns the unique ID for this particular Sku
	 */
	int getSkuId();
	
	/* Returns the type indicating how this product or SKU is to be locked. 
	 */
	int getLockType();
	
	/* Definition of the file which overrides the configured registration parameters.
	 */
	public File getAltConfigFile();
	
	/*
	 * boolean flag indicating whether the registration data has been properly loaded.
	 */
	boolean isInitialized();
	
	public static class Utility {
		/**
		 * Utility factory methods for creating feature loaders
		 * @param pluginId ID of the plugin that provides feature that will discover information from.
		 * @return IFeatureLoader for the matching extension if one is registered, an uninitialized default loader otherwise.
		 */
		public static IFeatureLoader createFeatureLoader(String pluginId) {
			// The first extension whose pluginId attribute equals the argument wins. Elements
			// without that attribute are skipped, and a null argument never matches.
			try {
				IExtensionRegistry registry = Platform.getExtensionRegistry();
				IConfigurationElement[] configurationElements = registry.getConfigurationElementsFor("com.tormevo.sanctuary.client.feature.loader.featureLoaders");
				for(int i=0; i<configurationElements.length; i++) {
					IConfigurationElement element = configurationElements[i];
					String id = element.getAttribute("pluginId");
					if(id==null) continue;
					if(id.equals(pluginId)) {
						return new FeatureLoaderImpl(element,id);
					}
				}

			}
			catch(Exception e) {
				
			}
			// Reached when nothing matches or the registry lookup throws; the returned loader
			// reports isInitialized false.
			return new FeatureLoaderImpl();
		}
	
	}
}
