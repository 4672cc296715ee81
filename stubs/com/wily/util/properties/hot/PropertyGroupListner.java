// Stand-in for the Introscope agent's PropertyGroupListner, written for this project.
package com.wily.util.properties.hot;

import com.wily.util.properties.IndexedProperties;

public interface PropertyGroupListner {
    String getKeyGroupPrefix();

    void onChange(IndexedProperties properties);
}
