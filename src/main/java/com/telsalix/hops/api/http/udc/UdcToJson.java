/*
 * Builds the JSON body for a UDC post. The extra entries become top-level keys, and a one-element
 * array under udc holds the instance, event and data fields. Gson serializes the whole map.
 */
package com.telsalix.hops.api.http.udc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UdcToJson {

    private Map<String, Object> udcData = new HashMap<>();

    UdcToJson(String trackId, String eventName, Map<String, Object> dataMap, Map<String, String> extra) {

        List<Map<String, Object>> udcList = new ArrayList<>();
        Map<String, Object> udcMap = new HashMap<>();
        udcMap.put(UdcField.instance.name(), trackId);
        udcMap.put(UdcField.event.name(), eventName);
        udcMap.put(UdcField.data.name(), dataMap);
        udcList.add(udcMap);

        if (extra != null) {
            extra.forEach((key, value) -> {
                udcData.put(key, value);
            });
        }
        // This key is put after the extra entries, so an extra key named udc is overwritten. For
        // example, extra {udc: x, site: a} yields site a and udc holding the list.
        udcData.put(UdcField.udc.name(), udcList);
    }

    String toJson() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(udcData);
    }
}
