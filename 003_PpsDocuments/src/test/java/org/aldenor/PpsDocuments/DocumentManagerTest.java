/*
 * Drives DocumentManager end to end: initialization from files or streams, composing and writing
 * messages, and parsing them back with typed values. It also covers transaction processes between
 * a sending and a receiving manager, queries, dates, id counters, user properties and refusals.
 * newManager reads the settings, schema and profile from the working folder. Two tests change or
 * delete the settings file and write the shipped bytes back in finally, so later tests see it
 * unchanged. Most checks send a message out through getXmlString, read it back through parse, and
 * compare a value across that round trip.
 */
package org.aldenor.PpsDocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.aldenor.PpsDocuments.Document.ActionTypes;
import org.aldenor.PpsDocuments.TransactionProcess.ConfirmTypes;
import org.aldenor.PpsDocuments.TransactionProcess.TentativeResults;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/**
 * The PpsDocuments jobs through DocumentManager, initialized from the files shipped in the
 * module folder, the folder these tests run in.
 */
public class DocumentManagerTest {

	/**
	 * JUnit makes a fresh temporary folder for each test and removes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Public and static because ImplementProfileTest reuses it; the no-argument initialize reads
	 * its files from the working folder.
	 */
	public static DocumentManager newManager() throws Exception {
		DocumentManager manager = new DocumentManager();
		manager.initialize();
		return manager;
	}

	/** An Add document for one item with a key, a name, a sub-object property and two notes. */
	static Document addItem(TransactionProcess process) throws Exception {
		// "full" is the document's option; answersAStartedTransactionAndTellsTheListener expects
		// it back on the Confirm.
		Document document = process.createDocument("Item", "full");
		document.setAction(ActionTypes.Add);
		DomainObject item = document.createDomainObject();
		item.setId("I-1");
		item.set("name", "Bolt");
		// color goes through createProperty rather than set; the written XML shows it as a Spec of
		// type "color".
		item.createProperty("color").setValue("red");
		// Set from an int, weight reads back as a BigDecimal.
		item.set("weight", 12);
		// Two child objects for the multi-valued note property, each given its own text.
		DomainObject[] notes = item.createPropertyObjects("note", 2);
		notes[0].set("note", "first");
		notes[1].set("note", "second");
		return document;
	}

	@Test
	public void initializesFromTheShippedFilesOrFromASchemaAndAProfileStream() throws Exception {
		DocumentManager manager = newManager();
		assertEquals("PpsDocuments", manager.getApplicationName());
		assertEquals("Aldenor", manager.getSenderName());
		assertEquals("Item", manager.getProfile().getDocument("Item").getObjectName());
		assertEquals(Property.DataTypes.Time, manager.getProfile().getObject("Order").getProperty("due").getDataType());
		// The primary key name comes from the profile, so Item's key is "code" even though the
		// tests give objects ids.
		assertEquals("code", manager.getProfileObject("Item").getPrimaryKey().getName());

		Properties settings = new Properties();
		settings.setProperty("message.sender", "Other");
		Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File("pps-schema-1.0.xsd"));
		DocumentManager fromStream = new DocumentManager();
		String profile = new String(Files.readAllBytes(Paths.get("profile-pslx.xml")), StandardCharsets.UTF_8);
		// Every "unbounded" in the profile text becomes "3", which proves the stream was read:
		// note's limit comes back as 3.
		fromStream.initialize(schema, new ByteArrayInputStream(profile.replace("\"unbounded\"", "\"3\"").getBytes(StandardCharsets.UTF_8)), settings);
		assertNotNull(fromStream.getProfile().getDocument("Order"));
		assertEquals(3, fromStream.getProfile().getObject("Item").getProperty("note").getMultiLimit());
		// Settings passed to initialize set the sender name of new messages.
		assertEquals("Other", fromStream.createMessage().getSenderName());

		Path file = Paths.get("org.aldenor.PpsDocuments.properties");
		byte[] shipped = Files.readAllBytes(file);
		// With the settings file deleted, initialize must throw FileNotFoundException; finally
		// writes the shipped bytes back.
		Files.delete(file);
		try {
			new DocumentManager().initialize();
			fail("initialize went on without its settings file");
		} catch (FileNotFoundException expected) {
		} finally {
			Files.write(file, shipped);
		}
	}

	@Test
	public void composesAndWritesAMessage() throws Exception {
		DocumentManager manager = newManager();
		TransactionMessage message = manager.createMessage();
		// Each createTransaction adds a separate transaction to the same message.
		Document document = message.createTransaction().createDocument("Order");
		document.setAction(ActionTypes.Change);
		DomainObject order = document.createDomainObject();
		order.setId("O-1");
		order.set("qty", 3);
		// A calendar in the default time zone; the expected attribute below carries no zone offset
		// and no fraction.
		order.set("due", new GregorianCalendar(2026, Calendar.DECEMBER, 24, 10, 30, 0));
		Document item = message.createTransaction().createDocument("Item");
		DomainObject bolt = item.createDomainObject();
		// The notes are created and then removed again, so no "note" may appear in the written
		// XML.
		bolt.createPropertyObjects("note", 2);
		bolt.removePropertyObjects("Spec", "note");
		bolt.set("color", "red");

		String xml = message.getXmlString();
		assertTrue(xml, xml.contains("<Order id=\"O-1\" qty=\"3\" due=\"2026-12-24T10:30:00\"/>"));
		assertTrue(xml, xml.contains("<Spec type=\"color\">"));
		assertFalse(xml, xml.contains("note"));

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Stream, writer and file path must each produce exactly the text of getXmlString, with
		// the stream in UTF-8.
		message.write(stream);
		StringWriter writer = new StringWriter();
		message.write(writer);
		File file = folder.newFile("message.xml");
		message.write(file.getPath());
		assertEquals(xml, writer.toString());
		assertEquals(xml, stream.toString("UTF-8"));
		assertEquals(xml, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void readsEveryTransactionWithTypedValues() throws Exception {
		DocumentManager manager = newManager();
		TransactionProcess process = manager.createProcess();
		// start and commit around the two documents give three transactions when read back, with
		// the documents in the middle one, get(1).
		process.start();
		addItem(process);
		Document order = process.createDocument("Order");
		order.setEventName("changed");
		DomainObject due = order.createDomainObject();
		due.set("qty", 7);
		// Here due is set from a string, where composesAndWritesAMessage used a calendar; both
		// must read back as the same time.
		due.set("due", "2026-12-24T10:30:00");
		process.commit();
		String written = process.createMessage().getXmlString();
		// Parsing and writing again must reproduce the text exactly.
		assertEquals(written, manager.parse(written).getXmlString());
		byte[] xml = written.getBytes(StandardCharsets.UTF_8);

		TransactionMessage message = manager.read(new ByteArrayInputStream(xml));
		assertEquals(3, message.getTransactions().size());
		assertTrue(message.getIsStarted());
		assertTrue(message.getIsCommited());
		List<Document> documents = message.get(1).getDocuments();
		assertEquals(2, documents.size());
		DomainObject item = documents.get(0).getDomainObjects().get(0);
		assertEquals("I-1", item.getId());
		assertEquals("red", item.getStringValue("color"));
		assertEquals(new BigDecimal(12), item.get("weight"));
		assertEquals(2, item.getProperties("note").size());
		assertEquals(2, item.getPropertyObjects("note").length);
		assertEquals("second", item.getProperties("note").get(1).getStringValue());
		assertEquals("changed", documents.get(1).getEventName());
		DomainObject read = documents.get(1).getDomainObjects().get(0);
		assertEquals(7, read.getIntValue("qty"));
		assertEquals(DocumentManager.getDateValue("2026-12-24T10:30:00").getTime(), read.getDateValue("due"));
		// This object was given no id, so get returns null.
		assertNull(read.get("id"));
	}

	@Test
	public void answersAStartedTransactionAndTellsTheListener() throws Exception {
		DocumentManager sender = newManager();
		DocumentManager receiver = newManager();
		final List<String> events = new ArrayList<String>();
		final List<TransactionProcess> told = new ArrayList<TransactionProcess>();
		// Records the events in order, along with the process passed to each.
		receiver.setTransactionListener(new TransactionEventListener() {
			public void transactionStart(TransactionProcess transaction) {
				events.add("start");
				told.add(transaction);
			}

			public void transactionCommit(TransactionProcess transaction) {
				events.add("commit");
				told.add(transaction);
			}

			public void transactionCancel(TransactionProcess transaction) {
				events.add("cancel");
			}
		});

		TransactionProcess process = sender.createProcess();
		// Always asks for a confirmation whether or not errors occur.
		process.setConfirm(ConfirmTypes.Always);
		process.start();
		Document add = addItem(process);
		String first = process.createMessage().getXmlString();
		// The first message is taken while the transaction is open; the second carries the commit
		// and the Get for the same transaction.
		process.resume();
		process.commit();
		Document get = process.createDocument("Order");
		get.setAction(ActionTypes.Get);
		String second = process.createMessage().getXmlString();

		TransactionProcess started = receiver.createProcess(receiver.parse(first));
		assertTrue(started.isResponseRequired());
		TransactionProcess committed = receiver.createProcess(receiver.parse(second));
		// The second message belongs to the same transaction, so the receiver returns the process
		// it made for the first.
		assertSame(started, committed);
		assertEquals(Arrays.asList("start", "commit"), events);
		// start and commit were told the same process object.
		assertSame(told.get(0), told.get(1));

		// One answer per received document, in order: a Confirm for the Add keeping its option,
		// then a Show for the Get.
		List<Document> answers = sender.parse(committed.createMessage().getXmlString()).get(0).getDocuments();
		assertEquals(2, answers.size());
		assertEquals(ActionTypes.Confirm, answers.get(0).getAction());
		assertEquals(add.getId(), answers.get(0).getReferenceId());
		assertEquals("full", answers.get(0).getOption());
		assertEquals(ActionTypes.Show, answers.get(1).getAction());
		assertEquals(get.getId(), answers.get(1).getReferenceId());
	}

	@Test
	public void checksReferencesWithErrorsAndEndsTheTransaction() throws Exception {
		DocumentManager sender = newManager();
		DocumentManager receiver = newManager();
		TransactionProcess process = sender.createProcess();
		// OnError asks for a reply only when errors occur.
		process.setConfirm(ConfirmTypes.OnError);
		addItem(process).createError().setErrorType(Error.ErrorTypes.Error);
		TransactionProcess received = receiver.createProcess(receiver.parse(process.createMessage().getXmlString()));
		// An error on the sent document does not by itself make the receiver owe a response.
		assertFalse(received.isResponseRequired());

		Document response = received.getDocuments().get(0);
		// The Add arrived with an error, and the check gives its response a tentative result of
		// Failure.
		assertTrue(received.checkTransaction(response));
		assertEquals(TentativeResults.Failure, response.getTentativeResult());
		// An error on the response is what makes a reply required under OnError.
		response.createError().setErrorType(Error.ErrorTypes.Error);
		assertTrue(received.isResponseRequired());
		// exitTransaction ends the process, and its result keeps the Failure.
		received.exitTransaction();
		assertEquals(TentativeResults.Failure, received.getResult());

		// The next message carries the id given to resumeProcess and is not reported as started,
		// although start was called.
		TransactionProcess resumed = sender.resumeProcess("T0100");
		resumed.start();
		resumed.createDocument("Order");
		resumed.commit();
		TransactionMessage next = sender.parse(resumed.createMessage().getXmlString());
		assertFalse(next.getIsStarted());
		assertEquals("T0100", next.getTransactionId());
		resumed.exitTransaction();
		// No errors occurred, so this transaction ends as Success.
		assertEquals(TentativeResults.Success, resumed.getResult());
	}

	@Test
	public void writesAndReadsBackQueriesAndNotes() throws Exception {
		DocumentManager manager = newManager();
		TransactionProcess process = manager.createProcess();
		Document query = process.createDocument("Item");
		query.setAction(ActionTypes.Get);
		Header header = query.createHeader();
		header.set("name", "Bolt");
		header.setTotalObjectCount(5);
		Condition condition = query.createCondition("C1");
		condition.set("color", "red");
		// The condition already holds color, so this weight constraint is the second, read back at
		// index 1.
		condition.setConstraint("weight", 10, Constraint.ConstraintTypes.GE);
		Selection selection = query.createSelection(Selection.SelectionTypes.Typical);
		// Three selection properties in order: code sorted descending, weight summed, color with
		// the value blue; they are read back by index 0 to 2.
		selection.createProperty("code").setSortType(Property.SortTypes.Desc);
		selection.createProperty("weight").setCalclationType(Property.CalclationTypes.Sum);
		selection.set("color", "blue");
		selection.createCondition().setId("C2");
		Error error = query.createError();
		// A Warning alone does not count, so hasErrors is false while getErrors still holds it.
		error.setErrorType(Error.ErrorTypes.Warning);
		error.setErrorCode("W1");
		query.setAppData("page", "2");

		String xml = process.createMessage().getXmlString();
		Document read = manager.parse(xml).get(0).getDocuments().get(0);
		// The header has no getter: written again, the read document shows it.
		String again = read.getXmlString(false);
		assertTrue(again, again.contains("<Header class=\"Item\" count=\"5\">"));
		assertTrue(again, again.contains("<Property name=\"name\" type=\"Target\" value=\"Bolt\"/>"));
		Condition readCondition = read.getConditions().get(0);
		assertEquals("C1", readCondition.getId());
		assertEquals("red", readCondition.get("color"));
		Constraint atLeast = readCondition.getConstraints().get(1);
		assertEquals("weight", atLeast.getPropertyName());
		assertEquals(Constraint.ConstraintTypes.GE, atLeast.getConstraintType());
		assertEquals(new BigDecimal(10), atLeast.getValue());
		List<Property> selected = read.getSelections().get(0).getProperties();
		assertEquals(Selection.SelectionTypes.Typical, read.getSelections().get(0).getSelectionType());
		assertEquals(Property.SortTypes.Desc, selected.get(0).getSortType());
		assertEquals(Property.CalclationTypes.Sum, selected.get(1).getCalculationType());
		assertEquals("blue", selected.get(2).getValue());
		assertEquals("C2", read.getSelections().get(0).getConditions().get(0).getId());
		assertFalse(read.hasErrors());
		assertEquals("W1", read.getErrors().get(0).getErrorCode());
		assertEquals("2", read.getAppData("page"));

		// Another sender may leave out the header's class and a property's value.
		Document lean = manager.parse(xml.replace(" class=\"Item\"", "").replace("<Char value=\"blue\"/>", "<Char/>")).get(0).getDocuments().get(0);
		// Without the class attribute, the header's name property is still read and written the
		// same.
		again = lean.getXmlString(false);
		assertTrue(again, again.contains("<Property name=\"name\" type=\"Target\" value=\"Bolt\"/>"));
		// A Char with no value reads back as null.
		assertNull(lean.getSelections().get(0).getProperties().get(2).getValue());
	}

	@Test
	public void findsCreatesAndRemovesChildObjectsWithoutAType() throws Exception {
		// A note is Spec[@type='note'] holding a Char, whose path has no type.
		DomainObject note = addItem(newManager().createProcess()).getDomainObjects().get(0).getPropertyObjects("note")[0];
		// Before creation, nothing matches Char with a null type.
		assertEquals(0, note.getPropertyObjects("Char", null).length);
		// The object created is the one that then comes first in the note's list of property
		// objects.
		assertSame(note.getPropertyObjects().get(0), note.createPropertyObjects("Char", null, 1)[0]);
		note.removePropertyObjects("Char", null);
		// Removing with the same null type leaves no property objects.
		assertEquals(0, note.getPropertyObjects().size());
	}

	@Test
	public void loadsAndVerifiesASingleDocumentFile() throws Exception {
		DocumentManager manager = newManager();
		Document document = addItem(manager.createProcess());
		Path file = folder.newFile("item.xml").toPath();
		// A single document is written on its own, not inside a message.
		Files.write(file, document.getXmlString().getBytes(StandardCharsets.UTF_8));

		Document loaded = Document.load(file.toString(), manager);
		assertEquals("Item", loaded.getName());
		assertEquals("red", loaded.getDomainObjects().get(0).get("color"));
		loaded.verifyXml(file.toString());
		try {
			// Unclosed elements make the parser throw SAXException.
			loaded.verifyXml(new ByteArrayInputStream("<Document><Item>".getBytes(StandardCharsets.UTF_8)));
			fail("a malformed file passed");
		} catch (SAXException expected) {
		}
	}

	@Test
	public void convertsDatesBothWays() {
		GregorianCalendar time = new GregorianCalendar(2026, Calendar.DECEMBER, 24, 10, 30, 0);
		// In the default zone, whole seconds are written with no offset and no fraction.
		assertEquals("2026-12-24T10:30:00", DocumentManager.getDateString(time));
		assertEquals(time.getTime(), DocumentManager.getDateValue("2026-12-24T10:30:00").getTime());
		assertEquals("2026-12-24T10:30:00", DocumentManager.getDateString(time.getTime()));
		time.set(Calendar.MILLISECOND, 250);
		String withFraction = DocumentManager.getDateString(time);
		// 250 ms adds a ".250" fraction; only the start is checked, since what follows it is not
		// fixed here.
		assertTrue(withFraction, withFraction.startsWith("2026-12-24T10:30:00.250"));
		assertEquals(time.getTime(), DocumentManager.getDateValue(withFraction).getTime());

		GregorianCalendar elsewhere = new GregorianCalendar(TimeZone.getTimeZone("GMT+05:30"));
		// clear() drops the current time's milliseconds, which would otherwise add a fraction to
		// the written string.
		elsewhere.clear();
		elsewhere.set(2026, Calendar.DECEMBER, 24, 10, 30, 0);
		String kept = DocumentManager.getDateString(elsewhere);
		// An explicit +05:30 zone keeps its wall time as set and is written with that offset.
		assertTrue(kept, kept.startsWith("2026-12-24T10:30:00") && kept.endsWith("+05:30"));
	}

	@Test
	public void closeSavesTheIdCountersForTheNextRun() throws Exception {
		// close writes the counters into the settings file, so the shipped bytes are put back in
		// finally.
		Path settings = Paths.get("org.aldenor.PpsDocuments.properties");
		byte[] shipped = Files.readAllBytes(settings);
		try {
			DocumentManager manager = newManager();
			manager.createMessage();
			manager.close();
			// The next manager continues numbering from where the closed one stopped.
			assertEquals("M0002", newManager().createMessage().getId());
		} finally {
			Files.write(settings, shipped);
		}
	}

	@Test
	public void carriesUserProperties() throws Exception {
		DocumentManager manager = newManager();
		TransactionProcess process = manager.createProcess();
		Document document = process.createDocument("Item");
		document.setAction(ActionTypes.Show);
		// A "user:" property in the header survives the round trip unchanged.
		document.createHeader().createProperty("user:size").setValue("L");
		// Registering user:grade as Qty on the document's profile makes set("grade", 3) accepted
		// and read back as BigDecimal.
		document.getProfile().setUserProperty("user:grade", Property.DataTypes.Qty);
		document.createDomainObject().set("grade", 3);

		Document read = manager.parse(process.createMessage().getXmlString()).get(0).getDocuments().get(0);
		String again = read.getXmlString(false);
		assertTrue(again, again.contains("<Property name=\"user:size\" type=\"Target\" value=\"L\"/>"));
		assertEquals(new BigDecimal(3), read.getDomainObjects().get(0).get("grade"));
	}

	@Test
	public void refusesWhatTheProfileOrTheFormatLacks() throws Exception {
		DocumentManager manager = newManager();
		// Made before the refusals; the property and header checks below use it.
		Document document = manager.createProcess().createDocument("Item");
		try {
			manager.createProcess().createDocument("Invoice");
			fail("an unknown document was made");
		} catch (PpsDocumentsException expected) {
		}
		try {
			// An element other than Message at the root is refused.
			manager.parse("<Document xmlns=\"http://docs.oasis-open.org/pps/2009\"/>");
			fail("text without a Message element was read");
		} catch (PpsDocumentsException expected) {
		}
		try {
			// price is not in Item's profile.
			document.createDomainObject().set("price", 1);
			fail("a property the profile lacks was set");
		} catch (PpsDocumentsException expected) {
		}
		document.createHeader();
		try {
			// A document takes only one header.
			document.createHeader();
			fail("a second header was made");
		} catch (PpsDocumentsException expected) {
		}
	}
}
