/*
 * Checks implementation profiles: one manager's ImplementProfile is filled with documents,
 * actions, properties and events and sent as a profile message. A fresh manager must parse or read
 * that message back with every value intact. Other tests cover Get messages that carry no
 * documents, two profiles in one message, and documents the base profile lacks. The last ones
 * check that links to unknown targets are refused. assertReadWhole holds the expectations shared
 * by the string and stream readers.
 */
package org.aldenor.PpsDocuments.Implementions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.aldenor.PpsDocuments.DocumentManagerTest.newManager;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.xml.datatype.DatatypeFactory;

import org.aldenor.PpsDocuments.Constraint;
import org.aldenor.PpsDocuments.Document.ActionTypes;
import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.Profile.PpsProfileException;
import org.aldenor.PpsDocuments.Property;
import org.junit.Test;

/**
 * Implementation profiles written by one DocumentManager and read back whole by another.
 */
public class ImplementProfileTest {

	static void assertReadWhole(ImplementProfile profile) {
		// The profile id is the application name from the shipped settings.
		assertEquals("PpsDocuments", profile.getId());
		ImplementDocument order = profile.getDocument("Order");
		assertEquals(ActionTypes.Add, order.getActions().get(0).getAction());
		assertEquals(2, order.getActions().get(0).getLevel());
		// qty is added twice, yet only three properties remain, so the second call adds no entry.
		assertEquals(3, order.getProperties().size());
		assertEquals(Property.DataTypes.Qty, order.getProperty("qty").getDataType());
		assertTrue(order.getProperty("priority").isExtended());
		// A link is written as property then document, "code:Item".
		assertEquals("code:Item", order.getProperty("name").getLink());
		ImplementEvent late = order.getEvent("late");
		// The cycle duration keeps its lexical form, "PT1H".
		assertEquals("PT1H", late.getCycle().toString());
		assertEquals(2, late.getConstraints().size());
		assertEquals(Constraint.ConstraintTypes.GE, late.getConstraints().get(1).getConstraintType());
		// The constraints keep the order they were set in; the second, GE, reads 5 back as a
		// BigDecimal.
		assertEquals(new BigDecimal(5), late.getConstraints().get(1).getValue());
	}

	@Test
	public void writesAShowProfileAndReadsItBackWhole() throws Exception {
		DocumentManager manager = newManager();
		ImplementDocument order = manager.getImplement().addDocument("Order", null);
		order.addAction(ActionTypes.Add, ImplementAction.RoleTypes.Server, 2);
		order.addProperty("qty", "Count", true, true, false, "How many");
		order.addProperty("qty", "Quantity", true, true, false, "How many");
		order.addPropertyExtended("priority", "Priority", true, false, Property.DataTypes.Qty, "Urgency");
		order.addPropertyLinked("name", "Item", "code", "Item name", true, false, "From the item");
		ImplementEvent late = order.addEvent("late", "due", ImplementEvent.EventTypes.Enter,
				DatatypeFactory.newInstance().newDuration("PT1H"), "Late orders");
		// The first constraint is a time compared with LT.
		late.setConstraint("2026-12-24T00:00:00", Property.DataTypes.Time, Constraint.ConstraintTypes.LT);
		late.setConstraint(5, Property.DataTypes.Qty, Constraint.ConstraintTypes.GE);
		// A Show message carries the whole profile.
		String xml = manager.createProfileMessage(ActionTypes.Show).getXmlString();

		assertReadWhole(newManager().parseImplementProfile(xml));
		// Parsing the text and reading the stream must give the same profile.
		assertReadWhole(newManager().readImplementProfile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void aGetMessageCarriesAFreshProfile() throws Exception {
		DocumentManager manager = newManager();
		manager.getImplement().addDocument("Item", null);
		// A Get message asks for a profile and carries no documents, even though one was added.
		String xml = manager.createProfileMessage(ActionTypes.Get).getXmlString();
		ImplementProfile read = newManager().parseImplementProfile(xml);
		assertEquals(0, read.getDocuments().size());
		assertTrue(xml, xml.contains("action=\"Get\""));
	}

	@Test
	public void readsEachProfileToItsOwnEndAndDocumentsTheProfileLacks() throws Exception {
		DocumentManager manager = newManager();
		manager.getImplement().addDocument("Item", null);
		String xml = manager.createProfileMessage(ActionTypes.Show).getXmlString();
		ImplementProfile second = newManager().getImplement();
		second.addDocument("Order", null).addProperty("qty", "Quantity", true, true, false, "");
		// The second profile's XML is pasted before the closing Message, so the message holds two
		// profiles; the result holds only the second's Order document.
		xml = xml.replace("</Message>", second.getXmlString(false) + "</Message>");
		ImplementProfile read = newManager().parseImplementProfile(xml);
		assertEquals(1, read.getDocuments().size());
		assertEquals("Order", read.getDocuments().get(0).getName());

		// Renamed to Invoice, which the base profile lacks, the document has no definition and its
		// qty becomes extended.
		ImplementDocument invoice = newManager().parseImplementProfile(xml.replace("\"Order\"", "\"Invoice\"")).getDocument("Invoice");
		assertNull(invoice.getDefinition());
		assertTrue(invoice.getProperty("qty").isExtended());
	}

	@Test
	public void aDocumentMadeDirectlyTakesExtendedProperties() throws Exception {
		ImplementDocument order = new ImplementDocument(newManager(), "Order", null);
		// qty comes back with the data type Qty although Char is passed.
		assertEquals(Property.DataTypes.Qty, order.addPropertyExtended("qty", "Quantity", true, false, Property.DataTypes.Char, "").getDataType());
	}

	@Test
	public void linksOnlyToADocumentPropertyThatExists() throws Exception {
		ImplementDocument order = newManager().getImplement().addDocument("Order", null);
		try {
			// Invoice is not a known document, so the link is refused.
			order.addPropertyLinked("name", "Invoice", "code", "Name", true, false, "");
			fail("a link to an unknown document was made");
		} catch (PpsProfileException expected) {
		}
		try {
			// The target Item and code is the one linked successfully in the Show test, so here
			// the refusal comes from the price side.
			order.addPropertyLinked("price", "Item", "code", "Price", true, false, "");
			fail("a link to a property the item lacks was made");
		} catch (PpsProfileException expected) {
		}
	}
}
