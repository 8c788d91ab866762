/*
 * Checks a date field sent as a dd-MM-yyyy string against the field's validation map. validate
 * first rejects non-string or misshapen values and then applies isMandatory. It returns on null,
 * parses the string strictly into a java.sql.Date, and runs the past, future, before and after
 * rules in that order, each only when its key is present. The beforeDate and afterDate bounds are
 * read through RQLUtils and parsed with the same formatter. Every failure surfaces as
 * ValidationException.
 */
package com.ralnelix.simpler.core.rql.validations;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.validations.exceptions.ValidationException;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Map;

public class RDateValidator implements RValidator {

  /**
   * The regex only checks the shape and per-part ranges (day 01-31, month 01-12, four-digit year),
   * so 31-02 with any year passes here and is rejected by the strict parse below.
   */
  private static final String REGEX_dd_MM_yyyy = "^(0[1-9]|[1-2][0-9]|3[01])-(0[1-9]|1[0-2])-(\\d{4})$";
  // immutable, so shared by every thread, and strict: the 31st of a 30 day month is no date
  private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT);

  @Override
  public void validate(Map<String, Object> validations, String field, Object value) throws ValidationException {
    // A non-null value must be a String matching the pattern; null skips this check so that
    // isMandatory decides about it.
    if (value != null && (!(value instanceof String) || !RQLUtils.regexMatch(REGEX_dd_MM_yyyy, (String) value))) {
      throw getInvalidDateException(field);
    }

    // Runs before the null return, so a missing mandatory date still fails.
    validateIsMandatory(validations, field, value);

    if (value == null) {
      return;
    }

    Date sqlDate;

    try {
      // uuuu is the proleptic year, which STRICT resolving accepts without an era field; a yyyy
      // pattern would fail every parse under STRICT. Date.valueOf gives midnight, local time, of
      // the parsed day.
      sqlDate = Date.valueOf(LocalDate.parse((String) value, dateFormat));

    } catch (Exception ex) {
      throw getInvalidDateException(field);
    }

    // Each rule throws on its own failure, so the first broken rule in this order is the one
    // reported.
    validateAllowOnlyPastDate(validations, field, sqlDate);
    validateAllowOnlyFutureDate(validations, field, sqlDate);
    validateBeforeDate(validations, field, sqlDate);
    validateAfterDate(validations, field, sqlDate);
  }

  private void validateBeforeDate(Map<String, Object> validations, String field, Date sqlDate)
      throws ValidationException {
    if (!validations.containsKey("beforeDate")) {
      return;
    }

    String stringBeforeDate = (String) RQLUtils.getValidationValue(validations.get("beforeDate"));

    Date beforeDate;

    try {
      beforeDate = Date.valueOf(LocalDate.parse(stringBeforeDate, dateFormat));

    } catch (Exception ex) {
      // A bad configured bound is reported with " in configuration file" added to the field name,
      // which separates it from bad input.
      throw getInvalidDateException(field + " in configuration file");
    }

    // Both values are midnight, so the bound day itself passes: a value equal to beforeDate has
    // the same time and is allowed.
    if (sqlDate.getTime() > beforeDate.getTime()) {
      throw RQLUtils.getValidationException(
          validations.get("beforeDate"),
          "Only dates before " + stringBeforeDate + " are allowed for " + RQLUtils.toProperCase(field));
    }
  }

  private void validateAfterDate(Map<String, Object> validations, String field, Date sqlDate)
      throws ValidationException {
    if (!validations.containsKey("afterDate")) {
      return;
    }

    String stringAfterDate = (String) RQLUtils.getValidationValue(validations.get("afterDate"));

    Date afterDate;

    try {
      afterDate = Date.valueOf(LocalDate.parse(stringAfterDate, dateFormat));

    } catch (Exception ex) {
      throw getInvalidDateException(field + " in configuration file");
    }

    // The same inclusive rule applies: a value on the afterDate day is accepted.
    if (sqlDate.getTime() < afterDate.getTime()) {
      throw RQLUtils.getValidationException(
          validations.get("afterDate"),
          "Only dates after " + stringAfterDate + " are allowed for " + RQLUtils.toProperCase(field));
    }
  }

  private void validateAllowOnlyPastDate(Map<String, Object> validations, String field, Date sqlDate)
      throws ValidationException {
    // Only a setting that unwraps to Boolean.FALSE disables the rule once the key is present; any
    // other value, null included, enables it.
    if (!validations.containsKey("allowOnlyPastDate") || Boolean.FALSE.equals(RQLUtils.getValidationValue(validations.get("allowOnlyPastDate")))) {
      return;
    }

    // The value is midnight, so today's date is not later than the current time and passes; only a
    // later day fails.
    if (sqlDate.getTime() > System.currentTimeMillis()) {
      throw RQLUtils.getValidationException(
          validations.get("allowOnlyPastDate"), "Future date is not allowed for " + RQLUtils.toProperCase(field));
    }
  }

  private void validateAllowOnlyFutureDate(Map<String, Object> validations, String field, Date sqlDate)
      throws ValidationException {
    if (!validations.containsKey("allowOnlyFutureDate") || Boolean.FALSE.equals(RQLUtils.getValidationValue(validations.get("allowOnlyFutureDate")))) {
      return;
    }

    // Today's midnight is already before the current time, so today itself fails here and only
    // later days pass.
    if (sqlDate.getTime() < System.currentTimeMillis()) {
      throw RQLUtils.getValidationException(
          validations.get("allowOnlyFutureDate"), "Past date is not allowed for " + RQLUtils.toProperCase(field));
    }
  }

  private void validateIsMandatory(Map<String, Object> validations, String field, Object value)
      throws ValidationException {
    // Unlike the past and future rules, the setting is cast to boolean, so it must unwrap to a
    // non-null Boolean.
    if (validations.containsKey("isMandatory") && (boolean) RQLUtils.getValidationValue(
        validations.get("isMandatory"))) {
      if (value == null) {
        throw RQLUtils.getValidationException(
            validations.get("isMandatory"), RQLUtils.toProperCase(field) + " is mandatory");
      }
    }
  }

  /**
   * Used for both bad input and bad configured bounds; the message always names the dd-MM-yyyy
   * format.
   */
  private ValidationException getInvalidDateException(String field) {
    return new ValidationException(
        "Only valid Date in dd-MM-yyyy format is accepted for " + RQLUtils.toProperCase(field));
  }
}
