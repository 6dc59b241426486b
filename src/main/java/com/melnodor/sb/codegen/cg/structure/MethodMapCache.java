/*
 * Caches, per class, a map from method name to the reflected methods declared by the class, its
 * superclasses and its directly implemented interfaces. Methods with the same return and parameter
 * types are kept once, with the first one seen winning. The concurrent map is filled lazily on
 * first lookup of a class and never evicted.
 */
package com.melnodor.sb.codegen.cg.structure;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

/** Utility class to collect the methods of a class and its superclasses */
public class MethodMapCache {
	private static final ConcurrentMap<Class<?>, Map<String, List<Method>>> MAP_METHOD_PER_NAME = new ConcurrentHashMap<>();

	private MethodMapCache() {

	}

	public static List<Method> getMethodList(Class<?> cls, String method) {
		// Classes whose simple name starts with "sb" are rejected when assertions are on.
		assert !cls.getSimpleName().startsWith("sb"):"Cannot cache generated classes: " + cls;
		// Two threads can both build the map; putIfAbsent keeps the first, and get returns
		// whichever was stored. An unknown name yields an empty list.
		if (!MAP_METHOD_PER_NAME.containsKey(cls)) {
			MAP_METHOD_PER_NAME.putIfAbsent(cls, getAllMethods(cls));
		}
		return MAP_METHOD_PER_NAME.get(cls).getOrDefault(method, Collections.emptyList());
	}
	
	private static Map<String, List<Method>> getAllMethods(Class<?> clazz) {
		Map<String, List<Method>> methodMap = new HashMap<>();
		getMethods(clazz, methodMap);
		// Only interfaces the class implements directly are scanned, not interfaces of its
		// superclasses; an interface's getSuperclass is null, so its parents are skipped.
		Stream.of(clazz.getInterfaces()).forEach(iface -> getMethods(iface, methodMap));
		return methodMap;
	}

	private static void getMethods(Class<?> clazz, Map<String, List<Method>> methodMap) {
		while (clazz != null) {
			Stream.of(clazz.getDeclaredMethods()).forEach(method -> {
				// Subclasses are walked before superclasses, so an overriding method is kept and
				// the superclass one with the same signature is dropped.
				if (methodMap.containsKey(method.getName())) {
					List<Method> methods = methodMap.get(method.getName());
					if (methods.stream().noneMatch(m -> areEquals(m, method))) {
						methods.add(method);
					}
				} else {
					methodMap.put(method.getName(), new ArrayList<>(Collections.singleton(method)));
				}
			});
			clazz = clazz.getSuperclass();
		}
	}

	/**
	 * Names are not compared because methods are already grouped by name; return type and each
	 * parameter type must match exactly, so a covariant return keeps both methods.
	 */
	private static boolean areEquals(Method m, Method method) {
		Class<?>[] params1 = m.getParameterTypes();
		Class<?>[] params2 = method.getParameterTypes();

		if (!m.getReturnType().equals(method.getReturnType())) {
			return false;
		}

		if (params1.length != params2.length) {
			return false;
		}

		for (int i = 0; i < params1.length; i++) {
			if (!params1[i].equals(params2[i])) {
				return false;
			}
		}

		return true;
	}
}
