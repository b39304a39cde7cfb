/*
 * Starts one OSGi framework for the whole class and installs every class-path entry as a bundle.
 * It locates createFeatureLoader through the bundle built from target/classes. Each test then
 * writes a throwaway feature bundle whose plugin.xml contributes a featureLoaders extension,
 * optionally with a sanct.properties file beside it. It resolves that bundle and calls the loader
 * reflectively. Results are read through getters by name rather than by cast, because the loader
 * comes from the bundle's class loader. Every test uses its own plugin ids, since each id becomes
 * a temp folder and a singleton bundle.
 */
package com.tormevo.sanctuary.client.feature.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Runs this bundle in Equinox and calls it as a feature plug-in would, through the bundle's own class loader.
 */
public class FeatureLoaderTest {

	/**
	 * One temp folder serves the whole class; it holds the framework storage and every feature
	 * directory, and is deleted after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Framework framework;
	private static Method create;

	@BeforeClass
	public static void startEquinox() throws Exception {
		// Takes the first FrameworkFactory found on the class path, with storage in the temp
		// folder so no cache survives between runs.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, tmp.newFolder("osgi").getPath()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			try {
				// Entries are installed by reference, read in place; entries that are not bundles
				// throw and are skipped.
				context.installBundle("reference:file:" + entry);
			} catch (BundleException e) {
				// not a bundle, or the framework itself
			}
		}
		for (Bundle bundle : context.getBundles()) {
			bundle.start();
		}
		// This location must match the string used at install time exactly, so target/classes has
		// to be on the class path under the same absolute path.
		create = context.getBundle("reference:file:" + new File("target/classes").getAbsolutePath())
				.loadClass(IFeatureLoader.Utility.class.getName()).getMethod("createFeatureLoader", String.class);
	}

	@AfterClass
	public static void stopEquinox() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/** Installs a feature plug-in contributing one extension, with a properties file beside it, and loads it. */
	private static Object load(String pluginId, String attributes, String properties) throws Exception {
		// newFolder throws if the folder already exists, so reusing a plugin id across tests fails
		// here.
		File dir = tmp.newFolder(pluginId);
		File feature = new File(dir, "feature");
		new File(feature, "META-INF").mkdirs();
		// The bundle is marked singleton because Equinox only registers extensions from singleton
		// bundles.
		Files.writeString(new File(feature, "META-INF/MANIFEST.MF").toPath(), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: " + pluginId + ";singleton:=true\nBundle-Version: 1.0.0\n");
		// $DIR becomes the feature's temp directory, so the attributes can name real directories.
		Files.writeString(new File(feature, "plugin.xml").toPath(), "<?xml version=\"1.0\"?><plugin><extension point=\""
				+ "com.tormevo.sanctuary.client.feature.loader.featureLoaders\"><featureLoader pluginId=\"" + pluginId + "\" "
				+ attributes.replace("$DIR", dir.getPath()) + "/></extension></plugin>");
		if (properties != null) {
			Files.writeString(new File(dir, "sanct.properties").toPath(), properties.replace("$DIR", dir.getPath()));
		}
		framework.getBundleContext().installBundle("reference:file:" + feature.getPath());
		// Resolving, without starting, is what lets the extension registry see the new bundle
		// before the loader is created.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		return create.invoke(null, pluginId);
	}

	private static Object get(Object loader, String getter) throws Exception {
		return loader.getClass().getMethod(getter).invoke(loader);
	}

	private static final String VALID = "licenseDir=\"$DIR\" infoDir=\"$DIR/feature\" rootDir=\"$DIR/feature/META-INF\" "
			+ "productId=\"12\" skuId=\"0\" lockType=\"3\" customLock=\"abc\" ";
	/**
	 * configPath is relative; the config test expects it to resolve to the sanct.properties
	 * written next to the feature folder.
	 */
	private static final String CONFIGURED = VALID + "configPath=\"sanct.properties\"";

	@Test
	public void extensionValuesComeBack() throws Exception {
		Object loader = load("ext.values", VALID, null);
		File dir = new File(tmp.getRoot(), "ext.values");
		assertEquals(dir, get(loader, "getLicenseDirectory"));
		assertEquals(new File(dir, "feature"), get(loader, "getInfoDir"));
		assertEquals(new File(dir, "feature/META-INF"), get(loader, "getRootDir"));
		assertEquals(12, get(loader, "getProductId"));
		assertEquals(0, get(loader, "getSkuId"));
		assertEquals(3, get(loader, "getLockType"));
		assertEquals("abc", get(loader, "getCustomLock"));
		assertNull(get(loader, "getAltConfigFile"));
		assertEquals(true, get(loader, "isInitialized"));
	}

	@Test
	public void unknownOrNullIdGivesDefaultLoader() throws Exception {
		load("other.feature", VALID, null);
		// A null id behaves the same as an unknown one.
		for (String id : new String[] { "no.such.feature", null }) {
			Object loader = create.invoke(null, id);
			assertEquals(false, get(loader, "isInitialized"));
			assertEquals(0, get(loader, "getProductId"));
			assertNull(get(loader, "getLicenseDirectory"));
		}
	}

	@Test
	public void configFileReplacesExtensionValues() throws Exception {
		// lic/new does not exist beforehand. The test expects the loader to create it and use it
		// as the root directory too. The custom lock is expected to become null: the file replaces
		// every extension value, not just the keys it sets.
		Object loader = load("config.values", CONFIGURED, "SANCT.LICENSE_DIR=$DIR/lic/new\n"
				+ "SANCT.INFO_DIR=$DIR/info\nSANCT.PRODUCT_ID=7\nSANCT.SKU_ID=2\nSANCT.LOCK_TYPE=6\n");
		File dir = new File(tmp.getRoot(), "config.values");
		File license = new File(dir, "lic/new");
		assertTrue(license.isDirectory());
		assertEquals(license, get(loader, "getLicenseDirectory"));
		assertEquals(license, get(loader, "getRootDir"));
		assertEquals(new File(dir, "info"), get(loader, "getInfoDir"));
		assertEquals(7, get(loader, "getProductId"));
		assertEquals(2, get(loader, "getSkuId"));
		assertEquals(6, get(loader, "getLockType"));
		assertNull(get(loader, "getCustomLock"));
		assertEquals(new File(dir, "sanct.properties").getCanonicalFile(), ((File) get(loader, "getAltConfigFile")).getCanonicalFile());
		assertEquals(true, get(loader, "isInitialized"));
	}

	@Test
	public void setupRequiresProductLockTypeAndExistingLicenseDir() throws Exception {
		assertEquals(false, get(load("product.zero", VALID.replace("\"12\"", "\"0\""), null), "isInitialized"));
		// Unlike the config-file case, a missing extension license directory is not created; the
		// getter returns null.
		Object missingDir = load("license.missing", VALID.replace("licenseDir=\"$DIR", "licenseDir=\"$DIR/none"), null);
		assertNull(get(missingDir, "getLicenseDirectory"));
		assertEquals(false, get(missingDir, "isInitialized"));
		// A non-numeric lock type is reported as -1.
		Object badLock = load("lock.text", VALID.replace("\"3\"", "\"x\""), null);
		assertEquals(-1, get(badLock, "getLockType"));
		assertEquals(false, get(badLock, "isInitialized"));
	}

	@Test
	public void configFileFailuresLeaveLoaderUninitialized() throws Exception {
		// With the file absent, the extension values stay (product 12), but the loader stays
		// uninitialized.
		Object noFile = load("config.absent", CONFIGURED, null);
		assertEquals(12, get(noFile, "getProductId"));
		assertEquals(false, get(noFile, "isInitialized"));
		// Values present in the file are still read even though the missing SKU_ID blocks
		// initialization.
		Object noSku = load("config.nosku", CONFIGURED,
				"SANCT.LICENSE_DIR=$DIR\nSANCT.PRODUCT_ID=7\nSANCT.LOCK_TYPE=6\n");
		assertEquals(7, get(noSku, "getProductId"));
		assertEquals(false, get(noSku, "isInitialized"));
		// Lock type 6 is accepted in the config test, while 7 is read back but leaves the loader
		// uninitialized.
		Object badLock = load("config.lock", CONFIGURED,
				"SANCT.LICENSE_DIR=$DIR\nSANCT.PRODUCT_ID=7\nSANCT.SKU_ID=2\nSANCT.LOCK_TYPE=7\n");
		assertEquals(7, get(badLock, "getLockType"));
		assertEquals(false, get(badLock, "isInitialized"));
	}
}
