/*
 * Builds text reports about the running OSGi framework from a BundleContext. doInventory writes an
 * XML-style table with one ROW per installed bundle, using selected manifest headers as escaped
 * columns. getServicesAndPackages returns the exported packages with their specification versions,
 * then ';', then the registered services, for example "pkg.a=1.0,pkg.b=NONE;svc1,svc2". Either
 * part falls back to "NONE" in some empty or failed cases.
 */
package com.ibm.pvc.dms.inventory;

import java.util.Dictionary;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 *   Inventory
 */
public class OSGiInventory{

    /** 

        Inventory produces an inventory of osgi bundles
    
        Its output looks like
    
        <TABLE NAME="OSGI_BUNDLE">
	<ROW>
	<COLUMN NAME="NAME"><VALUE>BundleGenerator</VALUE></COLUMN>
	<COLUMN NAME="DESCRIPTION"><VALUE>no text available</VALUE></COLUMN>
	<COLUMN NAME="VENDOR"><VALUE>no text available</VALUE></COLUMN>
	<COLUMN NAME="VERSION"><VALUE>1.0.1.200102011652</VALUE></COLUMN>
	</ROW>
        </TABLE>
        
    */


    public  static String doInventory(BundleContext context) {
        StringBuffer ob = new StringBuffer();

	// Bundles appear in the order getBundles returns them, each rendered by processBundle.
	Bundle[] bundles = context.getBundles();

        // append the OSGI BUNDLE TABLE
	ob.append("<TABLE NAME=\"OSGI_BUNDLE\">\n");
        for(int i = 0; i < bundles.length; i++) {
	    Bundle b = bundles[i];
	    ob.append(processBundle(b));
	}
	ob.append("</TABLE>\n");

 	return ob.toString();
    }

    public static String getServicesAndPackages(BundleContext context) {
        StringBuffer ob = new StringBuffer();

	ob.append(packages(context));

	ob.append(";");

	ob.append(services(context));


	return ob.toString();
    }





    /**
     * Pairs a manifest header name with the column name it is written under.
     */
    static class namepair {
	public namepair(String header_name, String schema_name) {
	    this.header_name = header_name;
	    this.schema_name = schema_name;
	}

	public String header_name;
	public String schema_name;
    }

    /**
     * Column order in each ROW follows this array. A header that a bundle lacks produces no
     * column, because columnize returns "" for null.
     */
    final static namepair[] names = {
	new namepair("Bundle-Name","NAME"),
	new namepair("Bundle-Description","DESCRIPTION"),
	new namepair("Bundle-Vendor","VENDOR"),
	new namepair("Bundle-Version","VERSION"),
	new namepair("Build-Information","DETAILED_VERSION")};

    private static String processBundle(Bundle b) {
        Dictionary d = b.getHeaders();

	StringBuffer resultbuf = new StringBuffer();

	resultbuf.append("<ROW>\n");

	String bname = (String)d.get("Bundle-Name");
	for(int i = 0; i < names.length; i++) {
	    resultbuf.append(columnize(names[i].schema_name, (String)d.get(names[i].header_name)));
        }
	resultbuf.append("</ROW>\n");

	return resultbuf.toString();
    }

    private static String columnize(String colname, String value) {
	if (value==null) {
	    return "";
	} else {
	    return "<COLUMN NAME=\"" + colname + "\"><VALUE>" + 
		entityEncode(value) +
		"</VALUE></COLUMN>\n";
	}
    }

    /**
     * '&' is replaced first; if it came later, the '&' of entities already inserted would become
     * "&amp;", so "<" would end up as "&amp;lt;".
     */
    private static String entityEncode(String in) {
	String result = replaceCharWithEntity('&',in,"&amp;");
	result = replaceCharWithEntity('<',result,"&lt;");
	result = replaceCharWithEntity('>',result,"&gt;");
	result = replaceCharWithEntity('\'',result,"&apos;");
	result = replaceCharWithEntity('"',result,"&quot;");
	return result;
    }

    /**
     * Copies the text between matches and writes the entity for each match. For ch '&' and "a&b"
     * it appends "a", then "&amp;", then the tail "b", since no further '&' follows. Returns the
     * input itself when ch does not occur.
     */
    private static String replaceCharWithEntity(char ch, String in, String entity) {
	int next = 0;
	int i = in.indexOf(ch);
	if (i==-1) {
	    return in;
	}
	int insize = in.length();
	StringBuffer out = new StringBuffer(insize+10);
	while (i!=-1) {
	    if (i!=0) {
		out.append(in.substring(next,i));
	    }
	    out.append(entity);
	    next = i+1;
	    // A match at the last character ends the loop with nothing left to copy.
	    if (next>=insize) {
		break;
	    }
	    i = in.indexOf(ch,next);
	}
	if (next<insize) {
	    out.append(in.substring(next));
	}

	return out.toString();
    }

    private static String services(BundleContext context) {
	StringBuffer result = new StringBuffer();
	try {
            // A null class and a null filter request every registered service.
            ServiceReference sr[] = context.getServiceReferences(null,null);
            if (sr != null) {
                int num = sr.length;
                if (num > 0 ) {
                    for (int j = 0; j < num; j++) {
                        ServiceReference reference = sr[j];
			// Keeps only the trimmed text before the first '{', '}' or '=' in the reference's
			// string form.
			String refname = new StringTokenizer(reference.toString(),"{}=").nextToken().trim();
			result.append(refname+",");
                    }
                    try {
                        // Drops the comma after the last name. An empty array never reaches this
                        // and leaves the result empty rather than "NONE".
                        result.setLength(result.length()-1);
                    } catch (IndexOutOfBoundsException e) {
                        // just truncate last comma
                    }
                }
            } else {
                result.append("NONE");
            }
        } catch (InvalidSyntaxException e) {
                result.append("NONE");
	}
	return result.toString();
    }

    private static String packages(BundleContext context) {
	StringBuffer result = new StringBuffer();

	// Without a PackageAdmin service the package list is "NONE"; if the service object itself is
	// null, the list stays empty.
	ServiceReference sr = context.getServiceReference("org.osgi.service.packageadmin.PackageAdmin");

	if (sr!=null) {
	    PackageAdmin pa = (PackageAdmin)context.getService(sr);
	    if (pa!=null) {
		String refname = null;
		try {  // finally with ungetService
		    // A null bundle asks for the packages exported by every bundle.
		    ExportedPackage[] packages = pa.getExportedPackages((Bundle)null);
		    if (packages != null) {
			for (int i=0; i<packages.length; i++) {
			    ExportedPackage ep = packages[i];
			    // The string form is split on ';': the first token is the package name and the
			    // next, if any, is a name=value attribute. When there is none, a default attribute
			    // supplies the value "NO VERSION SPECIFIED".
			    StringTokenizer epst = new StringTokenizer(ep.toString(),";");
			    while (epst.hasMoreTokens()) {
				String exportpackage = epst.nextToken().trim();
				result.append(exportpackage+"=");
				refname = null;
				String versionstring = null;
				try {
				    versionstring = epst.nextToken().trim();
				} catch (NoSuchElementException e) {
				    versionstring = "specification-version=NO VERSION SPECIFIED";
				}
				StringTokenizer vst = new StringTokenizer(versionstring,"=");
				while (vst.hasMoreTokens()) {
				    String name = vst.nextToken().trim();
				    String value = vst.nextToken().trim();
				    // Only a specification-version attribute contributes its value; any other
				    // attribute name writes "NONE".
				    if (name.equalsIgnoreCase("specification-version")) {
					result.append(value+",");
				    } else {
					result.append("NONE,");
				    }
				}
			    }
			}
			try {
			    // Drops the trailing comma.
			    result.setLength(result.length()-1);
			} catch (IndexOutOfBoundsException e) {
			    // just truncate last comma
			}
		    } else {
			result.append("NONE");
		    }
		} finally {
		    // Releases the service obtained above even if listing the packages throws.
		    context.ungetService(sr);
		}
	    }
	} else {
	    result.append("NONE");
	}
	
	return result.toString();
    }

}
