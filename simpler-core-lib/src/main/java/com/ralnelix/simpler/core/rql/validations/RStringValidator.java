/*
 * Checks a string field against a map of named rules and throws ValidationException at the first
 * rule that fails. validate rejects any value that is not a String and runs the mandatory check.
 * It then stops if the value is null, and otherwise runs the remaining rules in a fixed order.
 * Each rule runs only when its key is in the map. Rule settings are read through
 * RQLUtils.getValidationValue, and failures are raised through RQLUtils.getValidationException,
 * which gets the rule entry and a default message. The class keeps no fields, so the one shared
 * instance can serve every call.
 */
package com.ralnelix.simpler.core.rql.validations;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.validations.exceptions.ValidationException;

import java.util.Arrays;
import java.util.Map;

public class RStringValidator implements RValidator {
  @Override
  public void validate(Map<String, Object> validations, String fieldName, Object rawValue)
      throws ValidationException {

    // A null value passes this type check, so the mandatory rule alone decides whether null is
    // acceptable.
    if (rawValue != null && !(rawValue instanceof String)) {
      throw new ValidationException("Only string is accepted for " + fieldName);
    }
    final String value = (String) rawValue;

    // This must run before the null return below; otherwise a missing mandatory value would be
    // accepted silently.
    validateIsMandatory(validations, fieldName, value);

    // Every later rule calls methods on the value, so null has to stop here.
    if (value == null) return;

    // The first failing rule throws, so this order decides which message the caller sees when
    // several rules fail.
    validateMinCharacters(validations, fieldName, value);
    validateMaxCharacters(validations, fieldName, value);
    validateIsUUID(validations, fieldName, value);
    validateEmailAddress(validations, fieldName, value);
    validateStrongPassword(validations, fieldName, value);
    validateYorN(validations, fieldName, value);
    validateYESorNO(validations, fieldName, value);
    validateFilters(validations, fieldName, value);
    validateRegex(validations, fieldName, value);
  }

  private void validateRegex(
      Map<String, Object> validations, String fieldName, String value)
          throws ValidationException {
    // The rule setting is cast to String and used as the pattern.
    if (validations.containsKey("regex")
        && !RQLUtils.regexMatch((String) RQLUtils.getValidationValue(validations.get("regex")), value)) {
      throw RQLUtils.getValidationException(
          validations.get("regex"),
          "Please enter a valid " + RQLUtils.toProperCase(fieldName));
    }
  }

  @SuppressWarnings("java:S3776")
  private void validateFilters(
      Map<String, Object> validations, String fieldName, String value)
          throws ValidationException {
    if (validations.containsKey("filter")) {
      // The setting must be a String array, or the cast throws ClassCastException. A null or empty
      // array turns the check off. For example, with filter {"A","B"}, the value "C" fails, and
      // "a" also fails because equals is case-sensitive.
      String[] filter = (String[]) RQLUtils.getValidationValue(validations.get("filter"));
      if (filter != null
          && filter.length > 0
          && Arrays.stream(filter).noneMatch(t -> t.equals(value))) {
        throw RQLUtils.getValidationException(
            validations.get("filter"),
            RQLUtils.toProperCase(fieldName)
                + " is an invalid value, only "
                + Arrays.toString(filter)
                + " are accepted");
      }
    }
  }

  private void validateYorN(
      Map<String, Object> validations, String fieldName, String value)
          throws ValidationException {
    // The anchored pattern accepts only an uppercase Y or N, so "y" or "Yes" fails.
    if (validations.containsKey("isYOrN") && !RQLUtils.regexMatch("^(Y|N)$", value)) {
      throw RQLUtils.getValidationException(
          validations.get("isYOrN"),
          RQLUtils.toProperCase(fieldName) + " is an invalid value, only Y or N are accepted");
    }
  }

  private void validateYESorNO(
      Map<String, Object> validations, String fieldName, String value)
          throws ValidationException {
    // Only the exact uppercase words YES or NO pass, so "Yes" fails.
    if (validations.containsKey("isYesOrNo") && !RQLUtils.regexMatch("^(YES|NO)$", value)) {
      throw RQLUtils.getValidationException(
          validations.get("isYesOrNo"),
          RQLUtils.toProperCase(fieldName) + " is an invalid value, only YES or NO are accepted");
    }
  }

  private void validateStrongPassword(
      Map<String, Object> validations, String fieldName, String value)
          throws ValidationException {
    // The pattern needs a digit, a lowercase letter, an uppercase letter, one of @#$%^&-+=(), no
    // whitespace, and 5 to 50 characters. For example, "Ab1@x" passes, while "ab1@x" fails for
    // lack of an uppercase letter.
    if (validations.containsKey("strongPassword")
        // And if it doesn't match below regex
        && !RQLUtils.regexMatch(
            "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&\\-+=()])(?=\\S+$).{5,50}$", value)) {
      throw RQLUtils.getValidationException(
          validations.get("strongPassword"),
          RQLUtils.toProperCase(fieldName)
              + " is an invalid password,\n"
              + "Strong password should meet below conditions\n"
              + "1. No spaces are allowed\n"
              + "2. Should contain atleast one special character\n"
              + "3. Should contain atleast one numerical number\n"
              + "4. Should contain atleast one uppercase character\n");
    }
  }

  private void validateEmailAddress(
      Map<String, Object> validations, String fieldName, String value)
          throws ValidationException {
    if (validations.containsKey("isEmail")
        // And if it doesn't match below regex
        && !RQLUtils.regexMatch("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$", value)) {
      throw RQLUtils.getValidationException(
          validations.get("isEmail"), RQLUtils.toProperCase(fieldName) + " is an invalid Email Address");
    }
  }

  private void validateIsUUID(Map<String, Object> validations, String fieldName, String value)
      throws ValidationException {
    // Only lowercase hex in 8-4-4-4-12 groups matches, so an uppercase UUID fails.
    if (validations.containsKey("isUUID")
        && !RQLUtils.regexMatch("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", value)) {
      throw RQLUtils.getValidationException(
          validations.get("isUUID"), RQLUtils.toProperCase(fieldName) + " is an invalid UUID");
    }
  }

  private void validateMaxCharacters(Map<String, Object> validations, String fieldName, String value)
      throws ValidationException {
    // Length is counted after trimming, so "  ab  " counts as 2.
    final int trimmedLength = value.trim().length();

    if (validations.containsKey("maxCharacters")) {
      final int maxCharacters = (Integer) RQLUtils.getValidationValue(validations.get("maxCharacters"));
      // A negative limit turns the check off, and the setting must be an Integer. For example,
      // with a maximum of 3, "abcd" fails.
      if (maxCharacters > -1 && trimmedLength > maxCharacters)
        throw RQLUtils.getValidationException(
            validations.get("maxCharacters"),
            RQLUtils.toProperCase(fieldName)
                + " should have a maximum of "
                + maxCharacters
                + " characters only");
    }
  }

  private void validateMinCharacters(Map<String, Object> validations, String fieldName, String value)
      throws ValidationException {
    final int trimmedLength = value.trim().length();

    if (validations.containsKey("minCharacters")) {
      final int minCharacters = (Integer) RQLUtils.getValidationValue(validations.get("minCharacters"));
      // For example, with a minimum of 3, " ab " trims to length 2 and fails.
      if (minCharacters > -1 && trimmedLength < minCharacters)
        throw RQLUtils.getValidationException(
            validations.get("minCharacters"),
            RQLUtils.toProperCase(fieldName)
                + " should have a minimum of "
                + minCharacters
                + " characters");
    }
  }

  private void validateIsMandatory(Map<String, Object> validations, String fieldName, String value)
      throws ValidationException {
    // The setting is unboxed as a Boolean, so false turns the check off.
    if (validations.containsKey("isMandatory")
        && (Boolean) RQLUtils.getValidationValue(validations.get("isMandatory")) // Mandatory field is true
        && value == null)
      throw RQLUtils.getValidationException(
          validations.get("isMandatory"), RQLUtils.toProperCase(fieldName) + " is mandatory");
  }
}
