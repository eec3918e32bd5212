/*
 * Models one PPS document in memory and converts it to and from XML through StAX. A document is
 * built either from a profile looked up by name or from a given document profile. Either way, the
 * matching domain object profile must exist or construction fails. Callers then add application
 * parameters, errors, one header, conditions, selections and domain objects through the create
 * methods, each of which registers the new child in the document's own lists. The static load
 * methods find the Document start tag, resolve the profile from its name attribute and let read
 * fill those lists, while write and getXmlString emit them back in a fixed child order that
 * depends on the action type.
 */
package org.aldenor.PpsDocuments;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.Profile.DocumentProfile;
import org.aldenor.PpsDocuments.Profile.DomainObjectProfile;
import org.aldenor.PpsDocuments.Profile.ProfileDefinition;
import org.aldenor.PpsDocuments.util.Helper;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * PPSドキュメントを表すクラスです
 */
public final class Document implements DocumentElement, DomainElement {

	/**
	 * Local name of the root element, matched by load, read and write together with the manager's
	 * namespace.
	 */
	protected static String  DOCUMENT = "Document";
	/**
	 * Local name of the wrapper element for application parameters; AppElement.read stops at its
	 * end tag.
	 */
	protected static String APP = "App";
	
	/**
	 * Linked document; while set it overrides referenceId both in getReferenceId and in the ref
	 * attribute written out.
	 */
	private Document reference;
	/**
	 * Raw ref attribute value taken from parsed XML, used only while no reference object is set.
	 */
	private String referenceId;
	private String optionString;

	/**
	 * Supplies the name written as the name attribute and returned by getName; both public
	 * constructors set it.
	 */
	private DocumentProfile documentProfile;
	protected DocumentManager manager;
    /**
     * DocumentElementに、プロファイルの定義を取得する
     * 
     * @return プロファイルの定義
     */
	public DomainObjectProfile getDomainObjectProfile() {
		return domainObjectProfile;
	} private DomainObjectProfile domainObjectProfile;
    /**
     * 対応する他のドキュメントの参照を取得する
     * 
     * @return 別ドキュメントの参照
     */
    public Document getReference(){return reference;}
    public void setReference(Document value){reference = value;}
    /**
     * 参照しているドキュメントのIDを取得する
     * <p>setReferenceで設定したものを優先して返す
     * 
     * @return 参照しているIDを返す
     */
    public String getReferenceId() {
    	// A set reference wins: if the reference has id "D1" and the parsed ref was "D0", this
    	// returns "D1".
    	if(reference != null) return reference.getId();
    	return referenceId;
	}
    /**
     * オプションを取得する
     * 
     * @return 設定されているオプションを返す
     */
    public String getOption(){return optionString;}
    public void setOption(String value){optionString = value;}
    
    /**
     * ドキュメントプロファイルを取得する<br>
     *
     * @return DocumentProfile
     */
    public DocumentProfile getProfile() {
    	return documentProfile;
    }
    /**
     * ドキュメントに含まれるエラーのリストを取得する<br>
     * <p>createErrorによって作成することができる。
     * 
     * @return Errors
     * @see createError
     */
    public List<Error> getErrors(){
    		return errors;
    }
    /**
     * 暫定結果を取得します
     * 
     * @return 暫定結果
     */
    public TransactionProcess.TentativeResults getTentativeResult(){
    	return tentativeResult;
	}

	/**
	 * Starts as Undefined and nothing in this class assigns it again.
	 */
	protected TransactionProcess.TentativeResults tentativeResult = TransactionProcess.TentativeResults.Undefined;
	private List<Error> errors;
	private List<DomainObject> domainObjects;
	private List<Condition> conditions;
	private List<Selection> selections;
	/**
	 * Single header; createHeader refuses to replace it once set.
	 */
	private Header mainHeader;
	
	/**
	 * parseActionType maps attribute text onto these names after fixing the case, and write uses
	 * the action to decide whether the header and selections are emitted.
	 */
	public enum ActionTypes{
		Add,
		Change,
		Remove,
		Confirm,
    	Sync,
    	Notify,
    	Get,
    	Show
	}

	/**
	 * Kept when no action is set or the action attribute is missing, empty or unparsable.
	 */
	private ActionTypes actionType = ActionTypes.Notify;
	/**
	 * Empty until set or read; read stores null when the id attribute is absent, which write turns
	 * back into an empty id attribute.
	 */
	private String documentId = "";
	private String confirmString;
	private boolean isResumed = false;
	
    /**
     * 再開されるドキュメントとしてマークされている場合true
     * 
     * @return 再開モードの場合はTrue
     */
	public boolean getResumed(){return isResumed;}
    /**
     * 再開されるドキュメントとしてマーク
     * @param value trueの場合再開モードになる
     */
	public void setResumed(boolean value){isResumed = value;}

	/**
     * DocumentProfileからインスタンスを作成します
     * 
     * @param documentProfile ドキュメント認識のためのプロファイル
     * @param manager インスタンスに関連づいているマネージャのインスタンス
     * @param variant 未使用
     * @throws PpsDocumentsException 無効な定義のドキュメントに対する変換を試みた場合
     */
    protected Document(DocumentProfile documentProfile, DocumentManager manager, int variant)throws PpsDocumentsException{
    	// Shares list and AppElement setup with the other constructor, but takes the document
    	// profile as given instead of looking it up by name.
    	this(manager);
    	this.documentProfile = documentProfile;
    	ProfileDefinition profile = manager.getProfile();
		domainObjectProfile = profile.getObject(documentProfile.getObjectName());
		// Fails at once so that a constructed document always has a domainObjectProfile and a
		// primitiveName taken from it.
		if(domainObjectProfile == null) throw new PpsDocumentsException("対応するオブジェクトの定義がありません。" + documentProfile.getObjectName());
		primitiveName = domainObjectProfile.getPrimitive();
    }
    /**
     * XMLファイルを検証し、失敗する場合はIOException,SAXExceptionを伝搬
     * 
     * @param filePath
     * @throws IOException 入出力に失敗した場合
     * @throws SAXException パースに失敗した場合
     * @see DocumentManager
     */
	public void verifyXml(String filePath) throws IOException, SAXException{
		// Parses with the manager's SAX reader only to surface IOException or SAXException;
		// nothing parsed is stored in this document.
		manager.reader.parse(new InputSource(filePath));
	}
	
    /**
     * <p>XMLファイルのストリームを検証し、失敗する場合はIOException,SAXExceptionを伝搬
     * 
     * @param stream
     * @throws IOException 入出力に失敗した場合
     * @throws SAXException パースに失敗した場合
     * @see DocumentManager
     */
	public void verifyXml(InputStream stream) throws IOException, SAXException{
		manager.reader.parse(new InputSource(stream));
	}

    /**
     * ドキュメント名、プロファイル情報からインスタンスを作成します
     * 
     * @param documentName ドキュメント名
     * @param manager インスタンスに関連づいているマネージャのインスタンス
     * @throws PpsDocumentsException 無効な定義のドキュメントに対する変換を試みた場合
     */
    protected Document(String documentName, DocumentManager manager)throws PpsDocumentsException{
    	this(manager);
    	ProfileDefinition profile = manager.getProfile();    	
		// An unknown name throws here, whereas readInternal checks the name first and returns null
		// instead.
		documentProfile = profile.getDocument(documentName);
		if(documentProfile == null) 
			throw new PpsDocumentsException("対応するドキュメントの定義がありません。" + documentName);
		domainObjectProfile = profile.getObject(documentProfile.getObjectName());
		if(domainObjectProfile == null) 
			throw new PpsDocumentsException("対応するオブジェクトの定義がありません。" + documentProfile.getObjectName());
		primitiveName = domainObjectProfile.getPrimitive();
    }
    
    /**
     * Every public constructor runs this first, so the child lists and appElement exist before the
     * profile checks, which may still throw.
     */
    private Document(DocumentManager manager){
    	this.manager = manager;
    	domainObjects= new ArrayList<DomainObject>();
    	conditions= new ArrayList<Condition>();
    	selections= new ArrayList<Selection>();
    	errors = new ArrayList<Error>();
    	appElement = new AppElement(manager);
	}
    /**
     * Holds the App parameters in insertion order; setAppData, getAppData, read and write all
     * share appDataList.
     */
    private class AppElement{
    	public List<AppData> appDataList = new ArrayList<AppData>();
    	private DocumentManager manager;
    	public AppElement(DocumentManager manager){
    		this.manager = manager;
    	}
    	/**
    	 * Called with the reader on the App start tag; it consumes events up to the App end tag,
    	 * collecting each Parameter element in the manager's namespace.
    	 */
    	public void read(XMLStreamReader reader) throws XMLStreamException{
    		String nsAll = manager.getNsAll();
    		while(reader.hasNext()){
    			int eventType = reader.next();
    			if(reader.isWhiteSpace()) continue;
    			// Elements from other namespaces are skipped, so a Parameter element in a foreign
    			// namespace is ignored.
    			if(!nsAll.equals(reader.getNamespaceURI())) continue;

    			String localName = reader.getLocalName();
    			if(eventType == XMLStreamConstants.END_ELEMENT && localName.equals(APP)) break;
    			
    			if(eventType == XMLStreamConstants.START_ELEMENT && localName.equals("Parameter")){
    				AppData appData = new AppData();
    				appData.read(reader);
    				appDataList.add(appData);
    			}
    		}
    	}
    }
    /**
     * Non-static so that write can reach the enclosing document's manager for the namespace.
     */
    class AppData{
    	public String name;
    	public String value;
    	
    	protected void write(XMLStreamWriter writer, int indentLevel) throws XMLStreamException{
			String nsAll = manager.getNsAll();
    		
    		// Adds one to the level it is given; Document.write passes indentLevel + 1, so with
    		// root level 0 the App tag sits at 1 and each Parameter at 2.
    		XMLWriteHelper.writeIndent(writer, indentLevel + 1);
			writer.writeEmptyElement("", "Parameter", nsAll);
			writer.writeAttribute("name", name);
			writer.writeAttribute("value", value);
			XMLWriteHelper.writeNewLine(writer);
    	}
		public void read(XMLStreamReader reader) throws XMLStreamException {
			// Parameter is an empty element, so only its attributes are read; a missing attribute
			// leaves the field null.
			name = reader.getAttributeValue(null, "name");
			value = reader.getAttributeValue(null, "value");
		}
    }
    /**
     * Copied from the domain object profile at construction.
     */
    private String primitiveName;
    public String getPrimitiveName(){
    	return primitiveName;
    }
    private AppElement appElement;
    public List<AppData> getAppDataList(){
    	return appElement.appDataList;
    }
    /**
     * アプリケーションデータを追加します
     * 
     * @param name 名前
     * @param value 値
     */
    public void setAppData(String name, String value){
    	// Appends even when the name already exists, so duplicates are kept and written in order.
    	AppData app = new AppData();
    	app.name = name;
    	app.value = value;
    	appElement.appDataList.add(app);
    }
    /**
     * 名前に一致するアプリケーションデータの値を取得します
     * 
     * @param name 名前
     * @return 値。見つからない場合はnull
     */
    public String getAppData(String name){
    	// First match wins: after setAppData("k","1") and setAppData("k","2") this returns "1"; a
    	// null name matches an entry whose name is null.
    	for (AppData app : appElement.appDataList) {
    		if(Objects.equals(app.name, name)) return app.value;
    	}
    	return null;
    }
    /**
     * Per-document sequence for error ids; it only grows, including for errors created while
     * reading.
     */
    private int errorCounter = 0;
    /**
     * 新しいエラーを生成します
     * 
     * @return Error
     * @see getErrors
     */
    public Error createError(){
    	Error err = new Error(this);
		NumberFormat nf = NumberFormat.getInstance();
	    // Pads to at least six integer digits, so small counter values get leading zeros.
	    nf.setMinimumIntegerDigits(6);
	    // Post-increment: the first error is formatted from 0, the second from 1.
	    err.setErrorId(nf.format(errorCounter++));
	    errors.add(err);
	    return err;
    }
    /**
     * 新しい業務オブジェクトを生成します
     * 
     * @return DomainObject
     * @throws PpsDocumentsException はこのドキュメントで利用できない業務オブジェクトをこのインスタンスから生成しようとした場合に発生
     */
    public DomainObject createDomainObject() throws PpsDocumentsException{
    	// Every domain object in this document is tied to the one domainObjectProfile resolved at
    	// construction.
    	DomainObject obj = new DomainObject(this, domainObjectProfile);
    	domainObjects.add(obj);
    	return obj;
    }
    /**
     * 新しいヘッダを生成します
     * 
     * @return Header
     * @throws PpsDocumentsException 複数のHeader生成を試みた場合に発生
     * @see Document#createHeader(String name)
     */
    public Header createHeader() throws PpsDocumentsException {
    	// Only one header per document, so a second Header element during read also throws here.
    	if(mainHeader != null) throw new PpsDocumentsException("ヘッダは、すでに生成されています");
    	mainHeader = new Header(this);
    	return mainHeader;
    }
    /**
     * 新しいヘッダを生成します
     * 
     * @param name
     * @return Header
     * @throws PpsDocumentsException 複数のHeader生成を試みた場合に発生
     * @see Document#createHeader()
     */
    public Header createHeader(String name) throws PpsDocumentsException {
    	if(mainHeader != null) throw new PpsDocumentsException("ヘッダは、すでに生成されています");
    	mainHeader = new Header(this);
    	mainHeader.setObjectClass(name);
    	return mainHeader;
    }
    /**
     * 新しい条件式を生成します
     * 
     * @return Condition
     */
    public Condition createCondition(){
    	// Registered immediately, so write emits it whether or not the caller fills it in.
    	Condition newCondition = new Condition(this, manager);
    	conditions.add(newCondition);
    	return newCondition;
    }
    /**
     * 新しい条件式を生成します
     * 
     * @param id String
     * @return Condition
     */
    public Condition createCondition(String id){
    	Condition newCondition = new Condition(this, manager);
    	// The id is set before registration; it is not checked against existing condition ids.
    	newCondition.setId(id);
    	conditions.add(newCondition);
    	return newCondition;
    }
    /**
     * 新しい選択オブジェクトを生成します
     * 
     * @return Selection
     * @see createSelection(SelectionTypes type)
     * @see org.aldenor.PpsDocuments.Selection.SelectionTypes SelectionTypes
     */
    public Selection createSelection(){
    	Selection newSelection = new Selection(this, manager);
    	selections.add(newSelection);
    	return newSelection;
    }
    /**
     * 新しい選択オブジェクトを生成します
     * 
     * @param type SelectionTypes
     * @return Selection
     * @see createSelection()
     * @see org.aldenor.PpsDocuments.Selection.SelectionTypes SelectionTypes
     */
    public Selection createSelection(Selection.SelectionTypes type){
    	Selection newSelection = new Selection(this, manager);
    	newSelection.setSelectionType(type);
    	selections.add(newSelection);
    	return newSelection;
    }
	/**
	 * Defaults to true; this class neither reads nor writes it as XML.
	 */
	protected boolean isShared = true;
    /**
     * 共有フラグを取得します
     * 
     * @return 共有されている場合はTrue
     */
    public boolean getIsShared(){return isShared;}
    /**
     * 共有フラグを設定します
     * 
     * @param value
     */
    public void setIsShared(boolean value){isShared = value;}
	/**
	 * Written as the event attribute only when non-empty, so an empty name and null produce the
	 * same XML.
	 */
	private String eventName;
    /**
    * ドキュメント内に種別がErrorのエラーがあるかを確認します
    * 
    * @return True:エラーがある、False:エラーがない
    */
    public boolean hasErrors(){
    	for (Error err : errors) {
			// Only entries typed Error count; errors of any other type leave this false.
			if(err.getErrorType() == Error.ErrorTypes.Error) return true;
		}
   	return false;
    }

    /**
     * Expects the reader on the Document start tag: reads its attributes, then dispatches each
     * child start tag in the manager's namespace until the Document end tag.
     */
    protected boolean read(XMLStreamReader reader) throws XMLStreamException, PpsDocumentsException, ParseException{
    	final String nsAll = manager.getNsAll();
    	PrintStream ps = manager.getWarningOutputStream();
    	String actionTypeString = reader.getAttributeValue(null, "action");
    	// A missing or empty action keeps the current value, Notify by default; unparsable text is
    	// caught below with the same result.
    	if(actionTypeString != null && actionTypeString.length() != 0){
    		try {
        		actionType = Document.parseActionType(actionTypeString);
			} catch (ParseException e) {
				// 解析できないアクションは無視し、既定値のままにする
			}
    	}

    	// Absent attributes overwrite these fields with null.
    	documentId = reader.getAttributeValue(null, "id");
    	confirmString = reader.getAttributeValue(null, "confirm");
    	referenceId = reader.getAttributeValue(null, "ref");
    	optionString = reader.getAttributeValue(null, "option");
    	eventName = reader.getAttributeValue(null, "event");
    	
    	while(reader.hasNext()){
    		int eventType = reader.next();
    		if(reader.isWhiteSpace()) continue;
    		if(!nsAll.equals(reader.getNamespaceURI())) continue;
    		
    		String localName = reader.getLocalName();
    		if(eventType == XMLStreamConstants.END_ELEMENT && localName.equals(DOCUMENT)) break;
    		
    		if(eventType == XMLStreamConstants.START_ELEMENT){
        		if(localName.equals(APP)){
        			// Each branch hands the reader, still on the child's start tag, to that
        			// child's own read; for App this consumes events through the App end tag.
        			appElement.read(reader);
        		} else if(localName.equals(Error.ERROR)){
        			// createError gives the parsed error the next counter-based id before
        			// error.read runs.
        			Error error = createError();
        			error.read(reader);
        		} else if(localName.equals(Condition.CONDITION)){
    				Condition condition = createCondition();
    				condition.read(reader);
        		} else if(localName.equals(Selection.SELECTION)) {
    				Selection selection = createSelection();
    				selection.read(reader);
        		} else if(localName.equals(Header.HEADER)) {
    				Header header = createHeader();
    				header.read(reader);
        		} else if(localName.equals(domainObjectProfile.getPrimitive())){
        			DomainObject obj = createDomainObject();
        			obj.read(reader);
        		} else if(ps!=null){
        			ps.println("プロファイルに定義されていない業務オブジェクトです。" + domainObjectProfile.getPrimitive() + "とすべきです。");
        		}
    		}
    	}
    	return false;
    }
    
    /**
     * プライマリオブジェクト用XMLを生成します。
     * 
     * @param writer
     * @param isPrimitive プロローグ付きのXMLを生成する場合はTrue
     * @param indentLevel 編集用のインデントレベル
     * @throws PpsDocumentsException 無効な定義のドキュメントに対する変換を試みた場合
     */ 
	protected void write(XMLStreamWriter writer, boolean isPrimitive, int indentLevel) throws XMLStreamException, PpsDocumentsException{
		// Child order is fixed: App, errors, header, conditions, selections, domain objects, each
		// one level deeper than the Document tag.
		final String nsAll = manager.getNsAll();
		
	    // isPrimitive adds the XML prolog here and the namespace declaration after the attributes;
	    // without it the element is written bare for embedding.
	    if (isPrimitive) {
	    	XMLWriteHelper.writeXmlHeader(writer);
	    }
	    
		XMLWriteHelper.writeIndent(writer, indentLevel);
		writer.writeStartElement("", DOCUMENT, nsAll);
		writer.writeAttribute("name", getName());
		// A null id is written as an empty attribute, so the id attribute is always present.
		writer.writeAttribute("id", documentId != null ? documentId : "");
		writer.writeAttribute("action", actionTypeString(getAction()));
		// reference is preferred to referenceId, matching getReferenceId; with neither set, no ref
		// attribute is written.
		if(this.reference != null){
			writer.writeAttribute("ref", reference.getId());
		} else if(this.referenceId != null){
			writer.writeAttribute("ref", referenceId);
		}
		if(this.optionString != null && optionString.length() > 0){
			writer.writeAttribute("option", optionString);
		}
		if(eventName != null && eventName.length() > 0){
			writer.writeAttribute("event", eventName);
		}
		if(isPrimitive){
			XMLWriteHelper.writeXmlNs(writer, nsAll);
		}
		XMLWriteHelper.writeNewLine(writer);
		
		// App
		if(appElement.appDataList.size() > 0){
    		XMLWriteHelper.writeIndent(writer, indentLevel + 1);
			writer.writeStartElement("", APP, nsAll);
			XMLWriteHelper.writeNewLine(writer);
			for (AppData app : appElement.appDataList) {
				app.write(writer, indentLevel + 1);
			}
    		XMLWriteHelper.writeIndent(writer, indentLevel + 1);
			writer.writeEndElement();
			XMLWriteHelper.writeNewLine(writer);
		}
		// Error
		for (Error err : errors) {
			err.write(writer, indentLevel + 1);	
		}
		// Header
		if((actionType == ActionTypes.Notify || actionType == ActionTypes.Get || actionType == ActionTypes.Show) && mainHeader != null)
			mainHeader.write(writer, indentLevel + 1);
		// Condition
		for (Condition condition : conditions) {
			condition.write(writer, indentLevel + 1);
		}
		// Selection
		if(actionType == ActionTypes.Change || actionType == ActionTypes.Get)
		{
			// Selections are written only for Change and Get; other actions drop them from the
			// output.
			for (Selection sel : selections) {
				sel.write(writer, indentLevel + 1);
			}
		}
		// DomainObjectと対象オブジェクト
		for (DomainObject object : domainObjects) {
			object.write(writer, indentLevel + 1);
		}
		XMLWriteHelper.writeIndent(writer, indentLevel);
		writer.writeEndElement();
		XMLWriteHelper.writeNewLine(writer);
	}

    /**
     * 実行するアクションを取得します
     * 
     * @return ActionTypes
     * @see Document.actionTypeString
     * @see Document.parseActionType
     * @see org.aldenor.PpsDocuments.Document.ActionTypes ActionTypes
     */
	public ActionTypes getAction() {return actionType;}
    /**
     * 実行するアクションを設定します
     * 
     * @param value
     * @see Document.actionTypeString
     * @see Document.parseActionType
     * @see org.aldenor.PpsDocuments.Document.ActionTypes ActionTypes
     */
	public void setAction(ActionTypes value) {actionType = value;}
	
    /**
     * IDを取得します
     * 
     * @return ID
     */
	public String getId() {
		return documentId;
	}
    /**
     * IDを設定します
     * 
     * @param value ID
     */
	public void setId(String value) {
		this.documentId = value;
	}

    /**
     * 確認用IDを取得します
     * 
     * @return　確認用ID
     */
	public String getConfirm() {
		return confirmString;
	}
    /**
     * 確認用IDを設定<br>
     * 
     * @param value　確認用ID
     */
	public void setConfirm(String value) {
		this.confirmString = value;
	}
    /**
     * イベントの名前を取得します
     * 
     * @return イベント名
     */
	public String getEventName(){return eventName;}
    /**
     * イベントの名前を設定します
     * 
     * @param value　イベント名
     */
	public void setEventName(String value) {this.eventName = value;}
	
	
    /**
     * ドキュメント名を取得します
     * 
     * @return ドキュメント名
     */
	public String getName() {return documentProfile.getName();}
    /**
     * ドキュメント定義にあるDomainObjectを取得します
     * 
     * @return DomainObject
     */
	public DomainCollection<DomainObject> getDomainObjects() {return new DomainCollection<DomainObject>(domainObjects);}
    /**
     * ドキュメント定義にあるConditionを取得します
     * 
     * @return Condition
     */
	public List<Condition> getConditions() {return new DomainCollection<Condition>(conditions);}
    /**
     * ドキュメント定義にあるSelectionを取得します
     * 
     * @return Selection
     */
	public List<Selection> getSelections() {return new DomainCollection<Selection>(selections);}
    /**
     * XML文字列を取得します。プロローグつきです。
     * 
     * @return XML（String）
     * @throws XMLStreamException 
     * @throws IOException 
     */
	public String getXmlString() throws XMLStreamException, PpsDocumentsException, IOException{
		// Includes the prolog and namespace declaration, at indent level 0.
		return getXmlString(true);
	}
    /**
     * XML文字列を取得します。
     * 
     * @return XML（String）
     * @param isIncludeProlog
     * @throws XMLStreamException 
     * @throws IOException 
     */
	public String getXmlString(boolean isIncludeProlog) throws XMLStreamException, PpsDocumentsException, IOException{
		StringWriter writer = new StringWriter();
		XMLStreamWriter xswriter = Helper.xmlOutputFactory.createXMLStreamWriter(writer);
		write(xswriter, isIncludeProlog, 0);
		// Closing the stream writer flushes buffered output into the StringWriter before its text
		// is taken.
		xswriter.close();
		writer.close();
		return writer.toString();
	}
	
    /**
     * アクションのタイプを文字列で取得します。
     * 
     * @return String
     * @param value ActionTypes
     * @see getAction
     * @see org.aldenor.PpsDocuments.Document.ActionTypes ActionTypes
     */
	public static String actionTypeString(ActionTypes value){
		// Null maps to an empty string; otherwise the enum constant name, such as "Notify".
		if(value == null) return "";
		return value.toString();
	}
    /**
     * アクションのタイプを文字列からActionTypesへ変換します。
     * 存在しないアクション名は例外を発生
     * 
     * @param value String
     * @see getAction
     * @see org.aldenor.PpsDocuments.Document.ActionTypes ActionTypes
     */
	public static ActionTypes parseActionType(String value) throws ParseException{
		// Null or empty maps to Confirm, whereas read never passes an empty attribute here and
		// keeps Notify instead.
		if(value==null || value.length() ==0) return ActionTypes.Confirm;
		try{
			// Normalizes case: "add" and "ADD" both become "Add"; a one-letter value like "a"
			// becomes "A" and fails the lookup.
			value = value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
			return ActionTypes.valueOf(value);
		}catch(Exception ex){
			// Any lookup failure, such as an unknown name, becomes a ParseException at offset 0
			// quoting the normalized text.
			throw new ParseException("'" + value + "'は、無効です。", 0);
		}
	}
	
	public static Document load(String filePath, DocumentManager manager)throws Exception{
		// The stream is closed once load returns, after the Document element has been read.
		try (FileInputStream stream = new FileInputStream(filePath)) {
			return load(Helper.xmlFactory.createXMLStreamReader(stream), manager);
		}
	}
	public static Document load(XMLStreamReader reader, DocumentManager manager)throws XMLStreamException, ParseException, PpsDocumentsException{
		final String nsAll = manager.getNsAll();
		
		// Skips events until the first Document start tag in the manager's namespace or the end of
		// input.
		while(reader.hasNext()){		
			int eventType = reader.next();
			if(eventType == XMLStreamConstants.END_DOCUMENT) break;
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				if(reader.getLocalName().equals(DOCUMENT) && nsAll.equals(reader.getNamespaceURI())) break;
			}
		}
		// Reaching the end without that tag means the input holds no document.
		if(reader.getEventType() == XMLStreamConstants.END_DOCUMENT) throw new PpsDocumentsException("このXMLは、<" + DOCUMENT + ">タグで始まりません。");
			
		// The name attribute selects the document profile that readInternal resolves.
		String documentName = reader.getAttributeValue(null, "name");

		return readInternal(documentName, reader, manager);
	}

	protected static Document readInternal(String documentName, XMLStreamReader reader, DocumentManager manager)throws PpsDocumentsException, XMLStreamException, ParseException{
		ProfileDefinition profile = manager.getProfile();    	
		DocumentProfile documentProfile = profile.getDocument(documentName);
		Document document;
		// A known name builds the document and lets read consume the element; an unknown name
		// returns null, with a warning only when a warning stream is set.
		if(documentProfile != null){
			document = new Document(documentName, manager);
			document.read(reader);
			return document;
		}
		if(manager.getWarningOutputStream() != null) 
			manager.getWarningOutputStream().println("対応するドキュメントの定義がありません。" + documentName);
		return null;
	}
}
