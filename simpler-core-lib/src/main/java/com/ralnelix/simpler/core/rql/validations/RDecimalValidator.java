/*
 * Checks that a field value is a Double, then applies the isMandatory, minValue and maxValue rules
 * from its validation map, in that order. The three rule methods are public and take a nullable
 * Double, and RNumberValidator reuses them after converting its value. A null value passes both
 * bound checks and fails only isMandatory.
 */
package com.ralnelix.simpler.core.rql.validations;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.validations.exceptions.ValidationException;

import java.util.Map;

public class RDecimalValidator implements RValidator {

  @Override
  public void validate(
          Map<String, Object> validations,
          String field,
          Object value)
          throws ValidationException {

    // Only Double is accepted, so an Integer, Float or BigDecimal value fails even though it is
    // numeric; 5 must arrive as 5.0.
    if (value != null && !(value instanceof Double)) {
      throw new ValidationException("Only decimal is accepted for " + RQLUtils.toProperCase(field));
    }

    // Casting null to Double yields null, which the rule methods treat as no value.
    validateIsMandatory(validations, field, (Double) value);
    validateMinValue(validations, field, (Double) value);
    validateMaxValue(validations, field, (Double) value);
  }

  private boolean isMandatoryValue(
          Map<String, Object> validations) {
    return validations.containsKey("isMandatory")
        && (boolean) RQLUtils.getValidationValue(validations.get("isMandatory"));
  }

  public void validateIsMandatory(
          Map<String, Object> validations,
          String field,
          Double value)
          throws ValidationException {
    if (isMandatoryValue(validations) && value == null) {
      throw RQLUtils.getValidationException(validations.get("isMandatory"), RQLUtils.toProperCase(field) + " is mandatory");
    }
  }

  public void validateMinValue(
          Map<String, Object> validations,
          String field,
          Double value)
          throws ValidationException {
    if (validations.containsKey("minValue")) {
      // The bound is forced to double, so an Integer bound of 10 compares as 10.0 and prints as
      // 10.0 in the message.
      double minValue = RQLUtils.toForceDouble(RQLUtils.getValidationValue(validations.get("minValue")));

      // Bounds are inclusive: with minValue 10, a value of 10.0 passes and 9.99 fails.
      if (value != null && value < minValue) {
        throw RQLUtils.getValidationException(
                validations.get("minValue"),
                RQLUtils.toProperCase(field) + " must be equal to or greater than " + minValue);
      }
    }
  }

  public void validateMaxValue(
          Map<String, Object> validations,
          String field,
          Double value)
          throws ValidationException {
    // This mirrors validateMinValue: with maxValue 10, a value of 10.0 passes and 10.01 fails.
    if (validations.containsKey("maxValue")) {
      double maxValue = RQLUtils.toForceDouble(RQLUtils.getValidationValue(validations.get("maxValue")));
      if (value != null && value > maxValue) {
        throw RQLUtils.getValidationException(
                validations.get("maxValue"),
                RQLUtils.toProperCase(field) + " must be equal to or less than " + maxValue);
      }
    }
  }
}
