package com.io.sdchain.common;

/**
 * EventBus message: what happened, plus an optional payload (an account name or an encrypted
 * wallet secret, depending on the type).
 */
public class Event {

    public enum EventType {
        REGISTBYPHONE, CREATEWALLET, DELETEWALLET, CHANGENAME, CHANGESECRET, DEFAULTWALLET, CREDIT
    }

    private final EventType type;
    private final Object payload;

    public Event(EventType type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public EventType getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
