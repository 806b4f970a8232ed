/*
 * Holds a set of name/value pairs in two forms, a "name=value&name=value" string and an ordered
 * map, and converts between them lazily. Setting the string clears the map. Setting or removing
 * through the map nulls the string. The next read rebuilds whichever form is missing: an empty map
 * is reparsed from the string, and a null string is regenerated from the map. Values are neither
 * escaped nor unescaped, so a '&' inside a value splits it on the next parse.
 */
package com.ralsarex.toptea.sysmgr.util;

import com.ralsarex.toptea.exception.NotFoundException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.collections.SequencedHashMap;

public class StringProperties implements Serializable {

    private static final String PROPERTIES_DELIM = "&";

    private static final String PROPERTY_DELIM = "=";

    // string form "name=value&name=value"; rebuilt lazily from the map when null
    private String _stringProperties;

    // parsed form; reparsed lazily from the string when empty
    private SequencedHashMap _properties = new SequencedHashMap();

    public StringProperties() {
    }

    public StringProperties(String stringProperties) {
        setStringProperties(stringProperties);
    }

    public StringProperties(Properties properties) {
        setProperties(properties);
    }

    public String getStringProperties() {
        if (_stringProperties == null) {
            __properties2string();
        }
        return _stringProperties;
    }

    public void setStringProperties(String properties) {
        this._stringProperties = properties;
        this._properties.clear();
    }

    /**
     * Example: "a=1&b= 2&c" gives a→"1" and b→" 2". The token c is dropped because it has no '='.
     * Names are trimmed, but values are kept as they are. StringTokenizer skips empty tokens such
     * as the ones "&&" would produce.
     */
    private void __string2properties() {
        this._properties.clear();
        if (this._stringProperties == null
                || this._stringProperties.length() == 0) {
            return;
        } else {
            StringTokenizer st = new StringTokenizer(this._stringProperties,
                    PROPERTIES_DELIM);
            while (st.hasMoreTokens()) {
                String property = st.nextToken();
                int position = property.indexOf(PROPERTY_DELIM);
                if (position != -1) {
                    String propertyName = property.substring(0, position)
                            .trim();
                    // Only the first '=' separates name from value, so "k=x=y" stores k→"x=y".
                    String propertyValue = property.substring(position + 1,
                            property.length());
                    // If a name repeats, the later value replaces the earlier one.
                    this._properties.put(propertyName, propertyValue);
                }
            }
        }
    }
    private void __properties2string(){
        // An empty map yields a null string rather than "", so getStringProperties returns null
        // when there are no pairs.
        if (this._properties.size() == 0) {
            this._stringProperties = null;
        } else {
            StringBuffer temp = new StringBuffer();
            for (Iterator e = this._properties.entrySet().iterator(); e
                    .hasNext();) {
                Map.Entry et = (Map.Entry) e.next();
                temp.append(et.getKey()).append(PROPERTY_DELIM);
                temp.append(et.getValue());
                if (e.hasNext()) {
                    temp.append(PROPERTIES_DELIM);
                }
            }
            this._stringProperties = temp.toString();
        }
    }

    private Map getProperties() {
        // When the string holds no valid pairs, the map stays empty and is parsed again on every
        // call.
        if (this._properties.size() == 0) {
            __string2properties();
        }
        return this._properties;
    }

    public String getProperty(String name) {
        Map prop = getProperties();
        return (String) prop.get(name);
    }

    public void setProperty(String name, String value) {
        // Reading through getProperties first parses any pending string, so pairs that were set as
        // a string survive this edit.
        Map prop = getProperties();
        if (value == null) {
            // A null value removes the name. Removing a name that is absent changes nothing.
            prop.remove(name);
        } else {
            prop.put(name, value);
        }
        // Nulling the string forces the next getStringProperties to rebuild it from the edited
        // map.
        this._stringProperties = null;
    }

    public void removeProperty(String name) throws NotFoundException {
        setProperty(name, null);
    }

    public Enumeration getProertyNames() {
        Map prop = getProperties();
        if (prop == null)
            return Collections.enumeration(Collections.EMPTY_SET);
        else
            return Collections.enumeration(prop.keySet());
    }

    public void setProperties(Properties properties) {
        this._properties.clear();
        if (properties != null) {
            // Only the entries stored directly in the given Properties are copied, not its
            // defaults. Their order follows that object's iteration order.
            this._properties.putAll(properties);
        }
        this._stringProperties = null;
    }
}
