/*
 * Finds the first HTML form tag in a response body and records its attributes so its action and
 * method can be read back. The constructor scans the bytes for a case-insensitive "<FORM",
 * skipping "<!--" comments. It then splits the text between '<' and '>' on whitespace into
 * NAME=value pairs, where a quoted value may span several tokens. The getters return null for any
 * attribute the tag lacks.
 */
package com.ibm.osg.service.deviceagent;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class HtmlParser {

    private final static String copyrightString = 
        "(C) Copyright Example Corp. 2000";

    /**
     * Attribute names in upper case, mapped to their values with any surrounding double quotes
     * removed.
     */
    Hashtable hash = new Hashtable();
    boolean form_found = false;
    
    HtmlParser(byte html_body[]) throws PvCException {
        int i = 0;
        int index = 0;
        int end = 0;
        i = 0;
        
        // i stays below length - 5, so the five-byte copy at each '<' always stays in range.
        while(i < (html_body.length - 5)) {
            if(html_body[i] == (byte)'<') {
                byte test5[] = new byte[5];
                StringBuffer s5;
                System.arraycopy(html_body, i, test5, 0, test5.length);
                s5 = new StringBuffer(new String(test5));
                
                if(((new String(s5)).equalsIgnoreCase("<FORM"))) {
                    // index keeps the '<' position and end the matching '>', and together they
                    // bound the tag text copied below.
                    index = i;

                    while(html_body[i] != (byte)'>') {
                        i++;
                    }

                    end = i;
                    break;
                } else if((new String(s5)).startsWith("<!--")) {
                	
                	// Skip to the end of the comment
                	while (html_body[i] != (byte)'-' || html_body[i + 1] != (byte)'-'
                			|| html_body[i + 2] != (byte)'>') {
                		i++;
                	}
                	// Puts i on the closing '>', so the increment below moves past the whole
                	// comment.
                	i += 2;
                }
            }
            i++;
        }

        // end stays 0 unless a form tag was found and closed.
        if((end == 0) || (i == (html_body.length - 1))) {
            form_found = false;
        } else {
            byte getvalue[] = new byte[end - index - 1];
            System.arraycopy(html_body, index + 1, getvalue, 0, getvalue.length);
            StringTokenizer st = new StringTokenizer(new String(getvalue));
            // The first whitespace-separated token is the tag name itself and is skipped.
            String s1 = st.nextToken();
            String s5;
            
            while(st.hasMoreTokens()) {
                s5 = st.nextToken();
                int j = s5.indexOf('=');
                if (j < 0) {
                    continue;
                }
                String leftstr = s5.substring(0, j);
                String rightstr = s5.substring(j + 1);

                // A value that opens a quote but does not close it in this token is rebuilt by
                // appending later tokens with single spaces. For example, action="/a b" arrives as
                // the tokens action="/a and b" and becomes "/a b".
                if((rightstr.charAt(0) == '"') &&
					(rightstr.charAt(rightstr.length() - 1) != '"')) {
                    String newrightstr;
                    do {
                        newrightstr = st.nextToken();
                        rightstr += " " + newrightstr;
                    } while (newrightstr.charAt(newrightstr.length() - 1) != '"');
                }
                
                if((rightstr.charAt(0) == '"') && 
					(rightstr.charAt(rightstr.length()-1) == '"')) {
                    rightstr = rightstr.substring(1, rightstr.length() - 1);
                }
                // Names are case-folded but values keep their case, so method=post is stored as
                // METHOD mapped to post.
                hash.put(leftstr.toUpperCase(), rightstr);
            }

            form_found = true;
        }
    }

    String getFormMethod() {
        return ((String)hash.get("METHOD"));
    }

    String getFormAction() {
        return ((String)hash.get("ACTION"));
    }

    boolean containsForm() {
        return (form_found);
    }
} // End of HtmlParser Class
