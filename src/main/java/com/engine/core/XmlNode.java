package com.engine.core;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlNode {

    private String tag;
    private String text = "";
    private HashMap<String, String> attributes;
    private ArrayList<XmlNode> children;

    public XmlNode(String xml) throws AccountSession.ApiException {
        attributes = new HashMap<String, String>();
        children = new ArrayList<XmlNode>();

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            parse(parser);

        } catch (Exception e) {
            throw new AccountSession.ApiException("XML_PARSE_ERROR", e.getMessage());
        }
    }

    private XmlNode(XmlPullParser parser) throws Exception {
        attributes = new HashMap<String, String>();
        children = new ArrayList<XmlNode>();
        parse(parser);
    }

    public String getTag() {
        return tag;
    }

    public String getText() {
        return text;
    }

    private void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public int getIntAttribute(String key, int defValue) {
        String val = attributes.get(key);
        if (val == null)
            return defValue;
        if (val.equals("null"))
            return defValue;
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            return defValue;
        }
    }

    public long getLongAttribute(String key, long defValue) {
        String val = attributes.get(key);
        if (val == null)
            return defValue;
        if (val.equals("null"))
            return defValue;
        try {
            return Long.parseLong(val);
        } catch (Exception e) {
            return defValue;
        }
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public String getStringAttribute(String key, String defaultValue) {
        String val = attributes.get(key);
        if (val == null)
            return defaultValue;
        if (val.equals("null"))
            return defaultValue;
        return val;
    }

    public boolean getBooleanAttribute(String key, boolean defValue) {
        String val = attributes.get(key);
        if (val == null)
            return defValue;
        if (val.equals("null"))
            return defValue;
        return val.equals("true") || val.equals("1");
    }

    private void addChild(XmlNode child) {
        children.add(child);
    }

    public XmlNode getChild(String tag) {
        for (int i = 0; i < children.size(); i++) {
            XmlNode child = children.get(i);
            if (child.tag.equals(tag))
                return child;
        }
        return null;
    }

    public XmlNode getChild(int i) {
        if (i >= children.size())
            return null;
        return children.get(i);
    }

    public int getChildCount() {
        return children.size();
    }

    private void parse(XmlPullParser parser) throws Exception {
        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new Exception("Start tag expected");

        tag = parser.getName();
        for (int i = 0; i < parser.getAttributeCount(); i++)
            putAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));

        parser.next();

        while (true) {
            if (parser.getEventType() == XmlPullParser.START_TAG)
                addChild(new XmlNode(parser));
            else {
                if (parser.getEventType() == XmlPullParser.END_TAG)
                    break;
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
                    throw new Exception("End tag expected");
                if (parser.getEventType() == XmlPullParser.TEXT)
                    text += parser.getText();
            }
            parser.next();
        }
    }

    private void serialize(XmlSerializer xmlserializer) throws IOException {
        xmlserializer.startTag(null, getTag());
        Set<String> set = attributes.keySet();
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
            String name = iterator.next();
            try {
                String value = attributes.get(name);
                if (value != null) {
                    value = value.replace("\u0000", "");
                    xmlserializer.attribute(null, name, value);
                }
            } catch (Exception e) {
                Log.d("error ", "Error serializing");
            }
        }

        if (!text.equals(""))
            xmlserializer.text(text);
        for (int i = 0; i < getChildCount(); i++)
            getChild(i).serialize(xmlserializer);

        xmlserializer.endTag(null, getTag());
    }

    public String toXmlString() {
        try {
            XmlSerializer xmlserializer = Xml.newSerializer();
            StringWriter stringwriter = new StringWriter();
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("utf8", true);
            serialize(xmlserializer);
            xmlserializer.endDocument();
            xmlserializer.flush();
            return stringwriter.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

	public XmlNode findChild(String tagName, String attrName, String attrValue) {
		for (int i = 0; i < getChildCount(); i++) {
			XmlNode child = getChild(i);
			if (child.getTag().equals(tagName)) {
				String val = child.getStringAttribute(attrName, null);
				if (val == null && attrValue == null)
					return child;
				else if (val != null && attrValue != null && val.equals(attrValue))
					return child;
			}
		}
		
		
		return null;
	}
}
