/*
 * Persistence operations for Filter rows: read one device's filters, and insert or update lists.
 */
package com.lanretra.syzygysubcontrol.data.local.filter;

import java.util.List;

public interface FilterDao {
    List<Filter> getFiltersByDeviceId(String deviceId);

    void insert(List<Filter> filters);

    void update(List<Filter> filters);
}
