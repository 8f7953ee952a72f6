package com.telsaren.rt;

/**
 * Receives the messages of a subscription, from {@link RT_Consumer#dispatch()}.
 */
public interface MessageHandler
{
    void onMessage(RT_Consumer.Subscription sub, RT_Message msg);
}
