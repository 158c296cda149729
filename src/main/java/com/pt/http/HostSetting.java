/*
 * Keeps a static host-to-IP table; get returns null for unknown hosts, and a null host makes the
 * TreeMap throw.
 */
package com.pt.http;

import java.util.Map;
import java.util.TreeMap;

public class HostSetting {
	static Map<String, String> m_host_ips = new TreeMap<String, String>();
	
	public static void add(String host, String ip) {
		m_host_ips.put(host, ip);
	}
	
	public static String get(String host) {
		return m_host_ips.get(host);
	}
	
	public static void clear() {
		m_host_ips.clear();
	}
}
