/*
 * Holds a string key and value in an android Pair; getKey returns an empty string for a null key.
 */
package jp.co.lorretix.umkapp;

import android.util.Pair;

public class KeyValuePair extends Pair<String, String> {
	public KeyValuePair(String key, String value) {
		super(key, value);
	}
	
    public String getKey() {
    	if(super.first != null)
    	{
    		return super.first;
    	}
    	return "";
    }
    
    public String getValue() {
    	return super.second;
    }
}
