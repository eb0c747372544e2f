/*
 * Event carrying a page-event type and its source, which is also kept in a field of its own.
 */
package com.telvoto.adagiosdk;

import java.util.EventObject;

class AdAgioEvent extends EventObject {
    
    private static final long serialVersionUID = 1L;
    
    enum EventType {PAGE_LOAD_STARTED,PAGE_LOAD_FINISHED,PAGE_CLICK,PAGE_RECEIVED_ERROR,PAGE_RESOURCES_LOADED};
    
    EventType type;
    Object source;
    
    AdAgioEvent(Object eventSource, EventType type) {
        super(eventSource);
        this.type = type;
        this.source = eventSource;
    }
    
}
