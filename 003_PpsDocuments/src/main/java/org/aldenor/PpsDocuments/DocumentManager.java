package org.aldenor.PpsDocuments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.aldenor.PpsDocuments.Implementions.ImplementProfile;
import org.aldenor.PpsDocuments.Profile.DocumentProfile;
import org.aldenor.PpsDocuments.Profile.DomainObjectProfile;
import org.aldenor.PpsDocuments.Profile.PpsProfileException;
import org.aldenor.PpsDocuments.Profile.ProfileDefinition;
import org.aldenor.PpsDocuments.util.Helper;
import org.aldenor.PpsDocuments.util.XmlNamespaceManager;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The document manager.<br/> Initialization, validation of document schema, reading document profile
 * (from profile-pslx.xml file), creation of TransactionProcess objects.
 * 文档管理器。 初始化，验证文档结构，读取文档属性（从profile-pslx.xml文件），创建TransactionProcess对象。
 */
public final class DocumentManager {
    /**
     * Definition and implementation of the XPath interface.
     * XPath接口的定义和实现。
     */
    protected javax.xml.xpath.XPath xpath;
    /**
     * Definition and implementation of the XMLReader interface.
     * XMLReader接口的定义和实现。
     */
    protected XMLReader reader;
    /**
     * Namespace manager.
     * 命名空间管理器。
     */
    private XmlNamespaceManager ppsNamespaceManager;

    /**
     * PpsDocuments version.
     * PpsDocuments版本。
     */
    private final static String Version = "1.6.006";

    /**
     * Date and time format.
     * 日期和时间格式。
     */
    private final static String timeFormat = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Date and time format.
     * 日期和时间格式。
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat);
    /**
     * 'All' document namespace (pps-schema-1.0.xsd).<br/> Corresponding to the PPS 1.0 spec.
     * '全部'文档命名空间（pps-schema-1.0.xsd）。 对应PPS 1.0规范。
     *
     */
    private String nsAll = "http://docs.oasis-open.org/pps/2009";
    /**
     * Relative path of the PPS-XML schema file (pps-schema-1.0.xsd) file.
     * PPS-XML模式文件（pps-schema-1.0.xsd）文件的相对路径。
     */
    private String schemaPath = "pps-schema-1.0.xsd";
    /**
     * Relative path of the standard PSLX application profile (profile-pslx.xml) file.
     * 标准PSLX应用程序配置文件（profile-pslx.xml）文件的相对路径。
     */
    private String profilePath = "profile-pslx.xml";
    /**
     * Document namespace prefixes corresponding "{http://docs.oasis-open.org/pps/2009}".
     * 与“{http://docs.oasis-open.org/pps/2009}”对应的文件命名空间前缀。
     */
    private String prefixAll = "pps";

    /**
     * Application configuration file name.
     * 应用程序配置文件名。
     */
    private String propertiesFileName = "org.aldenor.PpsDocuments.properties";

    /**
     * Indicates whether it has been initialized.
     * 指示是否已初始化。
     */
    private boolean isInitialized;
    /**
     * Application name. <br/>
     * Used to uniquely identify the implementation of PPS application. <br/>
     * This value is used to identify the data received from other applications,
     * is also used to create documents, identify himself.
     * 应用程序名称。 用于唯一标识PPS应用程序的实现。 此值用于标识从其他应用程序接收的数据，还用于创建文档，标识自己。
     *
     */
    private String applicationName = "";
    /**
     * Sender name. <br/>
     * Often corresponding to an individual or organization name. <br/>
     * This value is used to identify the data received from other applications,
     * is also used to create documents, identify himself.
     * 发件人名称。 通常对应于个人或组织名称。 此值用于标识从其他应用程序接收的数据，还用于创建文档，标识自己。
     *
     */
    private String senderName = "DefaultSender";
    /**
     * Document ID counter initial value.
     * 文档ID计数器初始值。
     */
    private int documentIdCounter = 1;
    /**
     * Document ID format.
     * 文档ID格式。
     */
    private String documentIdFormat = "D%04d";
    /**
     * Transaction ID counter initial value.
     * 事务ID计数器初始值。
     */
    private int transactionIdCounter = 1;
    /**
     * Transaction ID format.
     * 事务ID格式。
     */
    private String transactionIdFormat = "T%04d";
    /**
     * Message ID counter initial value.
     * 消息ID计数器初始值。
     */
    private int messageIdCounter = 1;
    /**
     * Message ID format.
     * 消息ID格式。
     */
    private String messageIdFormat = "M%04d";
    /**
     * Transaction handle processor.<br/>
     * Notified in case of transaction process.
     * 事务处理程序。<br/> 如果事务处理。
     */
    private TransactionEventListener listener;

    /**
     * Warning and debug output stream.
     * 警告和调试输出流。
     */
    private PrintStream warningOutputStream;

    /**
     * Document profile.
     * Contains the profile for each documents. It is used to valid documents.
     * <tt>null</tt> is allowed.
     * 文档简介。 包含每个文档的简介。 它用于有效文件。 允许<tt> null </ tt>。
     *
     */
    private ProfileDefinition profile;

    /**
     * Application profile.<br/>
     * Created on initialization or got from a received message.
     * 申请简介<br/> 初始化时创建或从收到的消息中获得。
     */
    private ImplementProfile implement;

    /**
     * Handling transaction process list.
     * 处理交易流程列表。
     */
    private List<TransactionProcess> transactionProcesses = new ArrayList<TransactionProcess>();

    /**
     * Gets the XPath executor.
     * 获取XPath执行器。
     */
    public XPath getXPath() {
        // Null until loadSchema has run.
        return this.xpath;
    }

    /**
     * Gets the 'All' document namespace.
     * 获取'All'文档命名空间。
     */
    public String getNsAll() {
        return nsAll;
    }

    /**
     * Gets the document namespace prefixes.<br/>
     * The prefix of 'All'.
     * 获取文档命名空间前缀。<br/> “All”的前缀。
     */
    public String getPrefixAll() {
        return prefixAll;
    }

    /**
     * Gets the application name.<br/>
     * Used to uniquely identify the implementation of PPS application. <br/>
     * This value is used to identify the data received from other applications,
     * is also used to create documents, identify himself.
     * 获取应用程序名称。<br/> 用于唯一标识PPS应用程序的实现。 此值用于标识从其他应用程序接收的数据，还用于创建文档，标识自己。
     *
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Sets the application name.<br/>
     * Used to uniquely identify the implementation of PPS application. <br/>
     * This value is used to identify the data received from other applications,
     * is also used to create documents, identify himself.
     * 设置应用程序名称。<br/> 用于唯一标识PPS应用程序的实现。 此值用于标识从其他应用程序接收的数据，还用于创建文档，标识自己。
     *
     */
    public void setApplicationName(String value) {
        applicationName = value;
    }

    /**
     * Sender name.<br/>
     * Often corresponding to an individual or organization name. <br/>
     * This value is used to identify the data received from other applications,
     * is also used to create documents, identify himself.
     * 发件人名称<br/> 通常对应于个人或组织名称。 此值用于标识从其他应用程序接收的数据，还用于创建文档，标识自己。
     *
     */
    public String getSenderName() {
        return senderName;
    }

    /**
     * Sets the sender name.<br/>
     * Often corresponding to an individual or organization name. <br/>
     * This value is used to identify the data received from other applications,
     * is also used to create documents, identify himself.
     * 设置发件人名称<br/> 通常对应于个人或组织名称。 此值用于标识从其他应用程序接收的数据，还用于创建文档，标识自己。
     *
     */
    public void setSenderName(String value) {
        senderName = value;
    }

    /**
     * Gets the document ID counter initial value.
     * 获取文档ID计数器初始值。
     */
    public int getDocumentIdCounter() {
        return documentIdCounter;
    }

    /**
     * Sets the document ID counter initial value.
     * 设置文档ID计数器初始值。
     */
    public void setDocumentIdCounter(int value) {
        // The next issued ID uses value + 1.
        documentIdCounter = value;
    }

    /**
     * Increment the document ID.
     *
     * @return Return the next document ID.
     * @Summary 增加文档ID。
     * @returns 返回下一个文档ID。
     */
    protected String incrementDocumentId() {
        // The counter is incremented before formatting, so the value held is always the last ID
        // issued. With the default of 1 the first ID is D0002, and after loadProperties with no
        // stored count it is D0001. %04d is a minimum width: 12345 gives D12345. Past
        // Integer.MAX_VALUE the counter wraps to negative, giving D-2147483648.
        ++documentIdCounter;
        return String.format(documentIdFormat, documentIdCounter);
    }

    /**
     * Gets the document ID format.
     * 获取文档ID格式。
     */
    public String getDocumentIdFormat() {
        return documentIdFormat;
    }

    /**
     * Sets the document ID format.
     * 设置文档ID格式。
     */
    public void setDocumentIdFormat(String value) {
        documentIdFormat = value;
    }

    /**
     * Gets the transaction ID counter initial value.
     * 获取事务ID计数器初始值。
     */
    public int getTransactionIdCounter() {
        return transactionIdCounter;
    }

    /**
     * Sets the transaction ID counter initial value.
     * 设置事务ID计数器初始值。
     */
    public void setTransactionIdCounter(int value) {
        transactionIdCounter = value;
    }

    /**
     * Increment the transaction ID.
     *
     * @return Return the next transaction ID.
     * @Summary 增加事务ID。
     * @return 返回下一个事务ID。
     */
    protected String incrementTransactionId() {
        ++transactionIdCounter;
        return String.format(transactionIdFormat, transactionIdCounter);
    }

    /**
     * Gets the transaction ID format.
     * 获取事务ID格式。
     */
    public String getTransactionIdFormat() {
        return transactionIdFormat;
    }

    /**
     * Sets the transaction ID format.
     * 设置交易ID格式。
     */
    public void setTransactionFormat(String value) {
        transactionIdFormat = value;
    }

    /**
     * Gets the message ID counter initial value.
     * 获取消息ID计数器初始值。
     */
    public int getMessageIdCounter() {
        return messageIdCounter;
    }

    /**
     * Sets the message ID counter initial value.
     * 设置消息ID计数器初始值。
     */
    public void setMessageIdCounter(int value) {
        messageIdCounter = value;
    }

    /**
     * Increment the message ID.
     *
     * @return Return the next message ID.
     * @Summary 增加消息ID。
     * @return 返回下一个消息ID。
     */
    protected String incrementMessageId() {
        ++messageIdCounter;
        return String.format(messageIdFormat, messageIdCounter);
    }

    /**
     * Gets the message ID format.
     * 获取消息ID格式。
     */
    public String getMessageIdFormat() {
        return messageIdFormat;
    }

    /**
     * Sets the message ID format.
     * 设置消息ID格式。
     */
    public void setMessageIdFormat(String value) {
        messageIdFormat = value;
    }

    /**
     * Setting transaction process event handler.
     *
     * @param listener (	Transaction process event handler.<br/>Notified in case of transaction process. )
     *                 事务处理事件处理程序。<br/> 如果事务处理。
     */
    public void setTransactionListener(TransactionEventListener listener) {
        this.listener = listener;
    }

    /**
     * Setting Warning and debug output stream.
     *
     * @param stream (Warning and debug output stream.)
     *               警告和调试输出流。
     * @Summary 设置警告和调试输出流。
     */
    public void setWarningOutputStream(PrintStream stream) {
        warningOutputStream = stream;
    }

    /**
     * Gets the Warning and debug output stream.
     * 获取警告和调试输出流。
     */
    public PrintStream getWarningOutputStream() {
        return warningOutputStream;
    }

    /**
     * Gets the document profile.<br/>
     * This will be defining the documents exchanged via the message.<br/>
     * Also define the support for each document actions
     * (<tt>Get, Add, Change, Remove, Sync</tt>).
     * 获取文档简介<br/> 这将定义通过消息交换的文档。<br/> 还定义每个文档操作的支持（<tt> Get，Add，Change，Remove，Sync </ tt>）。
     */
    public ProfileDefinition getProfile() {
        return profile;
    }

    /**
     * Gets the application profile.
     * 获得申请简介。
     */
    public ImplementProfile getImplement() {
        // implement is created only by loadSchema, so it stays null until some initialization has
        // succeeded.
        if (!isInitialized) {
            initializeInner();
        }
        // The current names are written on every call, so later setter changes appear here. They
        // also replace the ID and name of a profile obtained from a received message.
        this.implement.setId(applicationName);
        this.implement.setName(senderName);
        return implement;
    }

    public DocumentManager() {
        // Nothing is read here. Configuration files are loaded on an explicit initialize call or
        // on the first call that checks isInitialized.
        isInitialized = false;
    }

    private void initializeInner() {
        try {
            // Failures are printed and not rethrown. Callers carry on with whatever state was set
            // before the failure.
            initialize();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialization.
     *
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws MalformedURLException
     * @Summary 初始化。
     */
    public void initialize() throws FileNotFoundException, SAXException, MalformedURLException {
        // A missing properties file and schema errors are thrown; an unreadable file is printed.
        // isInitialized then stays false, and each method that checks it attempts initialization
        // again on every call.
        try (FileInputStream stream = new FileInputStream(propertiesFileName)) {
            Properties property = new Properties();
            property.load(stream);
            initialize(property);
        } catch (FileNotFoundException | SAXException | MalformedURLException ex) {
            throw ex;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param properties The configurable properties for customizing the application.<br/>Path of the profile, application name and other parameters
     *                   can be specified.
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws MalformedURLException
     * @Summary 初始化。
     * @param properties 用于自定义应用程序的可配置属性。<br/> 可以指定配置文件，应用程序名称和其他参数的路径。
     */
    public void initialize(Properties properties) throws FileNotFoundException, SAXException,
            MalformedURLException {
        // Properties must be applied before loadSchema, which registers prefixAll and nsAll and
        // copies applicationName and senderName into the new profile.
        loadProperties(properties);

        Schema ppsSchema;
        if (isUrl(schemaPath)) {
            ppsSchema = Helper.schemaFactory.newSchema(new URL(schemaPath));
        } else if (schemaPath.startsWith("file:")) {
            ppsSchema = Helper.schemaFactory.newSchema(new File(schemaPath.substring(5)));
        } else {
            ppsSchema = Helper.schemaFactory.newSchema(new File(schemaPath));
        }
        loadSchema(ppsSchema);
        // Profile errors are only printed and leave isInitialized false. Schema errors propagate
        // to the caller.
        try {
            loadProfile(profilePath);
            isInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialization.
     *
     * @param ppsSchema
     * @param profileStream
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     * @throws PpsProfileException
     * @throws ParseException
     * @throws TransformerException
     * @Summary 初始化。
     * @param ppsSchema
     * @param profileStream
     */
    public void initialize(Schema ppsSchema, InputStream profileStream) throws SAXException,
            IOException, PpsProfileException, ParseException, TransformerException,
            ParserConfigurationException {
        // Empty properties keep every configured field but reset all three ID counters to 0.
        loadProperties(new Properties());
        loadSchema(ppsSchema);
        loadProfile(profileStream);
        isInitialized = true;
    }

    /**
     * @param properties The configurable properties for customizing the application.<br/>Path of the profile, application name and other parameters
     *                   can be specified.
     * @param ppsSchema
     * @param profileStream
     * @throws IOException
     * @throws SAXException
     * @throws PpsProfileException
     * @throws ParseException
     * @throws TransformerException
     * @throws javax.xml.parsers.ParserConfigurationException
     * @Summary 初始化。
     * @param properties 用于自定义应用程序的可配置属性。<br/> 可以指定配置文件，应用程序名称和其他参数的路径。
     * @param ppsSchema
     * @param profileStream
     */
    public void initialize(Schema ppsSchema, InputStream profileStream, Properties properties)
            throws SAXException, IOException, PpsProfileException, ParseException,
            TransformerException, ParserConfigurationException {
        loadProperties(properties);
        loadSchema(ppsSchema);
        loadProfile(profileStream);
        isInitialized = true;
    }

    /**
     * Loading parameters from properties file.
     *
     * @param prop
     */
    private void loadProperties(Properties prop) {
        // 命名空间。 '全部'文档命名空间（pps-schema-1.0.xsd）。
        // 对应PPS 1.0规范。
        nsAll = prop.getProperty("namespace.all", nsAll);
        // 文档命名空间前缀。 “All”的前缀
        prefixAll = prop.getProperty("prefix.all", prefixAll);
        schemaPath = prop.getProperty("schema.path", schemaPath);
        profilePath = prop.getProperty("profile.path", profilePath);

        applicationName = prop.getProperty("message.applicationName", applicationName);
        senderName = prop.getProperty("message.sender", senderName);

        messageIdFormat = prop.getProperty("message.message-id-format", messageIdFormat);
        transactionIdFormat = prop.getProperty("message.transaction-id-format", transactionIdFormat);
        documentIdFormat = prop.getProperty("message.document-id-format", documentIdFormat);

        // Unlike the fields above, each counter is overwritten with 0 when its key is absent. An
        // unparsable value leaves the current counter unchanged. The stored number is the last ID
        // issued, so a stored 7 makes the next ID use 8.
        try {
            messageIdCounter = Integer.parseInt(prop.getProperty("count.message-id", "0"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            transactionIdCounter = Integer.parseInt(prop.getProperty("count.transaction-id", "0"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            documentIdCounter = Integer.parseInt(prop.getProperty("count.document-id", "0"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loading the PPS-XML schema.<br/>
     * Format validation before document analysis.<br/> Create a parser for parsing
     * message.
     *
     * @param ppsSchema PPS-XML schema file (pps-schema-1.0.xsd)
     * @throws SAXException
     * @Summary 加载PPS-XML模式。<br/> 格式验证文件前分析。<br/> 创建解析器解析消息。
     * @param ppsSchema PPS-XML模式文件（pps-schema-1.0.xsd）
     */
    private void loadSchema(Schema ppsSchema) throws SAXException {
        // These settings change the shared Helper.parserFactory, so every parser created from it
        // afterwards validates against this schema. They must precede newSAXParser to take effect.
        Helper.parserFactory.setNamespaceAware(true);
        Helper.parserFactory.setValidating(true);
        Helper.parserFactory.setSchema(ppsSchema);
        try {
            SAXParser parser = Helper.parserFactory.newSAXParser();
            reader = parser.getXMLReader();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        ppsNamespaceManager = new XmlNamespaceManager();
        ppsNamespaceManager.addNamespace(prefixAll, nsAll);

        // A reader that does not recognise one of these features throws SAXNotRecognizedException,
        // which leaves through the SAXException clause.
        reader.setFeature("http://xml.org/sax/features/validation", true);
        reader.setFeature("http://apache.org/xml/features/validation/schema", true);
        reader.setFeature("http://xml.org/sax/features/namespaces", true);
        xpath = XPathFactory.newInstance().newXPath();
        // Only the prefixAll prefix is bound, so XPath queries must qualify PPS elements with it.
        xpath.setNamespaceContext(ppsNamespaceManager);

        // A new profile and application profile are created on every schema load. Re-initializing
        // therefore discards any profile read earlier and any application profile taken from a
        // message.
        profile = new ProfileDefinition(this);
        implement = new ImplementProfile(this);
        implement.setId(applicationName);
        implement.setName(senderName);
    }

    /**
     * Loading Profile file.<br/>
     * Get the definitions of application and document.
     *
     * @param profileFileName PPS-XML file name or http address.
     * @throws TransformerException
     * @throws ParseException
     * @throws PpsProfileException
     * @Summary 加载配置文件。<br/> 获取应用程序和文档的定义。
     * @param profileFileName PPS-XML文件名或http地址。
     */
    private void loadProfile(String profileFileName) throws PpsProfileException, ParseException, TransformerException {
        // Cleared first so that definitions from an earlier load do not mix with the new ones.
        profile.clear();
        getProfile().read(profileFileName);
    }

    /**
     * Loading Profile file.<br/>
     * Get the definitions of application and document.
     *
     * @throws SAXException
     * @throws IOException
     * @throws TransformerException
     * @throws ParseException
     * @throws PpsProfileException
     * @throws ParserConfigurationException
     * @Summary 加载配置文件。<br/> 获取应用程序和文档的定义。
     */
    private void loadProfile(InputStream stream) throws SAXException, IOException, PpsProfileException, ParseException, TransformerException, ParserConfigurationException {
        profile.clear();
        getProfile().read(stream);
    }

    /**
     * Create a Profile type request message.
     *
     * @param purpose Message purpose.
     * @Summary 创建一个Profile类型的客户端请求消息。
     * @param 目的 消息目的。
     */
    public TransactionMessage createProfileMessage(Document.ActionTypes purpose) {
        if (!isInitialized) {
            initializeInner();
        }
        TransactionProcess process = createProcess();
        return process.createProfileMessage(purpose);
    }

    /**
     * Resuming the transaction.
     *
     * @param transactionId ID of the transaction.
     * @Summary 继续交易。
     * @param TransactionId 交易ID。
     */
    public TransactionProcess resumeProcess(String transactionId) {
        TransactionProcess process = getProcess(transactionId);
        // An unknown ID gets a new process that is not added to transactionProcesses, so a second
        // resume with the same ID does not find it.
        if (process == null) {
            process = new TransactionProcess(transactionId, this);
        }
        process.resume();
        return process;
    }

    /**
     * Create a transaction process.
     *
     * @Summary 创建事务过程。
     */
    public TransactionProcess createProcess() {
        if (!isInitialized) {
            initializeInner();
        }
        // Each call consumes one transaction ID, including the call made from
        // createProfileMessage.
        return new TransactionProcess(this.incrementTransactionId(), this);
    }

    /**
     * Create a transaction process.
     *
     * @Summary 创建事务过程。
     */
    public TransactionProcess createProcess(String transactionId) {
        if (!isInitialized) {
            initializeInner();
        }
        return new TransactionProcess(transactionId, this);
    }

    /**
     * Create a transaction process from received message.
     *
     * @param message (Response message to be processed.)
     * @Summary 从收到的消息创建事务处理。
     * @param 消息（要处理的响应消息。）
     */
    public TransactionProcess createProcess(TransactionMessage message)
            throws PpsDocumentsException {
        if (!isInitialized) {
            initializeInner();
        }
        if (message == null) {
            return null;
        }
        //Get the transaction from the process list.
        //如果从处理列表中获取事务
        TransactionProcess process = getProcess(message);
        // A process that has already failed is returned as it is. No listener call is made and no
        // documents are added.
        if ((process != null) && (process.getResult() == TransactionProcess.TentativeResults.Failure)) {
            return process;
        }

        if (process == null) {
            process = this.createProcess(message.getTransactionId());
            process.initiatorName = message.getSenderName();
            // Only a process opened by a start message is kept in transactionProcesses. Commit or
            // cancel messages for an unknown transaction get a throw-away process that later
            // lookups cannot find.
            if (message.getIsStarted()) {
                transactionProcesses.add(process);
            }
        }

        //Call transaction process event handler.
        //调用事务处理事件处理程序。
        if (listener != null) {
            // At most one callback fires per message. Start takes precedence over commit, and
            // commit over cancel.
            if (message.getIsStarted()) {
                listener.transactionStart(process);
            } else if (message.getIsCommited()) {
                listener.transactionCommit(process);
            } else if (message.getIsCanceled()) {
                listener.transactionCancel(process);
            }
        }
        //现在添加请求的文档集合（如果有）。
        process.isShared = message.getConfirm() == TransactionProcess.ConfirmTypes.Always;
        process.setConfirmReceived(message.getConfirm());
        // The documents of every transaction in the message are read. Every received document is
        // recorded, Confirm and Notify included, but those two get no response document.
        for (Transaction transaction : message.transactions)
        for (Document document : transaction.getDocuments()) {
            Document.ActionTypes action = document.getAction();
            //保存收到的文件，稍后
            process.getReceivedDocuments().add(document);
            //登记、确认文档不需要任何响应。
            if ((action == Document.ActionTypes.Confirm)
                    || (action == Document.ActionTypes.Notify)) {
                continue;
            }
            Document response =
                    process.createDocument(document.getName(), document.getOption());
            // The response is shared when the sender asked for confirmation Always. A Get always
            // forces sharing on both the response and the whole process. Once a Get has set
            // process.isShared, no later document in the loop sets it back to false.
            response.isShared = message.getConfirm() == TransactionProcess.ConfirmTypes.Always;
            if (action == Document.ActionTypes.Get) {
                response.isShared = true;
                process.isShared = true;
            }
            // The received document and its response point at each other, so either one can reach
            // its partner.
            response.setReference(document);
            document.setReference(response);

            // Response action by request action: Add, Change, Sync and Remove are answered with
            // Confirm, Get with Show, and Show with Notify. Any action not listed here throws, so
            // a new action type must be added to this switch.
            switch (action) {
                case Add:
                case Change:
                case Sync:
                case Remove:
                case Notify: {
                    response.setAction(Document.ActionTypes.Confirm);
                    break;
                }
                case Get: {
                    response.setAction(Document.ActionTypes.Show);
                    break;
                }
                case Show:
                case Confirm: {
                    response.setAction(Document.ActionTypes.Notify);
                    break;
                }
                default: {
                    throw new PpsDocumentsException("Application Error - CreateResponses 001");
                }
            }
        }
        return process;
    }

    protected void invokeTransactionCommit(TransactionProcess proc) {
        // Nothing happens when no listener is registered.
        if (listener != null) {
            listener.transactionCommit(proc);
        }
    }

    /**
     * Create a PPS message.
     *
     * @return Returns the message.
     * 返回消息。
     * @Summary 创建一个PPS消息。
     * @返回
     */
    public TransactionMessage createMessage() {
        if (!isInitialized) {
            initializeInner();
        }
        TransactionMessage message = new TransactionMessage(this);
        // Each message consumes one message ID and one transaction ID.
        message.setId(this.incrementMessageId());
        message.setSenderName(this.senderName);
        message.setTransactionId(this.incrementTransactionId());
        return message;
    }

    /**
     * Cleanup and saving.
     *
     * @Summary 清理与保存。
     */
    public void close() {
        writeConfig();
    }

    /**
     * Save the configuration.
     *
     * @Summary 保存配置。
     */
    private void writeConfig() {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(propertiesFileName)) {
            // The existing file is loaded first so that keys other than the three counters survive
            // the rewrite. If the file cannot be opened the counters are not saved at all, and the
            // next run reuses earlier IDs.
            prop.load(in);
            prop.setProperty("count.message-id", String.valueOf(messageIdCounter));
            prop.setProperty("count.transaction-id", String.valueOf(transactionIdCounter));
            prop.setProperty("count.document-id", String.valueOf(documentIdCounter));
            try (FileOutputStream out = new FileOutputStream(propertiesFileName)) {
                prop.store(out, "org.aldenor.PpsDocuments.properties");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get their own request processing transactions.
     *
     * @param message (Response message)
     * @return TransactionProcess (transaction process)
     * @Summary 获取自己发送的请求处理交易。
     * @param 消息（响应消息）
     * @return TransactionProcess（交易过程）
     */
    private TransactionProcess getProcess(TransactionMessage message) {
        for (TransactionProcess proc : transactionProcesses) {
            if (proc.initiatorName.equals(message.getSenderName())
                    & proc.getTransactionId().equals(message.getTransactionId())) {
                return proc;
            }
        }
        return null;
    }

    /**
     * Get their own request processing transactions.
     *
     * @param id (Transaction ID)
     * @return TransactionProcess (transaction process)
     * @Summary 获取自己发送的请求处理交易。
     * @param ID（交易ID）
     * @return 交易处理（交易处理）
     */
    private TransactionProcess getProcess(String id) {
        for (TransactionProcess proc : transactionProcesses) {
            // Only processes initiated by this application match. A process registered under
            // another sender's name is never found by ID alone.
            if (proc.initiatorName.equals(this.getApplicationName())
                    && proc.getTransactionId().equals(id)) {
                return proc;
            }
        }
        return null;
    }

    /**
     * Read PPS file.
     *
     * @param fileName (PPS file name or URL address)
     * @return message
     * @throws PpsDocumentsException
     * @Summary Reads an PPS file.<br/>It is reading the message by checking the
     * schema.<br/>
     * The message content is written into the application of management
     * object.
     * Read PPS文件
     * 读取PPS文件
     * @param fileName（PPS文件名或URL）
     * @returns消息
     */
    public TransactionMessage read(String fileName) throws XMLStreamException, ParseException,
            PpsDocumentsException, MalformedURLException, IOException {
        if (isUrl(fileName)) {
            // Names that start with http: or https: are opened as URLs. Everything else is opened
            // as a local file. Either stream is closed once the message is read.
            try (InputStream stream = new URL(fileName).openStream()) {
                return read(stream);
            }
        } else {
            try (InputStream stream = new FileInputStream(fileName)) {
                return read(stream);
            }
        }
    }

    /**
     * Parse and analysis of PPS.
     *
     * @param value (PPS string types)
     * @return message
     * @throws PpsDocumentsException
     * @throws XMLStreamException
     * @throws ParseException
     * @Summary Analysis of PPS string values.<br/>
     * 解析的PPS价值<br/>
     * 上报值字符串。
     */
    public TransactionMessage parse(String value) throws XMLStreamException,
            ParseException, PpsDocumentsException {
        // The whole string is parsed in memory and follows the same path as the stream overloads.
        return read(Helper.xmlFactory.createXMLStreamReader(new StringReader(value)));
    }

    /**
     * Analysis of XML stream.
     *
     * @param stream (XML input stream)
     * @return message
     * @throws PpsDocumentsException
     * @Summary Analysis of the XML stream.<br/>Checking schema analysis PPS.
     * Analysis of XML流
     * 分析XML流。<br/> 检查模式分析PPS。
     * @param 流（XML输入流）
     * @返回消息
     */
    public TransactionMessage read(InputStream stream) throws XMLStreamException, ParseException,
            PpsDocumentsException {
        return read(Helper.xmlFactory.createXMLStreamReader(stream));
    }

    /**
     * Analysis of XML stream.
     *
     * @param reader (XML stream)
     * @return message
     * @throws PpsDocumentsException
     * @Summary Analysis of XML streams, checking schema and analysis PPS.
     * Analysis of XML流
     * 分析XML流
     * @param读者（XML流）
     * @返回消息
     */
    public TransactionMessage read(javax.xml.stream.XMLStreamReader reader) throws XMLStreamException, ParseException,
            PpsDocumentsException {
        // Initialization is attempted lazily here. If it fails, parsing continues without the
        // schema-validating reader and the profile.
        if (!isInitialized) {
            initializeInner();
        }
        TransactionMessage transactions = new TransactionMessage(this);
        transactions.read(reader);
        return transactions;
    }

    /**
     * Parse and analysis of PPS.
     *
     * @param value (PPS)
     * @return Profile message
     * @throws PpsDocumentsException
     * @throws XMLStreamException
     * @throws ParseException
     * @Summary PPS analysis of application profile.
     * @param 值（PPS）
     * @return概要信息
     * PPS的应用程序配置文件的分析。
     */
    public ImplementProfile parseImplementProfile(String value) throws XMLStreamException, ParseException,
            PpsDocumentsException {
        TransactionMessage message = parse(value);
        // The obtained profile replaces the manager's own, so later getImplement calls return it,
        // with its ID and name overwritten by this manager's names.
        implement = message.getImplementObtained();
        return implement;
    }

    /**
     * Analysis of XML stream.
     *
     * @param reader (XML Stream)
     * @return Profile message
     * @throws PpsDocumentsException
     * @Summary XML flow analysis of application profile.
     * XML流
     * @param读者（XML流）
     * @返回配置文件消息
     * XML流的应用程序配置文件分析。
     */
    public ImplementProfile readImplementProfile(javax.xml.stream.XMLStreamReader reader) throws XMLStreamException, ParseException,
            PpsDocumentsException {
        TransactionMessage message = read(reader);
        implement = message.getImplementObtained();
        return implement;
    }

    /**
     * Analysis of XML stream.
     *
     * @param stream (XML stream value)
     * @return Profile message
     * @throws PpsDocumentsException
     * @Summary XML flow analysis of application profile.
     * 分析XML流
     * XML流的应用程序配置文件分析。
     * @param 流（XML流值）
     * @返回配置文件消息
     */
    public ImplementProfile readImplementProfile(InputStream stream) throws XMLStreamException, ParseException,
            PpsDocumentsException {
        TransactionMessage message = read(stream);
        implement = message.getImplementObtained();
        return implement;
    }

    /**
     * Analysis of XML stream.
     *
     * @param filename (XML stream name or URL)
     * @return Profile message
     * @throws PpsDocumentsException
     * @Summary XML flow of the application profile analysis.
     * XML流
     * XML流的应用程序配置文件分析。
     * @param filename（XML流名称或URL）
     * @返回配置文件消息
     */

    public ImplementProfile readImplementProfile(String filename) throws XMLStreamException,
            ParseException, PpsDocumentsException, MalformedURLException, IOException {
        TransactionMessage message = read(filename);
        implement = message.getImplementObtained();
        return implement;
    }

    /**
     * Gets the application's definition of the document name.
     *
     * @param documentName Target document name
     * @return Data object with the same name as the document.
     * @Summary Gets the application's definition of the document name.<br/>
     * Documents are usually returned with the same name and the object.
     */
    public DomainObjectProfile getProfileObject(String documentName) {
        // Null is returned both when no profile is set and when the document name is not defined
        // in it.
        if (profile == null) {
            return null;
        }

        DocumentProfile documentProfile = profile.getDocument(documentName);
        if (documentProfile == null) {
            return null;
        }
        // A document profile names the domain object it maps to, and that object is looked up by
        // that name.
        return profile.getObject(documentProfile.getObjectName());
    }

    /**
     * Date string format conversion.
     *
     * @param value (Date value)
     * @return (Date format)
     * @Summary Date string format conversion.
     * 日期字符串格式转换。
     * @param值（日期值）
     * @return（日期格式）
     */
    public static String getDateString(Object value) {
        return getDateString(getDateValue(value));
    }

    /**
     * Date string format conversion.
     *
     * @param value (Date value)
     * @return (Date string format.)
     * Date string format conversion.
     */
    public static String getDateString(Calendar value) {
        XMLGregorianCalendar calendar = Helper.datatypeFactory.newXMLGregorianCalendar((GregorianCalendar) value);
        // The value must be a non-null GregorianCalendar, or the cast fails. Callers holding other
        // types go through getDateString(Object). With zero fractional seconds in the JVM default
        // zone, the result has no offset and no fraction, and dateFormat writes it in that zone.
        // In every other case toXMLFormat keeps both the fraction and the offset.
        if ((calendar.getFractionalSecond().compareTo(BigDecimal.ZERO) == 0)
                && value.getTimeZone().equals(TimeZone.getDefault())) {
            return dateFormat.format(value.getTime());
        }
        return calendar.toXMLFormat();
    }

    /**
     * Date format conversion.
     *
     * @param value (String date type)
     * @return (Gregorian time)
     * @Summary Date format conversion.<br/>
     * To convert a string into a Gregorian date date.
     * 日期格式转换
     * @param value (String date type)
     * @return (公历时间)
     */
    public static GregorianCalendar getDateValue(Object value) {
        // Null and any value whose text is empty both map to null.
        if (value == null || value.toString().length() == 0) {
            return null;
        }
        if (value instanceof GregorianCalendar) {
            // A GregorianCalendar is returned as the same instance. Callers that modify the result
            // modify their argument.
            return (GregorianCalendar) value;
        } else if (value instanceof Calendar) {
            Calendar calendar = (Calendar) value;
            // Other Calendar types are rebuilt as GregorianCalendar, keeping both their zone and
            // their instant.
            GregorianCalendar result = new GregorianCalendar();
            result.setTimeZone(calendar.getTimeZone());
            result.setTimeInMillis(calendar.getTimeInMillis());
            return result;
        } else if (value instanceof Date) {
            // A Date carries no zone, so the result uses the JVM default zone.
            GregorianCalendar result = new GregorianCalendar();
            result.setTime((Date) value);
            return result;
        }

        // Any other object is parsed from its text as an XML Schema date-time. Text that does not
        // parse makes newXMLGregorianCalendar throw IllegalArgumentException.
        return getDateValue(value.toString());
    }

    /**
     * Date format conversion.
     *
     * @param value (String date type)
     * @return (Gregorian time)
     * @Summary Date format conversion.<br/>
     * To convert a string into a Gregorian date date.
     * 日期格式转换
     * @param value (String date type)
     * @return (公历时间)
     */
    public static GregorianCalendar getDateValue(String value) {
        XMLGregorianCalendar calendar = Helper.datatypeFactory.newXMLGregorianCalendar(value);
        // 540 minutes offset (UTC+09:00) is treated as the default time zone
        if (calendar.getTimezone() == 540) {
            return calendar.toGregorianCalendar(TimeZone.getDefault(), null, null);
        }
        return calendar.toGregorianCalendar();
    }

    /**
     * Judge whether it is URL.
     *
     * @param fileName (File name)
     * @return (URL)
     * @Summary Judge whether it is URL.
     * 判断是否为URL。
     * @param fileName (文件名)
     * @return (URL)
     */
    private boolean isUrl(String fileName) {
        if (fileName.startsWith("http:") || fileName.startsWith("https:")) {
            return true;
        }
        return false;
    }

    /**
     * PpsDocuments version.
     * 获取版本。
     */
    public String getVersion() {
        return Version;
    }
}
