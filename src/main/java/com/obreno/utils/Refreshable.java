/*
 * Single-method callback for objects that can be asked to refresh.
 */
package com.obreno.utils;

public interface Refreshable {
    void refresh();
}
