/*
 * Reads a field map XML file once, in the constructor, with a SAX parser, and keeps each field
 * element's fid, name and type in a map keyed by fid. Lookups never return null: a fid the file
 * lacks gets a TEXT entry named by its number.
 */
package com.telsaren.rt;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The names and types of the fields, read from a field map XML file of the form
 * {@code <fields><field fid="6" name="LAST" type="PRICE"/>...</fields>}.
 */
public class RT_FieldMap
{
    public enum FieldType
    {
        INTEGER, PRICE, DECIMAL, TEXT
    }

    public static final class FieldInfo
    {
        private final String m_name;
        private final FieldType m_type;

        FieldInfo(String name, FieldType type)
        {
            m_name = name;
            m_type = type;
        }

        public String getName()
        {
            return m_name;
        }

        public FieldType getType()
        {
            return m_type;
        }
    }

    /**
     * Filled only during construction; a fid that appears twice keeps the later element's name and
     * type.
     */
    private final Map<Short, FieldInfo> m_fields = new HashMap<Short, FieldInfo>();

    public RT_FieldMap(String path) throws SAXException, IOException
    {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new File(path), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException
                {
                    // Elements are matched by qualified name, so the enclosing fields element and
                    // any others are skipped.
                    if (!qName.equals("field"))
                        return;
                    try {
                        // A missing or non-numeric fid, or a type that is not exactly an enum
                        // constant's name, throws a RuntimeException here; a missing name is kept
                        // as null.
                        m_fields.put(Short.parseShort(attributes.getValue("fid")),
                            new FieldInfo(attributes.getValue("name"), FieldType.valueOf(attributes.getValue("type"))));
                    } catch (RuntimeException e) {
                        // Wrapping the error in a SAXException ends the parse, so the constructor
                        // fails.
                        throw new SAXException("Bad field in " + path + ": " + e, e);
                    }
                }
            });
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /**
     * @return the field's info; a field the map lacks is named by its number and typed TEXT
     */
    public FieldInfo getFieldInfo(short fid)
    {
        FieldInfo info = m_fields.get(fid);
        // For example, an unmapped fid 999 gives the name "999" and the type TEXT.
        return info == null ? new FieldInfo(String.valueOf(fid), FieldType.TEXT) : info;
    }
};
