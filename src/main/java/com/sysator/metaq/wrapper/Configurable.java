/*
 * Receives a changed configuration object, which each implementer casts itself.
 */
package com.sysator.metaq.wrapper;

public interface Configurable {
    public <T> void configChanged(T t) throws Exception;
}
