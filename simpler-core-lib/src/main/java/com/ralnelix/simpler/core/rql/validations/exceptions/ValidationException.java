/*
 * Checked exception carrying the message for a field that broke a rule.
 */
package com.ralnelix.simpler.core.rql.validations.exceptions;

public class ValidationException extends Exception {
  public ValidationException(String message) {
    super(message);
  }
}
