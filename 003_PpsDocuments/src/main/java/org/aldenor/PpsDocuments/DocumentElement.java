/*
 * Declares the accessor for the domain object profile an element works with; Document implements
 * it.
 */
package org.aldenor.PpsDocuments;

import org.aldenor.PpsDocuments.Profile.DomainObjectProfile;

public interface DocumentElement{
	
    /**
     * 対応している業務オブジェクトのテンプレートを返します<br>
     * これは、このドキュメントが扱える業務オブジェクトのプロファイルです
     * 
     * @return DomainObjectProfile
     */
	public DomainObjectProfile getDomainObjectProfile();

}
