/*
 * Carries one filter string, stored as newFilter, in a public field.
 */
package com.galdenix.bbwoo.event;

public class FilterTypeChangeEvent {

    public String newFilter;

    public FilterTypeChangeEvent(String filter){
        this.newFilter = filter;
    }

}
