package com.telsaren.rt;

/**
 * A request for a key on a service. All its values are sent to the server.
 */
public class RT_Request
{
    final String m_service;
    final String m_key;
    final boolean m_delegated;
    final String m_delegatedUser;
    final String m_ipAddresses;

    public RT_Request(String service, String key)
    {
        this(service, key, false, "", "");
    }

    /**
     * @param delegated
     *            whether the request is made on behalf of another user
     * @param delegatedUser
     *            that user
     * @param ipAddresses
     *            the requesting machine's addresses, comma separated
     */
    public RT_Request(String service, String key, boolean delegated, String delegatedUser, String ipAddresses)
    {
        m_service = service;
        m_key = key;
        m_delegated = delegated;
        m_delegatedUser = delegatedUser;
        m_ipAddresses = ipAddresses;
    }
};
