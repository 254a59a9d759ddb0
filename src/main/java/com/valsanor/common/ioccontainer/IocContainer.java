package com.valsanor.common.ioccontainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one shared instance per type, registered at start and looked up by the handlers.
 */
public class IocContainer {
    private final Map<Class<?>, Object> instances = new HashMap<>();

    public <T> void register(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    public <T> T get(Class<T> type) {
        return type.cast(instances.get(type));
    }
}
