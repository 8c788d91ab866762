/*
 * Accepts either a Double or an Integer and reuses RDecimalValidator and RIntegerValidator for
 * each rule. It picks between them from the runtime type of the value and of the configured bound.
 * A mandatory null is rejected up front with its own message, and any other null returns at once.
 * A non-numeric value fails before the mandatory, min and max rules run.
 */
package com.ralnelix.simpler.core.rql.validations;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.validations.exceptions.ValidationException;

import java.util.Map;

public class RNumberValidator implements RValidator {

  @Override
  public void validate(Map<String, Object> validations, String field, Object value) throws ValidationException {
    // Mandatory nulls must be reported here, because validation stops at the null return below.
    if (isMandatoryValue(validations) && value == null) {
      throw new ValidationException("Null value is not accepted for " + RQLUtils.toProperCase(field));
    }

    if (value == null) {
      return;
    }

    // A Long, Float or BigDecimal value is rejected even though it is numeric.
    if (!(value instanceof Double) && !(value instanceof Integer)) {
      throw new ValidationException("Only decimal or integer values are accepted for " + RQLUtils.toProperCase(field));
    }

    // value is non-null by now, so this delegated mandatory check cannot throw.
    validateIsMandatory(validations, field, value);
    validateMinValue(validations, field, value);
    validateMaxValue(validations, field, value);
  }

  private boolean isMandatoryValue(Map<String, Object> validations) {
    return validations.containsKey("isMandatory") && (boolean) RQLUtils.getValidationValue(
        validations.get("isMandatory"));
  }

  public void validateIsMandatory(Map<String, Object> validations, String field, Object value)
      throws ValidationException {
    if (value instanceof Double) {
      new RDecimalValidator().validateIsMandatory(validations, field, (Double) value);

    } else if (value instanceof Integer) {
      new RIntegerValidator().validateIsMandatory(validations, field, (Integer) value);
    }
  }

  public void validateMinValue(Map<String, Object> validations, String field, Object value)
      throws ValidationException {

    if (!validations.containsKey("minValue")) {
      return;
    }

    Object minVal = RQLUtils.getValidationValue(validations.get("minValue"));

    // A decimal bound, or an integer bound with a decimal value, compares as decimals; two integers as integers
    if (minVal instanceof Double || minVal instanceof Integer && value instanceof Double) {
      // For example, minValue 10 with value 9.5 takes this branch, compares 9.5 with 10.0 and
      // fails.
      new RDecimalValidator().validateMinValue(validations, field, RQLUtils.toForceDouble(value));
    } else if (minVal instanceof Integer) {
      // When both are integers, value 7 against minValue 5 compares as ints and passes. A bound of
      // any other type, such as Long or String, matches neither branch and no check runs.
      new RIntegerValidator().validateMinValue(validations, field, RQLUtils.toForceInteger(value));
    }
  }

  public void validateMaxValue(Map<String, Object> validations, String field, Object value)
      throws ValidationException {

    if (!validations.containsKey("maxValue")) {
      return;
    }

    Object maxVal = RQLUtils.getValidationValue(validations.get("maxValue"));

    // Same choice as for minValue: maxValue 3 with value 3.5 compares as decimals and fails.
    if (maxVal instanceof Double || maxVal instanceof Integer && value instanceof Double) {
      new RDecimalValidator().validateMaxValue(validations, field, RQLUtils.toForceDouble(value));
    } else if (maxVal instanceof Integer) {
      new RIntegerValidator().validateMaxValue(validations, field, RQLUtils.toForceInteger(value));
    }
  }
}
