/*
 * Rejects a configuration with IllegalArgumentException as soon as one required key is absent or
 * has the wrong type.
 */
package io.aldaza.cryptobox;

import io.aldaza.Json;

/**
 * Checks that a configuration holds every key Cryptobox reads, with the right type.
 */
abstract class Configuration {

    /**
     * These must be strings.
     */
    private static final String[] STRING_KEYS = {"kds_root_certificate", "kds_host", "kds_api_key", "msg_host", "msg_api_key"};
    /**
     * These must be numbers.
     */
    private static final String[] NUMBER_KEYS = {"kds_port", "msg_port", "kds_cache_expiration"};

    static void checkConfiguration(Json config) {
        // All string keys are checked before any number key, so only the first problem is
        // reported. For example, a missing kds_host is reported even when kds_port is also wrong.
        for (String key : STRING_KEYS) {
            if (!config.has(key))
                throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", key));
            if (!config.get(key).isString())
                throw new IllegalArgumentException(String.format("[Configuration] %s must be a string.", key));
        }
        for (String key : NUMBER_KEYS) {
            if (!config.has(key))
                throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", key));
            if (!config.get(key).isNumber())
                throw new IllegalArgumentException(String.format("[Configuration] %s must be a number.", key));
        }
    }

}
