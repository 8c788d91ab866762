package com.ralnelix.simpler.server.rcode.java.purchaseOrder.apiScript;

import com.ralnelix.simpler.core.rfl.types.RCode;

import java.util.Map;

/** A user's RCode class, as DCMasterBuilder places them, for the RCode.Java tests. */
public class Summary implements RCode {
    @Override
    public Object execute(Map<String, Object> input) {
        return Map.of("customerId", input.get("customerId"), "text", input.get("name") + " has " + input.get("orderCount") + " orders");
    }
}
