/*
 * Maps a field type name to its validator. Each validator is a single static instance created when
 * the class loads, so create hands out the same object for the same name, and callers share it.
 */
package com.ralnelix.simpler.core.rql.validations;

import com.ralnelix.simpler.core.rql.validations.exceptions.InvalidValidatorType;

public class RValidators {

  private static final RStringValidator R_STRING_VALIDATOR = new RStringValidator();
  private static final RNumberValidator R_NUMBER_VALIDATOR = new RNumberValidator();
  private static final RDecimalValidator R_DECIMAL_VALIDATOR = new RDecimalValidator();
  private static final RIntegerValidator R_INTEGER_VALIDATOR = new RIntegerValidator();
  private static final RDateValidator R_DATE_VALIDATOR = new RDateValidator();
  private static final RTimestampValidator R_TIMESTAMP_VALIDATOR = new RTimestampValidator();

  public static RValidator create(String fromString) throws InvalidValidatorType {
    RValidator validator;
    // Matching is exact and case-sensitive, so "String" throws InvalidValidatorType, and a null
    // name makes the switch throw NullPointerException.
    switch (fromString) {
      case "string":
      // A clob field is checked with the same rules as a string.
      case "clob":
        validator = R_STRING_VALIDATOR;
        break;
      case "number":
        validator = R_NUMBER_VALIDATOR;
        break;
      case "decimal":
        validator = R_DECIMAL_VALIDATOR;
        break;
      case "integer":
        validator = R_INTEGER_VALIDATOR;
        break;
      case "date":
        validator = R_DATE_VALIDATOR;
        break;
      case "timestamp":
        validator = R_TIMESTAMP_VALIDATOR;
        break;
      default:
        throw new InvalidValidatorType(fromString);
    }
    return validator;
  }
}
