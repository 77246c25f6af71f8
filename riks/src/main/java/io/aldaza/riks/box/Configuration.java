/*
 * Holds settings in a Properties map keyed by each Property's name, and falls back to the
 * Property's default when that key is absent. The typed getters cast whatever object is found.
 */
package io.aldaza.riks.box;

import java.io.Serializable;
import java.util.Properties;

class Configuration implements Serializable {
	private final Properties properties;
	private static final String CONFIGURATION_EXTENSION = ".cfg";
	
	enum Property {
		
		AUTOMATIC_QUERY_ENABLED("AUTOMATIC_QUERY_ENABLED", true),
		AUTOMATIC_QUERY_TIMEOUT("AUTOMATIC_QUERY_TIMEOUT", 5000L),
		PERSISTENCE_PATH("PERSISTENCE_PATH", "./test_data/"),
		// The kit's configuration sets it as "persistence_password"; this stays the default.
		PERSISTENCE_PASSWORD("PERSISTENCE_PASSWORD", "asdqwe"),
		NONCE_VALIDATOR_WINDOW_SIZE("NONCE_VALIDATOR_WINDOW_SIZE", 1000),
		KEY_RELAY_ENABLED("KEY_RELAY_ENABLED", false);
		
		final String name;
		final Object defaultValue;
		Property(final String name, final Object defaultValue){
			this.name = name;
			this.defaultValue = defaultValue;
		}
	}
	
	Configuration(){
		this.properties = new Properties();
	}
	
	public Configuration(Properties properties){
		this.properties = properties;
	}
	
	/**
	 * Only absence falls back: a key that is present is returned as stored, whatever its type.
	 */
	Object get(Property property){
		Object object = properties.get(property.name);
		return object == null ? property.defaultValue : object;
	}
	
	/**
	 * Each cast needs the stored object to be the matching boxed type, as the defaults are.
	 * AUTOMATIC_QUERY_TIMEOUT needs a Long, so an Integer 5000 stored with set fails with
	 * ClassCastException in getLong.
	 */
	boolean getBoolean(Property property){
		return (Boolean) get(property);
	}
	
	int getInteger(Property property){
		return (Integer) get(property);
	}
	
	long getLong(Property property){
		return (Long) get(property);
	}
	
	public String getString(Property property){
		return (String) get(property);
	}
	
	void set(Property property, Object value){
		properties.put(property.name, value);
	}

}
