/*
 * Validates a parsed configuration before use: replay_protector_window_size must exist and be a
 * number, and key_relay_enabled must exist and be a boolean. The first failed check throws
 * IllegalArgumentException naming the key.
 */
package io.aldaza.riks;

import io.aldaza.Json;

/**
 * Checks the keys RiksKit reads from its configuration.
 */
abstract class Configuration {

	static Json checkConfiguration(Json config) {
		if (!config.has("replay_protector_window_size"))
			throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", "replay_protector_window_size"));
		if (!config.get("replay_protector_window_size").isNumber())
			throw new IllegalArgumentException(String.format("[Configuration] %s must be a number.", "replay_protector_window_size"));
		if (!config.has("key_relay_enabled"))
			throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", "key_relay_enabled"));
		if (!config.get("key_relay_enabled").isBoolean())
			throw new IllegalArgumentException(String.format("[Configuration] %s must be a boolean.", "key_relay_enabled"));
		// The same object is returned so the check can run inline as a constructor argument.
		return config;
	}

}
