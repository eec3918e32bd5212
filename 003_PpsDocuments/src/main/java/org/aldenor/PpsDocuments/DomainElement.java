package org.aldenor.PpsDocuments;

/**
 * Application data class interface.
 */
public interface DomainElement {

}
