package org.aldenor.PpsDocuments;

import java.util.AbstractList;
import java.util.List;

/**
 * A read-only list view over the internal list of a document element, such as the documents of a
 * transaction or the domain objects of a document.
 */
public final class DomainCollection<T extends DomainElement> extends AbstractList<T> {

	private final List<T> items;

	public DomainCollection(List<T> items) {
		this.items = items;
	}

	@Override
	public T get(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}
}
