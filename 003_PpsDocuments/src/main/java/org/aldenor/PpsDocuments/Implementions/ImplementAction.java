/*
 * Holds one action entry of an implementation document: an action type, a role and a level. It
 * moves that entry to and from a single empty XML element in the manager's namespace. write and
 * read are paired so that defaults round-trip: a level of 1 and a missing role are left out on one
 * side and restored on the other. A level of 0 suppresses the element entirely.
 */
package org.aldenor.PpsDocuments.Implementions;

import java.text.ParseException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.Document;
import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

public final class ImplementAction {
	//------------------------------------------------------------
	//プロパティ : Action
	//------------------------------------------------------------
	private Document.ActionTypes actionType;
	public Document.ActionTypes getAction() { return actionType; }
	//------------------------------------------------------------
	//プロパティ : Level
	//------------------------------------------------------------
	private int level;
	public int getLevel() { return level;	}
	//------------------------------------------------------------
	//プロパティ : Role
	//------------------------------------------------------------
	// Undefined, Server, Client
	public enum RoleTypes { Undefined, Server, Client }
	private ImplementAction.RoleTypes roleType;
	public ImplementAction.RoleTypes getRole() { return roleType; }
	
	
	private DocumentManager manager;
	/**
	 * Used when building entries in code; the values are stored exactly as given, without checks.
	 */
	public ImplementAction(DocumentManager manager, Document.ActionTypes action, ImplementAction.RoleTypes role, int level) {
		this.manager = manager;
		this.actionType = action;
		this.level = level;
		this.roleType = role;
	}
	//------------------------------------------------------------
	//コンストラクタ
	//------------------------------------------------------------
	public ImplementAction(DocumentManager manager) {
		// Reading constructor: the other fields stay null or 0 until read fills them in, and a
		// level still at 0 makes write emit nothing.
		this.manager = manager;
	}
	/**
	 * Local name that the document reader compares against to dispatch a child element to this
	 * class.
	 */
	protected static String IMPLEMENTACTION = "ImplementAction";
	//------------------------------------------------------------
	//関数 : write
	//------------------------------------------------------------
	protected void write(XMLStreamWriter writer, int indentLevel) throws XMLStreamException {
		// Level 0 means the action is not written at all, e.g. an entry built with the reading
		// constructor and never read.
		if(level == 0) return;
		//書き込み準備
		String nsAll = manager.getNsAll();
		//開始タグ
		XMLWriteHelper.writeIndent(writer, indentLevel);//Indent
		// An empty element is used because an action has no children, so no end tag follows.
		writer.writeEmptyElement("", IMPLEMENTACTION, nsAll);
		//属性
		writer.writeAttribute("action", Document.actionTypeString(actionType));
		//レベル
		if(level > 1) writer.writeAttribute("level", Integer.toString(level));
		//ロールタイプ
		String roleS = roleTypeString(roleType);
		// roleTypeString returns "" rather than null, so this check always passes; a null role is
		// written as an empty value, which parseRoleType reads back as Undefined.
		if(roleS != null) writer.writeAttribute("role", roleS);
		//閉じタグ は必要なし.

		XMLWriteHelper.writeNewLine(writer);
	}
	//------------------------------------------------------------
	//関数 : read
	//------------------------------------------------------------
	protected void read(XMLStreamReader reader) {
		// A bad action value prints the stack trace and leaves actionType as it was, which is null
		// for a freshly constructed entry.
		try {
			//必須項目の読み取り
			String actionS = reader.getAttributeValue(null, "action");
			actionType = Document.parseActionType(actionS);
		}
		catch (ParseException e) { e.printStackTrace(); }
		//オプション項目の設定
		String levelS = reader.getAttributeValue(null, "level");
		// A missing or non-numeric level falls back to 1; e.g. level="abc" gives 1.
		if(levelS != null) {
			try { level = Integer.parseInt(levelS); }
			catch (NumberFormatException e) {//フォーマットエラー->既定値で処理.
				level = 1;
				e.printStackTrace();
			}
		}
		else { level = 1; }
		//ロールの読み取り
		String roleS = reader.getAttributeValue(null, "role");
		// An unknown role leaves roleType unchanged instead of stopping the read.
		try { roleType = parseRoleType(roleS); }
		catch (ParseException e) { e.printStackTrace(); }
	}
	//------------------------------------------------------------
	//Enum関数 : roleTypeString
	//------------------------------------------------------------
	protected static String roleTypeString(RoleTypes value) {
		// Null maps to an empty string, never to null.
		if(value == null) return "";
		else return value.toString();
	}
	//------------------------------------------------------------
	//Enum関数 : parseRoleType
	//------------------------------------------------------------
	protected static RoleTypes parseRoleType(String value) throws ParseException {
		// Blank input means Undefined rather than an error.
		if(value == null || value.length() == 0) return RoleTypes.Undefined;
		else {
			//顏殻の書式 Undefined, Server, Client
			try {
				// Case is normalised before valueOf: "sERVER" becomes "S" + "erver" = "Server".
				String s1 = value.substring(0, 1).toUpperCase();
				String s2 = value.substring(1).toLowerCase();
				value = s1 + s2;
				return RoleTypes.valueOf(value);
			}
			catch (Exception err) {
				// Any failure, including valueOf rejecting an unknown name, is reported as a
				// ParseException at offset 0.
				throw new ParseException("'" + value + "'は、無効です。", 0);
			}
		}
	}
}
