package com.zalnoren.equinox.impl.access;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Dictionary;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * This class is the default Framework Access implementation for Equinox.
 * Some of the interface methods are currently not implemented.
 *
 */
public class EquinoxFWAImpl implements FrameworkAccess {

	BundleContext bc = null;
	
	public EquinoxFWAImpl(BundleContext bc) {
		this.bc = bc;
	}
	
	public Bundle installBundleFromFile(String location, boolean inTheSameStorage) throws BundleException {
		// The flag is ignored. The location string is used both as the bundle location and as the
		// file name, so it must be a file path.
		return installBundleFromFile(location, location);
	}

	public Bundle installBundleFromFile(String location, String fileName) throws BundleException {
		Bundle installedBundle = null;
		File file = new File(fileName);
		try {
			// The canonical path resolves a relative name against the working directory. The
			// "reference:" prefix makes Equinox use the file where it lies instead of copying it.
			URL url = new URL("reference:file:" + file.getCanonicalPath());
			InputStream in = url.openStream();
			installedBundle = bc.installBundle(location, in);			
		} catch(BundleException e) {
			throw e;
		} catch(Throwable t) {
			throw new BundleException(t.getMessage(), t);
		}
		return installedBundle;		
	}
	
	public Bundle installBundleInSpecificStorage(String storageRoot, String location, InputStream in, boolean setSymbolicNameAsLocation) throws BundleException {		
		Bundle bundle = null;
		try {
			/**
			 * We use the -Dmbs.equinox.install.dir configuration property 
			 * to set the root of the installed bundles.
			 */
			if (storageRoot == null){
				// The install directory property wins. If it is unset, the working directory is
				// used.
				storageRoot = System.getProperty("mbs.equinox.install.dir", System.getProperty("user.dir"));
			}
			String absFileName = storageRoot + File.separator + location;
			// This is checked before anything is written. A location like "../x.jar" resolves
			// outside the root and is rejected.
			if (!isInsideDirectory(new File(storageRoot + File.separator), new File(absFileName))) {
				throw new BundleException("Bundle location is outside the storage root: " + location);
			}
			// An existing file of the same name is overwritten.
			OutputStream out = new FileOutputStream(absFileName);
			// This copies in 1024-byte chunks until end of stream. The caller's stream is left
			// open; the file is closed also when the copy fails.
			try {
				byte buffer[] = new byte[1024];
				int read = 0;
				while((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.flush(); 
			} finally {
				out.close();
			}
			// the reference URL is built with forward slashes only
			String newAbsFileName = absFileName.replace(File.separatorChar, '/'); 			
			URL url = new URL("reference:file://" + newAbsFileName);
			InputStream is = url.openStream();
			// use the bundle's symbolic name as its location
			if (setSymbolicNameAsLocation) {
				JarFile jar = new JarFile(new File(absFileName));
				try {
					// A jar without a manifest fails here, and the catch below turns that into a
					// BundleException.
					Manifest manifest = jar.getManifest();
					Attributes atts = manifest.getMainAttributes();		
					// If the header is absent, the location becomes "osgi-dp:null".
					location = "osgi-dp:" + atts.getValue( "Bundle-SymbolicName" );		
				} finally {
					jar.close();
				}
			}
			bundle = bc.installBundle(location, is);			
		} catch(BundleException e) {
			throw e;
		} catch(Throwable t) {
			throw new BundleException(t.getMessage(), t);
		}
		return bundle;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The trailing separator stops
	 * "/opt/b" from accepting "/opt/bx/y.jar". A file equal to the directory itself is rejected.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	public String[] getStorageRoots() {
		return null;
	}

	public Bundle[] getBundlesInRoot(String storageRoot) {
		return null;
	}

	public void updateBundle(Bundle b, String url, boolean keep, PrintStream stream)
			throws BundleException {
		
		// TO DO implement
	}

	public void storageDirStateChanged(String dirName, boolean isPlugged) {
		
		//TO DO implement 
		
	}

	public void clearStorageGarbage(PrintStream stream) {
	
		//TO DO implement 
		
	}

	public String getFileUrl(URL resourceUrl) throws IOException {
		return "";
	}

	public int getFrameworkStateStamp() {
		return 0;
	}

	public boolean storeFunctionalPermissionGroup(String alias,
			PermissionInfo[] permissions, boolean store) {
		
		// TO DO implement
        return false;
	}

	public boolean deleteFunctionalPermissionGroup(String alias) {
		
		// TO DO implement
        return false;
	}

	public Object getProtectionDomain(Bundle b) {
		
	    // TO DO implement
        return null;
	}

	public boolean isLazyServiceReferenced(ServiceReference ref)
			throws BundleException {
		return false;
	}

	public int getLazyState(Bundle b) throws BundleException {
		return 0;
	}

	public void startLazy(Bundle b) throws BundleException {
	}

	/**
	 * This method is used for getting resources from a bundle.
	 *
	 * @param bundle the bundle which resources are obtained
	 * @param name the name of the resource (relative to the root of the bundle)
	 *
	 * @return a reference to the resource
	 */
	public InputStream getResource(Bundle bundle, String name) {
		// Returns null when the bundle has no such resource or when opening it fails. The failure
		// is only printed. The caller closes the stream.
		InputStream in = null;
		URL url = bundle.getResource(name);
		if (url != null) {
			try {
				in = url.openStream();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return in;
	}
	
	/**
	 * This method is used for getting entry from a bundle.
	 *
	 * @param bundle the bundle which resources are obtained
	 * @param name the name of the resource (relative to the root of the bundle)
	 *
	 * @return a reference to the resource
	 */
	public InputStream getEntry(Bundle bundle, String name, String cname) {
		InputStream in = null;
		// This looks only in the bundle's own content and does not search its class loader the way
		// getResource does.
		URL url = bundle.getEntry(name);
		if(url != null) {
			try {
				in = url.openStream();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return in;
	}
	
	
	
	/**
	 *  returns the bundle's context if any
	 */
	public BundleContext getBundleContext(Bundle b){
	    Method method=null;
	    BundleContext bundleContext=null;
	    // look up getContext reflectively along the class hierarchy
	    Class clazz = b.getClass();
	    // The walk starts at the runtime class and stops before Object. The first class whose
	    // declared getContext succeeds wins. The result is null when none does.
	    while(clazz != Object.class){	 
	        try {
	            method = clazz.getDeclaredMethod("getContext",null);
	            if (method == null) {
	            	continue;
	            }
	            method.setAccessible(true);
	    	    bundleContext = (BundleContext) method.invoke(b,null);
	        } catch (Exception e) {
	            clazz = clazz.getSuperclass();
	            continue;
	        }
	        break;
	    }
	    return bundleContext;
	}
	
	public void postFrameworkEvent(int type, Bundle b, Throwable t) {
		// TO DO implement
	}
	
	/**
	 * Reads the private "parent" field of the given bundle.
	 */
	private Bundle getParentBundle(Bundle fakeBundle){
		Field field=null;
		Bundle bundle=null;
		try{
			// Only the runtime class is searched, not its superclasses. Any failure yields null
			// after printing the stack trace.
			field = fakeBundle.getClass().getDeclaredField("parent");
			field.setAccessible(true);
			bundle = (Bundle)field.get(fakeBundle);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bundle;
	}   
	
	public ServiceReference getServiceReference(String name,Bundle b){
		return null;
	}		
	public ServiceReference[] getServiceReferences(String name, String filter, Bundle b) throws InvalidSyntaxException {
		// Service calls go through the context of the bundle's parent. Without a parent the result
		// is null.
		Bundle bundle = getParentBundle(b);
		if (bundle != null){
	    	BundleContext bundleContext = getBundleContext(bundle);
	    	// getAllServiceReferences returns references whatever their class space. A parent that
	    	// is not active has no context, and the result is then null.
	    	return bundleContext == null ? null : bundleContext.getAllServiceReferences(name,filter);
		}	
	    return null;
	}
	
	public Object getService(ServiceReference reference,Bundle b){
		Bundle bundle = getParentBundle(b);
		if (bundle != null){
	    	BundleContext bundleContext = getBundleContext(bundle);
	    	return bundleContext == null ? null : bundleContext.getService(reference);
		}	
	    return null;
	}		
	
	public void ungetServices(Vector serviceReferences,Bundle b){
		Bundle bundle = getParentBundle(b);
		if (bundle != null){
	    	BundleContext bundleContext = getBundleContext(bundle);
	    	// Every element must be a ServiceReference, or the cast fails partway through the
	    	// list.
	    	for (int i=0;bundleContext != null && i<serviceReferences.size();i++){
	    		bundleContext.ungetService((ServiceReference)serviceReferences.elementAt(i));
	    	}
		}	    
	}
	
	public boolean ungetService(ServiceReference reference,Bundle b){
		Bundle bundle = getParentBundle(b);
		if (bundle != null){
	    	BundleContext bundleContext = getBundleContext(bundle);    
			return bundleContext != null && bundleContext.ungetService(reference);
		}	
		return false;
	}	

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.framework.access.FrameworkAccess#getBundles(java.lang.String)
	 */
	public Bundle[] getBundles(String key) {
	    Bundle[] allBundles = bc.getBundles();
	    Vector res = new Vector();
	    // The result keeps the order of bc.getBundles(). It is an empty array, never null, when no
	    // bundle has the header.
	    for ( int i=0;i<allBundles.length;i++){
	    	Bundle b = allBundles[i];
	    	Dictionary allHeaders=b.getHeaders();
		    if (allHeaders.get(key) != null){
		    	res.add(allBundles[i]);    	
		    }
	    }
	    Bundle[] tmp = new Bundle[res.size()];
	    res.copyInto(tmp);
	    return tmp;
	}

	public Bundle getBundle(String location) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.framework.access.FrameworkAccess#hasHeader(org.osgi.framework.Bundle, java.lang.String)
	 */
	public boolean hasHeader(Bundle b, String header) {
		Dictionary allHeaders = b.getHeaders();
	    return (allHeaders.get(header) != null);
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.framework.access.FrameworkAccess#hasHeader(java.lang.String)
	 */
	public boolean hasHeader(String key) {
		Bundle[] allBundles = bc.getBundles();
	    // Returns at the first bundle carrying the header. Bundles with no header dictionary are
	    // skipped.
	    for ( int i=0;i<allBundles.length;i++){
	    	Dictionary allHeaders=allBundles[i].getHeaders();
	    	if ((allHeaders != null) && (allHeaders.get(key) != null)){
		    	return true;    	
		    }
	    }
	    return false;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.framework.access.FrameworkAccess#debug(java.lang.String[], java.io.PrintStream)
	 */
	public boolean debug(String[] params, PrintStream stream) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.framework.access.FrameworkAccess#flushDumps()
	 */
	public void flushDumps() {
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.framework.access.FrameworkAccess#log(java.lang.String, boolean)
	 */
	public void log(String measurement, boolean display) {
		// The display flag is ignored, and the measurement always goes to standard output.
		System.out.println(measurement);
	}


	public void trigger(String module) {
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.framework.access.FrameworkAccess#getFrameworkLogger()
	 */
	public Logger getFrameworkLogger() {
		return null;
	}


	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.framework.access.FrameworkAccess#getLastMountTime(java.lang.String)
	 */
	public long getLastMountTime(String storageRoot) {
		return 0;
	}
	
	public Bundle getBundle(ClassLoader cl) {
	    return null;
	}
	
	public void setResolvable(boolean flag , Bundle b) {
	    // This always throws, whatever the arguments.
	    throw new UnsupportedOperationException();
	}

	public String getBundleFilePath(Bundle bundle) {
		//TO DO implement
		return "";
	}

	public String[] getMainArgs(){
		//TO DO implement
		return null;		
	}
}
