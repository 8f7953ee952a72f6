package com.telsaren.rt;

/**
 * One field of a message: its field id and its value.
 */
public final class RT_FidField
{
    private final short m_fid;
    private final String m_value;

    RT_FidField(short fid, String value)
    {
        m_fid = fid;
        m_value = value;
    }

    public short getFid()
    {
        return m_fid;
    }

    public String getValue()
    {
        return m_value;
    }
};
