package com.telmezo.lib.managers;

import java.util.HashMap;
import java.util.Map;

/** Registry of the app's managers, filled by the Application at start. */
public class Managers {
	private static final Map<Class<?>, Object> _managers = new HashMap<>();

	public static void register(Object manager) {
		_managers.put(manager.getClass(), manager);
	}

	public static <T> T getManager(Class<T> type) {
		return type.cast(_managers.get(type));
	}
}
