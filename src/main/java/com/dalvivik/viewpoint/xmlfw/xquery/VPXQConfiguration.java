/*
 * Holds what VPXQEngine applies to one prepared query: the boundary-space and scrollability
 * policies, which stay unset while 0, and the external variables with their XQItemType base types.
 * The builder fills one instance in place, and build() hands back that same instance.
 */
package com.dalvivik.viewpoint.xmlfw.xquery;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Settings for one prepared XQuery run: the static-context policies (XQJ XQConstants values, 0 =
 * left at the default) and the external variables bound before it runs. Built through ConfigBuilder.
 */
public class VPXQConfiguration {
	private int boundarySpacePolicy = 0;
	private int scrollability = 0;
	/**
	 * Insertion order is kept, so variables bind in the order they were added. Adding a name again
	 * replaces its value and type but keeps its place.
	 */
	private final Map<QName, Object> variables = new LinkedHashMap<QName, Object>();
	private final Map<QName, Integer> variableTypes = new LinkedHashMap<QName, Integer>();

	private VPXQConfiguration() {
	}

	int getBoundarySpacePolicy() {
		return boundarySpacePolicy;
	}

	int getScrollability() {
		return scrollability;
	}

	Map<QName, Object> getVariables() {
		return variables;
	}

	/** The XQItemType.XQBASETYPE_* of an external variable. */
	int getVariableType(QName name) {
		// Only for names added through addDynamicContext; an unknown name has no Integer to unbox.
		return variableTypes.get(name);
	}

	public static class ConfigBuilder {
		private final VPXQConfiguration config = new VPXQConfiguration();

		/** XQConstants.BOUNDARY_SPACE_PRESERVE (1) or BOUNDARY_SPACE_STRIP (2). */
		public ConfigBuilder setBoundarySpacePolicy(int policy) {
			config.boundarySpacePolicy = policy;
			return this;
		}

		/** XQConstants.SCROLLTYPE_FORWARD_ONLY (1) or SCROLLTYPE_SCROLLABLE (2). */
		public ConfigBuilder setScrollability(int scrollability) {
			config.scrollability = scrollability;
			return this;
		}

		/** Binds the external variable name to value, of XQItemType base type xqBaseType. */
		public ConfigBuilder addDynamicContext(QName name, Object value, int xqBaseType) {
			config.variables.put(name, value);
			config.variableTypes.put(name, xqBaseType);
			return this;
		}

		public VPXQConfiguration build() {
			return config;
		}
	}
}
