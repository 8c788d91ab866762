/*
 * Validates a timestamp field. Any non-null value that is not a java.sql.Timestamp is rejected.
 * After that, only the mandatory rule is applied, and any other keys in the map have no effect.
 */
package com.ralnelix.simpler.core.rql.validations;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.validations.exceptions.ValidationException;

import java.sql.Timestamp;
import java.util.Map;

public class RTimestampValidator implements RValidator {

  @Override
  public void validate(Map<String, Object> validations, String fieldName, Object rawValue)
      throws ValidationException {

    // A null value gets through here, so the mandatory check below decides whether null is
    // accepted.
    if (rawValue != null && !(rawValue instanceof Timestamp)) {
      throw new ValidationException("Only Timestamp is accepted for " + RQLUtils.toProperCase(fieldName));
    }
    final Timestamp value = (Timestamp) rawValue;

    validateIsMandatory(validations, fieldName, value);
  }

  private void validateIsMandatory(Map<String, Object> validations, String fieldName, Timestamp value)
      throws ValidationException {
    // The setting is unboxed as a Boolean, so a false setting lets a null value pass.
    if (validations.containsKey("isMandatory")
        && (Boolean) RQLUtils.getValidationValue(validations.get("isMandatory")) // Mandatory field is true
        && value == null)
      throw RQLUtils.getValidationException(
          validations.get("isMandatory"), RQLUtils.toProperCase(fieldName) + " is mandatory");
  }

}
