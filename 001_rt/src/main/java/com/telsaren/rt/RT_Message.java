package com.telsaren.rt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message of a subscription or a control message: its key, its fields in arrival order and its
 * state.
 */
public class RT_Message
{
    private final String m_key;
    private final Map<Short, RT_FidField> m_fields = new LinkedHashMap<Short, RT_FidField>();

    boolean m_response;
    boolean m_stale;
    boolean m_closed;
    String m_staleReason = "";
    int m_error;
    String m_errorDescription = "";
    String m_permissions = "";

    RT_Message(String key)
    {
        m_key = key;
    }

    public String getKey()
    {
        return m_key;
    }

    public int count()
    {
        return m_fields.size();
    }

    /**
     * @return the fields as RT_FidField, in the order they first arrived
     */
    public Iterator<RT_FidField> iterator()
    {
        return m_fields.values().iterator();
    }

    public boolean exists(short fid)
    {
        return m_fields.containsKey(fid);
    }

    /**
     * @return the field's value, or "" when the message lacks the field
     */
    public String getField(short fid)
    {
        RT_FidField field = m_fields.get(fid);
        return field == null ? "" : field.getValue();
    }

    public void setField(short fid, String value)
    {
        m_fields.put(fid, new RT_FidField(fid, value));
    }

    /**
     * @return true for the snapshot that opens a stream, false for an update
     */
    public boolean isResponse()
    {
        return m_response;
    }

    public boolean isStale()
    {
        return m_stale;
    }

    /**
     * @return true when the server closed the stream; an error closes it too
     */
    public boolean isClosed()
    {
        return m_closed;
    }

    /**
     * @return the reason of a stale or closed stream
     */
    public String getStaleReason()
    {
        return m_staleReason;
    }

    public boolean isError()
    {
        return m_error != 0;
    }

    public int getError()
    {
        return m_error;
    }

    public String getErrorDescription()
    {
        return m_errorDescription;
    }

    public String getPermissions()
    {
        return m_permissions;
    }
};
