/*
 * Holds one database row as a mutable map of column name to value, plus a RowStatus that says
 * whether the row came from a query or is to be inserted, updated or deleted. Callers fill it with
 * set or fromMap, read values back through typed getters that coerce Number and String values, and
 * turn it into plain nested maps with toMap. selfValidate checks the row against column configs,
 * and the status decides whether absent columns are checked.
 */
package com.ralnelix.simpler.core.db.types;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.validations.RValidators;
import com.ralnelix.simpler.core.rql.validations.exceptions.InvalidValidatorType;
import com.ralnelix.simpler.core.rql.validations.exceptions.ValidationException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBRow implements Serializable {

    /**
     * Each constant carries a lowercase key, so UPDATE gives "update".
     */
    public enum RowStatus {
        QUERY("query"),
        INSERT("insert"),
        UPDATE("update"),
        DELETE("delete");

        private final String key;

        RowStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * A HashMap, so null values are allowed and key order is not insertion order.
     */
    private final Map<String, Object> rawMap = new HashMap<>();
    /**
     * Defaults to QUERY, which is also what the no-argument constructor and fromMap leave.
     */
    private RowStatus status = RowStatus.QUERY;

    public DBRow() {
    }

    public DBRow(RowStatus rowStatus) {
        this.status = rowStatus;
    }

    public void set(String key, Object value) {
        this.rawMap.put(key, value);
    }

    public Object get(String key) {
        return this.rawMap.get(key);
    }

    public void remove(String key) {
        this.rawMap.remove(key);
    }

    /**
     * A missing key returns null, but a value of any non-String type throws ClassCastException.
     */
    public String getAsString(String key) {
        return (String) this.rawMap.get(key);
    }

    /**
     * Numbers are narrowed with intValue, so 3.9 gives 3, while a String must parse as a whole
     * int, so "3.9" throws. A missing key or null value falls to the unsupported-type branch and
     * throws.
     */
    public int getAsInt(String key) {
        Object value = this.rawMap.get(key);

        if (value instanceof Number) {
            return ((Number) value).intValue(); // works for Integer, Double, BigDecimal, etc.
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Unable to convert the String to int.");
            }
        } else {
            throw new RuntimeException("Unsupported type. Only Number and String types can be converted to int.");
        }
    }

    /**
     * Same coercion as getAsInt but to double and with IllegalArgumentException; a missing or null
     * value throws, unlike getAsDoubleIfNull.
     */
    public double getAsDouble(String key) {
        Object value = this.rawMap.get(key);

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unable to convert the String to double.");
            }
        } else {
            throw new IllegalArgumentException("Unsupported type. Only Number and String types can be converted to double.");
        }
    }

    /**
     * Overwrites clashing keys and copies null values too; this row's status is left unchanged.
     */
    public void merge(DBRow row) {
        row.getKeys().forEach((key) -> {
            this.rawMap.put(key, row.get(key));
        });
    }

    /**
     * The fallback is used only when the key is absent or maps to null; a present value that
     * cannot be coerced, such as "abc", still throws.
     */
    public double getAsDoubleIfNull(String key, double ifNullValue) {
        if (this.rawMap.containsKey(key) && this.rawMap.get(key) != null) {
            Object value = this.rawMap.get(key);

            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else if (value instanceof String) {
                try {
                    return Double.parseDouble((String) value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Unable to convert the String to double.");
                }
            } else {
                throw new IllegalArgumentException("Unsupported type. Only Number and String types can be converted to double.");
            }
        } else {
            return ifNullValue;
        }
    }

    /**
     * Other Number types go through toString, so a Double 0.1 becomes BigDecimal 0.1 rather than
     * its exact binary expansion; null throws as unsupported.
     */
    public static BigDecimal getAsBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (value instanceof String) {
            try {
                return new BigDecimal((String) value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unable to convert the String to BigDecimal.");
            }
        } else {
            throw new IllegalArgumentException("Unsupported type. Only BigDecimal, Number, and String types can be converted to BigDecimal.");
        }
    }

    public void setStatus(RowStatus status) {
        this.status = status;
    }

    public RowStatus getStatus() {
        return this.status;
    }

    public boolean contains(String key) {
        return this.rawMap.containsKey(key);
    }

    /**
     * Returns an unmodifiable snapshot, so later set or remove calls do not change it.
     */
    public List<String> getKeys() {
        return this.rawMap.keySet().stream().toList();
    }

    @Override
    public String toString() {
        return this.rawMap.toString();
    }

    public static DBRow fromMap(Map<String, Object> rawMap) {
        DBRow row = new DBRow(RowStatus.QUERY);
        rawMap.forEach(row::set);
        return row;
    }

    public Map<String, Object> toMap() {
        // Works on a copy so this row keeps its nested DBRow objects; setValue during iteration is
        // allowed since it adds or removes no keys.
        Map<String, Object> rawMap = new HashMap<>(this.rawMap);
         for(Map.Entry<String, Object> entry: rawMap.entrySet()) {
            if (entry.getValue() instanceof DBRow) {
                entry.setValue(((DBRow) entry.getValue()).toMap());
            } else if (entry.getValue() instanceof List<?> list) {
                List<Object> convertedList = new ArrayList<>();
                for (Object obj : list) {
                    if (obj instanceof DBRow) {
                        convertedList.add(((DBRow) obj).toMap());
                    } else {
                        convertedList.add(obj);
                    }
                }
                entry.setValue(convertedList);
            }
        }

        return rawMap;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void selfValidate(Map<String, Object> columnConfigs) {
        for(String column : columnConfigs.keySet()) {
            // For UPDATE and DELETE only columns present in the row are checked; for QUERY and
            // INSERT every configured column is checked, with absent ones passed as null.
            if ((this.status == RowStatus.UPDATE || this.status == RowStatus.DELETE)) {
                if (!this.rawMap.containsKey(column)) {
                    continue; // Only validate columns in the map for updates and deletes
                }
            }
            Object value = this.rawMap.get(column);
            Map<String, Object> config = RQLUtils.toMap(columnConfigs.get(column));
            String type = (String) config.get("type");
            // Columns with no validations are skipped; the validator is chosen by the column's
            // type string.
            if (config.containsKey("validations")) {
                Map<String, Object> validations = RQLUtils.toMap(config.get("validations"));
                try {
                    RValidators.create(type).validate(validations, column, value);
                } catch (ValidationException | InvalidValidatorType ex) {
                    // Wrapping makes the failure unchecked and stops the loop at the first failing
                    // column.
                    throw new RuntimeException(ex);
                }
            }
        }

    }


}
