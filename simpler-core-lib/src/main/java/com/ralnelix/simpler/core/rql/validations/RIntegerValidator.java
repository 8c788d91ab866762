/*
 * Checks that a field value is an Integer, then applies isMandatory, minValue and maxValue from
 * its validation map, in that order. The rule methods are public and take a nullable Integer;
 * RNumberValidator calls them after coercing a value, and a null value passes both bounds.
 */
package com.ralnelix.simpler.core.rql.validations;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.validations.exceptions.ValidationException;

import java.util.Map;

public class RIntegerValidator implements RValidator {
  @Override
  public void validate(Map<String, Object> validations, String field, Object value) throws ValidationException {
    if (value != null && !(value instanceof Integer)) {
      // A Long, or a Double such as 5.0, is rejected here. This message shows the field name as
      // given, without toProperCase.
      throw new ValidationException("Only integer is accepted for " + field);
    }

    validateIsMandatory(validations, field, (Integer) value);
    validateMinValue(validations, field, (Integer) value);
    validateMaxValue(validations, field, (Integer) value);
  }

  public void validateIsMandatory(Map<String, Object> validations, String field, Integer value)
      throws ValidationException {
    if (validations.containsKey("isMandatory") && (boolean) RQLUtils.getValidationValue(
        validations.get("isMandatory"))) {

      if (value == null) {
        throw RQLUtils.getValidationException(
            validations.get("isMandatory"), RQLUtils.toProperCase(field) + " is mandatory");
      }
    }
  }

  public void validateMinValue(Map<String, Object> validations, String field, Integer value)
      throws ValidationException {
    if (validations.containsKey("minValue")) {
      // The bound goes through toForceInteger, so the message prints it as an int.
      int minValue = RQLUtils.toForceInteger(RQLUtils.getValidationValue(validations.get("minValue")));

      // The bound is inclusive: with minValue 1, a value of 1 passes and 0 fails. The null check
      // comes first so that unboxing value cannot throw.
      if (value != null && value < minValue) {
        throw RQLUtils.getValidationException(
            validations.get("minValue"),
            RQLUtils.toProperCase(field) + " must be equal to or greater than " + minValue);
      }
    }
  }

  public void validateMaxValue(Map<String, Object> validations, String field, Integer value)
      throws ValidationException {
    if (validations.containsKey("maxValue")) {
      int maxValue = RQLUtils.toForceInteger(RQLUtils.getValidationValue(validations.get("maxValue")));

      // With maxValue 100, a value of 100 passes and 101 fails.
      if (value != null && value > maxValue) {
        throw RQLUtils.getValidationException(
            validations.get("maxValue"),
            RQLUtils.toProperCase(field) + " must be equal to or less than " + maxValue);
      }
    }
  }
}
