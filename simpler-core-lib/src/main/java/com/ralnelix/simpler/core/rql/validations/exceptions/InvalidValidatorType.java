/*
 * Checked exception for a type name that has no validator; its message includes that name.
 */
package com.ralnelix.simpler.core.rql.validations.exceptions;

public class InvalidValidatorType extends Exception {
  public InvalidValidatorType(String validator) {
    super("Invalid validator found, such as \"" + validator);
  }
}
