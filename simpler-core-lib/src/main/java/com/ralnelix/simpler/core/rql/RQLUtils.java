/*
 * Static helpers shared by query and save code. They cover unchecked casts, conversion between
 * camelCase field names and snake_case SQL identifiers, classifying column configs as list,
 * aggregate or many-to-one join, R2DBC row conversion, validation values and messages, bind
 * parameter substitution in RQL JSON, and JSON and number conversion.
 */
package com.ralnelix.simpler.core.rql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.AggregateOperatorBuilder;
import com.ralnelix.simpler.core.rql.validations.exceptions.ValidationException;

import io.r2dbc.spi.ColumnMetadata;
import io.r2dbc.spi.Row;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RQLUtils {

    /**
     * Twenty-five letters; "X", the fallback alias in getColumnEntityAlias, is not among them.
     */
    public static final String[] SIMPLE_ALIAS_MAP = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "Y", "Z"};

    private static final ObjectMapper objectMapper = new ObjectMapper();

    // A quoted ":1" stands for the whole JSON value; an unquoted :1 is not a key's colon ("key":1)
    private static final Pattern BIND_PARAM = Pattern.compile("\":(\\d+)\"|(?<![\\w\"]):(\\d+)(?!\\d)");

    public static boolean isMap(Object object) {
        return object instanceof Map;
    }

    public static boolean isList(Object object) {
        return object instanceof List;
    }

    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> toMap(Object object) {
        return (Map<String, T>) object;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Object object) {
        return (List<T>) object;
    }

    // every name that becomes an SQL identifier passes here, so only a plain name (letters, digits, _) is taken
    public static String camelCaseToSnakeCase(String name) {
        if (!regexMatch("\\w+", name)) {
            throw new IllegalArgumentException("Invalid name " + name + ", only letters, digits and _ are allowed");
        }
        // For example, "customerId" becomes "customer_id" and "orderID" becomes "order_id"; a null
        // or empty name fails the check above.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    public static String snakeCaseToCamelCase(String name) {
        StringBuilder camelCase = new StringBuilder();
        boolean upperNext = false;
        // The name is lowercased first, so "CUSTOMER_ID" gives "customerId". A leading underscore
        // is dropped rather than capitalising, so "_id" gives "id".
        for (char c : name.toLowerCase().toCharArray()) {
            if (c == '_') {
                upperNext = camelCase.length() > 0;
            } else {
                camelCase.append(upperNext ? Character.toUpperCase(c) : c);
                upperNext = false;
            }
        }
        return camelCase.toString();
    }

    public static String toProperCase(String text) {
        if (text == null || text.isEmpty()) return text;
        // Only the first character changes: "joinedOn" gives "JoinedOn".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static String getTableName(String entity) {
        // "purchaseOrder" becomes "PURCHASE_ORDER".
        return camelCaseToSnakeCase(entity).toUpperCase();
    }

    public static boolean isMapKeyContainsAnyOf(Map<String, Object> map, List<String> keys) {
        return getAnyOfFirstMatch(map, keys) != null;
    }

    public static String getAnyOfFirstMatch(Map<String, Object> map, List<String> keys) {
        // The order of keys decides which match is returned, not the map's order.
        return keys.stream().filter(map::containsKey).findFirst().orElse(null);
    }

    public static boolean isListOfColumn(Object columnConfig) {
        return columnConfig instanceof Map && toMap(columnConfig).containsKey("listOf");
    }

    public static boolean typeOfAggregateColumn(Object columnConfig) {
        // True when any key of the config is one of the aggregate operation names.
        return columnConfig instanceof Map
                && isMapKeyContainsAnyOf(toMap(columnConfig), AggregateOperatorBuilder.RQLAggregateOperations.toList());
    }

    public static boolean isAggregateColumnsPresent(Map<String, Object> columns) {
        return columns.values().stream().anyMatch(RQLUtils::typeOfAggregateColumn);
    }

    // A many-to-one column is {"joinColumn": "joinEntity"}
    private static boolean isManyToOneColumn(Object columnConfig) {
        if (!(columnConfig instanceof Map) || isListOfColumn(columnConfig) || typeOfAggregateColumn(columnConfig)) {
            return false;
        }
        Map<String, Object> config = toMap(columnConfig);
        // A map with "as", such as {"as": "orderStatus"}, renames the column, and an empty map
        // names nothing, so neither counts as a join.
        return !config.isEmpty() && !config.containsKey("as");
    }

    public static String getTrueColumnName(String columnName, Object columnConfig) {
        if (isManyToOneColumn(columnConfig)) {
            // For "customerName": {"name": "customer"}, the column read is the joined entity's
            // "name", the map's first key.
            return camelCaseToSnakeCase((String) toMap(columnConfig).keySet().toArray()[0]);
        }
        return camelCaseToSnakeCase(columnName);
    }

    public static String getColumnEntityAlias(Object columnConfig, Map<String, Map<String, Object>> joinedEntities) {
        if (isManyToOneColumn(columnConfig)) {
            // The map's first value names the joined entity, for example "customer", and that
            // entity's "as" entry is the alias. Anything else falls back to "X".
            Map<String, Object> joinedEntity = joinedEntities.get((String) toMap(columnConfig).values().toArray()[0]);
            if (joinedEntity != null) return (String) joinedEntity.get("as");
        }
        return "X";
    }

    public static boolean isAnyFilterContainsMapTo(Map<String, Object> filters) {
        return filters.values().stream().anyMatch(filter -> filter instanceof Map && toMap(filter).containsKey("mapTo"));
    }

    public static DBRow toDBRow(Row row) {
        DBRow dbRow = new DBRow();
        for (ColumnMetadata column : row.getMetadata().getColumnMetadatas()) {
            // Every result column is kept, with its name camelCased: "CUSTOMER_ID" becomes
            // "customerId".
            dbRow.set(snakeCaseToCamelCase(column.getName()), row.get(column.getName()));
        }
        return dbRow;
    }

    // A list (a filter's accepted values) is handed on as a String[]
    public static Object getValidationValue(Object validation) {
        // {"value": 3, "errorMessage": "Name is too short"} yields 3, a bare 3 yields itself, and
        // ["NEW", 1] yields the array {"NEW", "1"}.
        Object value = validation instanceof Map && toMap(validation).containsKey("value") ? toMap(validation).get("value") : validation;
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toArray(String[]::new) : value;
    }

    public static ValidationException getValidationException(Object validation, String defaultMessage) {
        // A configured errorMessage wins over the default text.
        if (validation instanceof Map && toMap(validation).get("errorMessage") != null) {
            return new ValidationException((String) toMap(validation).get("errorMessage"));
        }
        return new ValidationException(defaultMessage);
    }

    public static String replaceBindParams(String rqlJson, List<Object> params) {
        Matcher matcher = BIND_PARAM.matcher(rqlJson);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // Group 1 holds the number of a quoted token and group 2 that of a bare one.
            int index = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            // Indexes are 1-based, and an index past the end of the list is left as written.
            // Values go in as JSON, so with ["Alice", "Bob"] the text [":1", ":2", "Carol"]
            // becomes ["Alice", "Bob", "Carol"], with the quotes supplied by the JSON strings.
            String replacement = index <= params.size() ? toJsonString(params.get(index - 1)) : matcher.group();
            // quoteReplacement keeps any $ and \ in a value literal.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static Map<String, Object> toMapFromJsonString(String json) throws JsonProcessingException {
        return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {
        });
    }

    public static String toString(Object object) {
        // A string is returned bare, without the quotes JSON would add.
        return object instanceof String string ? string : toJsonString(object);
    }

    private static String toJsonString(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean regexMatch(String regex, String value) {
        // The whole value must match, and null never does; the pattern is compiled on every call.
        return value != null && Pattern.compile(regex).matcher(value).matches();
    }

    public static boolean isProperNumber(Object value) {
        // Only a String of an optional minus sign and digits qualifies: "-12" is true, while "1.5"
        // and the Integer 12 are false.
        return value instanceof String && regexMatch("-?\\d+", (String) value);
    }

    public static Double toForceDouble(Object value) {
        // A value that is not a Number is parsed from its text, so "1.5" gives 1.5.
        return value instanceof Number number ? number.doubleValue() : Double.parseDouble(value.toString());
    }

    public static Integer toForceInteger(Object value) {
        // A Number is truncated, so 2.9 gives 2. Other values are parsed from text, so "20" gives
        // 20 and "2.9" throws.
        return value instanceof Number number ? number.intValue() : Integer.parseInt(value.toString());
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
