package com.hp.nonstop.net.mgmt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is just a frontend to the normal Properties class. The idea
 * here is to maintain order of properties so that they can be parsed in the 
 * order of their occurrences. 
 */
public class OrderedProperties extends Properties {

  private Vector names = new Vector<>();
  
  public OrderedProperties() {
    
  }

  /**
   * This does not use the Properties file syntax. Each non-blank line not starting with '#' is
   * split on whitespace: the upper-cased first token is the key and the second token the value,
   * with later tokens dropped. For example, "client_socket-h:80 a=b c" gives key
   * "CLIENT_SOCKET-H:80" and value "a=b".
   */
  @Override
  public synchronized void load(InputStream inStream) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
    String line;
    
    while((line = reader.readLine()) != null) {
    	String str = line.trim();
    	
    	// Ignore lines that start with comments or are empty
    	if(str.isEmpty() || str.charAt(0) == '#')
    		continue;
    	
    	String[] params = str.split("\\s+");
    	String value = (params.length > 1) ? (params[1]) : ("");

    	put(params[0].toUpperCase(), value);
    }
  }

  public Enumeration<Object> propertyNames() {
    return (Enumeration<Object>) names.elements();
  }

  @SuppressWarnings({"deprecation", "rawtypes"})
public synchronized Enumeration keys() {
    return names.elements();
  }

  @SuppressWarnings("deprecation")
@Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

  /**
   * A repeated key moves to the end of the order and takes the new value.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Object put(Object key, Object value) {
    if (names.contains(key)) {
      names.remove(key);
    }
    names.add(key);
    return super.put(key, value);
  }

  @Override
  public Object remove(Object key) {
    names.remove(key);
    return super.remove(key);
  }

  /**
   * Returns -1 if the key is absent.
   */
  public Object orderOf(Object key) {
    return names.indexOf(key);
  }

}
