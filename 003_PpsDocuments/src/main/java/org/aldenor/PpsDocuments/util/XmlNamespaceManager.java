/*
 * Keeps prefix-to-URI pairs in one map that addNamespace fills and the three NamespaceContext
 * lookups read; reverse lookups scan the whole map.
 */
package org.aldenor.PpsDocuments.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Binds namespace prefixes to URIs, so XPath queries such as "/pps:AppProfile" resolve their
 * prefix.
 */
public class XmlNamespaceManager implements NamespaceContext {

    /**
     * One URI per prefix: adding a prefix again replaces its URI, while several prefixes may share
     * one URI.
     */
    private final Map<String, String> namespaces = new HashMap<String, String>();

    public void addNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    @Override
    public String getNamespaceURI(String prefix) {
        String uri = namespaces.get(prefix);
        // An unknown prefix yields the empty no-namespace URI rather than null.
        return uri != null ? uri : XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        // HashMap order is unspecified, so when several prefixes share a URI, which one is
        // returned is not fixed.
        for (Map.Entry<String, String> entry : namespaces.entrySet()) {
            if (entry.getValue().equals(namespaceURI)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        String prefix = getPrefix(namespaceURI);
        // Reports at most one prefix, the one getPrefix finds, even when several are bound to the
        // URI.
        return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
    }
}
