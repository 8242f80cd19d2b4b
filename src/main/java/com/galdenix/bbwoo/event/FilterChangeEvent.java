package com.galdenix.bbwoo.event;

/**
 * This event is post to event bus if user changes a filter
 */

public class FilterChangeEvent {

    /**
     * Holds the filter exactly as the poster passed it; never checked.
     */
    public String newFilter;

    public FilterChangeEvent(String filter){
        this.newFilter = filter;
    }

}
