package com.telsaren.rt;

/**
 * Told from the consumer's network thread that events wait for {@link RT_Consumer#dispatch()}.
 */
public interface NotifyHandler
{
    void onNotify();
}
