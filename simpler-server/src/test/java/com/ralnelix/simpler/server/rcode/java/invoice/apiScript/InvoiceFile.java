package com.ralnelix.simpler.server.rcode.java.invoice.apiScript;

import com.ralnelix.simpler.core.rfl.types.RCode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** A user's RCode class for the download test: a text file of the customer's orders. */
public class InvoiceFile implements RCode {
    @Override
    public Object execute(Map<String, Object> input) {
        // A missing "rows" entry fails at size(); a non-List value throws ClassCastException here.
        List<?> rows = (List<?>) input.get("rows");
        // A missing name is printed as "null".
        String text = input.get("name") + ": " + rows.size() + " orders";
        return Map.of("fileName", "invoice.txt", "content", text.getBytes(StandardCharsets.UTF_8));
    }
}
