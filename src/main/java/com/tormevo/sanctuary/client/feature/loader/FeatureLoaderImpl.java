/*
 * Collects a feature's licensing settings (info, root and license directories, product, SKU, lock
 * type, custom lock) from an Eclipse extension configuration element, and may replace them with
 * values from a properties file found relative to the plugin bundle. The protected constructor
 * runs setup, which reads each attribute through lenient helpers that turn missing or bad values
 * into null or -1 and then computes isInitialized. If a config path resolves, loadAltSanctParams
 * clears isInitialized and reloads the fields from the properties file. The getters only return
 * the stored fields.
 */
package com.tormevo.sanctuary.client.feature.loader;

import com.tormevo.sanctuary.c8.SanctException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class FeatureLoaderImpl implements IFeatureLoader {
	
	private IConfigurationElement element;
	private File infoDir;
	private File rootDir;
	private File licenseDir;
	private File altConfigFile;
	private int productId;
	private int skuId;
	private int roleId;
	private int lockType;
	private String customLock;
	private String pluginId;
	private boolean isInitialized;

	private static final String INFO_STR = "SANCT.INFO_DIR";
	private static final String LIC_STR = "SANCT.LICENSE_DIR";
	private static final String PID_STR = "SANCT.PRODUCT_ID";
	private static final String SKU_STR = "SANCT.SKU_ID";
	private static final String LOCK_TYPE_STR = "SANCT.LOCK_TYPE";
	private static final String CUSTOM_LOCK = "SANCT.CUSTOM_LOCK";
	private static final String PREFIX_FILE = "file:";
	private static final String PREFIX_JAR = "jar:";
	
	/**
	 * IFeatureLoader.Utility calls this for the extension element whose pluginId attribute
	 * matches; setup needs pluginId, so it is assigned first.
	 */
	protected FeatureLoaderImpl(IConfigurationElement element, String pluginId) {
		this.element = element;
		this.pluginId = pluginId;
		setup();
	}
	
	/**
	 * Leaves every field at its Java default, so isInitialized is false and the directory getters
	 * return null.
	 */
	public FeatureLoaderImpl() {
		// default constructor
	}
	
	private void setup() {
		licenseDir = getFeatureFileParam(element,"licenseDir");
		infoDir = getFeatureFileParam(element,"infoDir");
		rootDir = getFeatureFileParam(element,"rootDir");
		productId = getFeatureIntParam(element,"productId");
		skuId = getFeatureIntParam(element,"skuId");
		lockType = getFeatureIntParam(element,"lockType");
		customLock = getFeatureParam(element,"customLock");
		// A missing or unparsable number reads as -1, so SKU 0 is accepted but an absent SKU is
		// not. For example, productId "12", skuId "0", lockType "3" and an existing licenseDir
		// give true, while a missing skuId gives false.
		isInitialized = (productId > 0) && (skuId > -1) && (lockType > 0) && (licenseDir != null);
		// The result is non-null whenever configPath is present and the bundle root resolves, even
		// if the file does not exist. Loading it then recomputes isInitialized, so a missing file
		// turns a valid element configuration into an uninitialized one.
		altConfigFile = getConfig(element,"configPath");
		if(altConfigFile != null) {
			try {
				loadAltSanctParams();
			}
			catch(Exception e) {
				
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tormevo.sanctuary.client.feature.loader.IFeatureLoader#getInfoDir()
	 */
	public File getInfoDir() {
		return infoDir;
	}

	/* (non-Javadoc)
	 * @see com.tormevo.sanctuary.client.feature.loader.IFeatureLoader#getRootDir()
	 */
	public File getRootDir() {
		return rootDir;
	}

	/* (non-Javadoc)
	 * @see com.tormevo.sanctuary.client.feature.loader.IFeatureLoader#getLicenseDirectory()
	 */
	public File getLicenseDirectory() {
		return licenseDir;
	}

	public int getProductId() {
		return productId;
	}

	public int getSkuId() {
		return skuId;
	}
	
	public int getRoleId() {
		return roleId;
	}

	public int getLockType() {
		return lockType;
	}

	public String getCustomLock() {
		return customLock;
	}

	/* (non-Javadoc)
	 * @see com.tormevo.sanctuary.client.feature.loader.IFeatureLoader#isInitialized()
	 */
	public boolean isInitialized() {
		return isInitialized;
	}
	
	public File getAltConfigFile() {
		return this.altConfigFile;
	}
	
	/**
	 * Absent, blank or nonexistent paths, and any exception from getAttribute, all yield null. A
	 * license directory that does not exist yet therefore fails the isInitialized check.
	 */
	private File getFeatureFileParam(IConfigurationElement element, String param) {
		try {
			String dirStr = element.getAttribute(param);
			if(dirStr==null || "".equals(dirStr.trim())) {
				return null;
			}
			File aFile = new File(dirStr);
			if (!aFile.exists()) throw new Exception();
			return aFile;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	private String getFeatureParam(IConfigurationElement element, String param) {
		try {
			return element.getAttribute(param);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	private File getConfig(IConfigurationElement element, String param) {
		try {
			String configPath = element.getAttribute(param);
			if(configPath==null) return null;
			System.out.println(configPath);
			// Platform.getBundle returns null for an unknown pluginId. The resulting exception is
			// caught below, and the method returns null.
			URL url = FileLocator.resolve(Platform.getBundle(pluginId).getEntry("/"));
			String file = url.getFile();
			if(file==null) return null;
			
			// At most one leading scheme prefix is removed from the URL path, so what is left can
			// be used as a filesystem path.
			if(file.startsWith(PREFIX_FILE)) {
				file = file.substring(PREFIX_FILE.length(),file.length());
			}
			else if(file.startsWith(PREFIX_JAR)) {
				file = file.substring(PREFIX_JAR.length(),file.length());
			}
			File aFile = new File(file);
			// The config path is resolved against the parent of the bundle root. For example, root
			// "/opt/app/plugins/foo/" becomes File "/opt/app/plugins/foo", whose parent
			// "/opt/app/plugins" plus "conf/s.properties" gives
			// "/opt/app/plugins/conf/s.properties".
			File parent = new File(aFile.getParent());
			File config = new File(parent,configPath);
			System.out.println(config.getCanonicalPath());
			return config;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A missing, blank or non-numeric attribute returns -1, which setup treats as invalid.
	 */
	private int getFeatureIntParam(IConfigurationElement element, String param) {
		try {
			String id = element.getAttribute(param);
			if(id==null || "".equals(id.trim())) {
				return -1;
			}
			return Integer.parseInt(id);
		}
		catch(Exception e) {
			return -1;
		}
	}
	
	private void loadAltSanctParams() {
		// Cleared first so that any failure below leaves the loader uninitialized, even when the
		// element values were valid.
		isInitialized = false;
		// Obtain a reference to the configuration
		
		Properties sanctParams = new Properties();
		
		// load properties from the alternative config file which contains
		// the config parameters
		// note: only load the config file if specified to do so
		
		if (altConfigFile == null) return;
		
		// Only SanctException is caught, and it is printed and swallowed. Fields assigned before a
		// failure keep their new values; for example, licenseDir stays replaced when productId
		// then fails.
		try {
			try {
				if (!altConfigFile.exists()) {
					throw new SanctException(" Sanct Test config file does not exist, please create it and retry. ");
				}
				
				FileInputStream is = new FileInputStream(altConfigFile);
				try {
					sanctParams.load(is);
				} finally {
					is.close();
				}
			} catch (IOException ex) {
				throw new SanctException(ex.toString());
			}
			
			// extract all the CONFIG params into well defined String varaibles
			String infoStr = (String)sanctParams.get(INFO_STR);
			String defStr = (String)sanctParams.get(LIC_STR);
			String pidStr = (String)sanctParams.get(PID_STR);
			String skuStr = (String)sanctParams.get(SKU_STR);
			String lockTypeStr = (String)sanctParams.get(LOCK_TYPE_STR);
			// customLock is overwritten even when the key is absent, which sets it to null.
			customLock = (String)sanctParams.get(CUSTOM_LOCK);
			
			// the info directory is optional; the default directory, product ID,
			// SKU and lock type are required
			
			// INFO DIRECTORY IS OPTIONAL
			if (infoStr != null && !"".equals(infoStr)) {
				infoDir = new File(infoStr);
				System.out.println("info directory: " + infoDir);			
			}
			
			// DEFAULT DIRECTORY IS MANDATORY
			if (defStr != null && !"".equals(defStr)) {
				// Unlike the element path, the directory is created if it is missing, and rootDir
				// is made to point at the same directory.
				licenseDir = new File(defStr);
				licenseDir.mkdirs();
				rootDir = licenseDir;
				System.out.println("License directory: " + licenseDir.getAbsolutePath());
			} else {
				throw new SanctException("Default Directory must be set.");
			}
			
			// PRODUCT ID IS MANDATORY
			if (pidStr != null && !"".equals(pidStr)) {
				try {
					productId = Integer.parseInt(pidStr);
					System.out.println("Product ID: " + productId);
				} catch (NumberFormatException ex) {
					System.out.println("Product ID must be a valid integer... ");
					throw new SanctException(ex.toString());
				}
			} else {
				throw new SanctException("Product Id must be set.");
			}
						
			// SKU IS MANDATORY
			if(skuStr != null && !"".equals(skuStr)) {
				try {
					skuId = Integer.parseInt(skuStr);
					System.out.println("Sku ID: " + skuId);
				} catch(NumberFormatException ex) {
					System.out.println("Sku must be a valid integer... ");
					throw new SanctException(ex.toString());
				}
			} else {
				throw new SanctException("Sku must be set.");
			}
			
			// LOCK TYPE IS MANDATORY
			if(lockTypeStr != null && !"".equals(lockTypeStr)) {
				try {
					lockType = Integer.parseInt(lockTypeStr);
					System.out.println("Locking Type Mechanism: " + lockType);
					// The range check runs after the assignment, so an out-of-range value such as
					// 9 stays in lockType while isInitialized remains false. This SanctException
					// passes the NumberFormatException handler and reaches the outer catch.
					if(lockType < 1 || lockType > 6) {
						throw new SanctException("Invalid lock type! See SanctLicenseManager for valid locking types.");
					}
				} catch(NumberFormatException ex) {
					System.out.println("Lock type must be a valid integer... ");
					throw new SanctException(ex.toString());
				}
			} else {
				throw new SanctException("Lock type must be set.");
			}
			
			isInitialized = true;
			
		} catch (SanctException ex) {
			System.out.println(ex.getMessage());
		}		
	}
}
