package com.telsaren.rt;

/**
 * Receives the consumer's control messages, from {@link RT_Consumer#dispatch()}: CONNECTED and
 * DISCONNECTED, and SERVICE_ENABLE and SERVICE_DISCONNECT with the service names as field values.
 */
public interface ControlHandler
{
    /**
     * @param multiple
     *            true when the message carries more than one item
     */
    void onControl(boolean multiple, RT_Message msg);
}
