package com.telsalix.hops.api.http.udc;

/**
 * Reserved field names for UDC json
 * 
 */
enum UdcField {
    /**
     * The names are used verbatim as JSON keys through name(). Renaming a constant changes the
     * wire format.
     */
    data, event, instance, udc
}
