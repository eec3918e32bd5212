package org.aldenor.PpsDocuments.util;

import java.text.ParseException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Util {

    public static String getAttributeName(String data){
        //属性名を取り出す。
        int atIndex =data.indexOf("@");
        data = data.substring(atIndex + 1);
        int len = data.indexOf("=");
        data = data.substring(0,len);
        return data.trim();
    }

    public static String getAttributeValue(String data){
        //属性の値を取り出す。
        int len = data.indexOf("=");
        data = data.substring( len + 1);
        data= quationmark(data,"'");
        return data.trim();
    }

    public static boolean branket(String path , BinaryStringParameters outPath){
        //パスから括弧で囲まれたアイテムを取り出す。
        outPath.param1 = path;
        outPath.param2 = "";
        if(path == null || path.length() <= 0) {
            return false;
        }
        int start = path.indexOf("[");
        int end  = path.indexOf("]");
        if(start > 0 && end > start) {
            outPath.param1 = path.substring(0 ,start);
            outPath.param2 = path.substring(start, end + 1);
        }else {
            return false;
        }
        return true;
    }

    public static String quationmark(String path , String mrk) {
        //パスから引用符でくくられた値を取り出す。
        int open = path.indexOf(mrk);
        if (open < 0) {
            return path;
        }
        int close = path.indexOf(mrk , open + 1);

        if(open >= 0 && close > open) {
            return path.substring(open+1 , close);
        }
        return path;
    }

    public static boolean divide(String path , BinaryStringParameters outPath){
        //XpathをString型で二つに分ける。
        if(path == null || path.length() <= 0) {
            outPath.param1 = path;
            outPath.param2 = "";
            return false;
        }
        int slash = path.indexOf("/");
        if(slash < 0) {
            outPath.param1= "";
            outPath.param2 = path;
            return true;
        }
        outPath.param1 = path.substring(0,slash);
        outPath.param2 = path.substring(slash+1);
        return true;
    }

    public static boolean getAttributeSet(String condition , BinaryStringParameters outPath) throws ParseException {
        //属性の条件から属性名と値を取り出す。
        int atIndex = condition.indexOf("@");
        if(atIndex < 0) {
            throw new ParseException("条件に@マークがありません" + condition,0);
        }

        String data = condition.substring(atIndex + 1);
        //属性の名称取り出し
        int length = data.indexOf("=");
        if(length < 0) {
            throw new ParseException("条件に=マークがありません" + condition,0);
        }
        data = data.substring(0,length);
        outPath.param1 = data.trim();

        //属性値の取り出し
        int len = condition.indexOf("=");
        data = condition.substring( len + 1);
        data= quationmark(data,"'");
        outPath.param2 = data.trim();
        return true;
    }

    public static void SkipElements(String localName ,String ns,  XMLStreamReader reader) throws XMLStreamException {
        while(reader.hasNext()){
            int nodeType = reader.next();
            if(nodeType == XMLStreamReader.END_DOCUMENT){
                return;
            }
            if(nodeType == XMLStreamReader.END_ELEMENT){
                if (reader.getLocalName().equals(localName)
                        && ns.equals(reader.getNamespaceURI())) {
                    return ;
                }
            }
        }
    }
}
