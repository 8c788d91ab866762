/*
 * Contract for the per-type validators: check one field value against a rule map and throw on
 * failure.
 */
package com.ralnelix.simpler.core.rql.validations;

import com.ralnelix.simpler.core.rql.validations.exceptions.ValidationException;

import java.util.Map;

public interface RValidator {
  void validate(Map<String, Object> validations, String fieldName, Object value)
      throws ValidationException;
}
